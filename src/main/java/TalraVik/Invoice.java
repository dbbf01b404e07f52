/*
 * Gives an invoice typed getters and setters over qbXML paths. Header values go through getField
 * and setField with paths such as ARAccountRef/ListID, and each line value goes through
 * getLineField or setLineField on the items line list at index i. The constructor hands the base
 * the Invoice and InvoiceLine names and fixes the element order before any field is set. Yes/no
 * header values are written as true or false text, and IsFinanceCharge as a 0/1/2 flag code.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * An invoice: its header, item lines and item group lines (InvoiceLine, InvoiceLineGroup) and linked transactions.
 */
public class Invoice extends SalesTransaction {
	/**
	 * Runs before any accessor, so the element order below is in place from the first setField on.
	 */
	public Invoice() {
		super("Invoice", "InvoiceLine");
		// One list holds header and line element names alike: the line names ItemGroupRef through
		// RatePercent and InventorySiteRef through LinkToTxn share it with header names such as
		// CustomerRef and TxnDate.
		setElementOrder("ItemGroupRef", "ItemRef", "Desc", "Quantity", "UnitOfMeasure", "Rate", "RatePercent",
				"PriceLevelRef", "CustomerRef", "ClassRef", "ARAccountRef", "TemplateRef", "TxnDate", "RefNumber", "BillAddress",
				"ShipAddress", "IsPending", "IsFinanceCharge", "PONumber", "TermsRef", "DueDate", "SalesRepRef", "FOB",
				"ShipDate", "ShipMethodRef", "ItemSalesTaxRef", "Memo", "CustomerMsgRef", "IsToBePrinted", "IsToBeEmailed",
				"IsTaxIncluded", "CustomerSalesTaxCodeRef", "Other", "ExchangeRate", "LinkToTxnID", "Amount", "InventorySiteRef",
				"SerialNumber", "LotNumber", "ServiceDate", "SalesTaxCodeRef", "MarkupRate", "MarkupRatePercent",
				"OverrideItemAccountRef", "Other1", "Other2", "LinkToTxn");
	}

	/**
	 * Index i is the same position the line getters and setters take in items.
	 */
	public void deleteLineItem(int i) {
		removeLine(items, i);
	}

	public String getARAccountId() {
		return getField("ARAccountRef/ListID");
	}

	public String getARAccountName() {
		return getField("ARAccountRef/FullName");
	}

	/**
	 * AppliedAmount and BalanceRemaining have getters only, so this class reads them from a loaded
	 * invoice and never writes them.
	 */
	public String getAppliedAmount() {
		return getField("AppliedAmount");
	}

	public String getBalanceRemaining() {
		return getField("BalanceRemaining");
	}

	/**
	 * Returns the IsFinanceCharge flag in the same code that setFinanceCharge takes.
	 */
	public int getFinanceCharge() {
		return getFlag("IsFinanceCharge");
	}

	/**
	 * Returns line i as one XML aggregate rather than a single field; setLineItemAggregate is its
	 * write counterpart.
	 */
	public String getLineItemAggregate(int i) {
		return getLineXml(items, i);
	}

	public String getLineItemAmount(int i) {
		return getLineField(items, i, "Amount");
	}

	public String getLineItemClassId(int i) {
		return getLineField(items, i, "ClassRef/ListID");
	}

	public String getLineItemClassName(int i) {
		return getLineField(items, i, "ClassRef/FullName");
	}

	public String getLineItemDescription(int i) {
		return getLineField(items, i, "Desc");
	}

	public String getLineItemGroupId(int i) {
		return getLineField(items, i, "ItemGroupRef/ListID");
	}

	public String getLineItemGroupName(int i) {
		return getLineField(items, i, "ItemGroupRef/FullName");
	}

	public String getLineItemId(int i) {
		return getLineField(items, i, "ItemRef/ListID");
	}

	/**
	 * TxnLineID is the line's own id, while the LinkToTxn getters below return the ids of a line
	 * in another transaction that this line links to.
	 */
	public String getLineItemLineId(int i) {
		return getLineField(items, i, "TxnLineID");
	}

	public String getLineItemLinkToTxnId(int i) {
		return getLineField(items, i, "LinkToTxn/TxnID");
	}

	public String getLineItemLinkToTxnLineId(int i) {
		return getLineField(items, i, "LinkToTxn/TxnLineID");
	}

	public String getLineItemName(int i) {
		return getLineField(items, i, "ItemRef/FullName");
	}

	public String getLineItemOther1(int i) {
		return getLineField(items, i, "Other1");
	}

	public String getLineItemOther2(int i) {
		return getLineField(items, i, "Other2");
	}

	public String getLineItemOverrideAccountId(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/ListID");
	}

	public String getLineItemOverrideAccountName(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/FullName");
	}

	public String getLineItemQuantity(int i) {
		return getLineField(items, i, "Quantity");
	}

	public String getLineItemRate(int i) {
		return getLineField(items, i, "Rate");
	}

	public String getLineItemRatePercent(int i) {
		return getLineField(items, i, "RatePercent");
	}

	public String getLineItemServiceDate(int i) {
		return getLineField(items, i, "ServiceDate");
	}

	public String getLineItemTaxCodeId(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/ListID");
	}

	public String getLineItemTaxCodeName(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/FullName");
	}

	public String getLineItemUnitOfMeasure(int i) {
		return getLineField(items, i, "UnitOfMeasure");
	}

	/**
	 * Header-level LinkToTxnID is a single path, unlike the per-line LinkToTxn/TxnID and TxnLineID
	 * pair read above.
	 */
	public String getLinkToTxnId() {
		return getField("LinkToTxnID");
	}

	public String getTemplateId() {
		return getField("TemplateRef/ListID");
	}

	public String getTemplateName() {
		return getField("TemplateRef/FullName");
	}

	/**
	 * The AR account can be given by ListID or by FullName, and each setter writes only its own
	 * path under ARAccountRef.
	 */
	public void setARAccountId(String value) {
		setField("ARAccountRef/ListID", value);
	}

	public void setARAccountName(String value) {
		setField("ARAccountRef/FullName", value);
	}

	/**
	 * 0 not set, 1 a finance charge, 2 not one.
	 */
	public void setFinanceCharge(int code) {
		setFlag("IsFinanceCharge", code);
	}

	/**
	 * String.valueOf stores the boolean as the text true or false.
	 */
	public void setIsPending(boolean value) {
		setField("IsPending", String.valueOf(value));
	}

	public void setIsToBePrinted(boolean value) {
		setField("IsToBePrinted", String.valueOf(value));
	}

	/**
	 * Writes xml as the whole of line i, the counterpart of getLineItemAggregate.
	 */
	public void setLineItemAggregate(int i, String xml) {
		setLineXml(items, i, xml);
	}

	public void setLineItemAmount(int i, String value) {
		setLineField(items, i, "Amount", value);
	}

	public void setLineItemClassId(int i, String value) {
		setLineField(items, i, "ClassRef/ListID", value);
	}

	public void setLineItemClassName(int i, String value) {
		setLineField(items, i, "ClassRef/FullName", value);
	}

	public void setLineItemDescription(int i, String value) {
		setLineField(items, i, "Desc", value);
	}

	public void setLineItemGroupId(int i, String value) {
		setLineField(items, i, "ItemGroupRef/ListID", value);
	}

	public void setLineItemGroupName(int i, String value) {
		setLineField(items, i, "ItemGroupRef/FullName", value);
	}

	public void setLineItemLineId(int i, String value) {
		setLineField(items, i, "TxnLineID", value);
	}

	/**
	 * Sets the linked transaction's TxnID; the matching TxnLineID goes through
	 * setLineItemLinkToTxnLineId, and both paths share the LinkToTxn parent of line i.
	 */
	public void setLineItemLinkToTxnId(int i, String value) {
		setLineField(items, i, "LinkToTxn/TxnID", value);
	}

	public void setLineItemLinkToTxnLineId(int i, String value) {
		setLineField(items, i, "LinkToTxn/TxnLineID", value);
	}

	public void setLineItemName(int i, String value) {
		setLineField(items, i, "ItemRef/FullName", value);
	}

	public void setLineItemOther1(int i, String value) {
		setLineField(items, i, "Other1", value);
	}

	public void setLineItemOther2(int i, String value) {
		setLineField(items, i, "Other2", value);
	}

	public void setLineItemOverrideAccountId(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setLineItemOverrideAccountName(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setLineItemPriceLevelId(int i, String value) {
		setLineField(items, i, "PriceLevelRef/ListID", value);
	}

	public void setLineItemPriceLevelName(int i, String value) {
		setLineField(items, i, "PriceLevelRef/FullName", value);
	}

	public void setLineItemQuantity(int i, String value) {
		setLineField(items, i, "Quantity", value);
	}

	public void setLineItemRate(int i, String value) {
		setLineField(items, i, "Rate", value);
	}

	public void setLineItemRatePercent(int i, String value) {
		setLineField(items, i, "RatePercent", value);
	}

	/**
	 * ServiceDate is stored as the text given, and no date format is checked here.
	 */
	public void setLineItemServiceDate(int i, String value) {
		setLineField(items, i, "ServiceDate", value);
	}

	public void setLineItemTaxCodeId(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setLineItemTaxCodeName(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setLineItemUnitOfMeasure(int i, String value) {
		setLineField(items, i, "UnitOfMeasure", value);
	}

	public void setLinkToTxnId(String value) {
		setField("LinkToTxnID", value);
	}

	/**
	 * Writes TemplateRef/FullName, the same path as setTemplateName, so the two setters are
	 * interchangeable.
	 */
	public void setTemplate(String value) {
		setField("TemplateRef/FullName", value);
	}

	public void setTemplateId(String value) {
		setField("TemplateRef/ListID", value);
	}

	public void setTemplateName(String value) {
		setField("TemplateRef/FullName", value);
	}

	/**
	 * Takes an invoice id and only calls get(id) with it; nothing here touches custom fields apart
	 * from what get brings back.
	 */
	public void updateCustomFields(String id) throws RSBException {
		get(id);
	}
}
