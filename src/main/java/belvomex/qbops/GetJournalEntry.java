/*
 * Fetches one journal entry by id and pushes it to the output, and info() describes the operation.
 * exec opens a connection on a new JournalEntry request, checks the id, logs, sets the id and
 * calls pushJournalEntry. The finally block closes the connection on every path, including the
 * early return.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.JournalEntry;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetJournalEntry extends JournalEntryBase implements RSBOperation {
	private static String operationName = "getjournalentry";

	public void exec(RSBContext ctx) throws RSBException {
		JournalEntry myJournalEntryRequest = new JournalEntry();
		try {
			openQBConnection(ctx, myJournalEntryRequest);
			// A blank id returns quietly with no output and no exception, yet info() marks id as
			// required; the finally block still closes the connection.
			if (CommonUtils.isBlank(ctx.getInput("id")))
				return;
			logRequest(ctx, myJournalEntryRequest);

			myJournalEntryRequest.setId(ctx.getInput("id"));
			pushJournalEntry(ctx, myJournalEntryRequest);
		}
		catch (Exception e) {
			// Not-found errors are swallowed, so an unknown id behaves like the blank-id case;
			// other exceptions are rethrown wrapped in QbException.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myJournalEntryRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info                   desc='Gets a single Journal Entry in QuickBooks by ID.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id              desc='Journal Entry ID.' required=true/>");
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
		info.append(outputSchema);
		info.append("</rsb:info>");
		return info.toString();
	}

}
