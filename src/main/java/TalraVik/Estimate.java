package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * An estimate: its header, item lines and item group lines (EstimateLine, EstimateLineGroup) and linked transactions.
 */
public class Estimate extends QuickBooksEntity {
	private static final String LINES = "EstimateLine";

	public Estimate() {
		super("Estimate", true);
		defineLineGroups(LINES, "EstimateLineGroupAdd", "EstimateLineGroupMod", "EstimateLineGroupRet");
		defineLines("LinkedTxn", "", "LinkedTxn", "LinkedTxn", "LinkedTxn", null);
		mapTransactionConfig();
	}

	/**
	 * Also "LineItems[i].Name[=value]" for a field of item line i.
	 */
	@Override
	public String config(String setting) {
		String value = lineItemsConfig(LINES, setting);
		return value != null ? value : super.config(setting);
	}

	public void addLineItem() {
		addLine(LINES);
	}

	public String addOption(String setting) {
		return config(setting);
	}

	public String appendOption(String setting) {
		return config(setting);
	}

	public void clearLineItems() {
		resetLines(LINES);
	}

	public void finalizeRequest() throws RSBException {
		send();
	}

	public String getBillingAddress() {
		return getFieldXml("BillAddress");
	}

	public void getById(String id) throws RSBException {
		get(id);
	}

	public String getCustomerId() {
		return getField("CustomerRef/ListID");
	}

	public String getCustomerName() {
		return getField("CustomerRef/FullName");
	}

	public String getDate() {
		return getField("TxnDate");
	}

	public String getDueDate() {
		return getField("DueDate");
	}

	public String getItemAggregate(int i) {
		return getLineXml(LINES, i);
	}

	public String getItemAmount(int i) {
		return getLineField(LINES, i, "Amount");
	}

	public String getItemClass(int i) {
		return getLineField(LINES, i, "ClassRef/FullName");
	}

	public String getItemClassId(int i) {
		return getLineField(LINES, i, "ClassRef/ListID");
	}

	public String getItemDescription(int i) {
		return getLineField(LINES, i, "Desc");
	}

	public String getItemGroup(int i) {
		return getLineField(LINES, i, "ItemGroupRef/FullName");
	}

	public String getItemGroupId(int i) {
		return getLineField(LINES, i, "ItemGroupRef/ListID");
	}

	public String getItemId(int i) {
		return getLineField(LINES, i, "ItemRef/ListID");
	}

	public String getItemName(int i) {
		return getLineField(LINES, i, "ItemRef/FullName");
	}

	public String getItemOther1(int i) {
		return getLineField(LINES, i, "Other1");
	}

	public String getItemOther2(int i) {
		return getLineField(LINES, i, "Other2");
	}

	public String getLineId(int i) {
		return getLineField(LINES, i, "TxnLineID");
	}

	public int getLineItemCount() {
		return getLineCount(LINES);
	}

	public String getLinesTxnId() {
		return getQBXMLVersion();
	}

	public int getLinkedTxnCount() {
		return getLineCount("LinkedTxn");
	}

	public String getMarkupRate(int i) {
		return getLineField(LINES, i, "MarkupRate");
	}

	public String getMarkupRatePercent(int i) {
		return getLineField(LINES, i, "MarkupRatePercent");
	}

	public String getMemo() {
		return getField("Memo");
	}

	public String getMessage() {
		return getField("CustomerMsgRef/FullName");
	}

	public String getMessageId() {
		return getField("CustomerMsgRef/ListID");
	}

	public String getOverrideAccount(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/FullName");
	}

	public String getOverrideAccountId(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/ListID");
	}

	public String getPoNumber() {
		return getField("PONumber");
	}

	public String getQuantity(int i) {
		return getLineField(LINES, i, "Quantity");
	}

	public String getRate(int i) {
		return getLineField(LINES, i, "Rate");
	}

	public String getRatePercent(int i) {
		return getLineField(LINES, i, "RatePercent");
	}

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public String getSalesRep() {
		return getField("SalesRepRef/FullName");
	}

	public String getSalesRepId() {
		return getField("SalesRepRef/ListID");
	}

	public String getServiceDate(int i) {
		return getLineField(LINES, i, "ServiceDate");
	}

	public String getSubtotal() {
		return getField("Subtotal");
	}

	public String getTax() {
		return getField("SalesTaxTotal");
	}

	public String getTaxCode(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/FullName");
	}

	public String getTaxCodeId(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/ListID");
	}

	public String getTaxItem() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public String getTaxItemId() {
		return getField("ItemSalesTaxRef/ListID");
	}

	public String getTerms() {
		return getField("TermsRef/FullName");
	}

	public String getTermsId() {
		return getField("TermsRef/ListID");
	}

	public String getTotalAmount() {
		return getField("TotalAmount");
	}

	public String getTxnAmount(int i) {
		return getLineField("LinkedTxn", i, "Amount");
	}

	public int getTxnCount() {
		return getLineCount("LinkedTxn");
	}

	public String getTxnDate(int i) {
		return getLineField("LinkedTxn", i, "TxnDate");
	}

	public String getTxnId(int i) {
		return getLineField("LinkedTxn", i, "TxnID");
	}

	public String getTxnLinkType(int i) {
		return getLineField("LinkedTxn", i, "LinkType");
	}

	public String getTxnReferenceNumber(int i) {
		return getLineField("LinkedTxn", i, "RefNumber");
	}

	public String getTxnType(int i) {
		return getLineField("LinkedTxn", i, "TxnType");
	}

	public String getUnitOfMeasure(int i) {
		return getLineField(LINES, i, "UnitOfMeasure");
	}

	public boolean isActive() {
		return "true".equals(getField("IsActive"));
	}

	public String rawField(String setting) {
		return config(setting);
	}

	public void removeLine(int i) {
		removeLine(LINES, i);
	}

	public void saveCustomFields(String id) throws RSBException {
		get(id);
	}

	public void setActive(boolean value) {
		setField("IsActive", String.valueOf(value));
	}

	public void setAmount(int i, String value) {
		setLineField(LINES, i, "Amount", value);
	}

	public void setBillingAddress(String xml) {
		setFieldXml("BillAddress", xml);
	}

	public void setCustomerId(String value) {
		setField("CustomerRef/ListID", value);
	}

	public void setCustomerName(String value) {
		setField("CustomerRef/FullName", value);
	}

	public void setDate(String value) {
		setField("TxnDate", value);
	}

	public void setDueDate(String value) {
		setField("DueDate", value);
	}

	public void setItemClass(int i, String value) {
		setLineField(LINES, i, "ClassRef/FullName", value);
	}

	public void setItemClassId(int i, String value) {
		setLineField(LINES, i, "ClassRef/ListID", value);
	}

	public void setItemDescription(int i, String value) {
		setLineField(LINES, i, "Desc", value);
	}

	public void setItemGroup(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/FullName", value);
	}

	public void setItemGroupId(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/ListID", value);
	}

	public void setItemId(int i, String value) {
		setLineField(LINES, i, "ItemRef/ListID", value);
	}

	public void setItemName(int i, String value) {
		setLineField(LINES, i, "ItemRef/FullName", value);
	}

	public void setItemOther1(int i, String value) {
		setLineField(LINES, i, "Other1", value);
	}

	public void setItemOther2(int i, String value) {
		setLineField(LINES, i, "Other2", value);
	}

	public void setLineXml(int i, String xml) {
		setLineXml(LINES, i, xml);
	}

	public void setMarkupRate(int i, String value) {
		setLineField(LINES, i, "MarkupRate", value);
	}

	public void setMarkupRatePercent(int i, String value) {
		setLineField(LINES, i, "MarkupRatePercent", value);
	}

	public void setMemo(String value) {
		setField("Memo", value);
	}

	public void setMessage(String value) {
		setField("CustomerMsgRef/FullName", value);
	}

	public void setMessageId(String value) {
		setField("CustomerMsgRef/ListID", value);
	}

	public void setOverrideAccount(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setOverrideAccountId(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setPoNumber(String value) {
		setField("PONumber", value);
	}

	public void setQuantity(int i, String value) {
		setLineField(LINES, i, "Quantity", value);
	}

	public void setRate(int i, String value) {
		setLineField(LINES, i, "Rate", value);
	}

	public void setRatePercent(int i, String value) {
		setLineField(LINES, i, "RatePercent", value);
	}

	public void setReferenceNumber(String value) {
		setField("RefNumber", value);
	}

	public void setSalesRep(String value) {
		setField("SalesRepRef/FullName", value);
	}

	public void setSalesRepId(String value) {
		setField("SalesRepRef/ListID", value);
	}

	public void setServiceDate(int i, String value) {
		setLineField(LINES, i, "ServiceDate", value);
	}

	public void setTaxCode(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setTaxCodeId(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setTaxItem(String value) {
		setField("ItemSalesTaxRef/FullName", value);
	}

	public void setTaxItemId(String value) {
		setField("ItemSalesTaxRef/ListID", value);
	}

	public void setTerms(String value) {
		setField("TermsRef/FullName", value);
	}

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public void setTxnLineId(int i, String id) {
		setLineField(LINES, i, "TxnLineID", id);
	}

	public void setUnitOfMeasure(int i, String value) {
		setLineField(LINES, i, "UnitOfMeasure", value);
	}

	public void setXml(String retXml) {
		loadResult(retXml);
	}
}
