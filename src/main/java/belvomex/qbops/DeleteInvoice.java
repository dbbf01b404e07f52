/*
 * Deletes one invoice by id through an Invoice connection and reports the outcome to the RSB
 * context. info() returns a descriptor with the inherited namespace header and connection inputs,
 * a required id, and id and success outputs. exec() opens the connection, checks the id, logs and
 * executes the delete. It then pushes one item with the caller's id and success set to true.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.Invoice;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Invoice from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteInvoice extends InvoiceBase implements RSBOperation { 

	private static String operationName = "deleteinvoice";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single Invoice from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Invoice ID. Invoice must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Invoice.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Invoice has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		Invoice connection = new Invoice();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Invoice you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Wraps any exception from the try block, including the blank-id check, in a new
			// QbException, and the close in finally still runs.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	
}
