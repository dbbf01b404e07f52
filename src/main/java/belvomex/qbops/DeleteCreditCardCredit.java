/*
 * Deletes one credit card credit by id through a CreditCardCredit connection and publishes the
 * result to the RSB context. info() lists the inherited namespace and connection inputs, a
 * required id, and the id and success outputs. exec() enforces the id requirement itself before
 * deleting.
 */
package belvomex.qbops;

import TalraVik.CreditCardCredit;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteCreditCardCredit extends CCCreditBase implements RSBOperation {

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		CreditCardCredit connection = new CreditCardCredit();
		try {
			openQBConnection(ctx, connection);
			String id = ctx.getInput("id");
			if(id == null || id.equals(""))
				throw new QbException("Please enter the ID of the CCCharge you want to delete.");
			connection.setId(id);
			logRequest(ctx, connection);
			connection.executeDelete();
			// The id output repeats the caller's input rather than reading anything back from the
			// connection, and success is only reached after executeDelete returns.
			ctx.setOutput("id", ctx.getInput("id"));
			ctx.setOutput("success", "true");
			ctx.pushItem();
		} finally {
			closeQBConnection(ctx, connection);
		}
	}

	@Override
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Credit card credit from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='CCCredit ID. CCCredit must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted CCCredit.' />");
		sb.append("<output name=success        desc='Boolean indicating that the CCCredit has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
