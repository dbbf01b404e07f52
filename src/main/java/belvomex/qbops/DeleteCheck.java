/*
 * Deletes one check by id through a Check connection and describes that operation to the RSB host.
 * exec() opens the connection first, rejects a null or empty id, logs the request and deletes. It
 * then pushes one item with the echoed id and success set to true, and info() returns the matching
 * descriptor.
 */
package belvomex.qbops;

import TalraVik.Check;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteCheck extends CheckBase implements RSBOperation {

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		Check connection = new Check();
		try {
			openQBConnection(ctx, connection);
			String id = ctx.getInput("id");
			if(id == null || id.equals(""))
				throw new QbException("Please enter the ID of the Check you want to delete.");
			connection.setId(id);
			logRequest(ctx, connection);
			connection.executeDelete();
			ctx.setOutput("id", ctx.getInput("id"));
			ctx.setOutput("success", "true");
			ctx.pushItem();
		} finally {
			// Runs even when the id check throws, because the connection was already opened; with
			// no catch here, exceptions propagate unwrapped.
			closeQBConnection(ctx, connection);
		}
	}

	@Override
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Check from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Check ID. Check must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Check.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Check has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
