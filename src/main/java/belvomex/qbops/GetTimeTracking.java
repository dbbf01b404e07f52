/*
 * Retrieves one time tracking record by id and pushes it to the output, and info() describes the
 * operation. exec opens a connection on a new TimeTrackingRecord request, checks the id, logs,
 * sets the id and calls pushTimeTracking. The finally block closes the connection even when the
 * check fails.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.TimeTrackingRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * The TimeTracking GET Operation.
 */
public class GetTimeTracking extends TimeTrackingBase implements RSBOperation {
	@SuppressWarnings("unused")
	private String operationName = "gettimetracking";

	public void exec(RSBContext ctx) throws RSBException {
		TimeTrackingRecord myTimeTrackingRequest = new TimeTrackingRecord();
		try {
			// Open Connection
			openQBConnection(ctx, myTimeTrackingRequest);

			if (CommonUtils.isBlank(ctx.getInput("id"))) {
				throw new QbException("Either id must be provided.");
			}
			logRequest(ctx, myTimeTrackingRequest);
	
			myTimeTrackingRequest.setId(ctx.getInput("id"));
			pushTimeTracking(ctx, myTimeTrackingRequest);
		}
		catch (Exception e) {
			// A not-found error ends with no output and no error; any other exception, including
			// the blank-id one unless notFound accepts it, is rethrown wrapped.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myTimeTrackingRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		// The description text is split across two literals joined with +, and no outputitem input
		// is listed.
		info.append("<rsb:info              desc='Gets a single TimeTracking" + 
				" record in QuickBooks.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);

		info.append("<input name=id      \t\tdesc='The TimeTracking ID.' required='true' />");
		info.append(outputSpec);
		info.append("</rsb:info>");
		return info.toString();
	}
}
