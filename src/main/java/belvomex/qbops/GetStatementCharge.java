/*
 * Retrieves one statement charge by id and pushes it to the output, and info() describes the
 * operation. exec opens a connection on a new StatementCharge request, logs it, then checks the
 * id, sets it and calls pushStatementCharge. The finally block closes the connection on every
 * path.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.StatementCharge;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Gets a single StatementCharge in QuickBooks by ID.
 */
public class GetStatementCharge extends StatementChargeBase implements
		RSBOperation {
	@SuppressWarnings("unused")
	private String operationName = "getstatementcharge";

	public void exec(RSBContext ctx) throws RSBException {
		StatementCharge mystatementChargeRequest = new StatementCharge();
		try {
			// Open Connection
			openQBConnection(ctx, mystatementChargeRequest);

			// Logging happens before the id check, so the request is logged even when the id turns
			// out to be blank.
			logRequest(ctx, mystatementChargeRequest);

			if (CommonUtils.isBlank(ctx.getInput("id"))) {
				throw new QbException("Id must be provided.");
			}
			
			mystatementChargeRequest.setId(ctx.getInput("id"));
			pushStatementCharge(ctx, mystatementChargeRequest);

		}
		catch (Exception e) {
			// A not-found error gives no output and no error; other exceptions are rethrown
			// wrapped in a new QbException.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, mystatementChargeRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info                  desc='Gets a single StatementCharge in QuickBooks.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		// No outputitem input is offered; the outputs come only from statementChargeOutputInfo.
		info
				.append("<input name='id'      \t\t  desc='The StatementCharge ID.' required='true' />");
		info.append(statementChargeOutputInfo);
		info.append("</rsb:info>");
		return info.toString();
	}

}
