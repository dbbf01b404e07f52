/*
 * Same setup and element order as CreditCardCharge, with ItemLine and Amount, but under the
 * CreditCardCredit object name.
 */
package TalraVik;

/**
 * A credit to a credit card account (CreditCardCreditAdd/Mod/Ret).
 */
public class CreditCardCredit extends PurchaseTransaction {
	public CreditCardCredit() {
		super("CreditCardCredit", "ItemLine", "Amount");
		setElementOrder("AccountRef", "PayeeEntityRef", "TxnDate", "RefNumber", "Memo", "IsTaxIncluded", "SalesTaxCodeRef",
				"ExchangeRate", "ExpenseLineAdd", "ItemLineAdd", "ItemGroupLineAdd", "ClearExpenseLines", "ExpenseLineMod",
				"ClearItemLines", "ItemLineMod", "ItemGroupLineMod");
	}
}
