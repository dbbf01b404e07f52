/*
 * Retrieves one sales receipt by id and pushes it to the output, and info() describes the
 * operation. exec opens a connection on a new SalesReceipt request, validates the id, logs, sets
 * the id and calls pushSalesReceipt. The finally block closes the connection on every path.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.SalesReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetSalesReceipt extends SalesReceiptBase implements RSBOperation {
	private static String operationName = "getsalesreceipt";
	
	public void exec(RSBContext ctx) throws RSBException {
		SalesReceipt myRequest = new SalesReceipt();
		try {
			// No line-item flag is set on this request before the push, unlike the invoice and
			// sales order lookups.
			openQBConnection(ctx, myRequest);
			if(CommonUtils.isBlank(ctx.getInput("id")))
				throw new QbException("Please enter the ID of the Sales Receipt you want to retrieve.");
			logRequest(ctx, myRequest);

			myRequest.setId(ctx.getInput("id"));
			pushSalesReceipt(ctx, myRequest);
		}
		catch (Exception e) {
			// Not-found errors are swallowed; others, including the blank-id QbException unless
			// notFound accepts it, are rethrown wrapped.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info                   desc='Gets a single Sales Receipt in QuickBooks by ID.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id              desc='Sales Receipt ID.' required=true/>");
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
		info.append(outputSchema);
		info.append("</rsb:info>");
		return info.toString();
	}

}
