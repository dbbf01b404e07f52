/*
 * Adds one IPP record: builds the request from the insert's columns, calls qbippAddObject and
 * pushes what it returns. The _query item's Table attribute names the table for both the column
 * values and the columns requested back. Returned items land in records through fireItem before
 * pushIPP reads them.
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

/**
 * Adds one IPP transaction or entity, then pushes the returned row.
 */
public class OnlineAdd extends OnlineCore implements RSBCallback, RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		commonSetup(context);

		RSBLanguageService store = (RSBLanguageService)context.getService("language.service");
		RSBItem queryGroup = store.getItem("_query"); // Get the query group.
		// The table comes from the shared _query item rather than from an input, so _query must be
		// filled before this operation runs.
		String tableName = queryGroup.getAttr("Table");

		String qn = "";
		if (objectType.equals("IPPTransaction") || objectType.equals("IPPEntity")) {
			qn = "qbippAddObject";

			setIPPUpdate(context, this, tableName);

			// "*" requests all of the table's columns back after the add.
			String ic = getColumnNames(context, this, "*", tableName);
			requestItem.setAttr("includecolumns", ic);
		} else if (objectType.equals("IPPLineItem")) {
			// Line items are refused outright; the check below catches only the other object
			// types.
			throw new QbException("Line items may not be added to the line-item table at this time.");
		}

		// Any object type other than IPPTransaction or IPPEntity reaches here with qn still empty.
		if (CommonUtils.isEmpty(qn)) {
			throw new QbException("The object type must be IPPTransaction, IPPEntity, or IPPLineItem.");
		}

		// pushIPP must see only this call's rows, not rows left from an earlier exec on this
		// instance.
		records.clear(); // Clear out any oldies.
		context.call(qn, requestItem, this);

		pushIPP();
	}

	/**
	 * No default and no ns tag are declared, so OperationContext fills no inputs and adds no
	 * prefix.
	 */
	public String info() {
		StringBuffer buf = new StringBuffer();

		buf.append("<rsb:info                     desc='Adds an entity to QuickBooks given an object type and entity name.'>");
		buf.append("<input name='entityname'      desc='The name of the entity being added.' required='true' />");
		buf.append("<input name='objecttype'      desc='The type of object. For instance, IPPTransaction, IPPEntity.' value='IPPTransaction, IPPEntity' required='true' />");
		buf.append("<input name='conn'            desc='The connection property.' />");
		buf.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		buf.append("<output name='id'             desc='Id of the added entity.' />");
		buf.append("<output name='*'              desc='Entities may be returned with many values.' />");

		buf.append("</rsb:info>");

		return buf.toString();
	}

	/**
	 * Runs during context.call for each returned item; the items wait here for pushIPP.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		records.add(item);
	}
}
