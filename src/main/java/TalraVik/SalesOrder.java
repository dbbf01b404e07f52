package TalraVik;

/**
 * A sales order: its header, item lines and item group lines (SalesOrderLine, SalesOrderLineGroup) and linked transactions.
 */
public class SalesOrder extends SalesTransaction {
	public SalesOrder() {
		super("SalesOrder", "SalesOrderLine");
		setElementOrder("ItemGroupRef", "ItemRef", "Desc", "Quantity", "UnitOfMeasure", "Rate", "RatePercent",
				"PriceLevelRef", "CustomerRef", "ClassRef", "TemplateRef", "TxnDate", "RefNumber", "BillAddress", "ShipAddress",
				"PONumber", "TermsRef", "DueDate", "SalesRepRef", "FOB", "ShipDate", "ShipMethodRef", "ItemSalesTaxRef",
				"Amount", "InventorySiteRef", "SerialNumber", "LotNumber", "ServiceDate", "SalesTaxCodeRef", "IsManuallyClosed",
				"Memo", "CustomerMsgRef", "IsToBePrinted", "IsToBeEmailed", "IsTaxIncluded", "CustomerSalesTaxCodeRef", "Other",
				"ExchangeRate", "MarkupRate", "MarkupRatePercent", "OverrideItemAccountRef", "Other1", "Other2", "LinkToTxn");
	}

	public void clearItems() {
		resetLines(items);
	}

	public String getItemClassName(int i) {
		return getLineField(items, i, "ClassRef/FullName");
	}

	public String getItemGroupName(int i) {
		return getLineField(items, i, "ItemGroupRef/FullName");
	}

	public String getItemInvoicedAmount(int i) {
		return getLineField(items, i, "Invoiced");
	}

	public int getItemManuallyClosed(int i) {
		return getLineFlag(items, i, "IsManuallyClosed");
	}

	public String getItemTaxCodeName(int i) {
		return getLineField(items, i, "SalesTaxCodeRef/FullName");
	}

	public int getManuallyClosed() {
		return getFlag("IsManuallyClosed");
	}

	public String getOther() {
		return getField("Other");
	}

	public String getRequestData() {
		return getRequestXml();
	}

	public String getResponseData() {
		return getResponseXml();
	}

	public boolean isFullyInvoiced() {
		return "true".equals(getField("IsFullyInvoiced"));
	}

	public void setItemClassName(int i, String value) {
		setLineField(items, i, "ClassRef/FullName", value);
	}

	public void setItemGroupName(int i, String value) {
		setLineField(items, i, "ItemGroupRef/FullName", value);
	}

	/**
	 * 0 not set, 1 closed, 2 not closed.
	 */
	public void setItemManuallyClosed(int i, int code) {
		setLineFlag(items, i, "IsManuallyClosed", code);
	}

	public void setItemPriceLevelName(int i, String value) {
		setLineField(items, i, "PriceLevelRef/FullName", value);
	}

	public void setItemTaxCodeName(int i, String value) {
		setLineField(items, i, "SalesTaxCodeRef/FullName", value);
	}

	/**
	 * 0 not set, 1 closed, 2 not closed.
	 */
	public void setManuallyClosed(int code) {
		setFlag("IsManuallyClosed", code);
	}

	public void setOther(String value) {
		setField("Other", value);
	}
}
