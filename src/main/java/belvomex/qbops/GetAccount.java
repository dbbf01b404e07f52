/*
 * Fetches one account and writes its fields through pushAccount. The id is tried first, and the
 * name only when the id is empty. A not-found failure ends the call with no output, while other
 * errors are rethrown wrapped. The connection is closed in finally on every path.
 */
package belvomex.qbops;

import TalraVik.QbAccount;
import TalraVik.QbException;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetAccount extends AccountBase implements RSBOperation {
	private static String operationName = "getaccount";

	public void exec(RSBContext context) throws RSBException {
		QbAccount request = new QbAccount();
		try {
			openQBConnection(context, request);
			logRequest(context, request);
			// An id, when present, wins even if a name is also supplied.
			if (!CommonUtils.isEmpty(context.getInput("id")))
				request.get(context.getInput("id"));
			else {
				if (CommonUtils.isEmpty(context.getInput("name"))) {
					throw new QbException("You must specify either 'id' or 'name'.");
				} else {
					request.getByName(context.getInput("name"));
				}
			}
			pushAccount(context, request);
		} catch (Exception e) {
			// A not-found error returns with no output. Any other failure, including the missing
			// id or name error above, is rethrown wrapped in QbException.
			if (notFound(e))
				return;
			throw new QbException(e);
		} finally {
			closeQBConnection(context, request);
		}
	}

	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                   desc='Searches Accounts in "
				+ "QuickBooks by name.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id      \t\tdesc='The account ID. Either id "
				+ "or name must be provided.' />");
		info.append("<input name=name    \t\tdesc='The account name. "
				+ "Either id or name must be provided.' />");
		info.append(accountOutputSpec);
		info.append("</rsb:info>");
		return info.toString();
	}
}
