/*
 * Wraps an Estimate sales transaction. Header fields are read and written by element name. Item
 * line fields are addressed by line index and a path, where a slash reaches into a reference
 * aggregate. The linked-transaction getters pass straight to the SalesTransaction accessors, which
 * are kept apart from the item lines.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * An estimate: its header, item lines and item group lines (EstimateLine, EstimateLineGroup) and linked transactions.
 */
public class Estimate extends SalesTransaction {
	public Estimate() {
		super("Estimate", "EstimateLine");
		// Line element names (ItemGroupRef to Rate) come first, then the header names, then the
		// remaining line names, all in one list with LinkToTxn last.
		setElementOrder("ItemGroupRef", "ItemRef", "Desc", "Quantity", "UnitOfMeasure", "Rate", "RatePercent",
				"PriceLevelRef", "CustomerRef", "ClassRef", "TemplateRef", "TxnDate", "RefNumber", "BillAddress", "ShipAddress",
				"IsActive", "PONumber", "TermsRef", "DueDate", "SalesRepRef", "FOB", "ItemSalesTaxRef", "Memo", "CustomerMsgRef",
				"IsToBeEmailed", "IsTaxIncluded", "CustomerSalesTaxCodeRef", "Other", "ExchangeRate", "Amount",
				"InventorySiteRef", "SerialNumber", "LotNumber", "ServiceDate", "SalesTaxCodeRef", "MarkupRate",
				"MarkupRatePercent", "OverrideItemAccountRef", "Other1", "Other2", "LinkToTxn");
	}

	/**
	 * Each line accessor below takes i as an index into items. A path such as
	 * "SalesTaxCodeRef/FullName" names the FullName child of the line's SalesTaxCodeRef.
	 */
	public String getLineId(int i) {
		return getLineField(items, i, "TxnLineID");
	}

	/**
	 * The qbXML version, for the item group lines.
	 */
	public String getLinesTxnId() {
		return getQBXMLVersion();
	}

	public String getMarkupRate(int i) {
		return getLineField(items, i, "MarkupRate");
	}

	public String getMarkupRatePercent(int i) {
		return getLineField(items, i, "MarkupRatePercent");
	}

	public String getOverrideAccount(int i) {
		// The account override has two forms: by name (FullName) and by ListID. Both are read and
		// set separately.
		return getLineField(items, i, "OverrideItemAccountRef/FullName");
	}

	public String getOverrideAccountId(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/ListID");
	}

	public String getPoNumber() {
		return getField("PONumber");
	}

	public String getQuantity(int i) {
		return getLineField(items, i, "Quantity");
	}

	public String getRate(int i) {
		return getLineField(items, i, "Rate");
	}

	public String getRatePercent(int i) {
		return getLineField(items, i, "RatePercent");
	}

	public String getServiceDate(int i) {
		return getLineField(items, i, "ServiceDate");
	}

	public String getTaxCode(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/FullName");
	}

	public String getTaxCodeId(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/ListID");
	}

	public String getTxnAmount(int i) {
		// In getTxnAmount through getTxnType, i indexes the linked transactions, not the item
		// lines. It runs from 0 to getTxnCount() - 1.
		return getLinkedTxnAmount(i);
	}

	public int getTxnCount() {
		return getLinkedTxnCount();
	}

	public String getTxnDate(int i) {
		return getLinkedTxnDate(i);
	}

	public String getTxnId(int i) {
		return getLinkedTxnId(i);
	}

	public String getTxnLinkType(int i) {
		return getLinkedTxnLinkType(i);
	}

	public String getTxnReferenceNumber(int i) {
		return getLinkedTxnRefNumber(i);
	}

	public String getTxnType(int i) {
		return getLinkedTxnType(i);
	}

	public String getUnitOfMeasure(int i) {
		return getLineField(items, i, "UnitOfMeasure");
	}

	public boolean isActive() {
		// Only the exact text "true" counts as active. An empty, absent or differently cased value
		// reads as false.
		return "true".equals(getField("IsActive"));
	}

	public String rawField(String setting) {
		return config(setting);
	}

	public void saveCustomFields(String id) throws RSBException {
		get(id);
	}

	public void setActive(boolean value) {
		// Stores "true" or "false", which isActive reads back exactly.
		setField("IsActive", String.valueOf(value));
	}

	/**
	 * Amount can only be set through this class; there is no line getter for it here.
	 */
	public void setAmount(int i, String value) {
		setLineField(items, i, "Amount", value);
	}

	/**
	 * Passes raw XML for item line i to the base class's line handling, keyed by the same items
	 * list the field setters use.
	 */
	public void setLineXml(int i, String xml) {
		setLineXml(items, i, xml);
	}

	public void setMarkupRate(int i, String value) {
		setLineField(items, i, "MarkupRate", value);
	}

	public void setMarkupRatePercent(int i, String value) {
		setLineField(items, i, "MarkupRatePercent", value);
	}

	public void setOverrideAccount(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setOverrideAccountId(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setPoNumber(String value) {
		setField("PONumber", value);
	}

	public void setQuantity(int i, String value) {
		setLineField(items, i, "Quantity", value);
	}

	public void setRate(int i, String value) {
		setLineField(items, i, "Rate", value);
	}

	public void setRatePercent(int i, String value) {
		setLineField(items, i, "RatePercent", value);
	}

	public void setServiceDate(int i, String value) {
		setLineField(items, i, "ServiceDate", value);
	}

	public void setTaxCode(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setTaxCodeId(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setTxnLineId(int i, String id) {
		setLineField(items, i, "TxnLineID", id);
	}

	public void setUnitOfMeasure(int i, String value) {
		setLineField(items, i, "UnitOfMeasure", value);
	}
}
