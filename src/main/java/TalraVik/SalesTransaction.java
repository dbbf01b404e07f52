package TalraVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.quickbooks.RSBException;

/**
 * A transaction with a customer (Invoice, Estimate, SalesOrder, SalesReceipt, CreditMemo,
 * ReceivePayment, StatementCharge): the header fields they share, their item lines, with item group
 * lines among them (items: InvoiceLine, ...; null for none), and linked transactions. Line indexes
 * start at 0.
 */
public class SalesTransaction extends QuickBooksEntity {
	private static final Pattern LINE_ITEMS = Pattern.compile("\\s*LineItems\\[(\\d+)\\]\\.(\\w+)\\s*(?:=(.*))?", Pattern.DOTALL);

	protected final String items;

	protected SalesTransaction(String objectName, String items) {
		super(objectName, true);
		this.items = items;
		if (items != null)
			defineLineGroups(items, items + "GroupAdd", items + "GroupMod", items + "GroupRet");
		defineLines("LinkedTxn", "", "LinkedTxn", "LinkedTxn", "LinkedTxn", null);
		mapConfig("ClassName", "ClassRef/FullName");
		mapConfig("ClassId", "ClassRef/ListID");
		mapConfig("CurrencyName", "CurrencyRef/FullName");
		mapConfig("CurrencyId", "CurrencyRef/ListID");
		mapConfig("CustomerSalesTaxName", "CustomerSalesTaxCodeRef/FullName");
		mapConfig("CustomerSalesTaxId", "CustomerSalesTaxCodeRef/ListID");
		mapConfig("TemplateName", "TemplateRef/FullName");
		mapConfig("TemplateId", "TemplateRef/ListID");
		mapConfig("TransactionNumber", "TxnNumber");
	}

	/**
	 * Also "ShippingAddress[=xml]" for the ShipAddress aggregate, and "LineItems[i].Name[=value]" for a
	 * field of item line i (InventorySiteId and InventorySiteName name the site's ref).
	 */
	@Override
	public String config(String setting) {
		if (setting.matches("(?s)\\s*ShippingAddress\\s*(=.*)?")) {
			if (setting.indexOf('=') < 0)
				return getFieldXml("ShipAddress");
			setFieldXml("ShipAddress", setting.substring(setting.indexOf('=') + 1));
			return "";
		}
		Matcher m = LINE_ITEMS.matcher(setting);
		if (items == null || !m.matches())
			return super.config(setting);
		int i = Integer.parseInt(m.group(1));
		String path = m.group(2).replaceFirst("^InventorySite(Id|Name)$", "InventorySiteRef/$1").replace("/Id", "/ListID")
				.replace("/Name", "/FullName");
		if (m.group(3) == null)
			return i < getLineCount(items) ? getLineField(items, i, path) : "";
		setLineField(items, i, path, m.group(3));
		return "";
	}

	public void addItem() {
		addLine(items);
	}

	public void addLineItem() {
		addLine(items);
	}

	public void clearLineItems() {
		resetLines(items);
	}

	/**
	 * Adds the transaction, or updates it once loaded.
	 */
	public void finalizeRequest() throws RSBException {
		send();
	}

	/**
	 * Adds the transaction, or updates it once loaded.
	 */
	public void finish() throws RSBException {
		send();
	}

	public String getAccountsReceivableId() {
		return getField("ARAccountRef/ListID");
	}

	public String getAccountsReceivableName() {
		return getField("ARAccountRef/FullName");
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

	public String getCustomerMessageId() {
		return getField("CustomerMsgRef/ListID");
	}

	public String getCustomerMessageName() {
		return getField("CustomerMsgRef/FullName");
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

	public String getExistingBillingAddress() {
		return getFieldXml("BillAddress");
	}

	public String getExistingShippingAddress() {
		return getFieldXml("ShipAddress");
	}

	public String getItemAggregate(int i) {
		return getLineXml(items, i);
	}

	public String getItemAmount(int i) {
		return getLineField(items, i, "Amount");
	}

	public String getItemClass(int i) {
		return getLineField(items, i, "ClassRef/FullName");
	}

	public String getItemClassId(int i) {
		return getLineField(items, i, "ClassRef/ListID");
	}

	public int getItemCount() {
		return getLineCount(items);
	}

	public String getItemDescription(int i) {
		return getLineField(items, i, "Desc");
	}

	public String getItemGroup(int i) {
		return getLineField(items, i, "ItemGroupRef/FullName");
	}

	public String getItemGroupId(int i) {
		return getLineField(items, i, "ItemGroupRef/ListID");
	}

	public String getItemId(int i) {
		return getLineField(items, i, "ItemRef/ListID");
	}

	public String getItemLineId(int i) {
		return getLineField(items, i, "TxnLineID");
	}

	public String getItemName(int i) {
		return getLineField(items, i, "ItemRef/FullName");
	}

	public String getItemOther1(int i) {
		return getLineField(items, i, "Other1");
	}

	public String getItemOther2(int i) {
		return getLineField(items, i, "Other2");
	}

	public String getItemQuantity(int i) {
		return getLineField(items, i, "Quantity");
	}

	public String getItemRate(int i) {
		return getLineField(items, i, "Rate");
	}

	public String getItemRatePercent(int i) {
		return getLineField(items, i, "RatePercent");
	}

	public String getItemTaxCodeId(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/ListID");
	}

	public String getItemUnitOfMeasure(int i) {
		return getLineField(items, i, "UnitOfMeasure");
	}

	public int getLineItemCount() {
		return getLineCount(items);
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

	public String getPONumber() {
		return getField("PONumber");
	}

	public String getPaymentMethodId() {
		return getField("PaymentMethodRef/ListID");
	}

	public String getRefNumber() {
		return getField("RefNumber");
	}

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public String getRequestAggregate() {
		return getRequestXml();
	}

	public String getResponseAggregate() {
		return getResponseXml();
	}

	public String getSalesRep() {
		return getField("SalesRepRef/FullName");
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

	public String getShipMethod() {
		return getField("ShipMethodRef/FullName");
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

	public String getTaxItem() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public String getTaxItemId() {
		return getField("ItemSalesTaxRef/ListID");
	}

	public String getTaxItemName() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public String getTerms() {
		return getField("TermsRef/FullName");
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

	public void removeItem(int i) {
		removeLine(items, i);
	}

	public void removeLine(int i) {
		removeLine(items, i);
	}

	public void setAccountsReceivableId(String value) {
		setField("ARAccountRef/ListID", value);
	}

	public void setAccountsReceivableName(String value) {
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

	public void setDate(String value) {
		setField("TxnDate", value);
	}

	public void setDueDate(String value) {
		setField("DueDate", value);
	}

	public void setItemAggregate(int i, String xml) {
		setLineXml(items, i, xml);
	}

	public void setItemAmount(int i, String value) {
		setLineField(items, i, "Amount", value);
	}

	public void setItemClass(int i, String value) {
		setLineField(items, i, "ClassRef/FullName", value);
	}

	public void setItemClassId(int i, String value) {
		setLineField(items, i, "ClassRef/ListID", value);
	}

	public void setItemDescription(int i, String value) {
		setLineField(items, i, "Desc", value);
	}

	public void setItemGroup(int i, String value) {
		setLineField(items, i, "ItemGroupRef/FullName", value);
	}

	public void setItemGroupId(int i, String value) {
		setLineField(items, i, "ItemGroupRef/ListID", value);
	}

	public void setItemId(int i, String value) {
		setLineField(items, i, "ItemRef/ListID", value);
	}

	public void setItemLineId(int i, String value) {
		setLineField(items, i, "TxnLineID", value);
	}

	public void setItemName(int i, String value) {
		setLineField(items, i, "ItemRef/FullName", value);
	}

	public void setItemOther1(int i, String value) {
		setLineField(items, i, "Other1", value);
	}

	public void setItemOther2(int i, String value) {
		setLineField(items, i, "Other2", value);
	}

	public void setItemPriceLevelId(int i, String value) {
		setLineField(items, i, "PriceLevelRef/ListID", value);
	}

	public void setItemQuantity(int i, String value) {
		setLineField(items, i, "Quantity", value);
	}

	public void setItemRate(int i, String value) {
		setLineField(items, i, "Rate", value);
	}

	public void setItemRatePercent(int i, String value) {
		setLineField(items, i, "RatePercent", value);
	}

	public void setItemTaxCodeId(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setItemUnitOfMeasure(int i, String value) {
		setLineField(items, i, "UnitOfMeasure", value);
	}

	public void setLineItemId(int i, String value) {
		setLineField(items, i, "ItemRef/ListID", value);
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

	public void setPONumber(String value) {
		setField("PONumber", value);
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

	public void setRefNumber(String value) {
		setReferenceNumber(value);
	}

	public void setSalesRep(String value) {
		setField("SalesRepRef/FullName", value);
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

	public void setShipMethod(String value) {
		setField("ShipMethodRef/FullName", value);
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

	public void setTaxItem(String value) {
		setField("ItemSalesTaxRef/FullName", value);
	}

	public void setTaxItemId(String value) {
		setField("ItemSalesTaxRef/ListID", value);
	}

	public void setTaxItemName(String value) {
		setField("ItemSalesTaxRef/FullName", value);
	}

	public void setTerms(String value) {
		setField("TermsRef/FullName", value);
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

	public void setXml(String retXml) {
		loadResult(retXml);
	}
}
