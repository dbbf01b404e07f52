/*
 * Adds a journal entry. exec opens a connection on a new JournalEntry, fills header data then line
 * data, and logs the request. It then either finishes the entry, applies custom fields and pushes
 * it, or writes the full request to a file when writetofile is set. Exceptions are rethrown as
 * QbException, and the connection is closed in finally.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.JournalEntry;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddJournalEntry extends JournalEntryBase implements RSBOperation {
	private static String operationName = "addjournalentry";

	public void exec(RSBContext context) throws RSBException {
		JournalEntry rhEntry = new JournalEntry();
		try {
			openQBConnection(context, rhEntry);
			// Header fields are read before the lines. No customer or vendor record is opened for
			// a journal entry.
			getOtherData(context, rhEntry);
			getLineData(context, rhEntry);
			logRequest(context, rhEntry);
			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				rhEntry.finish();
				updateCustomFields(context, rhEntry);
				pushJournalEntry(context, rhEntry);
			} else {
				// write the full request to a file instead of sending it
				rhEntry.addOption("FullRequest=True");
				writeToFile(context, rhEntry.toRequestString());
			}
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhEntry);
		}
	}

	public String info() {
		StringBuffer result = new StringBuffer();
		result.append("<rsb:info             desc='Adds a Journal Entry in QuickBooks.'>");
		result.append(namespaceHeader);
		result.append(connectionInputs);
		result.append(writeToFileInputSpec);
		result.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
		result.append(getInJournalEntryInfo());
		result.append(customFieldInputSpec);
		result.append(outputSchema);
		result.append("</rsb:info>");
		return result.toString();
	}

	@Override
	protected int getJobType() {
		return 0;
	}

}
