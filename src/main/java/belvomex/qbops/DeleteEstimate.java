/*
 * Deletes one estimate by id through an Estimate connection and describes that operation to the
 * RSB host. exec() opens the connection, rejects a blank id, then logs and executes the delete. It
 * sets the id output from the input and success to true and pushes them as one item. info()
 * returns the matching descriptor with a required id.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.Estimate;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Estimate from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteEstimate extends EstimateBase implements RSBOperation { 

	private static String operationName = "deleteestimate";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single Estimate from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Estimate ID. Estimate must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Estimate.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Estimate has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		Estimate connection = new Estimate();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Estimate you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Any exception from the try block, the blank-id error included, is wrapped in a new
			// QbException, and the finally block then closes the connection.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	
}
