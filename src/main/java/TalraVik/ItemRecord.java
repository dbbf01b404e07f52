/*
 * Holds one QuickBooks item whose kind lives in the object name, Item plus an ITEM_TYPES entry,
 * and routes each getter and setter to the path that kind keeps. The kind is set by setItemType or
 * taken from the first Ret after an exchange or loadResult, and each change of kind redefines the
 * ItemLine and SalesTaxLine lists through defineKindLines. Path helpers such as description, price
 * and account choose the element. Purchase setters on service, non-inventory and other charge
 * items first move any sales fields already set into SalesAndPurchase. Line paths are chosen from
 * the kind at the moment of each call.
 */
package TalraVik;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.quickbooks.RSBException;

/**
 * A QuickBooks item of any kind (ItemService, ItemInventory...). The kind is a code of
 * ITEM_TYPES: 0 unknown (any item), 1 Service, 2 Inventory, 3 NonInventory, 4 Payment, 5
 * Discount, 6 SalesTax, 7 Subtotal, 8 OtherCharge, 9 InventoryAssembly, 10 Group, 11
 * SalesTaxGroup, 12 FixedAsset; a loaded item takes the kind of its Ret. The fields sit where the
 * kind keeps them: service, non-inventory and other charge items hold their sales fields in
 * SalesOrPurchase, or in SalesAndPurchase once purchase fields are set. Item lines are the items of
 * a group or assembly, sales tax lines the sales tax items of a sales tax group.
 */
public class ItemRecord extends QuickBooksEntity {
	/**
	 * The index is the kind code; entry 0 is empty, so Item plus entry 0 gives the plain Item name
	 * of an unknown kind.
	 */
	public static final String[] ITEM_TYPES = { "", "Service", "Inventory", "NonInventory", "Payment", "Discount",
			"SalesTax", "Subtotal", "OtherCharge", "InventoryAssembly", "Group", "SalesTaxGroup", "FixedAsset" };
	/**
	 * Captures the element name before Ret at the start of a response: for example,
	 * <ItemServiceRet> gives ItemService. The \b stops a longer tag such as ItemServiceRetX from
	 * matching.
	 */
	private static final Pattern RET = Pattern.compile("^\\s*<(Item\\w+)Ret\\b");

	public ItemRecord() {
		// Starts as plain Item with an empty kind, so getItemType gives 0 and defineKindLines at
		// the end picks ItemGroupLine.
		super("Item", false);
		setElementOrder("Name", "IsActive", "ParentRef", "ItemDesc", "ManufacturerPartNumber", "UnitOfMeasureSetRef",
				"IsTaxIncluded", "SalesTaxCodeRef", "SalesOrPurchase", "SalesAndPurchase", "Desc", "Price",
				"PricePercent", "DiscountRate", "DiscountRatePercent", "AccountRef", "SalesDesc", "SalesDate", "SalesPrice",
				"IncomeAccountRef", "AcquiredAs", "PurchaseDesc", "PurchaseDate", "PurchaseCost", "PurchaseTaxCodeRef",
				"COGSAccountRef", "ExpenseAccountRef", "PrefVendorRef", "VendorOrPayeeName", "AssetAccountRef",
				"FixedAssetSalesInfo", "FixedAssetSalesInfoMod", "BuildPoint", "ReorderPoint", "QuantityOnHand",
				"TotalValue", "InventoryDate", "ItemGroupLine", "ItemInventoryAssemblyLine", "ItemSalesTaxRef",
				"DepositToAccountRef", "PaymentMethodRef", "TaxRate", "TaxVendorRef", "ItemRef", "ItemInventoryRef",
				"Quantity", "UnitOfMeasure", "ListID", "FullName");
		keepLoaded("SalesOrPurchase");
		keepLoaded("SalesAndPurchase");
		modAggregate("SalesOrPurchase");
		modAggregate("SalesAndPurchase");
		modAggregate("FixedAssetSalesInfo");
		// Each mapConfig pairs a name with an element path, for example PurchaseTaxCodeName with
		// PurchaseTaxCodeRef/FullName.
		mapConfig("TaxIncluded", "IsTaxIncluded");
		mapConfig("PurchaseTaxCodeName", "PurchaseTaxCodeRef/FullName");
		mapConfig("PurchaseTaxCodeId", "PurchaseTaxCodeRef/ListID");
		mapConfig("InventoryAverageCost", "AverageCost");
		mapConfig("InventoryQuantityOnOrder", "QuantityOnOrder");
		mapConfig("InventoryQuantityOnSalesOrder", "QuantityOnSalesOrder");
		mapConfig("PartNumber", "ManufacturerPartNumber");
		mapConfig("PaymentMethodName", "PaymentMethodRef/FullName");
		mapConfig("PaymentMethodId", "PaymentMethodRef/ListID");
		mapConfig("TaxVendorName", "TaxVendorRef/FullName");
		mapConfig("TaxVendorId", "TaxVendorRef/ListID");
		mapConfig("UnitOfMeasureName", "UnitOfMeasureSetRef/FullName");
		mapConfig("UnitOfMeasureId", "UnitOfMeasureSetRef/ListID");
		mapConfig("AssetAcquiredAs", "AcquiredAs");
		mapConfig("SalesExpense", "FixedAssetSalesInfo/SalesExpense");
		mapConfig("AssetDescription", "AssetDesc");
		mapConfig("AssetLocation", "Location");
		mapConfig("AssetPONumber", "PONumber");
		mapConfig("AssetSerialNumber", "SerialNumber");
		mapConfig("AssetWarrantyExpires", "WarrantyExpDate");
		mapConfig("AssetNotes", "Notes");
		mapConfig("AssetCostBasis", "CostBasis");
		mapConfig("AssetDepreciation", "YearEndAccumulatedDepreciation");
		mapConfig("AssetBookValue", "YearEndBookValue");
		defineKindLines();
	}

	/**
	 * Strips the Item prefix, so ItemInventoryAssembly gives InventoryAssembly; a name that does
	 * not start with Item gives an empty kind.
	 */
	private String kind() {
		return objectName.startsWith("Item") ? objectName.substring(4) : "";
	}

	private boolean salesOrPurchase() {
		return Arrays.asList("Service", "NonInventory", "OtherCharge").contains(kind());
	}

	/**
	 * True for both Inventory and InventoryAssembly, since both start with Inventory.
	 */
	private boolean inventory() {
		return kind().startsWith("Inventory");
	}

	/**
	 * Both line lists are redefined on each kind change. An assembly's item lines are
	 * ItemInventoryAssemblyLine elements and every other kind's are ItemGroupLine elements, while
	 * sales tax lines are ItemSalesTaxRef elements themselves.
	 */
	private void defineKindLines() {
		String line = kind().equals("InventoryAssembly") ? "ItemInventoryAssemblyLine" : "ItemGroupLine";
		defineLines("ItemLine", "", line, line, line, null);
		defineLines("SalesTaxLine", "", "ItemSalesTaxRef", "ItemSalesTaxRef", "ItemSalesTaxRef", null);
	}

	/**
	 * Assembly lines refer to their item under ItemInventoryRef and group lines under ItemRef; the
	 * trailing slash lets callers append ListID or FullName.
	 */
	private String itemRef() {
		return kind().equals("InventoryAssembly") ? "ItemInventoryRef/" : "ItemRef/";
	}

	/**
	 * A loaded item takes the kind of its Ret.
	 */
	private void takeKind() {
		// With no response the matcher sees an empty string and finds nothing, so the kind stays
		// as it was. For example, a request as plain Item answered by <ItemInventoryRet> switches
		// the name to ItemInventory, after which getItemType gives 2.
		Matcher m = RET.matcher(responses.isEmpty() ? "" : responses.get(0));
		// Lines are redefined only on a change, so the line setup is kept when the Ret already
		// matches the kind.
		if (m.find() && !m.group(1).equals(objectName)) {
			setObjectName(m.group(1));
			defineKindLines();
		}
	}

	@Override
	protected void exchange(String request) throws RSBException {
		// The kind is taken after the base exchange, so it reads the responses as that exchange
		// left them.
		super.exchange(request);
		takeKind();
	}

	@Override
	public void loadResult(String retXml) {
		// Applies the same kind check to XML loaded without an exchange, which is how importXML
		// reaches it.
		super.loadResult(retXml);
		takeKind();
	}

	private boolean salesAndPurchase() {
		// An item counts as SalesAndPurchase once that field is set or the loaded XML holds that
		// aggregate; either test alone is enough.
		return hasField("SalesAndPurchase") || !getFieldXml("SalesAndPurchase").isEmpty();
	}

	/**
	 * Where a sales field of a service, non-inventory or other charge item is.
	 */
	private String sales(String orName, String andName) {
		// For example, a service item with no SalesAndPurchase gives SalesOrPurchase/Price for
		// price(), and SalesAndPurchase/SalesPrice once it has one.
		return salesAndPurchase() ? "SalesAndPurchase/" + andName : "SalesOrPurchase/" + orName;
	}

	/**
	 * Where a purchase field is; setting one moves the sales fields set into SalesAndPurchase.
	 */
	private String purchase(String name, boolean set) {
		// Kinds outside the three sales-or-purchase kinds keep purchase fields at the top level,
		// such as an inventory item's PurchaseCost.
		if (!salesOrPurchase())
			return name;
		// Only setters move fields, and the move runs inside the path choice, before the caller's
		// setField. For example, a service with SalesOrPurchase/Price 10 gets
		// SalesAndPurchase/SalesPrice 10 and loses the old Price, and then setPurchaseCost writes
		// its own value.
		if (set && !salesAndPurchase()) {
			String[][] moves = { { "Desc", "SalesDesc" }, { "Price", "SalesPrice" },
					{ "AccountRef/ListID", "IncomeAccountRef/ListID" }, { "AccountRef/FullName", "IncomeAccountRef/FullName" } };
			for (String[] move : moves)
				if (hasField("SalesOrPurchase/" + move[0])) {
					setField("SalesAndPurchase/" + move[1], getField("SalesOrPurchase/" + move[0]));
					removeField("SalesOrPurchase/" + move[0]);
				}
			// PricePercent has no SalesAndPurchase counterpart in the move table, so it is dropped
			// rather than moved.
			removeField("SalesOrPurchase/PricePercent");
		}
		// Getters get this path too, even before any purchase field is set.
		return "SalesAndPurchase/" + name;
	}

	private String description() {
		if (salesOrPurchase())
			return sales("Desc", "SalesDesc");
		// Inventory and assembly items keep SalesDesc at the top level, a fixed asset keeps it
		// inside FixedAssetSalesInfo, and every other kind uses ItemDesc.
		return inventory() ? "SalesDesc" : kind().equals("FixedAsset") ? "FixedAssetSalesInfo/SalesDesc" : "ItemDesc";
	}

	private String price() {
		if (salesOrPurchase())
			return sales("Price", "SalesPrice");
		// A discount's price is its DiscountRate, and kinds not named here fall back to Price.
		return inventory() ? "SalesPrice" : kind().equals("Discount") ? "DiscountRate"
				: kind().equals("FixedAsset") ? "FixedAssetSalesInfo/SalesPrice" : "Price";
	}

	private String account() {
		if (salesOrPurchase())
			return sales("AccountRef", "IncomeAccountRef");
		// A payment item's account is DepositToAccountRef, and inventory kinds use
		// IncomeAccountRef.
		return inventory() ? "IncomeAccountRef" : kind().equals("Payment") ? "DepositToAccountRef" : "AccountRef";
	}

	public void setItemType(int type) {
		// Codes outside 1..12, such as 13 or -1, give plain Item, the same as 0; setItemType(9)
		// gives ItemInventoryAssembly.
		setObjectName("Item" + (type > 0 && type < ITEM_TYPES.length ? ITEM_TYPES[type] : ""));
		defineKindLines();
	}

	public int getItemType() {
		// indexOf returns -1 for a kind not in ITEM_TYPES, and max turns that into 0.
		return Math.max(Arrays.asList(ITEM_TYPES).indexOf(kind()), 0);
	}

	public void finish() throws RSBException {
		add();
	}

	public void importXML(String retXml) {
		// Goes through loadResult, so the imported Ret also sets the kind.
		loadResult(retXml);
	}

	public void setItemId(String id) throws RSBException {
		get(id);
	}

	public String getItemId() {
		return getId();
	}

	public void setDescription(String value) {
		setField(description(), value);
	}

	public String getDescription() {
		return getField(description());
	}

	public void setPrice(String value) {
		setField(price(), value);
	}

	public String getPrice() {
		return getField(price());
	}

	public void setPricePercent(String value) {
		// Every non-discount kind uses SalesOrPurchase/PricePercent, whichever aggregate the other
		// sales fields sit in.
		setField(kind().equals("Discount") ? "DiscountRatePercent" : "SalesOrPurchase/PricePercent", value);
	}

	public String getPricePercent() {
		return getField(kind().equals("Discount") ? "DiscountRatePercent" : "SalesOrPurchase/PricePercent");
	}

	public void setAccountName(String value) {
		setField(account() + "/FullName", value);
	}

	public String getAccountName() {
		return getField(account() + "/FullName");
	}

	public void setAccountId(String value) {
		setField(account() + "/ListID", value);
	}

	public String getAccountId() {
		return getField(account() + "/ListID");
	}

	public void setDateSold(String value) {
		setField("FixedAssetSalesInfo/SalesDate", value);
	}

	public String getDateSold() {
		return getField("FixedAssetSalesInfo/SalesDate");
	}

	public void setTaxCodeName(String value) {
		setField("SalesTaxCodeRef/FullName", value);
	}

	public String getTaxCodeName() {
		return getField("SalesTaxCodeRef/FullName");
	}

	public void setTaxCodeId(String value) {
		setField("SalesTaxCodeRef/ListID", value);
	}

	public String getTaxCodeId() {
		return getField("SalesTaxCodeRef/ListID");
	}

	/**
	 * purchase runs with set true before setField, so any move into SalesAndPurchase happens
	 * first.
	 */
	public void setPurchaseCost(String value) {
		setField(purchase("PurchaseCost", true), value);
	}

	public String getPurchaseCost() {
		return getField(purchase("PurchaseCost", false));
	}

	public void setPurchaseDate(String value) {
		setField("PurchaseDate", value);
	}

	public String getPurchaseDate() {
		return getField("PurchaseDate");
	}

	public void setPurchaseDescription(String value) {
		setField(purchase("PurchaseDesc", true), value);
	}

	public String getPurchaseDescription() {
		return getField(purchase("PurchaseDesc", false));
	}

	public void setExpenseAccountName(String value) {
		setField(purchase("ExpenseAccountRef", true) + "/FullName", value);
	}

	public String getExpenseAccountName() {
		return getField(purchase("ExpenseAccountRef", false) + "/FullName");
	}

	public void setExpenseAccountId(String value) {
		setField(purchase("ExpenseAccountRef", true) + "/ListID", value);
	}

	public String getExpenseAccountId() {
		return getField(purchase("ExpenseAccountRef", false) + "/ListID");
	}

	public void setPreferredVendorName(String value) {
		setField(purchase("PrefVendorRef", true) + "/FullName", value);
	}

	public String getPreferredVendorName() {
		return getField(purchase("PrefVendorRef", false) + "/FullName");
	}

	public void setPreferredVendorId(String value) {
		setField(purchase("PrefVendorRef", true) + "/ListID", value);
	}

	public String getPreferredVendorId() {
		return getField(purchase("PrefVendorRef", false) + "/ListID");
	}

	public void setCOGSAccountName(String value) {
		setField("COGSAccountRef/FullName", value);
	}

	public String getCOGSAccountName() {
		return getField("COGSAccountRef/FullName");
	}

	public void setCOGSAccountId(String value) {
		setField("COGSAccountRef/ListID", value);
	}

	public String getCOGSAccountId() {
		return getField("COGSAccountRef/ListID");
	}

	public void setAssetAccountName(String value) {
		setField("AssetAccountRef/FullName", value);
	}

	public String getAssetAccountName() {
		return getField("AssetAccountRef/FullName");
	}

	public void setAssetAccountId(String value) {
		setField("AssetAccountRef/ListID", value);
	}

	public String getAssetAccountId() {
		return getField("AssetAccountRef/ListID");
	}

	public void setQuantityOnHand(String value) {
		setField("QuantityOnHand", value);
	}

	public String getQuantityOnHand() {
		return getField("QuantityOnHand");
	}

	/**
	 * An assembly's reorder point is its build point.
	 */
	public void setReorderPoint(String value) {
		setField(kind().equals("InventoryAssembly") ? "BuildPoint" : "ReorderPoint", value);
	}

	public String getReorderPoint() {
		return getField(kind().equals("InventoryAssembly") ? "BuildPoint" : "ReorderPoint");
	}

	public void setTotalValue(String value) {
		setField("TotalValue", value);
	}

	public int getItemLineCount() {
		return getLineCount("ItemLine");
	}

	public void addItemLine() {
		addLine("ItemLine");
	}

	public void removeItemLine(int i) {
		removeLine("ItemLine", i);
	}

	public void resetItemLines() {
		resetLines("ItemLine");
	}

	public void setItemLineId(int i, String id) {
		// The path follows the kind at call time: ItemInventoryRef/ListID for an assembly and
		// ItemRef/ListID otherwise.
		setLineField("ItemLine", i, itemRef() + "ListID", id);
	}

	public String getItemLineId(int i) {
		return getLineField("ItemLine", i, itemRef() + "ListID");
	}

	public void setItemLineName(int i, String name) {
		setLineField("ItemLine", i, itemRef() + "FullName", name);
	}

	public String getItemLineName(int i) {
		return getLineField("ItemLine", i, itemRef() + "FullName");
	}

	public void setItemLineQuantity(int i, String quantity) {
		setLineField("ItemLine", i, "Quantity", quantity);
	}

	public String getItemLineQuantity(int i) {
		return getLineField("ItemLine", i, "Quantity");
	}

	public int getSalesTaxLineCount() {
		return getLineCount("SalesTaxLine");
	}

	public void addSalesTaxLine() {
		addLine("SalesTaxLine");
	}

	public void removeSalesTaxLine(int i) {
		removeLine("SalesTaxLine", i);
	}

	public void resetSalesTaxLines() {
		resetLines("SalesTaxLine");
	}

	public void setSalesTaxLineId(int i, String id) {
		// ListID sits straight under the line because each sales tax line is an ItemSalesTaxRef
		// element.
		setLineField("SalesTaxLine", i, "ListID", id);
	}

	public String getSalesTaxLineId(int i) {
		return getLineField("SalesTaxLine", i, "ListID");
	}

	public void setSalesTaxLineName(int i, String name) {
		setLineField("SalesTaxLine", i, "FullName", name);
	}

	public String getSalesTaxLineName(int i) {
		return getLineField("SalesTaxLine", i, "FullName");
	}
}
