/*
 * Deletes one employee by id through an EmployeeRecord connection for the RSB host. info()
 * advertises a required id plus id and success outputs after the inherited namespace header and
 * connection inputs. exec() opens the connection, checks the id with CommonUtils.isNullOrEmpty,
 * logs and executes the delete, and pushes one item. The connection is closed in finally on every
 * path.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.EmployeeRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single Employee from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteEmployee   extends EmployeeBase  implements RSBOperation{ 

	private static String operationName = "deleteemployee";

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single Employee from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Employee ID. Employee must exist in QuickBooks Employee list.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Employee.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Employee has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		EmployeeRecord connection = new EmployeeRecord();
		try {
				openQBConnection(ctx, connection);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the Employee you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				// Echoes the caller's id input; nothing is read back from the deleted record.
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Rewraps every exception from the try block, including the blank-id QbException, in a
			// new QbException.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}
	
	
}
