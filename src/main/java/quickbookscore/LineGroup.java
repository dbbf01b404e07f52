/*
 * Holds an item group line as string maps: one for the group's own values and one for each item
 * line, filled through setters or by parsing loaded XML in setAggregate. Parsing flattens each Ref
 * element into ListID and FullName keys, and getAggregate rebuilds Ref elements from those keys.
 * It writes the group first, then each item as a LineMod whose tag and field order depend on
 * count. Items are addressed by list position, so addItem must come before any setter for a new
 * index, and removeItem shifts later positions down. Many getters and setters are plain aliases of
 * others.
 */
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
	/**
	 * Selects both the LineMod tag from KINDS and the field order: 0 uses PURCHASE_ORDER, anything
	 * else ORDER.
	 */
	private int count;
	private String qbxmlVersion = "";
	/**
	 * Values of the group line itself, keyed the same way as the item maps; setAggregate replaces
	 * its content wholesale.
	 */
	private final Map<String, String> group = new HashMap<>();
	/**
	 * One map per item line; key "" holds that line's raw XML as loaded, and the other keys hold
	 * its leaf values and flattened Ref values.
	 */
	private final List<Map<String, String>> items = new ArrayList<>();

	/**
	 * Absent keys read as "", so the getters never return null.
	 */
	private String get(Map<String, String> values, String name) {
		String value = values.get(name);
		return value == null ? "" : value;
	}

	/**
	 * Index i must be a current item position, or List.get throws; addItem appends the empty map
	 * to set into.
	 */
	private void set(int i, String name, String value) {
		items.get(i).put(name, value);
	}

	private String get(int i, String name) {
		return get(items.get(i), name);
	}

	/**
	 * The kind of line, its index in KINDS: 0 a purchase's item line, else the transaction's own.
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

	/**
	 * The new line has no TxnLineID, so getAggregate writes -1 for it.
	 */
	public void addItem() {
		items.add(new HashMap<>());
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Positions after i move down by one, so any index a caller holds for a later line now points
	 * one line further.
	 */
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
		set(i, "BillableStatus", BillableStatus.format(status));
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

	// The aggregate: read from a group line as loaded, written as the group line of a mod

	private static final String[] KINDS = { "Item", "CreditMemo", "Estimate", "Invoice", "PurchaseOrder", "SalesOrder",
			"SalesReceipt" };
	/**
	 * Field stems for non-purchase lines, in output order. A stem like Item stands either for
	 * ItemListID and ItemFullName, written as an ItemRef, or for a plain value stored under the
	 * stem itself.
	 */
	private static final String[] ORDER = { "TxnLineID", "ItemGroup", "Item", "Desc", "Quantity", "UnitOfMeasure", "Cost", "Rate",
			"RatePercent", "PriceLevel", "MarkupRate", "MarkupRatePercent", "Class", "Amount", "InventorySite", "SerialNumber",
			"LotNumber", "ServiceDate", "SalesTaxCode", "Customer", "OverrideItemAccount", "Other1", "Other2", "IsManuallyClosed" };
	/**
	 * Order used when count is 0. Unlike ORDER, it has BillableStatus but no Rate, RatePercent,
	 * PriceLevel, markup, ServiceDate or IsManuallyClosed, so those values are not written for
	 * such lines.
	 */
	private static final String[] PURCHASE_ORDER = { "TxnLineID", "ItemGroup", "Item", "InventorySite", "SerialNumber",
			"LotNumber", "Desc", "Quantity", "UnitOfMeasure", "Cost", "Amount", "Customer", "Class", "SalesTaxCode",
			"BillableStatus", "OverrideItemAccount", "Other1", "Other2" };

	/**
	 * The inner XML of an item group line: its fields, and its item lines (the elements ending in
	 * LineRet or LineMod).
	 */
	public void setAggregate(String xml) throws RSBException {
		// Both maps are emptied first, so loading replaces earlier content instead of merging with
		// it.
		group.clear();
		items.clear();
		XmlNavigator x = new XmlNavigator();
		// The inner XML may hold several top-level elements; wrapping them in <g> gives the
		// navigator a single root to start from.
		x.setInputData("<g>" + xml + "</g>");
		x.setXPath("/g");
		read(x, group);
	}

	private void read(XmlNavigator x, Map<String, String> values) throws RSBException {
		// Walks the children of the node the navigator is on. Each pass returns to that node with
		// "..", so the next index is read relative to the same parent.
		for (int i = 0; i < x.getChildCount(); i++) {
			String name = x.getChildName(i);
			// getChildName counts from 0, while the path step counts from 1, hence i + 1.
			x.setXPath("[" + (i + 1) + "]");
			// A nested line starts a new item map, with its raw XML kept under "" and its children
			// read into that map. Every such map joins the shared items list, so lines at any
			// depth end up in one flat list.
			if (name.endsWith("LineRet") || name.endsWith("LineMod")) {
				Map<String, String> item = new HashMap<>();
				item.put("", x.getXml());
				read(x, item);
				items.add(item);
			} else if (name.endsWith("Ref")) {
				// Flattens a Ref by cutting its three-letter suffix: ItemRef with ListID and
				// FullName children becomes ItemListID and ItemFullName.
				for (int j = 0; j < x.getChildCount(); j++)
					values.put(name.substring(0, name.length() - 3) + x.getChildName(j), x.getChildText(j));
			} else if (x.getChildCount() == 0) {
				// Only leaf elements store their text. Other elements with children, such as
				// DataExtRet, are skipped here and survive only in the raw XML of an enclosing
				// line.
				values.put(name, x.getText());
			}
			x.setXPath("..");
		}
	}

	private String write(Map<String, String> values) {
		StringBuilder out = new StringBuilder();
		// Example: values ItemFullName=W and Quantity=2 give
		// <ItemRef><FullName>W</FullName></ItemRef><Quantity>2</Quantity>. Keys the list does not
		// name, such as TotalAmount or the raw "" entry, are never written.
		for (String name : count == 0 ? PURCHASE_ORDER : ORDER) {
			String ref = element("ListID", values.get(name + "ListID")) + element("FullName", values.get(name + "FullName"));
			// A ListID or FullName takes precedence over a plain value of the same stem; with
			// neither, element drops an empty value, so unset fields leave no trace.
			out.append(ref.isEmpty() ? element(name, values.get(name)) : "<" + name + "Ref>" + ref + "</" + name + "Ref>");
		}
		return out.toString();
	}

	/**
	 * Encodes the value with CommonUtils.xmlEncode, unlike ObjSearch.element, which inserts
	 * content as given.
	 */
	private static String element(String name, String value) {
		return value == null || value.isEmpty() ? "" : "<" + name + ">" + CommonUtils.xmlEncode(value) + "</" + name + ">";
	}

	/**
	 * The group line as a mod: its line id, group and quantity, then its item lines (line id -1 for
	 * new ones).
	 */
	public String getAggregate() {
		// count picks the tag: 3 gives InvoiceLineMod, while 0 or any count of 7 or more gives
		// ItemLineMod.
		String line = KINDS[count < KINDS.length ? count : 0] + "LineMod";
		// The group's own fields come first, before any item line.
		StringBuilder out = new StringBuilder(write(group));
		for (Map<String, String> item : items) {
			// Works on a copy, so the -1 placeholder is not stored in the item; loaded lines keep
			// the TxnLineID they were read with.
			Map<String, String> values = new HashMap<>(item);
			values.putIfAbsent("TxnLineID", "-1");
			out.append("<" + line + ">" + write(values) + "</" + line + ">");
		}
		return out.toString();
	}

	/**
	 * Comes from a TotalAmount leaf read by setAggregate; write leaves it out, since neither field
	 * list names it.
	 */
	public String getTotalAmount() {
		return get(group, "TotalAmount");
	}

	/**
	 * The item line as loaded, with its custom fields (DataExtRet).
	 */
	public String getItemAggregate(int i) {
		// Raw XML of a line read by setAggregate; lines added with addItem have none and give "".
		return get(i, "");
	}

	public String getItemName(int i) {
		return get(i, "ItemFullName");
	}

	/**
	 * 0 not set, 1 closed, 2 not closed.
	 */
	public int getItemManuallyClosed(int i) {
		// "true" gives 1 and any other stored text gives 2. setItemManuallyClosed stores "false"
		// for every code but 1, so setting 0 reads back as 2.
		String value = get(i, "IsManuallyClosed");
		return value.isEmpty() ? 0 : value.equals("true") ? 1 : 2;
	}

	/**
	 * A line group sends nothing: it is read from and written back to its transaction.
	 */
	public void setConnectionString(String conn) {
	}

	/**
	 * This getter and the others below that only forward are aliases, returning exactly what their
	 * target returns.
	 */
	public String getLineName(int i) {
		return getItemName(i);
	}

	public String getItemId(int i) {
		return get(i, "ItemListID");
	}

	public String getLineItemId(int i) {
		return getItemId(i);
	}

	public String getItemDescription(int i) {
		return get(i, "Desc");
	}

	public String getDescription(int i) {
		return getItemDescription(i);
	}

	public String getItemUnitOfMeasure(int i) {
		return get(i, "UnitOfMeasure");
	}

	public String getUnitOfMeasure(int i) {
		return getItemUnitOfMeasure(i);
	}

	public String getItemAmount(int i) {
		return get(i, "Amount");
	}

	public String getLineAmount(int i) {
		return getItemAmount(i);
	}

	public String getItemClassName(int i) {
		return get(i, "ClassFullName");
	}

	public String getItemClass(int i) {
		return getItemClassName(i);
	}

	public String getClassName(int i) {
		return getItemClassName(i);
	}

	public String getItemClassId(int i) {
		return get(i, "ClassListID");
	}

	public String getClassId(int i) {
		return getItemClassId(i);
	}

	public String getItemTaxCodeName(int i) {
		return get(i, "SalesTaxCodeFullName");
	}

	public String getItemTaxCode(int i) {
		return getItemTaxCodeName(i);
	}

	public String getTaxCode(int i) {
		return getItemTaxCodeName(i);
	}

	public String getItemTaxCodeId(int i) {
		return get(i, "SalesTaxCodeListID");
	}

	public String getTaxCodeId(int i) {
		return getItemTaxCodeId(i);
	}

	public String getItemOverrideAccountName(int i) {
		return get(i, "OverrideItemAccountFullName");
	}

	public String getItemOverrideAccount(int i) {
		return getItemOverrideAccountName(i);
	}

	public String getOverrideAccount(int i) {
		return getItemOverrideAccountName(i);
	}

	public String getItemOverrideAccountId(int i) {
		return get(i, "OverrideItemAccountListID");
	}

	public String getOverrideAccountId(int i) {
		return getItemOverrideAccountId(i);
	}

	public String getItemRatePercent(int i) {
		return get(i, "RatePercent");
	}

	public String getRatePercent(int i) {
		return getItemRatePercent(i);
	}

	public String getItemServiceDate(int i) {
		return get(i, "ServiceDate");
	}

	public String getServiceDate(int i) {
		return getItemServiceDate(i);
	}

	public String getItemOther1(int i) {
		return get(i, "Other1");
	}

	public String getOther1(int i) {
		return getItemOther1(i);
	}

	public String getItemOther2(int i) {
		return get(i, "Other2");
	}

	public String getOther2(int i) {
		return getItemOther2(i);
	}

	public String getQuantity(int i) {
		return getItemQuantity(i);
	}

	public String getRate(int i) {
		return getItemRate(i);
	}

	public String getItemLineId(int i) {
		return getItemTxnLineId(i);
	}

	public String getLineId(int i) {
		return getItemTxnLineId(i);
	}

	/**
	 * Gives the raw XML of item line i, the same as getItemAggregate.
	 */
	public String getLineCustomFieldKey(int i) {
		return getItemAggregate(i);
	}

	public int getLineCount() {
		return getItemCount();
	}

	public int getCount() {
		return getItemCount();
	}

	public String getLineId() {
		return getTxnLineId();
	}

	public String getGroupName() {
		return getItemGroupName();
	}

	public String getGroupId() {
		return getItemGroupId();
	}

	public String getAmount() {
		return getTotalAmount();
	}

	public String getRawText() {
		return getAggregate();
	}

	public String getXml() {
		return getAggregate();
	}

	/**
	 * Each of these int setters only stores count, so they change the LineMod tag and the field
	 * order, not any value in the maps.
	 */
	public void setTxnType(int kind) {
		setCount(kind);
	}

	public void setTransactionType(int kind) {
		setCount(kind);
	}

	public void setGroupType(int kind) {
		setCount(kind);
	}

	public void setMode(int kind) {
		setCount(kind);
	}

	public void setType(int kind) {
		setCount(kind);
	}

	/**
	 * Stores its argument as the qbXML version, as do the other String setters here that forward
	 * to setQBXMLVersion.
	 */
	public void setTxnId(String version) {
		setQBXMLVersion(version);
	}

	public void setSource(String version) {
		setQBXMLVersion(version);
	}

	public void parse(String xml) throws RSBException {
		setAggregate(xml);
	}

	// Other names the purchase transactions use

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

	public String getKey() {
		return getTxnLineId();
	}

	public String getItemGroup() {
		return getItemGroupName();
	}

	public int getItemLineCount() {
		return getItemCount();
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

	/**
	 * An empty or unknown stored name parses to 0. A status set with a code outside 1 to 3 was
	 * stored as "" and so also reads back as 0.
	 */
	public int getItemBillableStatus(int i) {
		return BillableStatus.parse(get(i, "BillableStatus"));
	}
}
