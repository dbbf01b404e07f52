/*
 * Deletes one journal entry by id through a JournalEntry connection for the RSB host. info()
 * returns a descriptor with the inherited namespace header and connection inputs, a required id,
 * and id and success outputs. exec() opens the connection, rejects a blank id, then logs and
 * executes the delete. It then pushes one item with the echoed id and success set to true.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.JournalEntry;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Journal Entry from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteJournalEntry  extends JournalEntryBase  implements RSBOperation{ 

	private static String operationName = "deletejournalentry";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single Journal Entry from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Journal Entry ID. Journal Entry must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Journal Entry.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Journal Entry has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		JournalEntry connection = new JournalEntry();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Journal Entry you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Any exception from the try block, including the blank-id QbException, is wrapped in
			// a new QbException, and the finally block then closes the connection.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	
}
