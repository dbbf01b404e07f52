/*
 * Deletes one time-tracking record by ID. exec creates a TimeTrackingRecord, opens the connection
 * on it, requires an id, logs and deletes, then writes id and success outputs and pushes them;
 * info returns the descriptor advertising that id input and those outputs. The connection is
 * closed in finally whatever the outcome.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.TimeTrackingRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteTimeTracking extends TimeTrackingBase implements RSBOperation {
	private static String operationName = "deletetimetracking";

	public void exec(RSBContext context) throws RSBException {
		TimeTrackingRecord q = new TimeTrackingRecord();
		try {
			super.openQBConnection(context, q);
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the TimeTracking record you want to delete.");
			q.setId(context.getInput("id"));
			super.logRequest(context, q);
			// If delete() throws, no outputs are written and the catch rethrows it wrapped.
			q.delete();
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
		sb.append("<rsb:info                   desc='Deletes a single TimeTracking record from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);

		// required=true here matches the empty-id check exec performs itself.
		sb.append("<input name=id              desc='TimeTracking ID. The TimeTracking record must exist in the QuickBooks TimeTracking list.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted TimeTracking record.' />");
		sb.append("<output name=success        desc='Boolean indicating that the TimeTracking record has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
