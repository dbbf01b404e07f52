/*
 * Sets up a PurchaseTransaction named CreditCardCharge with ItemLine and Amount, and sets the
 * element order from AccountRef through the expense, item and group line elements.
 */
package TalraVik;

/**
 * A charge to a credit card account (CreditCardChargeAdd/Mod/Ret).
 */
public class CreditCardCharge extends PurchaseTransaction {
	public CreditCardCharge() {
		super("CreditCardCharge", "ItemLine", "Amount");
		setElementOrder("AccountRef", "PayeeEntityRef", "TxnDate", "RefNumber", "Memo", "IsTaxIncluded", "SalesTaxCodeRef",
				"ExchangeRate", "ExpenseLineAdd", "ItemLineAdd", "ItemGroupLineAdd", "ClearExpenseLines", "ExpenseLineMod",
				"ClearItemLines", "ItemLineMod", "ItemGroupLineMod");
	}
}
