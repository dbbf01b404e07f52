package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A sales receipt: its header and item lines and item group lines (SalesReceiptLine, SalesReceiptLineGroup).
 */
public class SalesReceipt extends QuickBooksEntity {
	private static final String LINES = "SalesReceiptLine";

	public SalesReceipt() {
		super("SalesReceipt", true);
		defineLineGroups(LINES, "SalesReceiptLineGroupAdd", "SalesReceiptLineGroupMod", "SalesReceiptLineGroupRet");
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

	public void addCustomField(String name, String value) throws RSBException {
		setCustomField(name, value);
	}

	public void addLine() {
		addLine(LINES);
	}

	public String addOption(String setting) {
		return config(setting);
	}

	public void clearLines() {
		resetLines(LINES);
	}

	public String field(String setting) {
		return config(setting);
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

	public String getCheckNumber() {
		return getField("CheckNumber");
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

	public String getDepositAccount() {
		return getField("DepositToAccountRef/FullName");
	}

	public String getDepositAccountId() {
		return getField("DepositToAccountRef/ListID");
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

	public int getItemCount() {
		return getLineCount(LINES);
	}

	public String getLineAmount(int i) {
		return getLineField(LINES, i, "Amount");
	}

	public String getLineClass(int i) {
		return getLineField(LINES, i, "ClassRef/FullName");
	}

	public String getLineClassId(int i) {
		return getLineField(LINES, i, "ClassRef/ListID");
	}

	public String getLineDescription(int i) {
		return getLineField(LINES, i, "Desc");
	}

	public String getLineGroupId(int i) {
		return getLineField(LINES, i, "ItemGroupRef/ListID");
	}

	public String getLineGroupName(int i) {
		return getLineField(LINES, i, "ItemGroupRef/FullName");
	}

	public String getLineId(int i) {
		return getLineField(LINES, i, "ItemRef/ListID");
	}

	public int getLineItemCount() {
		return getLineCount(LINES);
	}

	public String getLineLineId(int i) {
		return getLineField(LINES, i, "TxnLineID");
	}

	public String getLineName(int i) {
		return getLineField(LINES, i, "ItemRef/FullName");
	}

	public String getLineOther1(int i) {
		return getLineField(LINES, i, "Other1");
	}

	public String getLineOther2(int i) {
		return getLineField(LINES, i, "Other2");
	}

	public String getLineOverrideAccount(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/FullName");
	}

	public String getLineOverrideAccountId(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/ListID");
	}

	public String getLineQuantity(int i) {
		return getLineField(LINES, i, "Quantity");
	}

	public String getLineRate(int i) {
		return getLineField(LINES, i, "Rate");
	}

	public String getLineRatePercent(int i) {
		return getLineField(LINES, i, "RatePercent");
	}

	public String getLineServiceDate(int i) {
		return getLineField(LINES, i, "ServiceDate");
	}

	public String getLineTaxCode(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/FullName");
	}

	public String getLineTaxCodeId(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/ListID");
	}

	public String getLineText(int i) {
		return getLineXml(LINES, i);
	}

	public String getLineUnitOfMeasure(int i) {
		return getLineField(LINES, i, "UnitOfMeasure");
	}

	public String getLinesText() {
		return getQBXMLVersion();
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

	public String getPaymentMethod() {
		return getField("PaymentMethodRef/FullName");
	}

	public String getPaymentMethodId() {
		return getField("PaymentMethodRef/ListID");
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

	public String getShipDate() {
		return getField("ShipDate");
	}

	public String getShipMethod() {
		return getField("ShipMethodRef/FullName");
	}

	public String getShipMethodId() {
		return getField("ShipMethodRef/ListID");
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

	public String getTaxItem() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public String getTaxItemId() {
		return getField("ItemSalesTaxRef/ListID");
	}

	public String getTotalAmount() {
		return getField("TotalAmount");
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

	public void removeLine(int i) {
		removeLine(LINES, i);
	}

	public String requestText() {
		return getRequestXml();
	}

	public void setBillingAddress(String xml) {
		setFieldXml("BillAddress", xml);
	}

	public void setCheckNumber(String value) {
		setField("CheckNumber", value);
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

	public void setDepositAccount(String value) {
		setField("DepositToAccountRef/FullName", value);
	}

	public void setDepositAccountId(String value) {
		setField("DepositToAccountRef/ListID", value);
	}

	public void setDueDate(String value) {
		setField("DueDate", value);
	}

	public void setLineAmount(int i, String value) {
		setLineField(LINES, i, "Amount", value);
	}

	public void setLineClass(int i, String value) {
		setLineField(LINES, i, "ClassRef/FullName", value);
	}

	public void setLineClassId(int i, String value) {
		setLineField(LINES, i, "ClassRef/ListID", value);
	}

	public void setLineDescription(int i, String value) {
		setLineField(LINES, i, "Desc", value);
	}

	public void setLineGroupId(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/ListID", value);
	}

	public void setLineGroupName(int i, String value) {
		setLineField(LINES, i, "ItemGroupRef/FullName", value);
	}

	public void setLineItemId(int i, String value) {
		setLineField(LINES, i, "ItemRef/ListID", value);
	}

	public void setLineLineId(int i, String value) {
		setLineField(LINES, i, "TxnLineID", value);
	}

	public void setLineName(int i, String value) {
		setLineField(LINES, i, "ItemRef/FullName", value);
	}

	public void setLineOther1(int i, String value) {
		setLineField(LINES, i, "Other1", value);
	}

	public void setLineOther2(int i, String value) {
		setLineField(LINES, i, "Other2", value);
	}

	public void setLineOverrideAccount(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setLineOverrideAccountId(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setLinePriceLevel(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/FullName", value);
	}

	public void setLinePriceLevelId(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/ListID", value);
	}

	public void setLineQuantity(int i, String value) {
		setLineField(LINES, i, "Quantity", value);
	}

	public void setLineRate(int i, String value) {
		setLineField(LINES, i, "Rate", value);
	}

	public void setLineRatePercent(int i, String value) {
		setLineField(LINES, i, "RatePercent", value);
	}

	public void setLineServiceDate(int i, String value) {
		setLineField(LINES, i, "ServiceDate", value);
	}

	public void setLineTaxCode(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setLineTaxCodeId(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setLineText(int i, String xml) {
		setLineXml(LINES, i, xml);
	}

	public void setLineUnitOfMeasure(int i, String value) {
		setLineField(LINES, i, "UnitOfMeasure", value);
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

	public void setPaymentMethod(String value) {
		setField("PaymentMethodRef/FullName", value);
	}

	public void setPaymentMethodId(String value) {
		setField("PaymentMethodRef/ListID", value);
	}

	public void setPending(boolean value) {
		setField("IsPending", String.valueOf(value));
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

	public void setShipDate(String value) {
		setField("ShipDate", value);
	}

	public void setShipMethod(String value) {
		setField("ShipMethodRef/FullName", value);
	}

	public void setShippingAddress(String xml) {
		setFieldXml("ShipAddress", xml);
	}

	public void setTaxItem(String value) {
		setField("ItemSalesTaxRef/FullName", value);
	}

	public void setTaxItemId(String value) {
		setField("ItemSalesTaxRef/ListID", value);
	}

	public void setToBePrinted(boolean value) {
		setField("IsToBePrinted", String.valueOf(value));
	}

	public void startCustomFieldUpdate(String id) throws RSBException {
		get(id);
	}

	public String text() {
		return getResponseXml();
	}

	public String toRequestString() {
		return getRequestXml();
	}
}
