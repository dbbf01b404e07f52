/*
 * Deletes one sales receipt by ID. exec opens a connection on a SalesReceipt object, validates and
 * sets the id, logs the request, deletes, then writes id and success outputs; info returns the
 * descriptor listing the required id input and those two outputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.SalesReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteSalesReceipt extends SalesReceiptBase implements RSBOperation {
	private static String operationName = "deletesalesreceipt";

	public void exec(RSBContext context) throws RSBException {
		SalesReceipt q = new SalesReceipt();
		try {
			super.openQBConnection(context, q);
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the Sales Receipt you want to delete.");
			q.setId(context.getInput("id"));
			// Logging comes after setId, so the object passed to logRequest already holds the id
			// being deleted.
			super.logRequest(context, q);
			q.delete();
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
			// pushItem is reached only if delete() returned normally.
			context.pushItem();
   	}
		catch(Exception ex)	{
			// Wrapping means callers see a QbException from this method, even for the empty-id
			// message.
			throw new QbException(ex);
		} finally {
			super.closeQBConnection(context, q);
		}
  }

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Sales Receipt in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);

		sb.append("<input name=id              desc='Sales Receipt ID. Sales Receipt must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Sales Receipt.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Sales Receipt has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
