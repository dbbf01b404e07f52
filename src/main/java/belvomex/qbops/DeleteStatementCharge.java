/*
 * Deletes one statement charge by ID. exec opens a connection on a StatementCharge object before
 * any validation, requires a non-empty id, logs and deletes, then reports the id and success; the
 * finally block closes the connection on every path. info builds the descriptor for this
 * operation.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.StatementCharge;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteStatementCharge extends StatementChargeBase implements RSBOperation {
	private static String operationName = "deletestatementcharge";

	public void exec(RSBContext context) throws RSBException {
		StatementCharge q = new StatementCharge();
		try {
			super.openQBConnection(context, q);
			// A missing id and an empty id are both rejected here, before anything is sent for
			// deletion.
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the StatementCharge you want to delete.");
			q.setId(context.getInput("id"));
			super.logRequest(context, q);
			q.delete();
			// The id output is the caller's input again, not a value returned by delete().
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
			context.pushItem();
   	}
		catch(Exception ex)	{
			throw new QbException(ex);
		} finally {
			super.closeQBConnection(context, q);
		}
  }

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single StatementCharge from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);

		sb.append("<input name=id              desc='StatementCharge ID. StatementCharge must exist in the QuickBooks StatementCharge list.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted StatementCharge.' />");
		sb.append("<output name=success        desc='Boolean indicating that the StatementCharge has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
