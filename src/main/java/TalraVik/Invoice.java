package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * An invoice: its header, item lines and item group lines (InvoiceLine, InvoiceLineGroup) and linked transactions.
 */
public class Invoice extends QuickBooksEntity {
	private static final String LINES = "InvoiceLine";

	public Invoice() {
		super("Invoice", true);
		defineLineGroups(LINES, "InvoiceLineGroupAdd", "InvoiceLineGroupMod", "InvoiceLineGroupRet");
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

	public void clearLineItems() {
		resetLines(LINES);
	}

	public void deleteLineItem(int i) {
		removeLine(LINES, i);
	}

	public void finish() throws RSBException {
		send();
	}

	public String getARAccountId() {
		return getField("ARAccountRef/ListID");
	}

	public String getARAccountName() {
		return getField("ARAccountRef/FullName");
	}

	public String getAppliedAmount() {
		return getField("AppliedAmount");
	}

	public String getBalanceRemaining() {
		return getField("BalanceRemaining");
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

	public String getCustomerMessageId() {
		return getField("CustomerMsgRef/ListID");
	}

	public String getCustomerMessageName() {
		return getField("CustomerMsgRef/FullName");
	}

	public String getCustomerName() {
		return getField("CustomerRef/FullName");
	}

	public String getDueDate() {
		return getField("DueDate");
	}

	public int getFinanceCharge() {
		return getFlag("IsFinanceCharge");
	}

	public String getLineItemAggregate(int i) {
		return getLineXml(LINES, i);
	}

	public String getLineItemAmount(int i) {
		return getLineField(LINES, i, "Amount");
	}

	public String getLineItemClassId(int i) {
		return getLineField(LINES, i, "ClassRef/ListID");
	}

	public String getLineItemClassName(int i) {
		return getLineField(LINES, i, "ClassRef/FullName");
	}

	public int getLineItemCount() {
		return getLineCount(LINES);
	}

	public String getLineItemDescription(int i) {
		return getLineField(LINES, i, "Desc");
	}

	public String getLineItemGroupId(int i) {
		return getLineField(LINES, i, "ItemGroupRef/ListID");
	}

	public String getLineItemGroupName(int i) {
		return getLineField(LINES, i, "ItemGroupRef/FullName");
	}

	public String getLineItemId(int i) {
		return getLineField(LINES, i, "ItemRef/ListID");
	}

	public String getLineItemLineId(int i) {
		return getLineField(LINES, i, "TxnLineID");
	}

	public String getLineItemLinkToTxnId(int i) {
		return getLineField(LINES, i, "LinkToTxn/TxnID");
	}

	public String getLineItemLinkToTxnLineId(int i) {
		return getLineField(LINES, i, "LinkToTxn/TxnLineID");
	}

	public String getLineItemName(int i) {
		return getLineField(LINES, i, "ItemRef/FullName");
	}

	public String getLineItemOther1(int i) {
		return getLineField(LINES, i, "Other1");
	}

	public String getLineItemOther2(int i) {
		return getLineField(LINES, i, "Other2");
	}

	public String getLineItemOverrideAccountId(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/ListID");
	}

	public String getLineItemOverrideAccountName(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/FullName");
	}

	public String getLineItemQuantity(int i) {
		return getLineField(LINES, i, "Quantity");
	}

	public String getLineItemRate(int i) {
		return getLineField(LINES, i, "Rate");
	}

	public String getLineItemRatePercent(int i) {
		return getLineField(LINES, i, "RatePercent");
	}

	public String getLineItemServiceDate(int i) {
		return getLineField(LINES, i, "ServiceDate");
	}

	public String getLineItemTaxCodeId(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/ListID");
	}

	public String getLineItemTaxCodeName(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/FullName");
	}

	public String getLineItemUnitOfMeasure(int i) {
		return getLineField(LINES, i, "UnitOfMeasure");
	}

	public String getLinkToTxnId() {
		return getField("LinkToTxnID");
	}

	public String getLinkedTxnAmount(int i) {
		return getLineField("LinkedTxn", i, "Amount");
	}

	public int getLinkedTxnCount() {
		return getLineCount("LinkedTxn");
	}

	public String getLinkedTxnDate(int i) {
		return getLineField("LinkedTxn", i, "TxnDate");
	}

	public String getLinkedTxnId(int i) {
		return getLineField("LinkedTxn", i, "TxnID");
	}

	public String getLinkedTxnLinkType(int i) {
		return getLineField("LinkedTxn", i, "LinkType");
	}

	public String getLinkedTxnRefNumber(int i) {
		return getLineField("LinkedTxn", i, "RefNumber");
	}

	public String getLinkedTxnType(int i) {
		return getLineField("LinkedTxn", i, "TxnType");
	}

	public String getMemo() {
		return getField("Memo");
	}

	public String getPONumber() {
		return getField("PONumber");
	}

	public String getRefNumber() {
		return getField("RefNumber");
	}

	public String getRequestAggregate() {
		return getRequestXml();
	}

	public String getResponseAggregate() {
		return getResponseXml();
	}

	public String getSalesRepId() {
		return getField("SalesRepRef/ListID");
	}

	public String getSalesRepName() {
		return getField("SalesRepRef/FullName");
	}

	public String getSalesTaxTotal() {
		return getField("SalesTaxTotal");
	}

	public String getShipDate() {
		return getField("ShipDate");
	}

	public String getShipMethodId() {
		return getField("ShipMethodRef/ListID");
	}

	public String getShipMethodName() {
		return getField("ShipMethodRef/FullName");
	}

	public String getShippingAddress() {
		return getFieldXml("ShipAddress");
	}

	public String getSubtotal() {
		return getField("Subtotal");
	}

	public String getTaxItemId() {
		return getField("ItemSalesTaxRef/ListID");
	}

	public String getTaxItemName() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public String getTemplateId() {
		return getField("TemplateRef/ListID");
	}

	public String getTemplateName() {
		return getField("TemplateRef/FullName");
	}

	public String getTermsId() {
		return getField("TermsRef/ListID");
	}

	public String getTermsName() {
		return getField("TermsRef/FullName");
	}

	public String getTxnDate() {
		return getField("TxnDate");
	}

	public String getTxnId() {
		return getId();
	}

	public boolean isIncludeLinkedTxns() {
		return getIncludeLinkedTxns();
	}

	public boolean isPaid() {
		return "true".equals(getField("IsPaid"));
	}

	public boolean isPending() {
		return "true".equals(getField("IsPending"));
	}

	public boolean isToBePrinted() {
		return "true".equals(getField("IsToBePrinted"));
	}

	public void load(String retXml) {
		loadResult(retXml);
	}

	public void setARAccountId(String value) {
		setField("ARAccountRef/ListID", value);
	}

	public void setARAccountName(String value) {
		setField("ARAccountRef/FullName", value);
	}

	public void setBillingAddress(String xml) {
		setFieldXml("BillAddress", xml);
	}

	public void setCustomerId(String value) {
		setField("CustomerRef/ListID", value);
	}

	public void setCustomerMessageId(String value) {
		setField("CustomerMsgRef/ListID", value);
	}

	public void setCustomerMessageName(String value) {
		setField("CustomerMsgRef/FullName", value);
	}

	public void setCustomerName(String value) {
		setField("CustomerRef/FullName", value);
	}

	public void setDueDate(String value) {
		setField("DueDate", value);
	}

	public void setFinanceCharge(int code) {
		setFlag("IsFinanceCharge", code);
	}

	public void setIsPending(boolean value) {
		setField("IsPending", String.valueOf(value));
	}

	public void setIsToBePrinted(boolean value) {
		setField("IsToBePrinted", String.valueOf(value));
	}

	public void setLineItemAggregate(int i, String xml) {
		setLineXml(LINES, i, xml);
	}

	public void setLineItemAmount(int i, String value) {
		setLineField(LINES, i, "Amount", value);
	}

	public void setLineItemClassId(int i, String value) {
		setLineField(LINES, i, "ClassRef/ListID", value);
	}

	public void setLineItemClassName(int i, String value) {
		setLineField(LINES, i, "ClassRef/FullName", value);
	}

	public void setLineItemDescription(int i, String value) {
		setLineField(LINES, i, "Desc", value);
	}

	public void setLineItemGroupId(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/ListID", value);
	}

	public void setLineItemGroupName(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/FullName", value);
	}

	public void setLineItemId(int i, String value) {
		setLineField(LINES, i, "ItemRef/ListID", value);
	}

	public void setLineItemLineId(int i, String value) {
		setLineField(LINES, i, "TxnLineID", value);
	}

	public void setLineItemLinkToTxnId(int i, String value) {
		setLineField(LINES, i, "LinkToTxn/TxnID", value);
	}

	public void setLineItemLinkToTxnLineId(int i, String value) {
		setLineField(LINES, i, "LinkToTxn/TxnLineID", value);
	}

	public void setLineItemName(int i, String value) {
		setLineField(LINES, i, "ItemRef/FullName", value);
	}

	public void setLineItemOther1(int i, String value) {
		setLineField(LINES, i, "Other1", value);
	}

	public void setLineItemOther2(int i, String value) {
		setLineField(LINES, i, "Other2", value);
	}

	public void setLineItemOverrideAccountId(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setLineItemOverrideAccountName(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setLineItemPriceLevelId(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/ListID", value);
	}

	public void setLineItemPriceLevelName(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/FullName", value);
	}

	public void setLineItemQuantity(int i, String value) {
		setLineField(LINES, i, "Quantity", value);
	}

	public void setLineItemRate(int i, String value) {
		setLineField(LINES, i, "Rate", value);
	}

	public void setLineItemRatePercent(int i, String value) {
		setLineField(LINES, i, "RatePercent", value);
	}

	public void setLineItemServiceDate(int i, String value) {
		setLineField(LINES, i, "ServiceDate", value);
	}

	public void setLineItemTaxCodeId(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setLineItemTaxCodeName(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setLineItemUnitOfMeasure(int i, String value) {
		setLineField(LINES, i, "UnitOfMeasure", value);
	}

	public void setLinkToTxnId(String value) {
		setField("LinkToTxnID", value);
	}

	public void setMemo(String value) {
		setField("Memo", value);
	}

	public void setPONumber(String value) {
		setField("PONumber", value);
	}

	public void setSalesRepId(String value) {
		setField("SalesRepRef/ListID", value);
	}

	public void setSalesRepName(String value) {
		setField("SalesRepRef/FullName", value);
	}

	public void setShipDate(String value) {
		setField("ShipDate", value);
	}

	public void setShipMethodId(String value) {
		setField("ShipMethodRef/ListID", value);
	}

	public void setShipMethodName(String value) {
		setField("ShipMethodRef/FullName", value);
	}

	public void setShippingAddress(String xml) {
		setFieldXml("ShipAddress", xml);
	}

	public void setTaxItemId(String value) {
		setField("ItemSalesTaxRef/ListID", value);
	}

	public void setTaxItemName(String value) {
		setField("ItemSalesTaxRef/FullName", value);
	}

	public void setTemplate(String value) {
		setField("TemplateRef/FullName", value);
	}

	public void setTemplateId(String value) {
		setField("TemplateRef/ListID", value);
	}

	public void setTemplateName(String value) {
		setField("TemplateRef/FullName", value);
	}

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public void setTermsName(String value) {
		setField("TermsRef/FullName", value);
	}

	public void setTxnDate(String value) {
		setField("TxnDate", value);
	}

	public String toRequestString() {
		return getRequestXml();
	}

	public void updateCustomFields(String id) throws RSBException {
		get(id);
	}
}
