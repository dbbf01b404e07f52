/*
 * Retrieves one sales order by id, with its line items, and pushes it to the output, and info()
 * describes the operation. exec opens a connection on a new SalesOrder request, sets the line-item
 * flag, checks the id, logs, sets the id and calls pushSalesOrder. The finally block closes the
 * connection on success, on failure and on a rejected id.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.SalesOrder;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetSalesOrder extends SalesOrderBase implements RSBOperation {
	private static String operationName = "getsalesorder";
	
	public void exec(RSBContext ctx) throws RSBException {
		SalesOrder mySORequest = new SalesOrder();
		try {
			openQBConnection(ctx, mySORequest);
			// The flag is set before pushSalesOrder so that the returned order includes its lines.
			mySORequest.setIncludeLineItems(true);
			if(CommonUtils.isBlank(ctx.getInput("id")))
				throw new QbException("Please enter the ID of the Sales Order you want to retrieve.");
			logRequest(ctx, mySORequest);

			mySORequest.setId(ctx.getInput("id"));
			pushSalesOrder(ctx, mySORequest);
		}
		catch (Exception e) {
			// A not-found error ends quietly with no output; other exceptions, including the
			// blank-id QbException unless notFound accepts it, are rethrown wrapped.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, mySORequest);
		}
	}
	
	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info             desc='Gets a single Sales Order in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id        desc='Sales Order ID.' required=true/>");
		// The outputitem choices here are transaction, lineitem and linkedtxn.
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		info.append(outputColumns);
		info.append("</rsb:info>");
		return info.toString();
	}
}
