/*
 * Updates one QuickBooks IPP transaction, entity or line item and emits the result. After
 * commonSetup, exec picks the id, lets setIPPUpdate fill requestItem for the table and sets
 * includecolumns to every column. It then calls qbippUpdateObject with this object as the
 * callback, so fireItem fills records. When a line key is set, records is narrowed to the updated
 * line before pushIPP emits it.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

public class OnlineUpdate extends OnlineCore implements RSBCallback, RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		commonSetup(context);
		
		RSBLanguageService store = (RSBLanguageService)context.getService("language.service");
		RSBItem queryGroup = store.getItem("_query"); // Get the query group.
        String tableName = queryGroup.getAttr("Table");

		String qn = "";
		if (objectType.equals("IPPTransaction") || objectType.equals("IPPEntity") ||
				objectType.equals("IPPLineItem")) {
			qn = "qbippUpdateObject";
			
			String id = this.context.getInput("id");
			// For a line item with both an entity id and a line id, the two are joined with a bar,
			// so entity id 42 and lineid 3 give "42|3". Otherwise the plain id input is used.
			if (!CommonUtils.isEmpty(this.context.getInput("lineid")) && 
					!CommonUtils.isEmpty(this.context.getInput(entityName + "id")) && objectType.equals("IPPLineItem")) {
				id = this.context.getInput(entityName + "id") + "|" + this.context.getInput("lineid"); 
			}
			requestItem.setAttr("id", id);
			
			setIPPUpdate(context, this, tableName);
			
			String ic = getColumnNames(context, this, "*", queryGroup.getAttr("Table"));
			requestItem.setAttr("includecolumns", ic);
		}
		
		if (CommonUtils.isEmpty(qn)) {
			throw new QbException("The object type must be IPPTransaction, IPPEntity, or IPPLineItem.");
		}
		
		records.clear(); // Clear out any oldies.
		context.call(qn, requestItem, this);
		
		if (!CommonUtils.isEmpty(this.lineKey)) {
			String lineId = context.getInput("LineId");
			this.lineKey = "qb:" + this.lineKey.toLowerCase();

			// Row 0 is kept until a later row whose key equals LineId takes its place; other later
			// rows are dropped. Example with LineId 3 and rows [A with no key, B key 2, C key 3]:
			// B is removed, then C's match removes A, leaving [C]. If nothing matches, only the
			// first row remains.
			int j = 0;
			for (int i = 0; i < records.size(); i++) {
				RSBItem row = (RSBItem) records.elementAt(i);
				if (!CommonUtils.isEmpty(row.getAttr(this.lineKey))) {
					if (!row.getAttr(this.lineKey).equals(lineId)) {
						if (i > 0) {
							records.removeElementAt(i); // We only care about the specific line item.
							i--;
						}
					} else {
						if (i > 0) {
							records.removeElementAt(0);
						    i--;
						}
					}
				} else {
					if (i > 0) {
						records.removeElementAt(i); // We only care about the specific line item.
						i--;
					}
				}
			}
		}
		
		pushIPP();
	}

	public String info() {
		StringBuffer buf = new StringBuffer();

		buf.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
		buf.append("<input name='entityname'      desc='The name of the entity being updated.' />");
		buf.append("<input name='id'              desc='The Id of the object if performing an update on a base object.' />");
		buf.append("<input name='lineid'          desc='The line Id of a line item object.' />");
		buf.append("<input name='objecttype'      desc='The type of object. For instance, IPPTransaction, IPPEntity.' value='IPPTransaction, IPPEntity, IPPLineItem' required='true' />");
		buf.append("<input name='linekey'         desc='The line item key if the object type requires it.' />");
		buf.append("<input name='conn'            desc='The connection property.' />");
		buf.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		buf.append("<output name='id'             desc='Id of the returned entity.' />");
		buf.append("<output name='*'              desc='Entities may be returned with many values.' />");

		buf.append("</rsb:info>");
		
		return buf.toString();
	}
	
	/**
	 * Keeps the passed item itself in records, without copying it.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		records.add(item);
	}
}
