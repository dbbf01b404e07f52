/*
 * Runs a QuickBooks query for IPP transactions, entities or line items and emits the rows one page
 * at a time. After commonSetup, exec sets the column lists, an id filter and a query string with
 * STARTPOSITION and MAXRESULTS. It then clears records and calls qbippGetObject with this object
 * as the callback, so fireItem fills records. pushIPP emits the page. If the last row carries
 * qb:rows@next, that position is written into the input item and exec calls itself, so requestItem
 * and records are rebuilt for each page.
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

public class OnlineSearch extends OnlineCore implements RSBCallback, RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		commonSetup(context);
		
		RSBLanguageService store = (RSBLanguageService)context.getService("language.service");
		RSBItem queryGroup = store.getItem("_query"); // Get the query group.
		RSBItem connectionGroup = store.getItem("_connection"); // Get the connection group.
        queryGroup.getAttr("Table");
		String selectColumns = queryGroup.getAttr("SelectColumns");

		String qn = "";
		// Only the three IPP object types set qn; any other value leaves it empty and fails at the
		// check below.
		if (objectType.equals("IPPTransaction") || objectType.equals("IPPEntity") ||
				objectType.equals("IPPLineItem")) {
			qn = "qbippGetObject";
			
			String ic = getColumnNames(context, this, CommonUtils.valueOrDefault(store.getItem("_output").getAttr("includecolumns"), "*"), queryGroup.getAttr("Table"));
			requestItem.setAttr("includecolumns", ic);
			String sc = "";
			// With "*", transactions and entities keep "*" unless includelineitems is on. "*"
			// becomes "*,Line.*" when childtables is given or the object is a line item. Otherwise
			// the include list is used with underscores turned into dots, so "Line_Amount" becomes
			// "Line.Amount". A transaction with "*", includelineitems on and no childtables takes
			// this last case.
			if (selectColumns.equals("*") && !CommonUtils.toBoolean(connectionGroup.getAttr("includelineitems"), false)
					&& (objectType.equals("IPPTransaction") || objectType.equals("IPPEntity"))) {
				sc = "*";
			} else if (selectColumns.equals("*") && (!CommonUtils.isEmpty(context.getInput("childtables")) ||
					objectType.equals("IPPLineItem"))) {
				sc = "*,Line.*";
			} else {
				sc = ic.replace("_", ".");
			}
			requestItem.setAttr("selectcolumns", sc);
			
			if (!CommonUtils.isEmpty(this.context.getInput("id"))) {
				if (objectType.equals("IPPTransaction")) {
					requestItem.setAttr("transactionid", this.context.getInput("id"));
				} else if (objectType.equals("IPPEntity")) {
					requestItem.setAttr("objectid", this.context.getInput("id"));
				}
			} else if (!CommonUtils.isEmpty(this.context.getInput(entityName + "Id"))) {
				String p = this.context.getInput(entityName + "Id");
				if (this.context.getInput("parenttype").equals("IPPEntity")) {
					requestItem.setAttr("objectid", p);
				} else if (this.context.getInput("parenttype").equals("IPPTransaction")) {
					requestItem.setAttr("transactionid", p);
				}
				
				// A line item's Id joins the parent id and LineId with a bar, so parent 42 and
				// LineId 3 give "42|3". Without a LineId only the parent id is used.
				if (objectType.equals("IPPLineItem")) {
					if (!CommonUtils.isEmpty(this.context.getInput("LineId"))) {
						requestItem.setAttr("Id", p + "|" + this.context.getInput("LineId"));
					} else {
						requestItem.setAttr("Id", p);
					}
				}
			}
		}
		
		if (CommonUtils.isEmpty(qn)) {
			throw new QbException("The object type must be KnownList, KnownTransaction, LineItem, List, or Transaction.");
		}
		
	    int limit = 0;
		if (!CommonUtils.isEmpty(queryGroup.getAttr("limit"))) {
    		limit = CommonUtils.toInt(queryGroup.getAttr("limit"));
		}
		
		String where = queryGroup.getAttr("QBOWhere");
		String qboSelect = queryGroup.getAttr("QBOSelect");
		if (CommonUtils.isEmpty(qboSelect)) {
			qboSelect = "*";
		}
		String orderby = queryGroup.getAttr("QBOOrderBy");
		
		String query = "SELECT " + qboSelect + " FROM " + entityName;
		int realChunk = defaultPageSize;
		int limitChunk = limit;
		int offset = 1;
		if (!CommonUtils.isEmpty(queryGroup.getAttr("offset"))) {
			offset = CommonUtils.toInt(queryGroup.getAttr("offset"));
			if (offset < 1) {
				offset = 1;
			}
		}
		
		// limit becomes an end position, not a count: limit 10 with offset 5 gives 15. It is
		// computed before rows@next moves offset, so later pages keep the first page's end.
		if (limit > 0) {
			limit += offset;
		} else {
			limit = 0; // Return everything.
		}

		if (!CommonUtils.isEmpty(this.context.getInput("rows@next"))) {
			offset = CommonUtils.toInt(this.context.getInput("rows@next"));
		}
		// pagesize can only shrink the page below defaultPageSize; non-positive or larger values
		// are ignored.
		if (!CommonUtils.isEmpty(connectionGroup.getAttr("pagesize"))) {
			int ps = CommonUtils.toInt(connectionGroup.getAttr("pagesize"));
		    if (ps > 0 && ps < realChunk) {
				realChunk = ps;
			}
		}
		// The requested limit also caps the page. With limit 10, offset 1 and a larger page size,
		// the query ends "STARTPOSITION 1 MAXRESULTS 10" and the limit attribute is 11.
		if (realChunk > limitChunk && limitChunk > 0) {
			realChunk = limitChunk;
		}
		
		if (!CommonUtils.isEmpty(where)) {
			query += " WHERE " + where;
		}
		if (!CommonUtils.isEmpty(orderby)) {
			query += " ORDERBY " + orderby;
		}
		
		query += " STARTPOSITION " + offset;
		query += " MAXRESULTS " + realChunk;
		
		requestItem.setAttr("query", query);
		requestItem.setAttr("limit", "" + limit);
		requestItem.setAttr("chunksize", "" + realChunk);
		requestItem.setAttr("page", "" + offset);
		// Clearing here means each recursive page starts with only its own rows, so pushIPP and
		// the rows@next check see just this page.
		records.clear(); // Clear out any oldies.
		context.call(qn, requestItem, this);
		
		// The key is rewritten to the prefixed lowercase attribute name, so "LineId" becomes
		// "qb:lineid".
		if (!CommonUtils.isEmpty(this.lineKey)) {
			this.lineKey = "qb:" + this.lineKey.toLowerCase();
		}
		
		pushIPP();

		// A full page is followed by the next one, from the position the last row gives.
		String next = records.isEmpty() ? null : ((RSBItem) records.lastElement()).getAttr("qb:rows@next");
		if (!CommonUtils.isEmpty(next)) {
			// The recursive exec reads this value at the rows@next check as its new offset; each
			// further page adds one level of recursion.
			context.getInputItem().setAttr("rows@next", next);
			exec(context);
		}
	}

	public String info() {
		StringBuffer buf = new StringBuffer();

		buf.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
		buf.append("<input name='entityname'      desc='The name of the entity being searched for.' required='true' />");
		buf.append("<input name='objecttype'      desc='The type of object. For instance, IPPTransaction or IPPEntity.' value='IPPTransaction, IPPEntity, IPPLineItem' required='true' />");
		buf.append("<input name='id'              desc='The Id of the object if performing a get operation.' />");
		buf.append("<input name='linekey'         desc='The line item key if the object type requires it.' />");
		buf.append("<input name='querytype'       desc='The type of query to use. Required if the object type is List or Transaction.' />");
		buf.append("<input name='conn'            desc='The connection property.' />");
		buf.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		buf.append("<output name='id'             desc='Id of the returned entity.' />");
		buf.append("<output name='*'              desc='Entities may be returned with many values.' />");

		buf.append("</rsb:info>");
		
		return buf.toString();
	}
	
	public void fireItem(RSBItem item) throws RSBException {
		records.add(item);
	}
}
