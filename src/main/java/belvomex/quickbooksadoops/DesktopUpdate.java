/*
 * Turns an UPDATE on a Desktop table into one call to a lower-level qb update operation chosen by
 * object type, then pushes the rows that call returns. The id check comes before commonSetup, so a
 * missing id fails before any setup. The request is then filled with generic columns or line
 * behavior, then aggregates and custom fields, before the single call whose items fireItem
 * collects.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbRow;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBOperation;

/**
 * Update operation, beside DesktopAdd and DesktopDelete. KnownList and KnownTransaction call the
 * entity's own update, List and Transaction the generic one with the table's columns, and LineItem
 * updates the parent with that line's behavior set to UPDATE. It pushes the updated rows.
 */
public class DesktopUpdate extends DesktopCore implements RSBCallback, RSBOperation {

	public void exec(RSBContext context) throws RSBException {

		if (CommonUtils.isNullOrEmpty(context.getInput("id")))
			throw new QbException("The Id must be specified to perform an update.");

		commonSetup(context);
		DesktopConnection.getQBXMLVersion(context, requestItem);

		String operation = "";
		if (objectType.equals("KnownList") || objectType.equals("KnownTransaction")) {
			operation = "qbUpdate" + entityName;
		} else if (objectType.equals("List") || objectType.equals("Transaction") || objectType.equals("OtherCollection")) {
			operation = "qbUpdate";
			setGenericUpdate(context, this);
		} else if (objectType.equals("LineItem")) {
			operation = "qbUpdate" + entityName;
			setLineId(context.getInput("id"));
			setItemBehavior(context, "UPDATE");
		}

		// Any other object type leaves the name empty and fails before the request is built.
		if (CommonUtils.isNullOrEmpty(operation))
			throw new QbException("The ObjectType must be KnownList, KnownTransaction, LineItem, List, or Transaction.");

		entityItem = context.createItem();
		if (!CommonUtils.isEmpty(context.getInput("pseudocolumns")) && context.getInput("pseudocolumns").indexOf('*') != -1)
			DesktopConnection.getPseudoColumns(entityItem, context);

		// Aggregates and custom fields are added for every object type, after the type-specific
		// request setup.
		buildAggregateCollections(this);
		setCustomFields(requestItem, context);

		columnRows.clear();
		context.call(operation, requestItem, this);

		// Line tables, OtherCollection included, push by the line key; other tables push with
		// aggregates only when aggregateClasses is non-empty.
		if (objectType.equals("LineItem") || objectType.equals("OtherCollection"))
			pushLineItemOld("qb:" + lineKey.toLowerCase());
		else if (aggregateClasses.size() < 1)
			pushEntity();
		else
			pushEntityWithAggregate();
	}

	/**
	 * Declares no defaults and no ns prefix, so inputs come straight from the caller and pushed
	 * names stay unprefixed.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                     desc='Updates a single entity, transaction, or line item in QuickBooks.'>");
		sb.append("<input name='entityname'      desc='The name of the entity being updated.' required='true' />");
		sb.append("<input name='id'              desc='The Id of the object (parent|line for a line).' required='true' />");
		sb.append("<input name='objecttype'      desc='The type of object. For instance, KnownTransaction, KnownList, LineItem, List, Transaction, or OtherCollection.' value='KnownList, KnownTransaction, LineItem, List, Transaction, OtherCollection' required='true' />");
		sb.append("<input name='*'               desc='The column values to set.' />");
		sb.append("<output name='id'             desc='Id of the updated entity.' />");
		sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	/**
	 * Collects each returned item during context.call, for the push at the end of exec.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		columnRows.add(new QbRow(item));
	}
}
