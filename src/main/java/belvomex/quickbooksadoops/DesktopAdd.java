/*
 * Adds a QuickBooks entity or line item, or updates it when an id is present, on top of the
 * inherited DesktopCore setup. exec picks an operation name from the object type and may expand a
 * bulk INSERT...SELECT into one multi-row request. It then calls the operation with requestItem
 * and pushes the returned rows as output. fireItem is the callback for each nested call and
 * collects rows into the shared columnRows vector, so that vector is cleared before every call
 * whose rows are read afterwards.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbRow;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

public class DesktopAdd extends DesktopCore implements RSBCallback, RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		commonSetup(context);
		DesktopConnection.getQBXMLVersion(context, requestItem);

		// If operation is still empty after the branches, the object type matched none of the
		// supported values.
		String operation = "";
		// Known types map to a dedicated operation, qbAdd plus the entity name. Generic List,
		// Transaction and OtherCollection use plain qbAdd with the generic update settings.
		if (objectType.equals("KnownList") || objectType.equals("KnownTransaction"))
		{
			operation = "qbAdd" + entityName;
		}
		else if(objectType.equals("List") || objectType.equals("Transaction") || objectType.equals("OtherCollection"))
		{
			operation = "qbAdd";
			setGenericUpdate(context, this);
		}
		else if(objectType.equals("LineItem"))
		{
			operation = "qbAdd" + entityName;
			// When the parent id input (the parent name followed by id) is non-empty, the
			// operation switches to qbUpdate plus the entity name, targeting that id.
			String idInputName = getParentName() + "id";

			if (!CommonUtils.isEmpty(context.getInput(idInputName)))
			{
				operation = "qbUpdate" + entityName;
				requestItem.setAttr("id", context.getInput(idInputName));
			}

			setItemBehavior(context, "ADD");
		}

		if (CommonUtils.isEmpty(operation))
			throw new QbException("The ObjectType must be KnownList, KnownTransaction, LineItem, List, or Transaction.");

		entityItem = rsbContext.createItem();

       	// Pseudo columns are loaded only when the pseudocolumns input contains an asterisk.
       	if (!CommonUtils.isEmpty(context.getInput("pseudocolumns")) 
       			&& context.getInput("pseudocolumns").indexOf('*') != -1)
       	{
       		DesktopConnection.getPseudoColumns(entityItem, rsbContext);
       	}


		buildAggregateCollections(this);
	    setCustomFields(requestItem, context);

		RSBLanguageService langService = (RSBLanguageService)context.getService("language.service");
		RSBItem queryItem = langService.getItem("_query");
		// A non-empty INSERTSELECT on the _query item triggers the bulk path; otherwise
		// requestItem is sent as already built.
		String insertSelect = queryItem.getAttr("INSERTSELECT");

		if ((insertSelect != null) && (insertSelect.length() > 0))
		{
			// Bulk inserts are only supported for line-item tables.
			if (!this.objectType.equals("LineItem"))
			{
				throw new QbException("Bulk inserts to the "
						+ queryItem.getAttr("table") 
						+ " are not allowed at this time. " 
						+ "Only bulk inserts to line-item tables are currently available.");
			}

			RSBItem getDataParams = context.createItem();
			getDataParams.setAttr("query:table", queryItem.getAttr("table"));
			getDataParams.setAttr("sysresults", "TRUE");
			getDataParams.setAttr("connectionobject", DesktopConnection.getConnectionHashcode(rsbContext));
			columnRows.clear();
			// Table column metadata arrives through fireItem into columnRows. Columns flagged
			// islist are gathered in lowercase, since they may take a different value in each row.
			rsbContext.call("quickbooksadoGetTableColumns", getDataParams, this);

			Vector listColumns = new Vector();
			for (int i = 0; i < columnRows.size(); i ++)
			{
				QbRow row = (QbRow)columnRows.elementAt(i);
				if (CommonUtils.toBoolean(row.getValue("islist"), false))
				{
					listColumns.add(row.getValue("columnname").toLowerCase());
				}
			}

			Hashtable columnItems = new Hashtable();

       		String behaviorKey = getBehaviorAttr(lineKey);
			RSBItem getDataParams2 = context.createItem();
			getDataParams2.setAttr("query", insertSelect);
			getDataParams2.setAttr("connection", "");
			columnRows.clear();

			// The fireItem() callback of this class will be called.
			context.call("quickbooksadoGetData", getDataParams2, this, null, null);

			if (columnRows.size() > 0)
			{
				// Column names are taken from the first row and applied to every row.
				Vector columns = ((QbRow)columnRows.get(0)).getKeys(null);

				for (int i = 0; i < columnRows.size(); i ++)
				{
					QbRow row = (QbRow)columnRows.get(i);
					for (int j = 0; j < columns.size(); j ++)
					{
						String column = (String)columns.get(j);
						// Non-list columns must hold one value across all rows and are set once on
						// requestItem; a differing value in a later row aborts the insert. List
						// columns are set with a trailing # for each row.
						if (!listColumns.contains(column))
						{
							if (columnItems.containsKey(column))
							{
								if (!columnItems.get(column).equals(row.getValue(column)))
									throw new QbException("Multiple values found for the " + column 
										+ " column. Please specify only a single value.");
							}
							else
							{
								requestItem.setAttr(column, row.getValue(column));
								columnItems.put(column, row.getValue(column));
							}
						}
						else 
						{
							requestItem.setAttr(column + "#", row.getValue(column));
						}
					}

					// Mark down behavior for each of the items
					requestItem.setAttr(behaviorKey + "#" + (i + 1), "ADD");
				}

				// If ID is specified somewhere, it should be an UPDATE operation
				if (columnItems.containsKey(this.entityName.toLowerCase() + "id"))
				{
					operation = "qbUpdate" + this.entityName;
					requestItem.setAttr("id", (String)columnItems.get(this.entityName.toLowerCase() + "id"));
				}
			}
		}

		columnRows.clear();
		context.call(operation, requestItem, this);

		// Push the results
		if (!CommonUtils.isEmpty(lineKey))
			lineKey = "qb:" + lineKey.toLowerCase();

		if(objectType.equals("List") || objectType.equals("Transaction") 
		|| objectType.equals("KnownList") || objectType.equals("KnownTransaction"))
		{
			// Entities with aggregate collections need the aggregate-aware push.
			if (aggregateClasses.size() < 1)
				pushEntity();
			else
				pushEntityWithAggregate();
		}
		else if (this.objectType.equals("LineItem"))
		{
			pushLineItem(lineKey, true);
		}
		else if (objectType.equals("OtherCollection"))
		{
			pushLineItemOld(lineKey);
		}
	}

	public String info()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
		ret.append("<input name='entityname'      desc='The name of the entity being searched for.' required='true' />");
		ret.append("<input name='objecttype'      desc='The type of object. For instance, KnownTransaction, KnownList, LineItem, List, Transaction, OtherCollection.' value='KnownList, KnownTransaction, LineItem, List, Transaction, OtherCollection' required='true' />");
		ret.append("<input name='conn'            desc='The connection property.' />");
		ret.append("<input name='tablename'       desc='Optional input in case the table name is different from the entity name.' />");
		ret.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		ret.append("<output name='id'             desc='Id of the returned entity.' />");
		ret.append("<output name='*'              desc='Entities may be returned with many values.' />");
		ret.append("</rsb:info>");
		return ret.toString();
	}


	/**
	 * Rows returned by the called operations are collected into columnRows.
	 */
	public void fireItem(RSBItem item) throws RSBException 
	{
		QbRow row = new QbRow(item);
		columnRows.add(row);
	}
}
