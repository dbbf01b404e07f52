/*
 * Gives typed access to a credit memo on top of SalesTransaction, built with the object name
 * CreditMemo and the line name CreditMemoLine. Header accessors read and write element paths
 * through getField and setField. Item accessors take a line index and go through getLineField and
 * setLineField on the inherited items lines. The line count, reset, reload and linked-transaction
 * members delegate to the matching inherited methods.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A credit memo: its header, item lines and item group lines (CreditMemoLine, CreditMemoLineGroup) and linked transactions.
 */
public class CreditMemo extends SalesTransaction {
	public CreditMemo() {
		super("CreditMemo", "CreditMemoLine");
		setElementOrder("ItemGroupRef", "ItemRef", "Desc", "Quantity", "UnitOfMeasure", "Rate", "RatePercent",
				"PriceLevelRef", "CustomerRef", "ClassRef", "ARAccountRef", "TemplateRef", "TxnDate", "RefNumber", "BillAddress",
				"ShipAddress", "IsPending", "PONumber", "TermsRef", "DueDate", "SalesRepRef", "FOB", "ShipDate", "ShipMethodRef",
				"ItemSalesTaxRef", "Memo", "CustomerMsgRef", "IsToBePrinted", "IsToBeEmailed", "IsTaxIncluded",
				"CustomerSalesTaxCodeRef", "Other", "ExchangeRate", "Amount", "InventorySiteRef", "SerialNumber", "LotNumber",
				"ServiceDate", "SalesTaxCodeRef", "MarkupRate", "MarkupRatePercent", "OverrideItemAccountRef", "Other1",
				"Other2", "LinkToTxn");
	}

	/**
	 * Reads the full name inside ARAccountRef; setAccountsReceivable writes that same path.
	 */
	public String getAccountsReceivable() {
		return getField("ARAccountRef/FullName");
	}

	public String getCustomerMessage() {
		return getField("CustomerMsgRef/FullName");
	}

	/**
	 * Index i selects an item line; the override account's name and its ListID are separate paths
	 * under OverrideItemAccountRef.
	 */
	public String getItemOverrideAccount(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/FullName");
	}

	public String getItemOverrideAccountId(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/ListID");
	}

	public String getItemServiceDate(int i) {
		return getLineField(items, i, "ServiceDate");
	}

	public String getItemTaxCode(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/FullName");
	}

	/**
	 * Alias of the inherited getLinkedTxnRefNumber.
	 */
	public String getLinkedTxnReferenceNumber(int i) {
		return getLinkedTxnRefNumber(i);
	}

	public int lineItemCount() {
		return getLineCount(items);
	}

	public int linkedTxnCount() {
		return getLinkedTxnCount();
	}

	/**
	 * Loads the memo with the given id through get.
	 */
	public void reload(String id) throws RSBException {
		get(id);
	}

	public void resetItems() {
		resetLines(items);
	}

	public void setAccountsReceivable(String value) {
		setField("ARAccountRef/FullName", value);
	}

	public void setCustomerMessage(String value) {
		setField("CustomerMsgRef/FullName", value);
	}

	public void setItemOverrideAccount(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setItemOverrideAccountId(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/ListID", value);
	}

	/**
	 * Only the price level's FullName is set on the line.
	 */
	public void setItemPriceLevel(int i, String value) {
		setLineField(items, i, "PriceLevelRef/FullName", value);
	}

	public void setItemServiceDate(int i, String value) {
		setLineField(items, i, "ServiceDate", value);
	}

	public void setItemTaxCode(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/FullName", value);
	}
}
