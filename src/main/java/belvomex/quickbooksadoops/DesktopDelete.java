/*
 * Deletes an entity, transaction or single line. exec validates the id, runs commonSetup and picks
 * the call by object type: a typed qbDelete for Known types, a generic qbDelete with objecttype
 * and objectname for List/Transaction, or a typed qbUpdate that marks the line DELETE for
 * LineItem. fireItem is the callback that fills columnRows.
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

public class DesktopDelete extends DesktopCore implements RSBCallback, RSBOperation {

	public void exec(RSBContext context) throws RSBException {

		// Checked before commonSetup, so a missing id fails before any connection setup.
		if (CommonUtils.isNullOrEmpty(context.getInput("id")))
			throw new QbException("The Id must be specified to perform a delete.");

		commonSetup(context);

		DesktopConnection.getQBXMLVersion(context, requestItem);

		String operationCall = "";
		if (objectType.equals("KnownList") || objectType.equals("KnownTransaction")) {
			operationCall = "qbDelete" + entityName;
			// The generic List/Transaction branch sets no id here; it relies on the id input that
			// commonSetup copied into requestItem.
			requestItem.setAttr("id", context.getInput("id"));
		} else if (objectType.equals("List") || objectType.equals("Transaction")) {
			operationCall = "qbDelete";
			if (objectType.equals("List"))
				requestItem.setAttr("objecttype", "List");
			else
				requestItem.setAttr("objecttype", "Txn");
			requestItem.setAttr("objectname", entityName);
		} else if (objectType.equals("LineItem")) {
			operationCall = "qbUpdate" + entityName;
			// The composite "parent|line" id is split first, and then every line index gets the
			// DELETE behavior.
			setLineId(context.getInput("id"));
			setItemBehavior(context, "DELETE");
		}

		if (CommonUtils.isNullOrEmpty(operationCall))
			throw new QbException("The ObjectType must be KnownList, KnownTransaction, LineItem, List, or Transaction.");

        columnRows.clear();
		context.call(operationCall, requestItem, this);

		// The echoed output is the input id, not anything read from the response.
		context.setOutput("id", context.getInput("id"));
		context.pushItem();

	}

	public String info() {

		StringBuffer buf = new StringBuffer();
        buf.append("<rsb:info                     desc='Deletes a single entity, transaction, or line item from QuickBooks.'>");
        buf.append("<input name='entityname'      desc='The name of the entity being searched for.' required='true' />");
        buf.append("<input name='id'              desc='The Id of the object if performing a get operation.' required='true' />");
        buf.append("<input name='objecttype'      desc='The type of object. For instance, KnownTransaction, KnownList, LineItem, List, Transaction, or OtherCollection.' value='KnownList, KnownTransaction, LineItem, List, Transaction, OtherCollection' required='true' />");
        buf.append("<input name='conn'            desc='The connection property.' />");
        buf.append("<input name='*'               desc='Inputs may vary for various operations.' />");
        buf.append("<output name='id'             desc='Id of the returned entity.' />");
        buf.append("<output name='*'              desc='Entities may be returned with many values.' />");
        buf.append("</rsb:info>");

		return buf.toString();

	}

	/**
	 * Callback for each response item; wraps it and appends it to columnRows.
	 */
	public void fireItem(RSBItem item) throws RSBException {

        QbRow qbRecord = new QbRow(item);
		columnRows.add(qbRecord);

	}

}
