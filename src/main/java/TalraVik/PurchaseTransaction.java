/*
 * Holds the header fields, item lines, expense lines and linked transactions of a vendor-side
 * transaction in a QuickBooksEntity, and reads and writes them by element path. The constructor
 * registers the line kinds, the element order of item and expense lines, and the config names
 * paired with paths. Subclasses choose the object name, the item line kind and the path read as
 * the amount. Header accessors go through getField and setField, and line accessors go through
 * getLineField and setLineField with a 0-based line index. The many alternative method names each
 * delegate to one of these, to send, to get or to loadResult.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;
import quickbookscore.BillableStatus;

/**
 * A transaction with a vendor or payee (Bill, Check, CreditCardCharge, CreditCardCredit, ItemReceipt,
 * PurchaseOrder, VendorCredit, BillPayment): the header fields they share, their item lines (ItemLine,
 * PurchaseOrderLine for orders) with item group lines among them, expense lines (ExpenseLine) and linked
 * transactions. Line indexes start at 0; billable status is a BillableStatus code.
 */
public class PurchaseTransaction extends QuickBooksEntity {
	/**
	 * The element name of an item line, such as ItemLine or PurchaseOrderLine for orders; every
	 * item-line method passes it, so one set of accessors serves both kinds.
	 */
	private final String itemKind;
	/**
	 * The element path getAmount reads, set once by the subclass so each transaction type reads
	 * its own amount element.
	 */
	private final String amountPath;

	/**
	 * Subclasses pass their own object name, item line kind and amount path; the group names and
	 * line order registered below depend on itemKind, so it is assigned first.
	 */
	protected PurchaseTransaction(String objectName, String itemKind, String amountPath) {
		super(objectName, true);
		this.itemKind = itemKind;
		this.amountPath = amountPath;
		// Group line names follow itemKind: ItemLine gives ItemGroupLineAdd, ItemGroupLineMod and
		// ItemGroupLineRet, while PurchaseOrderLine gives PurchaseOrderLineGroupAdd,
		// PurchaseOrderLineGroupMod and PurchaseOrderLineGroupRet.
		String group = itemKind.equals("ItemLine") ? "ItemGroupLine" : itemKind + "Group";
		defineLineGroups(itemKind, group + "Add", group + "Mod", group + "Ret");
		// Linked transactions use LinkedTxn in each named place, with an empty string and null in
		// the other two.
		defineLines("LinkedTxn", "", "LinkedTxn", "LinkedTxn", "LinkedTxn", null);
		// an item group line starts with its ItemGroupRef
		if (itemKind.equals("ItemLine"))
			setLineOrder(itemKind, "ItemGroupRef", "ItemRef", "InventorySiteRef", "InventorySiteLocationRef", "SerialNumber",
					"LotNumber", "Desc", "Quantity", "UnitOfMeasure", "OverrideUOMSetRef", "Cost", "Amount", "TaxAmount",
					"CustomerRef", "ClassRef", "SalesTaxCodeRef", "BillableStatus", "OverrideItemAccountRef", "LinkToTxn",
					"SalesRepRef", "DataExt");
		// Expense lines get this fixed element order for every transaction type, whereas among
		// item lines only the ItemLine kind gets an order.
		setLineOrder("ExpenseLine", "AccountRef", "Amount", "TaxAmount", "Memo", "CustomerRef", "ClassRef", "SalesTaxCodeRef",
				"BillableStatus", "SalesRepRef", "DataExt");
		// Each call pairs the config name on the left with the element path on the right, such as
		// CurrencyName with CurrencyRef/FullName and the Id names with the ListID child.
		mapConfig("TransactionNumber", "TxnNumber");
		mapConfig("ClearItemLinesFlag", "ClearItemLines");
		mapConfig("ClearExpenseLinesFlag", "ClearExpenseLines");
		mapConfig("CurrencyName", "CurrencyRef/FullName");
		mapConfig("CurrencyId", "CurrencyRef/ListID");
		mapConfig("SalesTaxCodeName", "SalesTaxCodeRef/FullName");
		mapConfig("SalesTaxCodeId", "SalesTaxCodeRef/ListID");
	}

	// The object

	public void finalizeRequest() throws RSBException {
		// finalizeRequest and finish are two names for the same send() call, and neither does
		// anything before or after it.
		send();
	}

	public void finish() throws RSBException {
		send();
	}

	/**
	 * Loads the transaction by TxnID; the other names are those the callers use to reload it.
	 */
	@Override
	public void retrieve(String id) throws RSBException {
		get(id);
	}

	/**
	 * Like retrieve, each of these four methods only loads the transaction with the given id
	 * through get; none stores the id for later or touches custom fields itself.
	 */
	public void setRefId(String id) throws RSBException {
		get(id);
	}

	public void resetCustomFields(String id) throws RSBException {
		get(id);
	}

	public void setCustomFieldTarget(String id) throws RSBException {
		get(id);
	}

	public void refreshCustomFields(String id) throws RSBException {
		get(id);
	}

	/**
	 * setXml, setAggregate and importXML hand an answer already received to loadResult instead of
	 * sending a request, which is why none declares RSBException.
	 */
	public void setXml(String retXml) {
		loadResult(retXml);
	}

	public void setAggregate(String retXml) {
		loadResult(retXml);
	}

	public void importXML(String retXml) {
		loadResult(retXml);
	}

	/**
	 * getRefId and getTxnId both return the same getId() value.
	 */
	public String getRefId() {
		return getId();
	}

	public String getTxnId() {
		return getId();
	}

	/**
	 * getValue and property both read through config, so names paired in the constructor, such as
	 * TransactionNumber, can be read by either.
	 */
	public String getValue(String name) {
		return config(name);
	}

	public String property(String setting) {
		return config(setting);
	}

	/**
	 * getRawResponse and getCustomFieldXml return the same response XML as getQBResponseAggregate.
	 */
	public String getQBRequestAggregate() {
		return getRequestXml();
	}

	public String getQBResponseAggregate() {
		return getResponseXml();
	}

	public String getRawResponse() {
		return getResponseXml();
	}

	public String getCustomFieldXml() {
		return getResponseXml();
	}

	/**
	 * getTransactionKey, getOwnerId and getSettings each return the qbXML version from
	 * getQBXMLVersion and nothing else.
	 */
	public String getTransactionKey() {
		return getQBXMLVersion();
	}

	public String getOwnerId() {
		return getQBXMLVersion();
	}

	public String getSettings() {
		return getQBXMLVersion();
	}

	// Header

	public String getAmount() {
		// Reads whichever path the subclass gave as amountPath, so the header amount comes from a
		// different element per transaction type.
		return getField(amountPath);
	}

	/**
	 * Dates are stored and returned as the strings given, with no parsing; setDate and getDate are
	 * other names for these two.
	 */
	public void setTxnDate(String value) {
		setField("TxnDate", value);
	}

	public String getTxnDate() {
		return getField("TxnDate");
	}

	public void setDate(String value) {
		setTxnDate(value);
	}

	public String getDate() {
		return getTxnDate();
	}

	/**
	 * setReferenceNumber and getReferenceNumber are other names for this field.
	 */
	public void setRefNumber(String value) {
		setField("RefNumber", value);
	}

	public String getRefNumber() {
		return getField("RefNumber");
	}

	public void setReferenceNumber(String value) {
		setRefNumber(value);
	}

	public String getReferenceNumber() {
		return getRefNumber();
	}

	public void setMemo(String value) {
		setField("Memo", value);
	}

	public String getMemo() {
		return getField("Memo");
	}

	/**
	 * Stored as the string "true" or "false".
	 */
	public void setToBePrinted(boolean value) {
		setField("IsToBePrinted", String.valueOf(value));
	}

	/**
	 * Any letter case of "true" counts, and a missing field gives false, since
	 * "true".equalsIgnoreCase(null) is false.
	 */
	public boolean isToBePrinted() {
		return "true".equalsIgnoreCase(getField("IsToBePrinted"));
	}

	/**
	 * Each reference has a name form (FullName) and an id form (ListID) under one element, so
	 * setVendorName and setVendorId write two children of VendorRef.
	 */
	public void setVendorName(String value) {
		setField("VendorRef/FullName", value);
	}

	public String getVendorName() {
		return getField("VendorRef/FullName");
	}

	public void setVendorId(String value) {
		setField("VendorRef/ListID", value);
	}

	public String getVendorId() {
		return getField("VendorRef/ListID");
	}

	/**
	 * PayeeEntityRef is a separate element from VendorRef, and the two are set and read
	 * independently.
	 */
	public void setPayeeName(String value) {
		setField("PayeeEntityRef/FullName", value);
	}

	public String getPayeeName() {
		return getField("PayeeEntityRef/FullName");
	}

	public void setPayeeId(String value) {
		setField("PayeeEntityRef/ListID", value);
	}

	public String getPayeeId() {
		return getField("PayeeEntityRef/ListID");
	}

	/**
	 * AccountRef and APAccountRef are distinct elements; the AccountsPayable methods below are
	 * other names for the APAccount ones.
	 */
	public void setAccountName(String value) {
		setField("AccountRef/FullName", value);
	}

	public String getAccountName() {
		return getField("AccountRef/FullName");
	}

	public void setAccountId(String value) {
		setField("AccountRef/ListID", value);
	}

	public String getAccountId() {
		return getField("AccountRef/ListID");
	}

	public void setAPAccountName(String value) {
		setField("APAccountRef/FullName", value);
	}

	public String getAPAccountName() {
		return getField("APAccountRef/FullName");
	}

	public void setAPAccountId(String value) {
		setField("APAccountRef/ListID", value);
	}

	public String getAPAccountId() {
		return getField("APAccountRef/ListID");
	}

	public void setAccountsPayableName(String value) {
		setAPAccountName(value);
	}

	public String getAccountsPayableName() {
		return getAPAccountName();
	}

	public void setAccountsPayableId(String value) {
		setAPAccountId(value);
	}

	public String getAccountsPayableId() {
		return getAPAccountId();
	}

	public void setTermsName(String value) {
		setField("TermsRef/FullName", value);
	}

	public String getTermsName() {
		return getField("TermsRef/FullName");
	}

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public String getTermsId() {
		return getField("TermsRef/ListID");
	}

	public void setDueDate(String value) {
		setField("DueDate", value);
	}

	public String getDueDate() {
		return getField("DueDate");
	}

	/**
	 * LinkToTxnID is a header field here, distinct from the LinkToTxn element in the item line
	 * order and from the LinkedTxn lines.
	 */
	public void setLinkToTxnId(String value) {
		setField("LinkToTxnID", value);
	}

	public String getLinkToTxnId() {
		return getField("LinkToTxnID");
	}

	// Item lines

	public int getItemLineCount() {
		// Counts lines of itemKind, so on a purchase order it counts PurchaseOrderLine entries;
		// getItemCount, getLineItemCount and lineItemCount return the same number.
		return getLineCount(itemKind);
	}

	public int getItemCount() {
		return getItemLineCount();
	}

	public int getLineItemCount() {
		return getItemLineCount();
	}

	public int lineItemCount() {
		return getItemLineCount();
	}

	/**
	 * addItem, removeItem, deleteItemLine, clearItemLines and clearItems below are other names for
	 * these add, remove and reset calls.
	 */
	public void addItemLine() {
		addLine(itemKind);
	}

	public void addItem() {
		addItemLine();
	}

	/**
	 * Indexes count from 0, so with three item lines the last is removeItemLine(2).
	 */
	public void removeItemLine(int i) {
		removeLine(itemKind, i);
	}

	public void removeItem(int i) {
		removeItemLine(i);
	}

	public void deleteItemLine(int i) {
		removeItemLine(i);
	}

	/**
	 * Acts on the itemKind lines only; expense and linked transaction lines are kept under their
	 * own kinds.
	 */
	public void resetItemLines() {
		resetLines(itemKind);
	}

	public void clearItemLines() {
		resetItemLines();
	}

	public void clearItems() {
		resetItemLines();
	}

	/**
	 * The inner XML of item line i.
	 */
	public String getItemAggregate(int i) {
		return getLineXml(itemKind, i);
	}

	/**
	 * Replaces the inner XML of line i, the inverse of getItemAggregate; the Key, Raw,
	 * LineAggregate and LineData methods below are aliases of these two.
	 */
	public void setItemAggregate(int i, String xml) {
		setLineXml(itemKind, i, xml);
	}

	public String getItemLineKey(int i) {
		return getItemAggregate(i);
	}

	public String getItemKey(int i) {
		return getItemAggregate(i);
	}

	public String getItemGroupRaw(int i) {
		return getItemAggregate(i);
	}

	public String getItemLineAggregate(int i) {
		return getItemAggregate(i);
	}

	public void setItemLineData(int i, String xml) {
		setItemAggregate(i, xml);
	}

	public void setItemGroupRaw(int i, String xml) {
		setItemAggregate(i, xml);
	}

	public void setItemLineAggregate(int i, String xml) {
		setItemAggregate(i, xml);
	}

	/**
	 * Both item helpers fix the line kind to itemKind, so every item accessor below applies to
	 * ItemLine or PurchaseOrderLine alike.
	 */
	private String item(int i, String path) {
		return getLineField(itemKind, i, path);
	}

	private void item(int i, String path, String value) {
		setLineField(itemKind, i, path, value);
	}

	/**
	 * TxnLineID names an existing line; setItemRowId is another name for setting it.
	 */
	public String getItemLineId(int i) {
		return item(i, "TxnLineID");
	}

	public void setItemLineId(int i, String value) {
		item(i, "TxnLineID", value);
	}

	public void setItemRowId(int i, String value) {
		setItemLineId(i, value);
	}

	public String getItemName(int i) {
		return item(i, "ItemRef/FullName");
	}

	public void setItemName(int i, String value) {
		item(i, "ItemRef/FullName", value);
	}

	public String getItemId(int i) {
		return item(i, "ItemRef/ListID");
	}

	public void setItemId(int i, String value) {
		item(i, "ItemRef/ListID", value);
	}

	/**
	 * Group names and ids go to ItemGroupRef, which the ItemLine order puts first, ahead of
	 * ItemRef.
	 */
	public String getItemGroupName(int i) {
		return item(i, "ItemGroupRef/FullName");
	}

	public void setItemGroupName(int i, String value) {
		item(i, "ItemGroupRef/FullName", value);
	}

	public String getItemGroup(int i) {
		return getItemGroupName(i);
	}

	public void setItemGroup(int i, String value) {
		setItemGroupName(i, value);
	}

	public String getItemGroupId(int i) {
		return item(i, "ItemGroupRef/ListID");
	}

	public void setItemGroupId(int i, String value) {
		item(i, "ItemGroupRef/ListID", value);
	}

	public String getItemDescription(int i) {
		return item(i, "Desc");
	}

	public void setItemDescription(int i, String value) {
		item(i, "Desc", value);
	}

	/**
	 * Quantity, cost and amount are stored as the strings given, with no numeric check here.
	 */
	public String getItemQuantity(int i) {
		return item(i, "Quantity");
	}

	public void setItemQuantity(int i, String value) {
		item(i, "Quantity", value);
	}

	public String getItemUnitOfMeasure(int i) {
		return item(i, "UnitOfMeasure");
	}

	public void setItemUnitOfMeasure(int i, String value) {
		item(i, "UnitOfMeasure", value);
	}

	public String getItemCost(int i) {
		return item(i, "Cost");
	}

	public void setItemCost(int i, String value) {
		item(i, "Cost", value);
	}

	public String getItemAmount(int i) {
		return item(i, "Amount");
	}

	public void setItemAmount(int i, String value) {
		item(i, "Amount", value);
	}

	public String getItemCustomerName(int i) {
		return item(i, "CustomerRef/FullName");
	}

	public void setItemCustomerName(int i, String value) {
		item(i, "CustomerRef/FullName", value);
	}

	public String getItemCustomer(int i) {
		return getItemCustomerName(i);
	}

	public void setItemCustomer(int i, String value) {
		setItemCustomerName(i, value);
	}

	public String getItemCustomerId(int i) {
		return item(i, "CustomerRef/ListID");
	}

	public void setItemCustomerId(int i, String value) {
		item(i, "CustomerRef/ListID", value);
	}

	public String getItemClassName(int i) {
		return item(i, "ClassRef/FullName");
	}

	public void setItemClassName(int i, String value) {
		item(i, "ClassRef/FullName", value);
	}

	public String getItemClass(int i) {
		return getItemClassName(i);
	}

	public void setItemClass(int i, String value) {
		setItemClassName(i, value);
	}

	public String getItemClassId(int i) {
		return item(i, "ClassRef/ListID");
	}

	public void setItemClassId(int i, String value) {
		item(i, "ClassRef/ListID", value);
	}

	public String getItemTaxCodeName(int i) {
		return item(i, "SalesTaxCodeRef/FullName");
	}

	public void setItemTaxCodeName(int i, String value) {
		item(i, "SalesTaxCodeRef/FullName", value);
	}

	public String getItemTaxCode(int i) {
		return getItemTaxCodeName(i);
	}

	public void setItemTaxCode(int i, String value) {
		setItemTaxCodeName(i, value);
	}

	public String getItemTaxCodeId(int i) {
		return item(i, "SalesTaxCodeRef/ListID");
	}

	public void setItemTaxCodeId(int i, String value) {
		item(i, "SalesTaxCodeRef/ListID", value);
	}

	public String getItemOverrideAccountName(int i) {
		return item(i, "OverrideItemAccountRef/FullName");
	}

	public void setItemOverrideAccountName(int i, String value) {
		item(i, "OverrideItemAccountRef/FullName", value);
	}

	public String getItemOverrideAccount(int i) {
		return getItemOverrideAccountName(i);
	}

	public void setItemOverrideAccount(int i, String value) {
		setItemOverrideAccountName(i, value);
	}

	public String getItemOverrideAccountId(int i) {
		return item(i, "OverrideItemAccountRef/ListID");
	}

	public void setItemOverrideAccountId(int i, String value) {
		item(i, "OverrideItemAccountRef/ListID", value);
	}

	/**
	 * The element holds a status name, which BillableStatus.parse turns into a code and toName
	 * turns back; expense lines use the same conversion.
	 */
	public int getItemBillableStatus(int i) {
		return BillableStatus.parse(item(i, "BillableStatus"));
	}

	public void setItemBillableStatus(int i, int status) {
		item(i, "BillableStatus", BillableStatus.toName(status));
	}

	// Expense lines

	public int getExpenseLineCount() {
		// Expense lines always use the kind ExpenseLine, whatever itemKind is.
		return getLineCount("ExpenseLine");
	}

	public int getExpenseCount() {
		return getExpenseLineCount();
	}

	public int getExpenseItemCount() {
		return getExpenseLineCount();
	}

	public int expenseItemCount() {
		return getExpenseLineCount();
	}

	public void addExpenseLine() {
		addLine("ExpenseLine");
	}

	public void addExpense() {
		addExpenseLine();
	}

	/**
	 * Expense indexes also count from 0.
	 */
	public void removeExpenseLine(int i) {
		removeLine("ExpenseLine", i);
	}

	public void removeExpense(int i) {
		removeExpenseLine(i);
	}

	public void deleteExpenseLine(int i) {
		removeExpenseLine(i);
	}

	public void resetExpenseLines() {
		resetLines("ExpenseLine");
	}

	public void clearExpenseLines() {
		resetExpenseLines();
	}

	public void clearExpenses() {
		resetExpenseLines();
	}

	/**
	 * These helpers mirror the item ones with the kind fixed at ExpenseLine.
	 */
	private String expense(int i, String path) {
		return getLineField("ExpenseLine", i, path);
	}

	private void expense(int i, String path, String value) {
		setLineField("ExpenseLine", i, path, value);
	}

	public String getExpenseLineId(int i) {
		return expense(i, "TxnLineID");
	}

	public void setExpenseLineId(int i, String value) {
		expense(i, "TxnLineID", value);
	}

	/**
	 * This AccountRef is inside expense line i, separate from the header AccountRef written by
	 * setAccountName.
	 */
	public String getExpenseAccountName(int i) {
		return expense(i, "AccountRef/FullName");
	}

	public void setExpenseAccountName(int i, String value) {
		expense(i, "AccountRef/FullName", value);
	}

	public String getExpenseAccount(int i) {
		return getExpenseAccountName(i);
	}

	public void setExpenseAccount(int i, String value) {
		setExpenseAccountName(i, value);
	}

	public String getExpenseAccountId(int i) {
		return expense(i, "AccountRef/ListID");
	}

	public void setExpenseAccountId(int i, String value) {
		expense(i, "AccountRef/ListID", value);
	}

	public String getExpenseMemo(int i) {
		return expense(i, "Memo");
	}

	public void setExpenseMemo(int i, String value) {
		expense(i, "Memo", value);
	}

	public String getExpenseAmount(int i) {
		return expense(i, "Amount");
	}

	public void setExpenseAmount(int i, String value) {
		expense(i, "Amount", value);
	}

	public String getExpenseCustomerName(int i) {
		return expense(i, "CustomerRef/FullName");
	}

	public void setExpenseCustomerName(int i, String value) {
		expense(i, "CustomerRef/FullName", value);
	}

	public String getExpenseCustomer(int i) {
		return getExpenseCustomerName(i);
	}

	public void setExpenseCustomer(int i, String value) {
		setExpenseCustomerName(i, value);
	}

	public String getExpenseCustomerId(int i) {
		return expense(i, "CustomerRef/ListID");
	}

	public void setExpenseCustomerId(int i, String value) {
		expense(i, "CustomerRef/ListID", value);
	}

	public String getExpenseClassName(int i) {
		return expense(i, "ClassRef/FullName");
	}

	public void setExpenseClassName(int i, String value) {
		expense(i, "ClassRef/FullName", value);
	}

	public String getExpenseClass(int i) {
		return getExpenseClassName(i);
	}

	public void setExpenseClass(int i, String value) {
		setExpenseClassName(i, value);
	}

	public String getExpenseClassId(int i) {
		return expense(i, "ClassRef/ListID");
	}

	public void setExpenseClassId(int i, String value) {
		expense(i, "ClassRef/ListID", value);
	}

	public String getExpenseTaxCodeName(int i) {
		return expense(i, "SalesTaxCodeRef/FullName");
	}

	public void setExpenseTaxCodeName(int i, String value) {
		expense(i, "SalesTaxCodeRef/FullName", value);
	}

	public String getExpenseTaxCode(int i) {
		return getExpenseTaxCodeName(i);
	}

	public void setExpenseTaxCode(int i, String value) {
		setExpenseTaxCodeName(i, value);
	}

	public String getExpenseTaxCodeId(int i) {
		return expense(i, "SalesTaxCodeRef/ListID");
	}

	public void setExpenseTaxCodeId(int i, String value) {
		expense(i, "SalesTaxCodeRef/ListID", value);
	}

	public int getExpenseBillableStatus(int i) {
		return BillableStatus.parse(expense(i, "BillableStatus"));
	}

	public void setExpenseBillableStatus(int i, int status) {
		expense(i, "BillableStatus", BillableStatus.toName(status));
	}
}
