/*
 * Turns one SELECT on a Desktop table into calls to a lower-level qb operation and pages through
 * the results. The operation is chosen from the object type and from whether an id or parent id
 * was given. Each page's items arrive through fireItem into columnRows. After every call that page
 * is pushed, as line items or as entities, before the next page is requested. exec reads
 * objectType, entityName and requestItem only after commonSetup has run.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbRow;

import java.util.UUID;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

/**
 * Desktop SELECT. KnownList and KnownTransaction tables run the entity's search (or its get, given
 * an id, and for the company); line-item tables run their parent's, one row per line; List and Transaction tables run
 * SearchEntities on their own query. The filters the "_query" item derives from the WHERE are
 * passed down, and the pages are fetched while the last row gives a rows@next, on a connection
 * guid kept in connectionRegistry until the JDBC connection closes.
 */
public class DesktopSearch extends DesktopCore implements RSBCallback, RSBOperation {

	/**
	 * Pairs of a _query attribute and the request attribute it fills; QBNameMatchType appears
	 * twice, so its value goes to both namematchtype and namematch.
	 */
	private static final String[][] FILTERS = { { "QBName", "name" }, { "QBNameMatchType", "namematchtype" },
			{ "QBNameMatchType", "namematch" }, { "QBStartModifiedDate", "startmodifieddate" },
			{ "QBEndModifiedDate", "endmodifieddate" }, { "QBStartTxnDate", "starttxndate" }, { "QBEndTxnDate", "endtxndate" },
			{ "QBReferenceNumber", "referencenumber" }, { "QBReferenceNumberMatchType", "referencenumbermatchtype" },
			{ "QBEntity", "entity" }, { "QBEntityMatchType", "entitytype" }, { "QBAccount", "account" },
			{ "QBAccountMatchType", "accounttype" }, { "QBItem", "item" }, { "QBItemMatchType", "itemtype" },
			{ "QBClass", "class" }, { "QBClassMatchType", "classtype" },
			{ "QBTotalBalance", "totalbalance" }, { "QBMaxBalance", "maxbalance" }, { "QBMinBalance", "minbalance" } };

	public void exec(RSBContext context) throws RSBException {
		commonSetup(context);
		DesktopConnection.getQBXMLVersion(context, requestItem);

		String id = context.getInput("id");
		String parentId = context.getInput(getParentName() + "id");
		String operation = "";
		if (objectType.equals("KnownList") || objectType.equals("KnownTransaction")) {
			// The company is one record, which its get reads.
			operation = (CommonUtils.isEmpty(id) && !entityName.equals("Company") ? "qbSearch" : "qbGet") + entityName;
		} else if (objectType.equals("LineItem") || objectType.equals("OtherCollection")) {
			// An id given for a line goes to setLineId; without one, the input named
			// getParentName() plus "id" selects the parent record to fetch.
			if (!CommonUtils.isEmpty(id))
				setLineId(id);
			else if (!CommonUtils.isEmpty(parentId))
				requestItem.setAttr("id", parentId);
			// The choice reads requestItem after the step above, so whatever id that step left on
			// the request turns the search into a get.
			operation = (CommonUtils.isEmpty(requestItem.getAttr("id")) ? "qbSearch" : "qbGet") + entityName;
			// Line rows come from the parent's records, so the parent request must ask for its
			// lines.
			requestItem.setAttr("includelineitems", "true");
		} else if (objectType.equals("List") || objectType.equals("Transaction")) {
			// The special query type names the qbXML query itself (<Entity>QueryRq), whichever it is.
			operation = "qbSearchEntities";
			requestItem.setAttr("specialquerytype", entityName);
		}
		// An unrecognised object type leaves operation empty and stops here, before any request is
		// sent.
		if (CommonUtils.isEmpty(operation))
			throw new QbException("The ObjectType must be KnownList, KnownTransaction, LineItem, List, or Transaction.");

		// Only searches take the WHERE filters; a get by id ignores them.
		if (operation.startsWith("qbSearch")) {
			RSBItem query = ((RSBLanguageService) context.getService("language.service")).getItem("_query");
			for (String[] filter : FILTERS) {
				String value = query.getAttr(filter[0]);
				// Empty values are skipped, so a filter the query lacks adds nothing to the
				// request.
				if (!CommonUtils.isEmpty(value))
					requestItem.setAttr(filter[1], value);
			}
			backwardsCompatibility(requestItem);
		}

		entityItem = context.createItem();
		if (!CommonUtils.isEmpty(context.getInput("pseudocolumns")) && context.getInput("pseudocolumns").indexOf('*') != -1)
			DesktopConnection.getPseudoColumns(entityItem, context);

		// A fresh guid for each search ties the lower-level calls to this connection's _hashcode;
		// a missing hashcode is stored as an empty string.
		String guid = UUID.randomUUID().toString();
		String hashcode = ((RSBLanguageService) context.getService("language.service")).getItem("_connection").getAttr("_hashcode");
		connectionRegistry.put(guid, hashcode == null ? "" : hashcode);
		requestItem.setAttr("connectionguid", guid);
		String next;
		// Each pass clears columnRows, fills it with one page and pushes it, then sends the last
		// row's rows@next as the next cursor. For example, a page ending with rows@next=2 is
		// pushed and the call repeats with rows@next=2. An empty page or an empty rows@next ends
		// the loop.
		do {
			columnRows.clear();
			context.call(operation, requestItem, this);
			next = columnRows.isEmpty() ? null : ((QbRow) columnRows.lastElement()).getValue("rows@next");
			if (objectType.equals("LineItem") || objectType.equals("OtherCollection"))
				pushLineItemOld("qb:" + lineKey.toLowerCase());
			else
				pushEntity();
			requestItem.setAttr("rows@next", next);
		} while (!CommonUtils.isEmpty(next));
	}

	/**
	 * No input declares def or default and there is no ns tag, so OperationContext.exec fills no
	 * defaults and pushed names get no prefix.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                     desc='Searches for the entities of a table in QuickBooks.'>");
		sb.append("<input name='entityname'      desc='The name of the entity being searched for.' required='true' />");
		sb.append("<input name='objecttype'      desc='The type of object. For instance, KnownTransaction, KnownList, LineItem, List, Transaction, OtherCollection.' value='KnownList, KnownTransaction, LineItem, List, Transaction, OtherCollection' required='true' />");
		sb.append("<input name='linekey'         desc='The line id column of a line-item table.' />");
		sb.append("<input name='id'              desc='The Id of the one entity (parent|line for a line).' />");
		sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		sb.append("<output name='id'             desc='Id of the returned entity.' />");
		sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	/**
	 * Runs during context.call for each item the lower-level operation pushes; the rows wait here
	 * until exec reads the page.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		columnRows.add(new QbRow(item));
	}
}
