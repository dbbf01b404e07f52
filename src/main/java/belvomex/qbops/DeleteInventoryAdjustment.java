/*
 * Deletes one inventory adjustment by id through an InventoryAdjustmentRequest connection for the
 * RSB host. exec() opens the connection, rejects a blank id using CommonUtils.isNullOrEmpty, logs
 * and executes the delete, and pushes one item holding the echoed id and success. info()
 * advertises that required id and both outputs after the inherited namespace header and connection
 * inputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.InventoryAdjustmentRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single InventoryAdjustment from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 *
 */

public class DeleteInventoryAdjustment extends InventoryAdjustmentBase implements RSBOperation {

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		InventoryAdjustmentRequest connection = new InventoryAdjustmentRequest();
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
			// Every exception thrown in the try block, including the blank-id QbException, is
			// rewrapped in a new QbException before finally closes the connection.
			throw new QbException(qbex);
		} finally {
			closeQBConnection(ctx, connection);
		}
	}

	@Override
	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single InventoryAdjustment from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='InventoryAdjustment ID. InventoryAdjustment must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted InventoryAdjustment.' />");
		sb.append("<output name=success        desc='Boolean indicating that the InventoryAdjustment has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

}
