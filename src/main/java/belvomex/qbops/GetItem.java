/*
 * Looks up one item either by id or by name and pushes it to the output, and info() lists both
 * inputs as optional. exec opens the connection and logs the request before it checks either
 * input. It then picks a lookup branch and finally closes the connection on every path.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.ItemRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetItem extends ItemBase implements RSBOperation {
	private static String operationName = "getitem";
	public void exec(RSBContext ctx) throws RSBException {
		ItemRecord myItemRequest = new ItemRecord();
		try {
			openQBConnection(ctx, myItemRequest);
			logRequest(ctx, myItemRequest);
			// The id takes precedence. When both inputs are given, the name is ignored; when both
			// are blank, the QbException below is raised.
			if (!(CommonUtils.isBlank(ctx.getInput("id")))) {
				myItemRequest.setId(ctx.getInput("id"));
				pushItem(ctx, myItemRequest);
			}
			else if(!CommonUtils.isBlank(ctx.getInput("name"))) {
				// The name branch calls getByName on the request instead of setId and then reaches
				// the same pushItem call as the id branch.
				myItemRequest.getByName(ctx.getInput("name"));
				pushItem(ctx, myItemRequest);
			}
			else
				throw new QbException("Either id or name must be provided.");
		}
		catch (Exception e) {
			// An item that is not found is swallowed; other exceptions, including the
			// missing-input QbException unless notFound accepts it, are rethrown wrapped.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myItemRequest);
		}
	}

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info              desc='Gets a single Item in QuickBooks.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id         desc='Item ID. Either id or name must be provided.' />");
		info.append("<input name=name       desc='Item name. Either id or name must be provided.' />");
		// The outputitem default is entity rather than transaction, and salestaxitem is offered as
		// a row type.
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,lineitem,salestaxitem'/>");
		info.append(outputSchema);
		info.append("</rsb:info>");
		return info.toString();
	}
}
