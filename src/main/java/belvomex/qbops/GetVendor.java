/*
 * Looks up one vendor by id or by name and pushes it to the output, and info() lists both inputs
 * as optional. exec opens the connection and logs the request before validating, then picks a
 * branch. The finally block closes the connection on every path.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.VendorRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetVendor extends VendorBase implements RSBOperation {
	private static String operationName = "getvendor";

	public void exec(RSBContext ctx) throws RSBException {
		VendorRecord myVendorRequest = new VendorRecord();
		try {
			openQBConnection(ctx, myVendorRequest);
			logRequest(ctx, myVendorRequest);
			// The id wins over the name. With both blank, the QbException below is raised inside
			// the try.
			if (!CommonUtils.isBlank(ctx.getInput("id"))) {
				myVendorRequest.setId(ctx.getInput("id"));
				pushVendor(ctx, myVendorRequest);
			}
			else if(!CommonUtils.isBlank(ctx.getInput("name"))) {
				// The name branch calls getByName on the request instead of setId, then pushes the
				// same way as the id branch.
				myVendorRequest.getByName(ctx.getInput("name"));
				pushVendor(ctx, myVendorRequest);
			}
			else
				throw new QbException("Either id or name must be provided.");
		}
		catch (Exception e) {
			// A vendor that is not found is swallowed; other failures are rethrown wrapped in a
			// new QbException.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myVendorRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info             desc='Gets a single Vendor in QuickBooks by ID.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info
				.append("<input name=id        desc='Vendor ID. Either id or name must be provided.' />");
		info
				.append("<input name=name      desc='Vendor name. Either id or name must be provided.' />");
		info.append(outputSchema);
		info.append("</rsb:info>");
		return info.toString();
	}
}
