/*
 * Deletes one credit card charge by id through a CreditCardCharge connection. exec() opens the
 * connection, rejects a null or empty id, then logs and executes the delete. It sets the id output
 * from the caller's input and success to true before pushing them as one item. Failures surface as
 * exceptions, so success is never set to false, and info() describes that contract.
 */
package belvomex.qbops;

import TalraVik.CreditCardCharge;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteCreditCardCharge extends CCChargeBase implements RSBOperation {

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		CreditCardCharge connection = new CreditCardCharge();
		try {
			openQBConnection(ctx, connection);
			String id = ctx.getInput("id");
			if(id == null || id.equals(""))
				throw new QbException("Please enter the ID of the CCCharge you want to delete.");
			connection.setId(id);
			logRequest(ctx, connection);
			connection.executeDelete();
			ctx.setOutput("id", ctx.getInput("id"));
			ctx.setOutput("success", "true");
			ctx.pushItem();
		} finally {
			// Closes the connection on every path, including a rejected id.
			closeQBConnection(ctx, connection);
		}
	}

	@Override
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Credit card charge from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='CCCharge ID. CCCharge must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted CCCharge.' />");
		sb.append("<output name=success        desc='Boolean indicating that the CCCharge has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
