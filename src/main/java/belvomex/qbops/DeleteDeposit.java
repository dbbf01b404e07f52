/*
 * Deletes one deposit by id through a DepositRequest connection. exec() opens the connection,
 * rejects a null or empty id, logs the request and executes the delete. It then pushes a single
 * item carrying the caller's id and success set to true. info() returns the descriptor for that
 * contract, built on the inherited namespaceHeader and connectionInputs.
 */
package belvomex.qbops;

import TalraVik.DepositRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteDeposit extends DepositBase implements RSBOperation {

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		DepositRequest connection = new DepositRequest();
		try {
			openQBConnection(ctx, connection);
			String id = ctx.getInput("id");
			if(id == null || id.equals(""))
				throw new QbException("Please enter the ID of the Deposit you want to delete.");
			connection.setId(id);
			logRequest(ctx, connection);
			connection.executeDelete();
			ctx.setOutput("id", ctx.getInput("id"));
			ctx.setOutput("success", "true");
			ctx.pushItem();
		} finally {
			// Always runs, so the connection opened above is closed after success, a rejected id,
			// or a failed delete.
			closeQBConnection(ctx, connection);
		}
	}

	@Override
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Deposit from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Deposit ID. Deposit must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Deposit.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Deposit has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
