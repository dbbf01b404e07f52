/*
 * Retrieves any QuickBooks object by id. exec sets the context, opens the connection and first
 * offers the request to the inherited doAction. Only when doAction returns false does it require
 * an id, log, add the optional IncludeLineItems and IncludeLinkedTxns parameters and retrieve.
 * processResponse runs in both cases, and the connection is closed in finally even when validation
 * throws. info describes the accepted inputs.
 */
package belvomex.qbops;

import TalraVik.ObjectRequest;
import TalraVik.QbException;
import TalraVik.QBUtil;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class Get extends QBAction implements RSBOperation {
	public void exec(RSBContext context) throws RSBException {
		ObjectRequest req = new ObjectRequest();
		setContext(context);
		try {
			openQBConnection(this.context, req);
			// When doAction returns true, the id check, the flags and retrieve are all skipped,
			// and the request goes straight to processResponse.
			if (!super.doAction(req)) {
				String id = context.getInput("id");
				if (id == null || id.equals(""))
					throw new QbException("The id must be specified.");

				logAction(this.context, req);
				// Each flag adds its parameter only when the input reads as true, so omitting it
				// leaves the parameter out of the request.
				if (QBUtil.toBoolean(context.getInput("includelineitems"), false)) {
					req.addParameter("IncludeLineItems=True");
				}

				if (QBUtil.toBoolean(context.getInput("includelinkedtxns"), false)) {
					req.addParameter("IncludeLinkedTxns=True");
				}

				req.retrieve(id);
			}

			processResponse("Object retrieved successfully.", req);
		} finally {
			closeQBConnection(this.context, req);
		}
	}

	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                          "
				+ "desc='Generic get, applicable to all objects in your "
				+ "Quickbooks account.'>");
		info.append("<rsb:input name=objectname    desc='The name of the "
				+ "object being added. It must be exactly as found in the "
				+ "QuickBooks SDK documentation. For instance: Customer, "
				+ "ItemService etc.'/>"
				+ "<rsb:input name=objecttype    desc='The type of the "
				+ "object being added. List for list items, or Txn for "
				+ "transaction items. Note that the name of the object&apos;s "
				+ "Id property determines the object type: List items "
				+ "have a ListID property, and transaction items have a "
				+ "TxnID property.' Values='List, Txn' "
				+ "def='List'/>");

		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<rsb:input name=id                 desc='The id of the "
				+ "object to get.'/>");
		info.append("<rsb:input name=includelineitems   desc='Set it to true "
				+ "to include all line items in result.'/>");
		info.append("<rsb:input name=includelinkedtxns  desc='Set it to true "
				+ "to include all linked txns in result.'/>");
		info.append("<rsb:input  name=rawxml            desc='The raw xml to "
				+ "send to Quickbooks processor. If the rawxml is set, the "
				+ "other properties will be ignored and the output will be "
				+ "the unparsed response xml. ' />");
		info.append("<rsb:output name=output:*          desc='The output varies "
				+ "according to different objects.'/>");
		info.append("</rsb:info>");
		return info.toString();
	}
}
