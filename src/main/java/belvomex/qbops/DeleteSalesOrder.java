/*
 * Deletes one sales order by ID. exec opens a connection on a SalesOrder object, rejects a null or
 * empty id, sets it on the object, logs the request and deletes; info publishes the matching
 * descriptor built from the base class header and connection inputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.SalesOrder;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteSalesOrder extends SalesOrderBase implements RSBOperation {
	private static String operationName = "deletesalesorder";

	public void exec(RSBContext context) throws RSBException {
		SalesOrder q = new SalesOrder();
		try {
			super.openQBConnection(context, q);
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the Sales Order you want to delete.");
			// The id is the only field exec itself sets on the object before delete().
			q.setId(context.getInput("id"));
			super.logRequest(context, q);
			q.delete();
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
			context.pushItem();
		}
		catch (Exception ex) {
			throw new QbException(ex);
		} finally {
			// Runs on success and failure alike, after the catch has wrapped any exception.
			super.closeQBConnection(context, q);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Sales Order from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);

		sb.append("<input name=id              desc='Sales Order ID. Sales Order must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Sales Order.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Sales Order has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
