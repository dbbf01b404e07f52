/*
 * Holds the filter values for ItemTypeFilter, one instance per value. ALL is made first and serves
 * as DEFAULT, the static block makes the rest, and parse and the value-list methods look them up
 * by class through NamedValue.
 */
package TalraVik;

/**
 * The kinds of items a report can be limited to.
 */
public class ItemType extends NamedValue {
	public final static ItemType ALL = new ItemType("All");
	public final static ItemType DEFAULT = ALL;

	static {
		for (String value : "AllExceptFixedAsset,Assembly,Discount,FixedAsset,Inventory,InventoryAndAssembly,NonInventory,OtherCharge,Payment,Sales,SalesTax,Service".split(","))
			new ItemType(value);
	}

	private ItemType(String value) {
		super("ItemTypeFilter", value);
	}

	public static ItemType parse(String name) throws ConnectorException {
		return parse(ItemType.class, name);
	}

	public static String getValueList() {
		return valueList(ItemType.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
