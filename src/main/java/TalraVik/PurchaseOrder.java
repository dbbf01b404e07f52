/*
 * Exposes a purchase order's header and line fields as string properties over PurchaseTransaction.
 * The constructor passes the aggregate, line and total element names and the ordered element lists
 * for the header and the lines, and links the template and class config names to their Ref paths.
 * Header accessors read and write a value under an element path such as ShipMethodRef/FullName,
 * while the line accessors address the i-th PurchaseOrderLine. The two address properties go
 * through setFieldXml and getFieldXml instead of the plain field calls.
 */
package TalraVik;

/**
 * A purchase order to a vendor (PurchaseOrderAdd/Mod/Ret) with its PurchaseOrderLine lines; the
 * vendor and ship-to addresses are the inner XML of VendorAddress and ShipAddress. Manually closed is
 * 1 for closed, 2 for not closed, 0 when not set.
 */
public class PurchaseOrder extends PurchaseTransaction {
	public PurchaseOrder() {
		super("PurchaseOrder", "PurchaseOrderLine", "TotalAmount");
		// The list names both the Add and the Mod line aggregates, so the one order covers
		// PurchaseOrderAdd and PurchaseOrderMod.
		setElementOrder("VendorRef", "ClassRef", "InventorySiteRef", "ShipToEntityRef", "TemplateRef", "TxnDate",
				"RefNumber", "VendorAddress", "ShipAddress", "TermsRef", "DueDate", "ExpectedDate", "ShipMethodRef", "FOB",
				"IsManuallyClosed", "Memo", "VendorMsg", "IsToBePrinted", "IsToBeEmailed", "IsTaxIncluded", "SalesTaxCodeRef",
				"Other1", "Other2", "ExchangeRate", "PurchaseOrderLineAdd", "PurchaseOrderLineGroupAdd", "PurchaseOrderLineMod",
				"PurchaseOrderLineGroupMod");
		setLineOrder("PurchaseOrderLine", "ItemGroupRef", "ItemRef", "ManufacturerPartNumber", "Desc", "Quantity",
				"UnitOfMeasure", "OverrideUOMSetRef", "Rate", "ClassRef", "Amount", "TaxAmount", "InventorySiteLocationRef",
				"CustomerRef", "ServiceDate", "SalesTaxCodeRef", "IsManuallyClosed", "OverrideItemAccountRef", "Other1",
				"Other2", "DataExt");
		// Links the config names to element paths: TemplateName to TemplateRef/FullName, and in
		// the same way the ListID and the ClassRef pair.
		mapConfig("TemplateName", "TemplateRef/FullName");
		mapConfig("TemplateId", "TemplateRef/ListID");
		mapConfig("ClassName", "ClassRef/FullName");
		mapConfig("ClassId", "ClassRef/ListID");
	}

	public void setVendorMessage(String value) {
		setField("VendorMsg", value);
	}

	public String getVendorMessage() {
		return getField("VendorMsg");
	}

	public void setExpectedDate(String value) {
		setField("ExpectedDate", value);
	}

	public String getExpectedDate() {
		return getField("ExpectedDate");
	}

	public void setShipMethodName(String value) {
		// Ref fields are addressed by path, Ref/FullName or Ref/ListID, as the setField key.
		setField("ShipMethodRef/FullName", value);
	}

	public String getShipMethodName() {
		return getField("ShipMethodRef/FullName");
	}

	public void setShipMethodId(String value) {
		setField("ShipMethodRef/ListID", value);
	}

	public String getShipMethodId() {
		return getField("ShipMethodRef/ListID");
	}

	public void setShipToEntityName(String value) {
		setField("ShipToEntityRef/FullName", value);
	}

	public String getShipToEntityName() {
		return getField("ShipToEntityRef/FullName");
	}

	public void setShipToEntityId(String value) {
		setField("ShipToEntityRef/ListID", value);
	}

	public String getShipToEntityId() {
		return getField("ShipToEntityRef/ListID");
	}

	public void setOther1(String value) {
		setField("Other1", value);
	}

	public String getOther1() {
		return getField("Other1");
	}

	public void setOther2(String value) {
		setField("Other2", value);
	}

	public String getOther2() {
		return getField("Other2");
	}

	public void setVendorAddress(String xml) {
		setFieldXml("VendorAddress", xml);
	}

	public String getVendorAddress() {
		return getFieldXml("VendorAddress");
	}

	public void setShippingAddress(String xml) {
		setFieldXml("ShipAddress", xml);
	}

	public String getShippingAddress() {
		return getFieldXml("ShipAddress");
	}

	public boolean isFullyReceived() {
		// Only the text "true", in any case, counts; an empty or absent field gives false.
		return "true".equalsIgnoreCase(getField("IsFullyReceived"));
	}

	public String getTotalAmount() {
		return getAmount();
	}

	public void setManuallyClosed(int closed) {
		// Only 1 writes true; 2, 0 or any other number writes false.
		setField("IsManuallyClosed", closed == 1 ? "true" : "false");
	}

	public int getManuallyClosed() {
		return getFlag("IsManuallyClosed");
	}

	// Line fields of orders only

	public String getItemText(int i) {
		return getItemAggregate(i);
	}

	public String getItemRate(int i) {
		// Line accessors pass the PurchaseOrderLine element name, so the index i counts order
		// lines.
		return getLineField("PurchaseOrderLine", i, "Rate");
	}

	public void setItemRate(int i, String value) {
		setLineField("PurchaseOrderLine", i, "Rate", value);
	}

	public String getItemPartNumber(int i) {
		return getLineField("PurchaseOrderLine", i, "ManufacturerPartNumber");
	}

	public void setItemPartNumber(int i, String value) {
		setLineField("PurchaseOrderLine", i, "ManufacturerPartNumber", value);
	}

	public String getItemReceivedQuantity(int i) {
		// ReceivedQuantity has a getter only; there is no setter for it here.
		return getLineField("PurchaseOrderLine", i, "ReceivedQuantity");
	}

	public String getItemServiceDate(int i) {
		return getLineField("PurchaseOrderLine", i, "ServiceDate");
	}

	public void setItemServiceDate(int i, String value) {
		setLineField("PurchaseOrderLine", i, "ServiceDate", value);
	}

	public String getItemOther1(int i) {
		return getLineField("PurchaseOrderLine", i, "Other1");
	}

	public void setItemOther1(int i, String value) {
		setLineField("PurchaseOrderLine", i, "Other1", value);
	}

	public String getItemOther2(int i) {
		return getLineField("PurchaseOrderLine", i, "Other2");
	}

	public void setItemOther2(int i, String value) {
		setLineField("PurchaseOrderLine", i, "Other2", value);
	}

	public int getItemManuallyClosed(int i) {
		return getLineFlag("PurchaseOrderLine", i, "IsManuallyClosed");
	}

	public void setItemManuallyClosed(int i, int closed) {
		// The int is passed to setLineFlag unchanged, whereas setManuallyClosed turns its int into
		// true or false text itself.
		setLineFlag("PurchaseOrderLine", i, "IsManuallyClosed", closed);
	}
}
