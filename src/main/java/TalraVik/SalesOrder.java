package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A sales order: its header, item lines and item group lines (SalesOrderLine, SalesOrderLineGroup) and linked transactions.
 */
public class SalesOrder extends QuickBooksEntity {
	private static final String LINES = "SalesOrderLine";

	public SalesOrder() {
		super("SalesOrder", true);
		defineLineGroups(LINES, "SalesOrderLineGroupAdd", "SalesOrderLineGroupMod", "SalesOrderLineGroupRet");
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

	public void addItem() {
		addLine(LINES);
	}

	public String addOption(String setting) {
		return config(setting);
	}

	public void clearItems() {
		resetLines(LINES);
	}

	public void finish() throws RSBException {
		send();
	}

	public void finishRequest() throws RSBException {
		send();
	}

	public String getBillingAddress() {
		return getFieldXml("BillAddress");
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

	public String getExistingBillingAddress() {
		return getFieldXml("BillAddress");
	}

	public String getExistingShippingAddress() {
		return getFieldXml("ShipAddress");
	}

	public String getItemAggregate(int i) {
		return getLineXml(LINES, i);
	}

	public String getItemAmount(int i) {
		return getLineField(LINES, i, "Amount");
	}

	public String getItemClassId(int i) {
		return getLineField(LINES, i, "ClassRef/ListID");
	}

	public String getItemClassName(int i) {
		return getLineField(LINES, i, "ClassRef/FullName");
	}

	public int getItemCount() {
		return getLineCount(LINES);
	}

	public String getItemDescription(int i) {
		return getLineField(LINES, i, "Desc");
	}

	public String getItemGroupId(int i) {
		return getLineField(LINES, i, "ItemGroupRef/ListID");
	}

	public String getItemGroupName(int i) {
		return getLineField(LINES, i, "ItemGroupRef/FullName");
	}

	public String getItemId(int i) {
		return getLineField(LINES, i, "ItemRef/ListID");
	}

	public String getItemInvoicedAmount(int i) {
		return getLineField(LINES, i, "Invoiced");
	}

	public String getItemLineId(int i) {
		return getLineField(LINES, i, "TxnLineID");
	}

	public int getItemManuallyClosed(int i) {
		return getLineFlag(LINES, i, "IsManuallyClosed");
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

	public String getItemQuantity(int i) {
		return getLineField(LINES, i, "Quantity");
	}

	public String getItemRate(int i) {
		return getLineField(LINES, i, "Rate");
	}

	public String getItemRatePercent(int i) {
		return getLineField(LINES, i, "RatePercent");
	}

	public String getItemTaxCodeId(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/ListID");
	}

	public String getItemTaxCodeName(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/FullName");
	}

	public String getItemUnitOfMeasure(int i) {
		return getLineField(LINES, i, "UnitOfMeasure");
	}

	public int getLineItemCount() {
		return getLineCount(LINES);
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

	public int getManuallyClosed() {
		return getFlag("IsManuallyClosed");
	}

	public String getMemo() {
		return getField("Memo");
	}

	public String getOther() {
		return getField("Other");
	}

	public String getPONumber() {
		return getField("PONumber");
	}

	public String getRefNumber() {
		return getField("RefNumber");
	}

	public String getRequestData() {
		return getRequestXml();
	}

	public String getResponseData() {
		return getResponseXml();
	}

	public String getSalesRepId() {
		return getField("SalesRepRef/ListID");
	}

	public String getSalesRepName() {
		return getField("SalesRepRef/FullName");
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

	public String getTax() {
		return getField("SalesTaxTotal");
	}

	public String getTaxItemId() {
		return getField("ItemSalesTaxRef/ListID");
	}

	public String getTaxItemName() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public String getTermsId() {
		return getField("TermsRef/ListID");
	}

	public String getTermsName() {
		return getField("TermsRef/FullName");
	}

	public String getTotalAmount() {
		return getField("TotalAmount");
	}

	public String getTxnDate() {
		return getField("TxnDate");
	}

	public String getTxnId() {
		return getId();
	}

	public boolean isFullyInvoiced() {
		return "true".equals(getField("IsFullyInvoiced"));
	}

	public boolean isIncludeLinkedTxns() {
		return getIncludeLinkedTxns();
	}

	public boolean isToBePrinted() {
		return "true".equals(getField("IsToBePrinted"));
	}

	public void load(String retXml) {
		loadResult(retXml);
	}

	public void removeItem(int i) {
		removeLine(LINES, i);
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

	public void setItemAggregate(int i, String xml) {
		setLineXml(LINES, i, xml);
	}

	public void setItemAmount(int i, String value) {
		setLineField(LINES, i, "Amount", value);
	}

	public void setItemClassId(int i, String value) {
		setLineField(LINES, i, "ClassRef/ListID", value);
	}

	public void setItemClassName(int i, String value) {
		setLineField(LINES, i, "ClassRef/FullName", value);
	}

	public void setItemDescription(int i, String value) {
		setLineField(LINES, i, "Desc", value);
	}

	public void setItemGroupId(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/ListID", value);
	}

	public void setItemGroupName(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/FullName", value);
	}

	public void setItemId(int i, String value) {
		setLineField(LINES, i, "ItemRef/ListID", value);
	}

	public void setItemLineId(int i, String value) {
		setLineField(LINES, i, "TxnLineID", value);
	}

	public void setItemManuallyClosed(int i, int code) {
		setLineFlag(LINES, i, "IsManuallyClosed", code);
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

	public void setItemPriceLevelId(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/ListID", value);
	}

	public void setItemPriceLevelName(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/FullName", value);
	}

	public void setItemQuantity(int i, String value) {
		setLineField(LINES, i, "Quantity", value);
	}

	public void setItemRate(int i, String value) {
		setLineField(LINES, i, "Rate", value);
	}

	public void setItemRatePercent(int i, String value) {
		setLineField(LINES, i, "RatePercent", value);
	}

	public void setItemTaxCodeId(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setItemTaxCodeName(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setItemUnitOfMeasure(int i, String value) {
		setLineField(LINES, i, "UnitOfMeasure", value);
	}

	public void setManuallyClosed(int code) {
		setFlag("IsManuallyClosed", code);
	}

	public void setMemo(String value) {
		setField("Memo", value);
	}

	public void setOther(String value) {
		setField("Other", value);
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

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public void setTermsName(String value) {
		setField("TermsRef/FullName", value);
	}

	public void setToBePrinted(boolean value) {
		setField("IsToBePrinted", String.valueOf(value));
	}

	public void setTxnDate(String value) {
		setField("TxnDate", value);
	}

	public String toRequestString() {
		return getRequestXml();
	}
}
