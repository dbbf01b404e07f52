/*
 * Lists deleted QuickBooks records for one named table and emits each record as an output row.
 * exec copies the caller's inputs into a request and maps the lowercased table name to an entity
 * name and to one of two search operations, one for deleted entities and one for deleted
 * transactions. It then calls that operation with this object as the callback. While the call
 * runs, fireItem collects each returned item into records. The loop after the call turns each
 * record's "qb:"-prefixed attributes into unprefixed outputs, adds an id and pushes one row per
 * record.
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

public class OnlineGetDeleted extends OnlineCore implements RSBCallback, 
	RSBOperation {
	
	/**
	 * Describes the operation as one rsb:info XML string. table is required and the two
	 * modified-date bounds are optional. Output columns depend on the record, so they are given as
	 * a wildcard.
	 */
	@Override
	public String info() {
		StringBuffer buf = new StringBuffer();

		buf.append("<rsb:info                            desc='Gets the deleted rows from the specified table in QuickBooks.'>");
		buf.append("<input name='table'                  desc='The table to get deleted items from.' required='true' />");
		buf.append("<input name='endmodifieddate'        desc='Latest modified date to search for. Limits the search to records modified on or before this date.  When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
		buf.append("<input name='startmodifieddate'      desc='Earliest modified date to search for. Limits the search to records modified on or after this date. When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");

		buf.append("<output name='*'              desc='Entities may be returned with many values.' />");

		buf.append("</rsb:info>");
		
		return buf.toString();
	}
	
	public void exec(RSBContext context) throws RSBException {
		// This must be stored before context.call below, because fireItem creates its items
		// through this field while the search is running.
		this.context = context;
		RSBItem request = context.createItem();
		// The modified-date inputs declared in info are not set anywhere else here, so they reach
		// the search only through this copy of the input item.
		request.copyFrom(context.getInputItem());
		OnlineConnection.setupConnection(context, request);
		
		RSBLanguageService store = (RSBLanguageService)context.getService("language.service");
		RSBItem connectionGroup = store.getItem("_connection"); // Get the connection group.
		connectionGroup.getAttr("autocache");
		connectionGroup.getAttr("cachedriver");
		connectionGroup.getAttr("cacheconnection");
		connectionGroup.getAttr("autoindex");
		connectionGroup.getAttr("indexlocation");
		connectionGroup.getAttr("location");
		
		String table = context.getInput("table");
		// An empty table name is rejected before mapping; otherwise it would fall through every
		// branch and fail with the less specific message below.
		if (CommonUtils.isEmpty(table)) {
			throw new QbException("The table must be specified to perform the get.");
		}
		
		// Each of these stays empty unless the table matches a branch below; an empty opName is
		// what marks an unsupported table.
		String entityName = "";
		String objectType = "";
		String opName = ""; // Operation name.
		
		// Matching ignores case: "Invoices" and "INVOICES" both lower to "invoices" and resolve to
		// entity Invoice with qbSearchDeletedTransactions. List tables use
		// qbSearchDeletedEntities; transaction tables and their line-item tables use
		// qbSearchDeletedTransactions.
		if (table.toLowerCase().equals("accounts")) {
			entityName = "Account";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("class")) {
			entityName = "Class";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("companyinfo")) {
			entityName = "Company";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("customers")) {
			entityName = "Customer";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("datedriventerms")) {
			entityName = "OtherList";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("employees")) {
			entityName = "Employee";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("items")) {
			entityName = "Item";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("salesrep")) {
			entityName = "SalesRep";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("standardterms")) {
			entityName = "StandardTerms";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("vendors")) {
			entityName = "Vendor";
			objectType = "List";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("billpayments")) {
			entityName = "BillPayment";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("bills")) {
			entityName = "Bill";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("checks")) {
			entityName = "Check";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("creditmemos")) {
			entityName = "CreditMemo";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("deposits")) {
			entityName = "Deposit";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("estimates")) {
			entityName = "Estimate";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("invoices")) {
			entityName = "Invoice";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("purchaseorders")) {
			entityName = "PurchaseOrder";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";		
		} else if (table.toLowerCase().equals("receivepayments")) {
			entityName = "ReceivePayment";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("salesorders")) {
			entityName = "SalesOrder";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("salesreceipts")) {
			entityName = "SalesReceipt";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("timetracking")) {
			entityName = "TimeTracking";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("vehiclemileage")) {
			entityName = "VehicleMileage";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("vendorcredits")) {
			entityName = "VendorCredit";
			objectType = "Transaction";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("billexpenseitems")) {
			entityName = "Bill";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("billlineitems")) {
			entityName = "Bill";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("billpaymentsapplied")) {
			entityName = "BillPayment";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("checkexpenseitems")) {
			entityName = "Check";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("checklineitems")) {
			entityName = "Check";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("creditmemolineitems")) {
			entityName = "CreditMemo";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";		
		} else if (table.toLowerCase().equals("depositlineitems")) {
			entityName = "Deposit";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("estimatelineitems")) {
			entityName = "Estimate";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("invoicelineitems")) {
			entityName = "Invoice";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("itemlineitems")) {
			entityName = "Item";
			objectType = "LineItem";
			opName = "qbSearchDeletedEntities";
		} else if (table.toLowerCase().equals("purchaseorderlineitems")) {
			entityName = "PurchaseOrder";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("receivepaymentsapplied")) {
			entityName = "ReceivePayment";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("salesorderlineitems")) {
			entityName = "SalesOrder";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("salesreceiptlineitems")) {
			entityName = "SalesReceipt";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("vendorcreditexpenseitems")) {
			entityName = "VendorCredit";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		} else if (table.toLowerCase().equals("vendorcreditlineitems")) {
			entityName = "VendorCredit";
			objectType = "LineItem";
			opName = "qbSearchDeletedTransactions";
		}
		
		// Example: a table such as "journalentries" matches no branch, leaves opName empty and
		// stops here before any request is sent.
		if (CommonUtils.isEmpty(opName)) {
			throw new QbException("The table may not get deleted items.");
		}
		
		// The same entity name goes into both attributes, whichever operation runs; for
		// "companyinfo" both are set to "Company".
		request.setAttr("querytype", entityName);
		request.setAttr("txntype", entityName);

		// Passing this as the callback makes the operation deliver each result to fireItem,
		// filling records for the loop below.
		context.call(opName, request, this);
		
		// At this point we have a list of records.  Let's go through and process them.
		for (int i = 0; i < records.size(); i++) {
			RSBItem row = (RSBItem) records.get(i);
			
			String id = "";
			String[] names = row.listAttrs();
			for (int j = 0; j < names.length; j++) {
				String name = names[j];
				// Only "qb:" attributes become outputs, with the text up to the first colon cut
				// off, so "qb:listid" is written as "listid". Value index 0 is the one taken.
				if (name.startsWith("qb:")) {
					context.setOutput(name.substring(name.indexOf(":") + 1), row.getAttr(name, 0), 0);
				}
			}
			
			// The id output comes from the key that matches the search kind: listid for entities,
			// txnid for transactions. If that attribute is empty, the row gets no id output.
			if (opName.equals("qbSearchDeletedEntities")) {
				if (!CommonUtils.isEmpty(row.getAttr("qb:listid"))) {
					context.setOutput("id", row.getAttr("qb:listid"));				
				}
			} else if (opName.equals("qbSearchDeletedTransactions")) {
				if (!CommonUtils.isEmpty(row.getAttr("qb:txnid"))) {
					context.setOutput("id", row.getAttr("qb:txnid"));				
				}
			}
			
			context.pushItem(); // Push the record out.
		}	
	}

	/**
	 * Runs once per returned item during context.call. It stores a new item filled by copyFrom
	 * instead of keeping the one passed in.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		RSBItem row = context.createItem();
		row.copyFrom(item);
		records.add(row);
	}
}
