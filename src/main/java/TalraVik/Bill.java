/*
 * Models a vendor bill, giving the base transaction its object name, line kind and total field,
 * plus the element order it passes to setElementOrder.
 */
package TalraVik;

/**
 * A bill from a vendor (BillAdd/BillMod/BillRet).
 */
public class Bill extends PurchaseTransaction {
	public Bill() {
		super("Bill", "ItemLine", "AmountDue");
		setElementOrder("VendorRef", "APAccountRef", "TxnDate", "DueDate", "RefNumber", "TermsRef", "Memo",
				"IsTaxIncluded", "SalesTaxCodeRef", "ExchangeRate", "LinkToTxnID", "ExpenseLineAdd", "ItemLineAdd",
				"ItemGroupLineAdd", "ClearExpenseLines", "ExpenseLineMod", "ClearItemLines", "ItemLineMod", "ItemGroupLineMod");
	}

	public boolean isPaid() {
		// A missing IsPaid, or any value other than true, gives false.
		return "true".equalsIgnoreCase(getField("IsPaid"));
	}
}
