/*
 * Deletes one customer list entry by id through a CustomerRecord connection and reports the result
 * to the RSB context. exec() opens the connection before checking the id, so a blank id still goes
 * through the close in finally. After logRequest and executeDelete it sets the id and success
 * outputs and pushes them as one item, and info() advertises the required id and both outputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Customer from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.


 */
public class DeleteCustomer  extends CustomerBase  implements RSBOperation{ 

	private static String operationName = "deletecustomer";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single Customer from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Customer ID. Customer must exist in the QuickBooks Customer list.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Customer.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Customer has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		CustomerRecord connection = new CustomerRecord();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Customer you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Wraps whatever the try block threw, including the blank-id error, in a new
			// QbException before the connection is closed.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	

}
