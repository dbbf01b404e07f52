/*
 * Deletes one vendor by ID: exec opens a connection on a VendorRecord object, validates the id
 * input, logs and deletes, and reports the id with success=true; info gives the framework the
 * matching descriptor string.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.VendorRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteVendor extends VendorBase implements RSBOperation {
	private static String operationName = "deletevendor";

	public void exec(RSBContext context) throws RSBException {
		VendorRecord q = new VendorRecord();
		try {
			super.openQBConnection(context, q);
			// Checked after the connection is opened, so an empty id still passes through the
			// finally close.
			if (CommonUtils.isNullOrEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the Vendor you want to delete.");
			q.setId(context.getInput("id"));
			super.logRequest(context, q);
			q.delete();
			context.setOutput("id", context.getInput("id"));
			// success is always the literal true here, since failures leave exec by exception
			// instead.
			context.setOutput("success", "true");
			context.pushItem();
		}
		catch (Exception ex) {
			throw new QbException(ex);
		} finally {
			super.closeQBConnection(context, q);
		}
  }

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Deletes a single Vendor from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		// The shared header and connection inputs precede the id input in the descriptor.
		sb.append(super.connectionInputs);

		sb.append("<input name=id              desc='Vendor ID. Vendor must exist in QuickBooks Vendor list.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted Vendor.' />");
		sb.append("<output name=success        desc='Boolean indicating that the Vendor has been successfully deleted from QuickBooks.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
