/*
 * Defines the transaction types a report filter accepts, written under the TxnTypeFilter element,
 * with All as the default; getValueList, valueList and getAllNames return the same list.
 */
package TalraVik;

/**
 * The transaction types a report can be limited to.
 */
public class TransactionType extends NamedValue {
	public final static TransactionType ALL = new TransactionType("All");
	public final static TransactionType DEFAULT = ALL;

	static {
		// These values are created after ALL, so All comes first among them; none of them is kept
		// in a field.
		for (String value : "ARRefundCreditCard,Bill,BillPaymentCheck,BillPaymentCreditCard,BuildAssembly,Charge,Check,CreditCardCharge,CreditCardCredit,CreditMemo,Deposit,Estimate,InventoryAdjustment,Invoice,ItemReceipt,JournalEntry,LiabilityAdjustment,Paycheck,PayrollLiabilityCheck,PurchaseOrder,ReceivePayment,SalesOrder,SalesReceipt,SalesTaxPaymentCheck,Transfer,VendorCredit,YTDAdjustment".split(","))
			new TransactionType(value);
	}

	private TransactionType(String value) {
		super("TxnTypeFilter", value);
	}

	public static TransactionType parse(String name) throws ConnectorException {
		return parse(TransactionType.class, name);
	}

	public static String getValueList() {
		return valueList(TransactionType.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
