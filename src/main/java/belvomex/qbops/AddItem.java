/*
 * Adds an item. exec requires a non-empty name, fills the ItemRecord from the inputs and logs the
 * request. It then either finishes the item, applies custom fields and pushes it, or marks it
 * FullRequest=True and writes the request text to a file when writetofile is set. Failures,
 * including the missing-name error, are rethrown wrapped in QbException, and the connection is
 * closed in finally. info lists the inputs, and marks name and type as required.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.ItemRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddItem extends ItemBase implements RSBOperation {
	private static String operationName = "additem";

	public void exec(RSBContext context) throws RSBException {
		ItemRecord rhItem = new ItemRecord();
		try {
			openQBConnection(context, rhItem);
			// The name is checked before getData, so a request without one fails before any other
			// input is read or logged.
			if (!CommonUtils.isEmpty(context.getInput("name"))) {
				rhItem.setName(context.getInput("name"));
				getData(context, rhItem);
				logRequest(context, rhItem);
				// When isEmpty reports writetofile as empty, the item is sent. Otherwise its text
				// goes to a file and nothing is pushed.
				if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
					rhItem.finish();
					updateCustomFields(context, rhItem);
					pushItem(context, rhItem);
				} else {
					// write the full request to a file instead of sending it
					rhItem.addOption("FullRequest=True");
					writeToFile(context, rhItem.toRequestString());

				}
			} else {
				throw new QbException("Item name is missing.");
			}
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhItem);
		}
	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                      desc='Adds an Item in QuickBooks.'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);
		buf.append("<input name=name               desc='The name of the item.' required=true/>");
		buf.append("<input name=account            desc='Account name this item is associated with. "
				+ "This must exist in QuickBooks (in Chart of Accounts).'/>");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,lineitem,salestaxitem'/>");
		buf.append(inputSchema);
		buf.append("<input name=type               desc='Item type to add.' required='true' />");
		buf.append("<input name=cogsaccount        desc='Cost of Goods Sold account for this item.' />");
		buf.append("<input name=assetaccount       desc='Inventory asset account for this item (if this is an inventory item).' />");

		buf.append(customFieldInputSpec);
		buf.append(outputSchema);
		buf.append("</rsb:info>");
		return buf.toString();
	}

	@Override
	protected int getJobType() {
		return 0;
	}

}
