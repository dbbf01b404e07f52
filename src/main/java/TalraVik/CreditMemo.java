package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A credit memo: its header, item lines and item group lines (CreditMemoLine, CreditMemoLineGroup) and linked transactions.
 */
public class CreditMemo extends QuickBooksEntity {
	private static final String LINES = "CreditMemoLine";

	public CreditMemo() {
		super("CreditMemo", true);
		defineLineGroups(LINES, "CreditMemoLineGroupAdd", "CreditMemoLineGroupMod", "CreditMemoLineGroupRet");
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

	public void addItem() {
		addLine(LINES);
	}

	public String appendOption(String setting) {
		return config(setting);
	}

	public String extraField(String setting) {
		return config(setting);
	}

	public void finalizeRequest() throws RSBException {
		send();
	}

	public String getAccountsReceivable() {
		return getField("ARAccountRef/FullName");
	}

	public String getAccountsReceivableId() {
		return getField("ARAccountRef/ListID");
	}

	public String getAmount() {
		return getField("TotalAmount");
	}

	public String getBillingAddress() {
		return getFieldXml("BillAddress");
	}

	public String getCustomerId() {
		return getField("CustomerRef/ListID");
	}

	public String getCustomerMessage() {
		return getField("CustomerMsgRef/FullName");
	}

	public String getCustomerMessageId() {
		return getField("CustomerMsgRef/ListID");
	}

	public String getCustomerName() {
		return getField("CustomerRef/FullName");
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

	public int getItemCount() {
		return getLineCount(LINES);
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

	public String getItemLineId(int i) {
		return getLineField(LINES, i, "TxnLineID");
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

	public String getItemOverrideAccount(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/FullName");
	}

	public String getItemOverrideAccountId(int i) {
		return getLineField(LINES, i, "OverrideItemAccountRef/ListID");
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

	public String getItemServiceDate(int i) {
		return getLineField(LINES, i, "ServiceDate");
	}

	public String getItemTaxCode(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/FullName");
	}

	public String getItemTaxCodeId(int i) {
		return getLineField(LINES, i, "SalesTaxCodeRef/ListID");
	}

	public String getItemUnitOfMeasure(int i) {
		return getLineField(LINES, i, "UnitOfMeasure");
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

	public String getLinkedTxnReferenceNumber(int i) {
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

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public String getSalesRep() {
		return getField("SalesRepRef/FullName");
	}

	public String getSalesRepId() {
		return getField("SalesRepRef/ListID");
	}

	public String getSalesTaxTotal() {
		return getField("SalesTaxTotal");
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

	public String getTxnDate() {
		return getField("TxnDate");
	}

	public String getTxnId() {
		return getId();
	}

	public boolean isIncludeLinkedTxns() {
		return getIncludeLinkedTxns();
	}

	public boolean isPending() {
		return "true".equals(getField("IsPending"));
	}

	public boolean isToBePrinted() {
		return "true".equals(getField("IsToBePrinted"));
	}

	public int lineItemCount() {
		return getLineCount(LINES);
	}

	public int linkedTxnCount() {
		return getLineCount("LinkedTxn");
	}

	public void reload(String id) throws RSBException {
		get(id);
	}

	public void removeItem(int i) {
		removeLine(LINES, i);
	}

	public void resetItems() {
		resetLines(LINES);
	}

	public void setAccountsReceivable(String value) {
		setField("ARAccountRef/FullName", value);
	}

	public void setAccountsReceivableId(String value) {
		setField("ARAccountRef/ListID", value);
	}

	public void setBillingAddress(String xml) {
		setFieldXml("BillAddress", xml);
	}

	public void setCustomerId(String value) {
		setField("CustomerRef/ListID", value);
	}

	public void setCustomerMessage(String value) {
		setField("CustomerMsgRef/FullName", value);
	}

	public void setCustomerMessageId(String value) {
		setField("CustomerMsgRef/ListID", value);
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

	public void setItemLineId(int i, String value) {
		setLineField(LINES, i, "TxnLineID", value);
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

	public void setItemOverrideAccount(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setItemOverrideAccountId(int i, String value) {
		setLineField(LINES, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setItemPriceLevel(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/FullName", value);
	}

	public void setItemPriceLevelId(int i, String value) {
		setLineField(LINES, i, "PriceLevelRef/ListID", value);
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

	public void setItemServiceDate(int i, String value) {
		setLineField(LINES, i, "ServiceDate", value);
	}

	public void setItemTaxCode(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setItemTaxCodeId(int i, String value) {
		setLineField(LINES, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setItemUnitOfMeasure(int i, String value) {
		setLineField(LINES, i, "UnitOfMeasure", value);
	}

	public void setMemo(String value) {
		setField("Memo", value);
	}

	public void setPONumber(String value) {
		setField("PONumber", value);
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

	public void setShipMethodId(String value) {
		setField("ShipMethodRef/ListID", value);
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

	public void setTerms(String value) {
		setField("TermsRef/FullName", value);
	}

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public void setToBePrinted(boolean value) {
		setField("IsToBePrinted", String.valueOf(value));
	}

	public void setTxnDate(String value) {
		setField("TxnDate", value);
	}

	public void setXml(String retXml) {
		loadResult(retXml);
	}
}
