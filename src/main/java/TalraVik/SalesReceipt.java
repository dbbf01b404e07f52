package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A sales receipt: its header and item lines and item group lines (SalesReceiptLine, SalesReceiptLineGroup).
 */
public class SalesReceipt extends SalesTransaction {
	public SalesReceipt() {
		super("SalesReceipt", "SalesReceiptLine");
		setElementOrder("ItemGroupRef", "ItemRef", "Desc", "Quantity", "UnitOfMeasure", "Rate", "RatePercent",
				"PriceLevelRef", "CustomerRef", "ClassRef", "TemplateRef", "TxnDate", "RefNumber", "BillAddress", "ShipAddress",
				"IsPending", "CheckNumber", "PaymentMethodRef", "DueDate", "SalesRepRef", "ShipDate", "ShipMethodRef", "FOB",
				"ItemSalesTaxRef", "Memo", "CustomerMsgRef", "IsToBePrinted", "IsToBeEmailed", "IsTaxIncluded",
				"CustomerSalesTaxCodeRef", "DepositToAccountRef", "Other", "ExchangeRate", "Amount", "InventorySiteRef",
				"SerialNumber", "LotNumber", "ServiceDate", "SalesTaxCodeRef", "MarkupRate", "MarkupRatePercent",
				"OverrideItemAccountRef", "Other1", "Other2", "LinkToTxn");
	}

	public void addLine() {
		addLine(items);
	}

	public void clearLines() {
		resetLines(items);
	}

	public String field(String setting) {
		return config(setting);
	}

	public String getCheckNumber() {
		return getField("CheckNumber");
	}

	public String getDepositAccount() {
		return getField("DepositToAccountRef/FullName");
	}

	public String getDepositAccountId() {
		return getField("DepositToAccountRef/ListID");
	}

	public String getLineAmount(int i) {
		return getLineField(items, i, "Amount");
	}

	public String getLineClass(int i) {
		return getLineField(items, i, "ClassRef/FullName");
	}

	public String getLineClassId(int i) {
		return getLineField(items, i, "ClassRef/ListID");
	}

	public String getLineDescription(int i) {
		return getLineField(items, i, "Desc");
	}

	public String getLineGroupId(int i) {
		return getLineField(items, i, "ItemGroupRef/ListID");
	}

	public String getLineGroupName(int i) {
		return getLineField(items, i, "ItemGroupRef/FullName");
	}

	public String getLineId(int i) {
		return getLineField(items, i, "ItemRef/ListID");
	}

	public String getLineLineId(int i) {
		return getLineField(items, i, "TxnLineID");
	}

	public String getLineName(int i) {
		return getLineField(items, i, "ItemRef/FullName");
	}

	public String getLineOther1(int i) {
		return getLineField(items, i, "Other1");
	}

	public String getLineOther2(int i) {
		return getLineField(items, i, "Other2");
	}

	public String getLineOverrideAccount(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/FullName");
	}

	public String getLineOverrideAccountId(int i) {
		return getLineField(items, i, "OverrideItemAccountRef/ListID");
	}

	public String getLineQuantity(int i) {
		return getLineField(items, i, "Quantity");
	}

	public String getLineRate(int i) {
		return getLineField(items, i, "Rate");
	}

	public String getLineRatePercent(int i) {
		return getLineField(items, i, "RatePercent");
	}

	public String getLineServiceDate(int i) {
		return getLineField(items, i, "ServiceDate");
	}

	public String getLineTaxCode(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/FullName");
	}

	public String getLineTaxCodeId(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/ListID");
	}

	public String getLineText(int i) {
		return getLineXml(items, i);
	}

	public String getLineUnitOfMeasure(int i) {
		return getLineField(items, i, "UnitOfMeasure");
	}

	/**
	 * The qbXML version, for the item group lines.
	 */
	public String getLinesText() {
		return getQBXMLVersion();
	}

	public String getPaymentMethod() {
		return getField("PaymentMethodRef/FullName");
	}

	public String requestText() {
		return getRequestXml();
	}

	public void setCheckNumber(String value) {
		setField("CheckNumber", value);
	}

	public void setDepositAccount(String value) {
		setField("DepositToAccountRef/FullName", value);
	}

	public void setDepositAccountId(String value) {
		setField("DepositToAccountRef/ListID", value);
	}

	public void setLineAmount(int i, String value) {
		setLineField(items, i, "Amount", value);
	}

	public void setLineClass(int i, String value) {
		setLineField(items, i, "ClassRef/FullName", value);
	}

	public void setLineClassId(int i, String value) {
		setLineField(items, i, "ClassRef/ListID", value);
	}

	public void setLineDescription(int i, String value) {
		setLineField(items, i, "Desc", value);
	}

	public void setLineGroupId(int i, String value) {
		setLineField(items, i, "ItemGroupRef/ListID", value);
	}

	public void setLineGroupName(int i, String value) {
		setLineField(items, i, "ItemGroupRef/FullName", value);
	}

	public void setLineLineId(int i, String value) {
		setLineField(items, i, "TxnLineID", value);
	}

	public void setLineName(int i, String value) {
		setLineField(items, i, "ItemRef/FullName", value);
	}

	public void setLineOther1(int i, String value) {
		setLineField(items, i, "Other1", value);
	}

	public void setLineOther2(int i, String value) {
		setLineField(items, i, "Other2", value);
	}

	public void setLineOverrideAccount(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/FullName", value);
	}

	public void setLineOverrideAccountId(int i, String value) {
		setLineField(items, i, "OverrideItemAccountRef/ListID", value);
	}

	public void setLinePriceLevel(int i, String value) {
		setLineField(items, i, "PriceLevelRef/FullName", value);
	}

	public void setLinePriceLevelId(int i, String value) {
		setLineField(items, i, "PriceLevelRef/ListID", value);
	}

	public void setLineQuantity(int i, String value) {
		setLineField(items, i, "Quantity", value);
	}

	public void setLineRate(int i, String value) {
		setLineField(items, i, "Rate", value);
	}

	public void setLineRatePercent(int i, String value) {
		setLineField(items, i, "RatePercent", value);
	}

	public void setLineServiceDate(int i, String value) {
		setLineField(items, i, "ServiceDate", value);
	}

	public void setLineTaxCode(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/FullName", value);
	}

	public void setLineTaxCodeId(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/ListID", value);
	}

	public void setLineText(int i, String xml) {
		setLineXml(items, i, xml);
	}

	public void setLineUnitOfMeasure(int i, String value) {
		setLineField(items, i, "UnitOfMeasure", value);
	}

	public void setPaymentMethod(String value) {
		setField("PaymentMethodRef/FullName", value);
	}

	public void startCustomFieldUpdate(String id) throws RSBException {
		get(id);
	}

	public String text() {
		return getResponseXml();
	}
}
