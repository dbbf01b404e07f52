/*
 * Deletes one purchase order by its ID: exec opens a connection on a PurchaseOrder object,
 * requires the id input, logs the request, deletes, and reports the id with a success flag, while
 * info describes those same inputs and outputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.PurchaseOrder;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeletePurchaseOrder extends PurchaseOrderBase implements RSBOperation {
	private static String operationName = "deletepo";

	public void exec(RSBContext context) throws RSBException {
		PurchaseOrder q = new PurchaseOrder();
		try {
			// The connection is opened before the id check, so the finally block closes it even
			// when validation fails.
			super.openQBConnection(context, q);
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter either referencenumber or ID of the Purchase Order you want to delete.");
			q.setId(context.getInput("id"));
			super.logRequest(context, q);
			q.delete();
			// Echoes the caller's id rather than reading it back from the deleted object.
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
			context.pushItem();
    	}
		catch (Exception ex) {
			// Any failure, including the missing-id error above, is rethrown wrapped in a new
			// QbException.
			throw new QbException(ex);
		} finally {
			super.closeQBConnection(context, q);
		}
	}
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                    desc='Deletes a single Purchase Order from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);

		sb.append("<input name=id               desc='Purchase Order ID. Purchase Order must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id              desc='ID of the deleted Purchase Order.' />");
		sb.append("<output name=success         desc='Boolean indicating that the Purchase Order has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
