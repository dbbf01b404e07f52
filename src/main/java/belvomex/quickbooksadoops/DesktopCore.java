/*
 * Shared base for QuickBooks operations built on an RSB context. commonSetup copies the caller's
 * input into requestItem and opens the connection; later steps add request attributes: generic
 * property lists, line behaviors, custom fields and parsed aggregate XML. Column metadata and
 * response rows come back through rsbContext.call, and the code reads them from columnRows right
 * after each call, so it relies on the callback appending rows (as DesktopDelete.fireItem does)
 * and clears the vector before every call. The push methods then turn columnRows into output
 * items, copying entityItem's attributes onto each one and using aggregateClasses as buffers for
 * child-table XML.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbRow;

import java.util.Hashtable;
import java.util.Vector;

import quickbookscore.XmlNavigator;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

public class DesktopCore {

    protected static java.util.Hashtable connectionRegistry = new java.util.Hashtable();
	protected static String[] optionNames = {"OpeningBalance", "OpeningDate", "ActiveStatus", "StartModifiedDate", "EndModifiedDate", "StartTxnDate", "EndTxnDate"};
	/**
	 * Rows delivered by the callback for the most recent call; cleared before each call and
	 * reused, so it holds only the latest result.
	 */
	protected Vector columnRows = new Vector();
    protected Vector aggregateClasses = new Vector();
    /**
     * Attributes copied onto every pushed output item; must be assigned before any push method
     * runs, since each one lists its attributes first.
     */
    protected RSBItem entityItem;
	protected RSBContext rsbContext = null;
	protected RSBItem requestItem = null;
	protected String entityName = "";
	protected String objectType = "";
	/**
	 * Line part of a composite "parent|line" id set by setLineId; while empty, pushLineItem and
	 * pushLineItemOld emit every line instead of filtering.
	 */
	protected String lineId = "";
	protected String lineKey = "";

	/**
	 * Must run before the other helpers, because they write to requestItem and read entityName,
	 * objectType and lineKey set here.
	 */
	protected void commonSetup(RSBContext context) throws RSBException {

		rsbContext = context;
		requestItem = context.createItem();
		CommonUtils.copyItem(context.getInputItem(), requestItem, false);
		// requestItem is created and filled before the connection setup, which receives it as an
		// argument.
		DesktopConnection.setupConnection(context, requestItem);

		entityName = context.getInput("entityname");
		if (CommonUtils.isNullOrEmpty(entityName))
			throw new QbException("The name of the entity must be specified to perform a delete.");

		objectType = context.getInput("objecttype");
		lineKey = context.getInput("linekey");
		// lineKey is only required for LineItem; other object types may leave it empty.
		if (CommonUtils.isNullOrEmpty(lineKey) && objectType.equals("LineItem"))
			throw new QbException("The line key must be specified if the object type is LineItem.");

    }

    /**
     * Marks every line index in the request with the same behavior, such as DELETE.
     */
    protected void setItemBehavior(RSBContext context, String behaviorValue) throws RSBException {

		RSBItem attributes = context.getInputItem();
		String[] attrNames = attributes.listAttrs();

		// The line count is the largest value count of any input attribute; e.g. an input with
		// ItemLineId given 3 times yields brows = 3, so item_behavior#1 to item_behavior#3 are
		// set.
		int brows = 0;
		for (int idx = 0; idx < attrNames.length; idx++) {
			if (attributes.getAttrCount(attrNames[idx]) > brows)
				brows = attributes.getAttrCount(attrNames[idx]);
		}

		// Same mapping as getBehaviorAttr, except that an unrecognized key falls back to
		// item_behavior here instead of an empty name.
		String behaviorPrefix = "item_behavior";
		if (lineKey.toLowerCase().equals("itemlineid") || lineKey.toLowerCase().equals("lineitemid"))
			behaviorPrefix = "item_behavior";
		else if (lineKey.toLowerCase().equals("expenselineid"))
			behaviorPrefix = "expensebehavior";
		else if (lineKey.toLowerCase().equals("appliedtorefid"))
			behaviorPrefix = "appliedto_behavior";
        else if (lineKey.toLowerCase().equals("earningsid"))
			behaviorPrefix = "earningsbehavior";
		else if (lineKey.toLowerCase().equals("lineid"))
			behaviorPrefix = "linebehavior";
        else if (lineKey.toLowerCase().equals("shiptoname"))
			behaviorPrefix = "shiptobehavior";
        else if (lineKey.toLowerCase().equals("noteid"))
			behaviorPrefix = "notebehavior";

		for (int idx = 0; idx < brows; idx++) {
			requestItem.setAttr(behaviorPrefix + "#" + (idx + 1), behaviorValue);
		}

	}

    /**
     * Maps a line key, case-insensitively, to the request attribute that carries that line's
     * ADD/UPDATE/DELETE behavior; returns "" for keys not listed.
     */
    protected String getBehaviorAttr(String lineKey) {

		String behaviorPrefix = "";
		if (lineKey.toLowerCase().equals("itemlineid") || lineKey.toLowerCase().equals("lineitemid"))
			behaviorPrefix = "item_behavior";
		else if (lineKey.toLowerCase().equals("expenselineid"))
			behaviorPrefix = "expensebehavior";
		else if (lineKey.toLowerCase().equals("appliedtorefid"))
			behaviorPrefix = "appliedto_behavior";
		else if (lineKey.toLowerCase().equals("earningsid"))
			behaviorPrefix = "earningsbehavior";
        else if (lineKey.toLowerCase().equals("lineid"))
			behaviorPrefix = "linebehavior";
        else if (lineKey.toLowerCase().equals("shiptoname"))
			behaviorPrefix = "shiptobehavior";
        else if (lineKey.toLowerCase().equals("noteid"))
			behaviorPrefix = "notebehavior";

		return behaviorPrefix;

	}

    /**
     * Splits a composite id such as "80-1|3-9" into the parent id ("80-1", stored as id) and the
     * line id ("3-9", stored under lineKey and kept in lineId); a value without "|" sets only id
     * and leaves lineId unchanged.
     */
    protected void setLineId(String idValue) throws RSBException {

		String[] pkArray = CommonUtils.split(idValue, "|");
		requestItem.setAttr("id", pkArray[0]);
		if (pkArray.length > 1) {
			lineId = pkArray[1];
			requestItem.setAttr(lineKey, lineId);
		}

	}

	/**
	 * Builds the generic update request: fetches the table's column metadata, then emits one
	 * property/type/value triple per supplied value of each writable column.
	 */
	protected void setGenericUpdate(RSBContext context, RSBCallback callback) throws RSBException {
		
		// Precedence for objecttype: an explicit listtype input, then List, and otherwise Txn for
		// every other object type.
		if (!CommonUtils.isNullOrEmpty(rsbContext.getInput("listtype")))
			requestItem.setAttr("objecttype", rsbContext.getInput("listtype"));
        else if (objectType.equals("List"))
			requestItem.setAttr("objecttype", "List");
		else
			requestItem.setAttr("objecttype", "Txn");
		requestItem.setAttr("objectname", entityName);

        String xmlEntityName = entityName;

        // tablename overrides the entity name for the metadata lookup; OtherCollection has no
        // usable default and so requires it.
        if (!CommonUtils.isNullOrEmpty(context.getInput("tablename")))
            xmlEntityName = context.getInput("tablename");
        else if (objectType.equals("OtherCollection") && CommonUtils.isNullOrEmpty(context.getInput("tablename")))
            throw new QbException("The table name must be specified if the object type is " + objectType + ".");

        // Cleared first because the callback appends, and the loop below must see only this
        // table's columns.
        columnRows.clear();
		RSBItem item = context.createItem();
        item.setAttr("query:table", xmlEntityName);
		item.setAttr("sysresults", "TRUE");
		item.setAttr("connectionobject", DesktopConnection.getConnectionHashcode(rsbContext));
		rsbContext.call("quickbooksadoGetTableColumns", item, callback);

		RSBItem inputItem = context.getInputItem();
		Vector qbCollections = new Vector();
		for (int idx2 = 0; idx2 < inputItem.getAttrCount("qbcollections"); idx2++)
			qbCollections.add(inputItem.getAttr("qbcollections", idx2));

		// The default single empty entry only matches an attribute whose name is empty, so
		// normally no column is treated as an aggregate.
		String[] aggreageColumns = new String[] {""};
		if (!CommonUtils.isNullOrEmpty(context.getInput("aggregatecolumns")))
			aggreageColumns = CommonUtils.split(context.getInput("aggregatecolumns"), ",");
		
        for (int idx = 0; idx < columnRows.size(); idx++) {
			QbRow qbRecord = (QbRow) columnRows.get(idx);
			String columnName = qbRecord.getValue("columnname");
            String isReadOnly = qbRecord.getValue("isreadonly");
			String columnType = qbRecord.getValue("datatype");
			// Metadata names may contain "#", which is stripped so they match the input attribute
			// names.
			String attrName = replace(columnName, "#", "");

            // A column is used only when the caller supplied it and its metadata says isreadonly
            // is exactly "false" (case-insensitive); a missing flag counts as read-only.
            if (inputItem.getAttrCount(attrName) == 0 || CommonUtils.isNullOrEmpty(isReadOnly) || !isReadOnly.toLowerCase().equals("false"))
				continue;

			for (int idx3 = 0; idx3 < inputItem.getAttrCount(attrName); idx3++) {
				String columnNameMod = attrName;
				// An aggregate column gets type "aggregate", and a name ending in Aggregate is
				// sent as Ret, e.g. LinkedTxnAggregate becomes LinkedTxnRet.
				for (int idx2 = 0; idx2 < aggreageColumns.length; idx2++) {
					if (aggreageColumns[idx2].equals(attrName)) {
						columnType = "aggregate";
						if (attrName.endsWith("Aggregate"))
							columnNameMod = replace(attrName, "Aggregate", "Ret");
					}
				}

				// A name under a listed collection gets that value's 1-based index after the
				// prefix, e.g. collection ShipAddress, attribute ShipAddressLine1, second value
				// gives ShipAddress#2Line1; this starts again from attrName, so it takes the place
				// of any Ret rename.
				for (int idx2 = 0; idx2 < qbCollections.size(); idx2++) {
					String collectionName = (String) qbCollections.get(idx2);
					if (attrName.startsWith(collectionName)) {
						columnNameMod = replace(attrName, collectionName, collectionName + "#" + (idx3 + 1));
						break;
					}
				}

				String propertyValue = inputItem.getAttr(attrName, idx3);
				// The three attributes are set together for every value, so the nth property, type
				// and value stay aligned.
				requestItem.setAttr("property#", columnNameMod);
				requestItem.setAttr("propertytype#", columnType);

				// date and datetime values are reformatted to yyyy-MM-dd and
				// yyyy-MM-dd'T'HH:mm:sszzz; other types pass through unchanged.
				if (columnType.equals("date"))
					requestItem.setAttr("propertyvalue#", normalizeDate(propertyValue));
				else if (columnType.equals("datetime"))
					requestItem.setAttr("propertyvalue#", normalizeDateTime(propertyValue));
				else
					requestItem.setAttr("propertyvalue#", propertyValue);
            }
        }
	}

    /**
     * Emits one output item per collected row, mapping its values directly onto the output item.
     */
    public void pushEntity() throws RSBException {

		String[] attrNames = entityItem.listAttrs();

		for (int row = 0; row < columnRows.size(); row++) {

			QbRow upRow = (QbRow) columnRows.get(row);

            // set the output collection
            QbRow outRecord = new QbRow(rsbContext.getOutputItem());
            // outRecord wraps the output item itself, so setRow fills the output, and the reads
            // below see the row's values.
            outRecord.setRow(upRow);

            for (int idx = 0; idx < attrNames.length; idx++) {
				rsbContext.setOutput(attrNames[idx], entityItem.getAttr(attrNames[idx]));
			}
            // be sure to process custom field
            if (!CommonUtils.isNullOrEmpty(outRecord.getValueAt("customfield_name", 1))) {
                pushCustomFields(outRecord, "customfield_name");
            }

            // The qb:id output comes from listid for List and txnid for Transaction; other object
            // types get none.
            if (objectType.equals("List")) {
                if (!CommonUtils.isNullOrEmpty(outRecord.getValue("listid")))
                    rsbContext.setOutput("qb:id", outRecord.getValue("listid"));
            } else if (objectType.equals("Transaction")) {
                if (!CommonUtils.isNullOrEmpty(outRecord.getValue("txnid")))
                    rsbContext.setOutput("qb:id", outRecord.getValue("txnid"));
            }
            rsbContext.pushItem();
        }
    }

	/**
	 * Emits one item per row and folds multi-valued qb: columns that belong to a child table into
	 * XML held in each AggregateClass.
	 */
	public void pushEntityWithAggregate() throws RSBException {

		String[] attrNames = entityItem.listAttrs();

		for (int row = 0; row < columnRows.size(); row++) {
			QbRow upRow = (QbRow) columnRows.get(row);

			Vector columnNames = upRow.getColumnNames("*");
			// maxResult is the largest value count of any column, i.e. how many child lines this
			// row carries.
			int maxResult = 0;
			for (int idx3 = 0; idx3 < columnNames.size(); idx3++) {
				if (upRow.getValueCount((String) columnNames.elementAt(idx3)) > maxResult)
					maxResult = upRow.getValueCount((String) columnNames.elementAt(idx3));
			}

			for (int aggRow = 1; aggRow <= maxResult; aggRow++) {
				for (int idx = 0; idx < attrNames.length; idx++)
					rsbContext.setOutput(attrNames[idx], entityItem.getAttr(attrNames[idx]));

				for (int idx2 = 0; idx2 < columnNames.size(); idx2++) {
					String columnName = (String) columnNames.elementAt(idx2);

					// Only qb:-prefixed columns are mapped; the prefix is dropped for the output
					// name.
					if (columnName.startsWith("qb:")) {
						if (objectType.equals("List")) {
							if (columnName.equals("qb:listid"))
								rsbContext.setOutput("id", upRow.getValue(columnName));
						} else if (objectType.equals("Transaction")) {
							if (columnName.equals("qb:txnid"))
								rsbContext.setOutput("id", upRow.getValue(columnName));
						}

						int idx = columnName.indexOf(":");
						if (columnName.equals("qb:customfield_name")) {
                            pushCustomFields(upRow, columnName);
						} else if (upRow.getValueCount(columnName) >= aggRow && !CommonUtils.isNullOrEmpty(upRow.getValueAt(columnName, aggRow))) {

							String xmlTagName = columnName.substring(idx + 1);
							Boolean found = false;
							// The tag is looked up in each aggregate's childNames, which holds
							// lower-cased column names; the first aggregate that has it takes the
							// value.
							for (int idx3 = 0; idx3 < aggregateClasses.size(); idx3++) {
								AggregateClass aggregate = (AggregateClass) aggregateClasses.get(idx3);
								if (!aggregate.childNames.containsKey(xmlTagName))
									continue;

								String childName = (String) aggregate.childNames.get(xmlTagName);
								found = true;
								String tableName = aggregate.column;

								// Opens the table element on the first value and a new Row after a
								// closed one; e.g. two lines of Amount 5 and 7 for table ItemLine
								// end as
								// <ItemLine><Row><Amount>5</Amount></Row><Row><Amount>7</Amount></Row></ItemLine>.
								if (CommonUtils.isNullOrEmpty(aggregate.aggregateXml))
									aggregate.aggregateXml = "<" + tableName + "><Row>";
								else if (aggregate.aggregateXml.endsWith("</Row>"))
									aggregate.aggregateXml += "<Row>";

								aggregate.aggregateXml += "<" + childName + ">" + xmlEncode(upRow.getValueAt(columnName, aggRow)) + "</" + childName + ">";
								break;
							}

							if (!found)
								rsbContext.setOutput(columnName.substring(idx + 1), upRow.getValueAt(columnName, aggRow));
						} else {
                            rsbContext.setOutput(columnName.substring(idx + 1), upRow.getValueAt(columnName, 1));
						}
					}

				}

				// Closes the open Row after each line index so the next index starts a new Row.
				for (int idx3 = 0; idx3 < aggregateClasses.size(); idx3++) {
					AggregateClass aggregate = (AggregateClass) aggregateClasses.get(idx3);
					if (!CommonUtils.isNullOrEmpty(aggregate.aggregateXml) && !aggregate.aggregateXml.endsWith("</Row>"))
						aggregate.aggregateXml += "</Row>";
				}

			}

			// Closes the table element, outputs it under the aggregate's attribute name, and
			// resets the buffer so the next row starts empty; an aggregate with no values outputs
			// "".
			for (int idx3 = 0; idx3 < aggregateClasses.size(); idx3++) {
				AggregateClass aggregate = (AggregateClass) aggregateClasses.get(idx3);
				if (!CommonUtils.isNullOrEmpty(aggregate.aggregateXml))
					aggregate.aggregateXml += "</" + aggregate.column + ">";
				rsbContext.setOutput(aggregate.attributeName, aggregate.aggregateXml);
				aggregate.aggregateXml = "";
			}

			rsbContext.pushItem();

		}

	}

    /**
     * Emits line-item rows, all of them or only the last when startHere is set, filtered by
     * lineId, and returns a continuation token.
     */
    public String pushLineItem(String columnName, boolean startHere) throws RSBException {
        // the rows@next token is only kept until a row has been pushed
		String nextBatch = "";
        boolean exitNext = false;
		String[] attrNames = entityItem.listAttrs();

        int startRow = 0;
        if (startHere && columnRows.size() > 0) {
            startRow = (columnRows.size() - 1);
        }

        for (int row = startRow; row < columnRows.size(); row++) {
			QbRow upRow = (QbRow) columnRows.get(row);
			// check for a line item ID and only send back the requested one if that is included.
            if (lineId.equals("") || upRow.getValue(columnName).equals(lineId)) {
                // set the output collection
                QbRow outRecord = new QbRow(rsbContext.getOutputItem());
                outRecord.setRow(upRow);
                // set the context column values
                for (int idx = 0; idx < attrNames.length; idx++) {
					rsbContext.setOutput(attrNames[idx], entityItem.getAttr(attrNames[idx]));
				}

                // The parent key is the first non-empty of id, txnid and listid.
                String pkName = "";
                if (!CommonUtils.isNullOrEmpty(outRecord.getValue("id"))) {
                    pkName = "id";
                } else if (!CommonUtils.isNullOrEmpty(outRecord.getValue("txnid"))) {
                    pkName = "txnid";
                } else if (!CommonUtils.isNullOrEmpty(outRecord.getValue("listid"))) {
                    pkName = "listid";
                }
                if (!CommonUtils.isNullOrEmpty(pkName) && !CommonUtils.isNullOrEmpty(columnName) && !CommonUtils.isNullOrEmpty(outRecord.getValue(columnName))) {
					String parentName = getParentName();
					// two separate primary keys: one on the line item and one on the parent
					rsbContext.setOutput(parentName + "id", outRecord.getValue(pkName));
                    // qb:id is "parentKey|lineKey", the same form setLineId splits apart, so a
                    // returned id can be passed back for update or delete.
                    rsbContext.setOutput("qb:id", outRecord.getValue(pkName) + "|" + outRecord.getValue(columnName));
                }

                // now the custom fields column
                if (!CommonUtils.isNullOrEmpty(outRecord.getValueAt("customfield_name", 1))) {
                    pushCustomFields(upRow, "customfield_name");
                }

                // and code to handle data extensions
                for (int idx = 1; idx < outRecord.getValueCount("itemcustomfield") + 1; idx++) {
                    if (!CommonUtils.isNullOrEmpty(outRecord.getValueAt("itemcustomfield", idx))) {
                        String retValue = parseDataExt(outRecord.getValueAt("itemcustomfield", idx));
                        if (!retValue.equals(""))
                            rsbContext.setOutput("itemcustomfields", retValue);
                    }
                }

                // A row is pushed only if it has a parent key; a row without one only supplies the
                // rows@next token, and only until the first push, so the result is non-empty only
                // when no row was pushed.
                if (!CommonUtils.isNullOrEmpty(outRecord.getValue(pkName))) {
                    rsbContext.pushItem();
                    nextBatch = "";
                    exitNext = true;
                } else if (exitNext == false) {
                    nextBatch = outRecord.getValue("rows@next");
                }
			}
		}

		return nextBatch;
	}

    /**
     * Handles rows in which every line is a value of a multi-valued column and emits one item per
     * value of columnName, e.g. a row with 3 line ids gives 3 items.
     */
    public void pushLineItemOld(String columnName) throws RSBException {

		String[] attrNames = entityItem.listAttrs();

		for (int row = 0; row < columnRows.size(); row++) {
			QbRow upRow = (QbRow) columnRows.get(row);

            Vector columnNames = upRow.getColumnNames("qb:*");

			for (int lineRow = 1; lineRow <= upRow.getValueCount(columnName); lineRow++) {

				if (lineId.equals("") || upRow.getValueAt(columnName, lineRow).equals(lineId)) {
					for (int idx = 0; idx < attrNames.length; idx++) {
						rsbContext.setOutput(attrNames[idx], entityItem.getAttr(attrNames[idx]));
					}

					for (int idx2 = 0; idx2 < columnNames.size(); idx2++) {
						String columnSet = (String) columnNames.elementAt(idx2);

						// Any key column gives the parent id and a composite "parentKey|lineValue"
						// id; the loop then skips the generic mapping for it.
						if (columnSet.equals("qb:id") || columnSet.equals("qb:txnid") || columnSet.equals("qb:listid")) {
							String parentName = getParentName();
							rsbContext.setOutput(parentName + "id", upRow.getValue(columnSet));
							rsbContext.setOutput("id", upRow.getValue(columnSet) + "|" + upRow.getValueAt(columnName, lineRow));
							continue;
						} else if (columnSet.equals("qb:itemcustomfield")) {
							String retValue = parseDataExt(upRow.getValueAt(columnSet, lineRow));
							if (!retValue.equals("")) {
								rsbContext.setOutput("itemcustomfields", retValue);
							}
							continue;
						}

                        // Single-valued columns belong to the parent and are repeated on each
                        // line; multi-valued ones take the value at this line's index;
                        // substring(3) drops the "qb:" prefix.
                        if (upRow.getValueCount(columnSet) == 1) {
                            rsbContext.setOutput(columnSet.substring(3), upRow.getValue(columnSet));
                        } else {
                            rsbContext.setOutput(columnSet.substring(3), upRow.getValueAt(columnSet, lineRow));
                        }
					}

					rsbContext.pushItem();
				}

			}

		}

	}

	/**
	 * Maps the startdate/enddate inputs onto starttxndate/endtxndate, reformatted to yyyy-MM-dd.
	 */
	public void backwardsCompatibility(RSBItem item) throws RSBException {

		if (!CommonUtils.isNullOrEmpty(rsbContext.getInput("startdate")))
			item.setAttr("starttxndate", CommonUtils.reformatDate(rsbContext.getInput("startdate"), "yyyy-MM-dd"));
		if (!CommonUtils.isNullOrEmpty(rsbContext.getInput("enddate")))
			item.setAttr("endtxndate", CommonUtils.reformatDate(rsbContext.getInput("enddate"), "yyyy-MM-dd"));

	}

	/**
	 * Needs both aggregatecolumns and childtables; they and childlinekeys are parallel comma
	 * lists, e.g. "ItemLineAggregate", "ItemLine", "ItemLineId".
	 */
	public void buildAggregateCollections(RSBCallback callback) throws RSBException {

		if (CommonUtils.isNullOrEmpty(rsbContext.getInput("aggregatecolumns")) || CommonUtils.isNullOrEmpty(rsbContext.getInput("childtables")))
			return;

		String behaviorColumns = "";
		String[] aggregateColumns = CommonUtils.split(rsbContext.getInput("aggregatecolumns"), ",");
		String[] childTables = CommonUtils.split(rsbContext.getInput("childtables"), ",");
		String[] childLineKeys = CommonUtils.split(rsbContext.getInput("childlinekeys"), ",");
		// Nothing is built unless the column and table lists have the same length;
		// deleteabsentlines is still set, to "".
		if (aggregateColumns.length >= 1 && aggregateColumns.length == childTables.length) {

            for (int idx = 0; idx < childTables.length; idx++) {
                AggregateClass aggregate = new AggregateClass();
                aggregate.column = childTables[idx];
                aggregate.attributeName = aggregateColumns[idx];
                aggregate.lineKey = childLineKeys[idx];

                // Cleared before each table's metadata call; afterwards columnRows holds the last
                // child table's columns, not entity rows.
                columnRows.clear();
                RSBItem item = rsbContext.createItem();
                item.setAttr("query:table", aggregate.column);
                item.setAttr("sysresults", "FALSE");
                item.setAttr("connectionobject", DesktopConnection.getConnectionHashcode(rsbContext));
                rsbContext.call("quickbooksadoGetTableColumns", item, callback);

                for (int idx2 = 0; idx2 < columnRows.size(); idx2++) {
                    QbRow qbRecord = (QbRow) columnRows.get(idx2);
                    String columnName = qbRecord.getValue("column_name");
                    String isList = qbRecord.getValue("islist");
                    // Only columns flagged islist "true" become child names, keyed in lower case
                    // for the lookup in pushEntityWithAggregate.
                    if (!CommonUtils.isNullOrEmpty(isList) && isList.equals("true")) {
                        aggregate.childNames.put(columnName.toLowerCase(), columnName);
                    }
                }

                // Aggregate XML supplied as input is expanded into line attributes, and its table
                // is added to deleteabsentlines.
                String attrValue = rsbContext.getInput(aggregate.attributeName);
                if (!CommonUtils.isNullOrEmpty(attrValue)) {
                    behaviorColumns += aggregate.column + ",";
                    insertAggregateAttributes(aggregate.column, aggregate.attributeName, attrValue, aggregate.lineKey);
                }

                aggregateClasses.add(aggregate);
            }
        }

        // A comma list with a trailing comma, e.g. "ItemLine,", or "" when no aggregate input was
        // given.
        requestItem.setAttr("deleteabsentlines", behaviorColumns);
    }

	/**
	 * Builds CustomField XML by pairing the nth value of columnSet with the nth customfield_value,
	 * both XML-encoded.
	 */
	private void pushCustomFields(QbRow upRow, String columnSet) throws RSBException {

		String retValue = "";
		for (int fldIdx = 1; fldIdx <= upRow.getValueCount(columnSet); fldIdx++) {
			String fldName = xmlEncode(upRow.getValueAt(columnSet, fldIdx));
			String fldValue = xmlEncode(upRow.getValueAt("customfield_value", fldIdx));
			retValue += "<CustomField><Name>" + fldName + "</Name><Value>" + fldValue + "</Value></CustomField>";
		}

		rsbContext.setOutput("customfields", retValue);

	}

	/**
	 * Reverses pushCustomFields: parses CustomField Name/Value pairs from the customfields input
	 * into customfield_name#/customfield_value# on vars.
	 */
	protected void setCustomFields(RSBItem vars, RSBContext context) throws RSBException {

		if (CommonUtils.isNullOrEmpty(context.getInput("customfields")))
			return;

		String customFields = context.getInput("customfields");

        XmlNavigator xmlParser = new XmlNavigator();
        // Wrapping in <Item> lets a run of several CustomField elements parse as one document.
        xmlParser.setInputData("<Item>" + customFields + "</Item>");
        xmlParser.setXPath("/Item");
		int records = xmlParser.getChildCount();

		try {
			for (int idx = 1; idx < (records + 1); idx++) {
				xmlParser.setXPath("/Item/CustomField[" + idx + "]/Name");
				String fieldName = xmlParser.getText();
				// Entries without a name are skipped; an empty value is still written as "" so
				// names and values keep the same positions.
				if (CommonUtils.isNullOrEmpty(fieldName))
					continue;

				vars.setAttr("customfield_name#", xmlDecode(fieldName));
				xmlParser.setXPath("/Item/CustomField[" + idx + "]/Value");
				String fieldValue = xmlParser.getText();
				if (CommonUtils.isNullOrEmpty(fieldValue))
					vars.setAttr("customfield_value#", "");
				else
					vars.setAttr("customfield_value#", xmlDecode(fieldValue));
			}
		} catch (Exception ex) {
			throw new QbException("the custom fields have an invalid format.");
		}

	}

	/**
	 * Turns DataExtRet elements into the same CustomField Name/Value format used for custom
	 * fields; empty input gives "".
	 */
	protected String parseDataExt(String dataExtRet) throws RSBException {

		String retValue = "";
		String xmlData = "<Item>" + dataExtRet + "</Item>";
        XmlNavigator xmlParser = new XmlNavigator();
        xmlParser.setInputData(xmlData);
        xmlParser.setXPath("/Item");
		if (xmlParser.getChildCount() > 0) {
			int records = xmlParser.getChildCount();
			for (int idx = 1; idx <= records; idx++) {
				xmlParser.setXPath("/Item/DataExtRet[" + idx + "]/DataExtName");
				String dataExtName = xmlParser.getText();
				xmlParser.setXPath("/Item/DataExtRet[" + idx + "]/DataExtValue");
				String dataExtValue = xmlParser.getText();
				retValue += "<CustomField><Name>" + dataExtName + "</Name><Value>" + dataExtValue + "</Value></CustomField>";
			}
		}

		return retValue;

	}

	/**
	 * Parses <table><Row>...</Row>...</table> into request attributes, storing each Row's children
	 * at index Row-1 and marking the row UPDATE if it has the line key and ADD otherwise.
	 */
	protected void insertAggregateAttributes(String table, String columnName, String xmlData, String pkName) throws RSBException {

        XmlNavigator xmlParser = new XmlNavigator();
        xmlParser.setInputData(xmlData);
		pkName = pkName.toLowerCase();
		String behaviorPrefix = getBehaviorAttr(pkName);

		try {
			String columnPath = "/" + table;
			xmlParser.setXPath(columnPath);
			// The child count plus one is the exclusive bound for the 1-based Row loop.
			int rows = xmlParser.getChildCount() + 1;

			for (int idx = 1; idx < rows; idx++) {
				xmlParser.setXPath(columnPath + "/Row[" + idx + "]");
				int childAttrs = xmlParser.getChildCount() + 1;
				boolean isUpdate = false;
				for (int idx2 = 1; idx2 < childAttrs; idx2++) {
					// Each child element is read by position, and its element name becomes the
					// request attribute name.
					xmlParser.setXPath(columnPath + "/Row[" + idx + "]/[" + idx2 + "]");
					requestItem.setAttr(xmlParser.getElementName(), xmlDecode(xmlParser.getText()), idx - 1);
					if (xmlParser.getElementName().toLowerCase().equals(pkName))
						isUpdate = true;
				}

				// e.g. with key ItemLineId, a Row containing ItemLineId gets item_behavior UPDATE
				// at its index and a Row without it gets ADD.
				if (isUpdate)
					requestItem.setAttr(behaviorPrefix, "UPDATE", idx - 1);
				else
					requestItem.setAttr(behaviorPrefix, "ADD", idx - 1);
			}
		} catch (Exception ex) {
			throw new QbException("The input for " + columnName + " could not be parsed.");
		}

	}

	/**
	 * Gives the prefix of the parent-id output column; e.g. CreditCardCharge yields CCCharge, so
	 * the column is CCChargeid.
	 */
	protected String getParentName() {
		String parentName = entityName;
		if (entityName.equals("BillPaymentCheck") || entityName.equals("BillPaymentCreditCard"))
			parentName = "BillPayment";
		else if (entityName.equals("CreditCardCredit"))
			parentName = "CCCredit";
		else if (entityName.equals("CreditCardCharge"))
			parentName = "CCCharge";

		return parentName;
	}

	public String xmlEncode(String inString) {

		// Ampersand is escaped first so the entities added after it are not escaped again.
		inString = replace(inString, "&", "&amp;");
		inString = replace(inString, "\"", "&quot;");
		inString = replace(inString, "'", "&apos;");
		inString = replace(inString, "<", "&lt;");
		inString = replace(inString, ">", "&gt;");

		return inString;

	}

	public String xmlDecode(String inString) {

		inString = replace(inString, "&quot;", "\"");
		inString = replace(inString, "&apos;", "'");
		inString = replace(inString, "&lt;", "<");
		inString = replace(inString, "&gt;", ">");
		// Ampersand is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		inString = replace(inString, "&amp;", "&");

		return inString;

	}

	/**
	 * The pattern is a regular expression for String.replaceAll and every match is replaced; an
	 * empty pattern returns s unchanged.
	 */
	public String replace(final String s, final String pattern, final String replacement) {

		if (CommonUtils.isNullOrEmpty(pattern))
			return s;

		return s.replaceAll(pattern, replacement);

	}

	protected String normalizeDate(String dateValue) throws RSBException {

		return CommonUtils.reformatDate(dateValue, "yyyy-MM-dd");

	}

	protected String normalizeDateTime(String dateValue) throws RSBException {

		return CommonUtils.reformatDate(dateValue, "yyyy-MM-dd'T'HH:mm:sszzz");

	}

	/**
	 * Per-child-table state: column is the table and XML root name, attributeName carries the XML,
	 * childNames maps lower-cased list columns to their real names, and aggregateXml is the build
	 * buffer.
	 */
	protected class AggregateClass {

		public String column = "";
		public String attributeName = "";
		public Hashtable childNames = new Hashtable();
		public String aggregateXml = "";
		public String lineKey = "";

	}

}
