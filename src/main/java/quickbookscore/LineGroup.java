package quickbookscore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import TalraVik.CommonUtils;
import belvomex.quickbooks.RSBException;

/**
 * One item group line of a transaction (ItemGroupLine): the group, its quantity and the item lines
 * in it, each a set of named values.
 */
public class LineGroup {
	private int count;
	private String qbxmlVersion = "";
	private final Map<String, String> group = new HashMap<>();
	private final List<Map<String, String>> items = new ArrayList<>();

	private String get(Map<String, String> values, String name) {
		String value = values.get(name);
		return value == null ? "" : value;
	}

	private void set(int i, String name, String value) {
		items.get(i).put(name, value);
	}

	private String get(int i, String name) {
		return get(items.get(i), name);
	}

	/**
	 * The kind of line: 0 purchase, 1 sales, 2 estimate.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setQBXMLVersion(String version) {
		qbxmlVersion = version;
	}

	public void setTxnLineId(String id) {
		group.put("TxnLineID", id);
	}

	public String getTxnLineId() {
		return get(group, "TxnLineID");
	}

	public void setItemGroupId(String id) {
		group.put("ItemGroupListID", id);
	}

	public String getItemGroupId() {
		return get(group, "ItemGroupListID");
	}

	public void setItemGroupName(String name) {
		group.put("ItemGroupFullName", name);
	}

	public String getItemGroupName() {
		return get(group, "ItemGroupFullName");
	}

	public void setQuantity(String quantity) {
		group.put("Quantity", quantity);
	}

	public void setUnitOfMeasure(String unit) {
		group.put("UnitOfMeasure", unit);
	}

	public void addItem() {
		items.add(new HashMap<>());
	}

	public int getItemCount() {
		return items.size();
	}

	public void removeItem(int i) {
		items.remove(i);
	}

	public void setItemTxnLineId(int i, String id) {
		set(i, "TxnLineID", id);
	}

	public String getItemTxnLineId(int i) {
		return get(i, "TxnLineID");
	}

	public void setItemQuantity(int i, String value) {
		set(i, "Quantity", value);
	}

	public String getItemQuantity(int i) {
		return get(i, "Quantity");
	}

	public void setItemUnitOfMeasure(int i, String value) {
		set(i, "UnitOfMeasure", value);
	}

	public void setItemName(int i, String value) {
		set(i, "ItemFullName", value);
	}

	public void setItemId(int i, String value) {
		set(i, "ItemListID", value);
	}

	public void setItemDescription(int i, String value) {
		set(i, "Desc", value);
	}

	public void setItemCost(int i, String value) {
		set(i, "Cost", value);
	}

	public String getItemCost(int i) {
		return get(i, "Cost");
	}

	public void setItemAmount(int i, String value) {
		set(i, "Amount", value);
	}

	public void setItemCustomerName(int i, String value) {
		set(i, "CustomerFullName", value);
	}

	public void setItemCustomerId(int i, String value) {
		set(i, "CustomerListID", value);
	}

	public void setItemClassName(int i, String value) {
		set(i, "ClassFullName", value);
	}

	public void setItemClassId(int i, String value) {
		set(i, "ClassListID", value);
	}

	public void setItemTaxCodeName(int i, String value) {
		set(i, "SalesTaxCodeFullName", value);
	}

	public void setItemTaxCodeId(int i, String value) {
		set(i, "SalesTaxCodeListID", value);
	}

	public void setItemOther1(int i, String value) {
		set(i, "Other1", value);
	}

	public void setItemOther2(int i, String value) {
		set(i, "Other2", value);
	}

	public void setItemServiceDate(int i, String value) {
		set(i, "ServiceDate", value);
	}

	/**
	 * A BillableStatus code.
	 */
	public void setItemBillableStatus(int i, int status) {
		set(i, "BillableStatus", String.valueOf(status));
	}

	public void setItemOverrideAccountName(int i, String value) {
		set(i, "OverrideItemAccountFullName", value);
	}

	public void setItemOverrideAccountId(int i, String value) {
		set(i, "OverrideItemAccountListID", value);
	}

	/**
	 * 1 closed, 2 not closed.
	 */
	public void setItemManuallyClosed(int i, int closed) {
		set(i, "IsManuallyClosed", closed == 1 ? "true" : "false");
	}

	public void setItemRate(int i, String value) {
		set(i, "Rate", value);
	}

	public String getItemRate(int i) {
		return get(i, "Rate");
	}

	public void setItemRatePercent(int i, String value) {
		set(i, "RatePercent", value);
	}

	public void setItemPriceLevelName(int i, String value) {
		set(i, "PriceLevelFullName", value);
	}

	public void setItemPriceLevelId(int i, String value) {
		set(i, "PriceLevelListID", value);
	}

	// The group as qbXML: read from and written back to the transaction's raw line (issue 8)

	private static final String[] LINES = { "ItemLine", "CreditMemoLine", "EstimateLine", "InvoiceLine",
			"PurchaseOrderLine", "SalesOrderLine", "SalesReceiptLine" };

	/**
	 * Reads a group line (the inner XML of an ItemGroupLineRet or a like aggregate): a reference
	 * XRef gives the values XListID and XFullName, the item lines (children named ...LineRet) the items.
	 */
	public void setAggregate(String xml) throws RSBException {
		group.clear();
		items.clear();
		XmlNavigator x = new XmlNavigator();
		x.setInputData("<g>" + xml + "</g>");
		x.setXPath("/g");
		for (int i = 0; i < x.getChildCount(); i++) {
			if (!x.getChildName(i).endsWith("LineRet") && !x.getChildName(i).endsWith("LineMod")) {
				read(x, i, group);
				continue;
			}
			items.add(new HashMap<>());
			x.setXPath("[" + (i + 1) + "]");
			read(x, items.get(items.size() - 1));
			x.setXPath("..");
		}
	}

	private static void read(XmlNavigator x, Map<String, String> values) throws RSBException {
		for (int i = 0; i < x.getChildCount(); i++)
			read(x, i, values);
	}

	private static void read(XmlNavigator x, int i, Map<String, String> values) throws RSBException {
		String name = x.getChildName(i);
		x.setXPath("[" + (i + 1) + "]");
		if (name.endsWith("Ref")) {
			for (int j = 0; j < x.getChildCount(); j++) {
				x.setXPath("[" + (j + 1) + "]");
				values.put(name.substring(0, name.length() - 3) + x.getElementName(), x.getText());
				x.setXPath("..");
			}
		} else if (x.getChildCount() == 0)
			values.put(name, x.getText());
		x.setXPath("..");
	}

	private static String write(Map<String, String> values) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, String> v : values.entrySet()) {
			String name = v.getKey();
			String value = CommonUtils.xmlEncode(v.getValue());
			if (name.endsWith("ListID") && !name.equals("ListID") || name.endsWith("FullName") && !name.equals("FullName")) {
				String field = name.endsWith("ListID") ? "ListID" : "FullName";
				String ref = name.substring(0, name.length() - field.length()) + "Ref";
				xml.append("<" + ref + "><" + field + ">" + value + "</" + field + "></" + ref + ">");
			} else
				xml.append("<" + name + ">" + value + "</" + name + ">");
		}
		return xml.toString();
	}

	/**
	 * The group as the inner XML of a group line modification, its item lines as ...LineMod.
	 */
	public String getAggregate() {
		String line = LINES[count < LINES.length ? count : 0] + "Mod";
		StringBuilder xml = new StringBuilder(write(group));
		for (Map<String, String> item : items)
			xml.append("<" + line + ">" + write(item) + "</" + line + ">");
		return xml.toString();
	}

	public String getItemAggregate(int i) {
		return write(items.get(i));
	}

	public void setKey(String xml) throws RSBException {
		setAggregate(xml);
	}

	public void setItemLineKey(String xml) throws RSBException {
		setAggregate(xml);
	}

	public void setRawItems(String xml) throws RSBException {
		setAggregate(xml);
	}

	public String getItemLineData() {
		return getAggregate();
	}

	public String getRawItems() {
		return getAggregate();
	}

	public void setLineType(int kind) {
		setCount(kind);
	}

	public void setKind(int kind) {
		setCount(kind);
	}

	public void setMode(int kind) {
		setCount(kind);
	}

	public void setLinkTxnFlag(int kind) {
		setCount(kind);
	}

	public void setOwnerId(String version) {
		setQBXMLVersion(version);
	}

	public void setSettings(String version) {
		setQBXMLVersion(version);
	}

	public void setTransactionKey(String version) {
		setQBXMLVersion(version);
	}

	public void setTxnId(String version) {
		setQBXMLVersion(version);
	}

	public String getLineId() {
		return getTxnLineId();
	}

	public String getKey() {
		return getTxnLineId();
	}

	public String getGroupName() {
		return getItemGroupName();
	}

	public String getItemGroup() {
		return getItemGroupName();
	}

	public String getGroupId() {
		return getItemGroupId();
	}

	public String getAmount() {
		return get(group, "TotalAmount");
	}

	public String getTotalAmount() {
		return getAmount();
	}

	public int getItemLineCount() {
		return getItemCount();
	}

	public String getItemLineId(int i) {
		return getItemTxnLineId(i);
	}

	public String getItemName(int i) {
		return get(i, "ItemFullName");
	}

	public String getItemId(int i) {
		return get(i, "ItemListID");
	}

	public String getItemDescription(int i) {
		return get(i, "Desc");
	}

	public String getItemUnitOfMeasure(int i) {
		return get(i, "UnitOfMeasure");
	}

	public String getItemAmount(int i) {
		return get(i, "Amount");
	}

	public String getItemCustomerName(int i) {
		return get(i, "CustomerFullName");
	}

	public String getItemCustomer(int i) {
		return getItemCustomerName(i);
	}

	public String getItemCustomerId(int i) {
		return get(i, "CustomerListID");
	}

	public String getItemClassName(int i) {
		return get(i, "ClassFullName");
	}

	public String getItemClass(int i) {
		return getItemClassName(i);
	}

	public String getItemClassId(int i) {
		return get(i, "ClassListID");
	}

	public String getItemTaxCodeName(int i) {
		return get(i, "SalesTaxCodeFullName");
	}

	public String getItemTaxCode(int i) {
		return getItemTaxCodeName(i);
	}

	public String getItemTaxCodeId(int i) {
		return get(i, "SalesTaxCodeListID");
	}

	public String getItemOverrideAccountName(int i) {
		return get(i, "OverrideItemAccountFullName");
	}

	public String getItemOverrideAccount(int i) {
		return getItemOverrideAccountName(i);
	}

	public String getItemOverrideAccountId(int i) {
		return get(i, "OverrideItemAccountListID");
	}

	public int getItemBillableStatus(int i) {
		return BillableStatus.parse(get(i, "BillableStatus"));
	}

	public String getItemServiceDate(int i) {
		return get(i, "ServiceDate");
	}

	public String getItemOther1(int i) {
		return get(i, "Other1");
	}

	public String getItemOther2(int i) {
		return get(i, "Other2");
	}

	/**
	 * 0 not set, 1 closed, 2 not closed.
	 */
	public int getItemManuallyClosed(int i) {
		String closed = get(i, "IsManuallyClosed");
		return closed.isEmpty() ? 0 : closed.equalsIgnoreCase("true") ? 1 : 2;
	}
}
