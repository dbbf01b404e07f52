/*
 * Deletes one received payment by ID; info advertises a required id input plus id and success
 * outputs, and exec fills exactly those, opening a connection on a ReceivePayment object and
 * closing it in finally whatever happens.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.ReceivePayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteReceivePayment extends ReceivePaymentBase implements RSBOperation {
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single ReceivePayment from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);
		// The input name must stay id, the key exec reads with getInput.
		sb.append("<input name=id              desc='ReceivePayment ID. ReceivePayment must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted ReceivePayment.' />");
		sb.append("<output name=success        desc='Boolean indicating that the ReceivePayment has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
	public void exec(RSBContext context) throws RSBException {
		ReceivePayment q = new ReceivePayment();
		try {
			super.openQBConnection(context, q);
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the ReceivePayment you want to delete.");
			q.setId(context.getInput("id"));
			super.logRequest(context, q);
			q.delete();
			// Outputs are written only after delete() returns, so success is never reported for a
			// failed delete.
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
			context.pushItem();
   	}
		catch(Exception ex)	{
			// Wraps every exception, the empty-id check included, in a new QbException.
			throw new QbException(ex);
		} finally {
			super.closeQBConnection(context, q);
		}
	}
}
