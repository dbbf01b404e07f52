/*
 * Retrieves one invoice by id, with its line items, and pushes it to the output, and info()
 * describes the operation. exec opens a connection on a new Invoice request, sets the line-item
 * flag, checks the id, logs, sets the id and calls pushInvoice. The finally block closes the
 * connection whether the fetch succeeds, fails or is rejected.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.Invoice;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetInvoice extends InvoiceBase implements RSBOperation {
	private static String operationName = "getinvoice"; 

	public void exec(RSBContext ctx) throws RSBException {
		Invoice myInvoiceRequest = new Invoice();
		try {
			openQBConnection(ctx, myInvoiceRequest);
			// The flag is set before pushInvoice runs so that the fetched invoice carries its
			// lines.
			myInvoiceRequest.setIncludeLineItems(true);
			if(CommonUtils.isBlank(ctx.getInput("id")))
				throw new QbException("Please enter the ID of the Invoice you want to retrieve.");
			logRequest(ctx, myInvoiceRequest);

			myInvoiceRequest.setId(ctx.getInput("id"));
			pushInvoice(ctx, myInvoiceRequest);
		}
		catch (Exception e) {
			// A not-found result produces no output and no error; any other failure, including the
			// blank-id QbException unless notFound accepts it, is rethrown wrapped.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myInvoiceRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info             desc='Gets a single Invoice in QuickBooks by ID.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id        desc='Invoice ID.' required=true/>");
		// The outputitem values add linkedtxn to the transaction and lineitem choices.
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		info.append(outputColumns);
		info.append("</rsb:info>");
		return info.toString();
	}

}
