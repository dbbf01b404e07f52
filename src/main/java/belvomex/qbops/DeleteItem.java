/*
 * Deletes one item list entry by id through an ItemRecord connection for the RSB host. exec()
 * opens the connection before validating the id, so a blank id still reaches the close in finally.
 * Otherwise it logs the request, executes the delete, and pushes one item with the echoed id and
 * success. info() advertises the required id and both outputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.ItemRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Item from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteItem  extends ItemBase  implements RSBOperation{ 

	private static String operationName = "deleteitem";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single Item from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Item ID. Item must exist in the QuickBooks Item list.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Item.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Item has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		ItemRecord connection = new ItemRecord();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Item you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				// Reports the caller's input id; nothing is read back from the deleted record.
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Rewraps every exception from the try block, the blank-id QbException included, in a
			// new QbException.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	
}
