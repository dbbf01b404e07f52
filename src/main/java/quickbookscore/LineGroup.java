package quickbookscore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
}
