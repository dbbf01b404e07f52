/*
 * Models a bank check, giving the base transaction its object name, line kind, total field and
 * element order, and reads and writes Address as XML.
 */
package TalraVik;

/**
 * A check written from a bank account (CheckAdd/CheckMod/CheckRet); its address is the inner XML of
 * Address.
 */
public class Check extends PurchaseTransaction {
	public Check() {
		super("Check", "ItemLine", "Amount");
		setElementOrder("AccountRef", "PayeeEntityRef", "RefNumber", "TxnDate", "Memo", "Address", "IsToBePrinted",
				"IsTaxIncluded", "SalesTaxCodeRef", "ExchangeRate", "ApplyCheckToTxnAdd", "ApplyCheckToTxnMod",
				"ExpenseLineAdd", "ItemLineAdd", "ItemGroupLineAdd", "ClearExpenseLines", "ExpenseLineMod", "ClearItemLines",
				"ItemLineMod", "ItemGroupLineMod");
		// The config names ApplyCheckToTxnId and ApplyCheckToTxnAmount address TxnID and Amount
		// inside ApplyCheckToTxnAdd.
		mapConfig("ApplyCheckToTxnId", "ApplyCheckToTxnAdd/TxnID");
		mapConfig("ApplyCheckToTxnAmount", "ApplyCheckToTxnAdd/Amount");
		modAggregate("ApplyCheckToTxnAdd");
	}

	public void setAddress(String xml) {
		setFieldXml("Address", xml);
	}

	public String getAddress() {
		return getFieldXml("Address");
	}
}
