/*
 * Deletes one credit memo by id through a CreditMemo connection for the RSB host. info() returns a
 * descriptor with the inherited namespace header and connection inputs, a required id, and id and
 * success outputs. exec() opens the connection, rejects a blank id via CommonUtils.isNullOrEmpty,
 * then logs and deletes. It then pushes one item with the echoed id and success.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CreditMemo;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Credit Memo from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteCreditMemo extends CreditMemoBase implements RSBOperation { 

	private static String operationName = "deletecreditmemo";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                       desc='Deletes a single Credit Memo from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Credit Memo ID. Credit Memo must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Credit Memo.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Credit Memo has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		CreditMemo connection = new CreditMemo();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Credit Memo you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Every exception from the try block, the blank-id QbException included, is wrapped in
			// a new QbException before the finally block closes the connection.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	

}
