/*
 * Retrieves one purchase order by id, with its line items, and pushes it to the output, and info()
 * describes the operation. exec opens a connection on a new PurchaseOrder request, sets the
 * line-item flag, validates the id, logs, sets the id and calls pushPurchaseOrder. The finally
 * block closes the connection whatever happens.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.PurchaseOrder;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetPurchaseOrder extends PurchaseOrderBase implements RSBOperation {
	private static String operationName = "getpo";

	public void exec(RSBContext ctx) throws RSBException
	{
		PurchaseOrder myPORequestRequest = new PurchaseOrder();
		try {
			openQBConnection(ctx, myPORequestRequest);
			// Line items are requested before the push so the output can include lineitem and
			// linkedtxn rows.
			myPORequestRequest.setIncludeLineItems(true);
			// Only the id input is checked and used; no reference-number input is read anywhere in
			// exec.
			if (CommonUtils.isBlank(ctx.getInput("id")))
				throw new QbException(
						"Please enter either referencenumber or ID of the Purchase Order you want to delete.");
			logRequest(ctx, myPORequestRequest);

			myPORequestRequest.setId(ctx.getInput("id"));
			pushPurchaseOrder(ctx, myPORequestRequest);
		}
		catch (Exception e) {
			// A not-found error yields no output and no error; anything else, including the
			// validation QbException unless notFound accepts it, is rethrown wrapped.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myPORequestRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info                   desc='Gets a single Purchase Order in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id              desc='Purchase Order ID.' required=true/>");
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		info.append(outputSchema);
		info.append("</rsb:info>");
		return info.toString();
	}
}
