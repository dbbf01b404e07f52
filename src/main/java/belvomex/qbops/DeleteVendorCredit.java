/*
 * Deletes one vendor credit by ID. exec opens a connection on a VendorCredit object, reads the id
 * once, rejects null or empty, logs and deletes, then reports id and success; info returns the
 * matching descriptor.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.VendorCredit;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteVendorCredit extends VendorCreditBase implements RSBOperation {
	public void exec(RSBContext context) throws RSBException {
		VendorCredit q = new VendorCredit();
		try {
			super.openQBConnection(context, q);
			String idInput = context.getInput("id");
   		// Rejects a null id and the empty string; a string made only of spaces still passes.
   		if (idInput == null || idInput.equals("")) {
     		throw new QbException ("Please enter the ID of the VendorCredit you want to delete.");
   		}
			q.setId(idInput);
			super.logRequest(context, q);
			q.delete();
			// The output is read from the inputs again, so it holds the same value as idInput.
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
			context.pushItem();
   	}
		finally	{
			super.closeQBConnection(context, q);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single VendorCredit from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(super.connectionInputs);
		sb.append("<input name=id              desc='VendorCredit ID. VendorCredit must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted VendorCredit.' />");
		sb.append("<output name=success        desc='Boolean indicating that the VendorCredit has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
