/*
 * Models an item receipt on the PurchaseTransaction base, passing it the ItemReceipt, ItemLine and
 * TotalAmount names. The element order lists the add lines before the Clear flags and the mod
 * lines.
 */
package TalraVik;

/**
 * Items received from a vendor (ItemReceiptAdd/Mod/Ret).
 */
public class ItemReceipt extends PurchaseTransaction {
	public ItemReceipt() {
		super("ItemReceipt", "ItemLine", "TotalAmount");
		setElementOrder("VendorRef", "APAccountRef", "TxnDate", "RefNumber", "Memo", "IsTaxIncluded", "SalesTaxCodeRef",
				"ExchangeRate", "LinkToTxnID", "ExpenseLineAdd", "ItemLineAdd", "ItemGroupLineAdd", "ClearExpenseLines",
				"ExpenseLineMod", "ClearItemLines", "ItemLineMod", "ItemGroupLineMod");
	}
}
