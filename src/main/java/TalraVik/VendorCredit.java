/*
 * Models a VendorCredit transaction, passing its line and amount names to PurchaseTransaction and
 * fixing the order in which its request elements are written.
 */
package TalraVik;

/**
 * A credit from a vendor (VendorCreditAdd/Mod/Ret).
 */
public class VendorCredit extends PurchaseTransaction {
	public VendorCredit() {
		super("VendorCredit", "ItemLine", "CreditAmount");
		setElementOrder("VendorRef", "APAccountRef", "TxnDate", "RefNumber", "Memo", "IsTaxIncluded", "SalesTaxCodeRef",
				"ExchangeRate", "ExpenseLineAdd", "ItemLineAdd", "ItemGroupLineAdd", "ClearExpenseLines", "ExpenseLineMod",
				"ClearItemLines", "ItemLineMod", "ItemGroupLineMod");
	}
}
