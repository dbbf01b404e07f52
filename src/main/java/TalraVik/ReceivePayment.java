/*
 * Maps a ReceivePayment transaction's header fields and its AppliedToTxn lines onto the generic
 * entity's path-based fields and lines. Header setters write field paths, line accessors take a
 * line index, and both send through the base class's add or mod.
 */
package TalraVik;

/**
 * A received payment: its header and the transactions it is applied to (AppliedToTxn).
 */
public class ReceivePayment extends SalesTransaction {
	private static final String APPLIED = "AppliedToTxn";

	public ReceivePayment() {
		super("ReceivePayment", null);
		// With no line id, a mod sends each changed line whole, rebuilt from its loaded Ret,
		// instead of as an id plus the fields set.
		defineLines(APPLIED, "", "AppliedToTxnAdd", "AppliedToTxnMod", "AppliedToTxnRet", null);
		// A loaded line keeps only these elements in a mod, with Amount renamed: a Ret line with
		// Amount 50.00 and BalanceRemaining 0 goes as PaymentAmount 50.00.
		modFields(APPLIED, "TxnID", "Amount=PaymentAmount", "SetCredit", "DiscountAmount", "DiscountAccountRef",
				"DiscountClassRef");
		// The applied-to kind was defined before this call and shares this list, so line elements
		// such as SetCredit and DiscountAmount are sorted by it too.
		setElementOrder("CustomerRef", "ARAccountRef", "TxnDate", "RefNumber", "TotalAmount", "ExchangeRate",
				"PaymentMethodRef", "Memo", "DepositToAccountRef", "IsAutoApply", "TxnID", "PaymentAmount", "SetCredit",
				"CreditTxnID", "AppliedAmount", "DiscountAmount", "DiscountAccountRef");
	}

	public void addAppliedTo() {
		addLine(APPLIED);
	}

	public void clearAppliedTo() {
		resetLines(APPLIED);
	}

	public String getAppliedToAmount(int i) {
		return getLineField(APPLIED, i, "Amount");
	}

	public String getAppliedToBalanceRemaining(int i) {
		return getLineField(APPLIED, i, "BalanceRemaining");
	}

	public int getAppliedToCount() {
		return getLineCount(APPLIED);
	}

	public String getAppliedToCreditAppliedAmount(int i) {
		return getLineField(APPLIED, i, "SetCredit/AppliedAmount");
	}

	public String getAppliedToCreditMemoId(int i) {
		return getLineField(APPLIED, i, "SetCredit/CreditTxnID");
	}

	public String getAppliedToDiscountAccountId(int i) {
		return getLineField(APPLIED, i, "DiscountAccountRef/ListID");
	}

	public String getAppliedToDiscountAccountName(int i) {
		return getLineField(APPLIED, i, "DiscountAccountRef/FullName");
	}

	public String getAppliedToDiscountAmount(int i) {
		return getLineField(APPLIED, i, "DiscountAmount");
	}

	/**
	 * The amount set, else the loaded line's Amount.
	 */
	public String getAppliedToPaymentAmount(int i) {
		// A loaded Ret line carries Amount, never PaymentAmount, so reading PaymentAmount gives ""
		// until one is set, and Amount is used instead.
		String set = getLineField(APPLIED, i, "PaymentAmount");
		return set.isEmpty() ? getAppliedToAmount(i) : set;
	}

	public String getAppliedToRefId(int i) {
		return getLineField(APPLIED, i, "TxnID");
	}

	public String getAppliedToReferenceNumber(int i) {
		return getLineField(APPLIED, i, "RefNumber");
	}

	public String getAppliedToTxnDate(int i) {
		return getLineField(APPLIED, i, "TxnDate");
	}

	public String getAppliedToTxnType(int i) {
		return getLineField(APPLIED, i, "TxnType");
	}

	public int getAutoApply() {
		int flag = getFlag("IsAutoApply");
		// Turns the IsAutoApply flag into this class's code: true gives 2, false gives 1, and
		// unset gives 3 when any applied-to line exists, else 0.
		return flag == 1 ? 2 : flag == 2 ? 1 : getLineCount(APPLIED) > 0 ? 3 : 0;
	}

	public String getDepositToAccountId() {
		return getField("DepositToAccountRef/ListID");
	}

	public String getDepositToAccountName() {
		return getField("DepositToAccountRef/FullName");
	}

	public String getPaymentMethodName() {
		return getField("PaymentMethodRef/FullName");
	}

	public String getTransactionDate() {
		return getField("TxnDate");
	}

	public String getUnusedPayment() {
		return getField("UnusedPayment");
	}

	/**
	 * Later lines move down one index, so a loop removing several should go from the highest
	 * index.
	 */
	public void removeAppliedTo(int i) {
		removeLine(APPLIED, i);
	}

	public void setAmount(String value) {
		setField("TotalAmount", value);
	}

	public void setAppliedToCreditAppliedAmount(int i, String value) {
		// The nested path becomes a SetCredit aggregate holding AppliedAmount inside the line.
		setLineField(APPLIED, i, "SetCredit/AppliedAmount", value);
	}

	public void setAppliedToCreditMemoId(int i, String value) {
		setLineField(APPLIED, i, "SetCredit/CreditTxnID", value);
	}

	public void setAppliedToDiscountAccountId(int i, String value) {
		setLineField(APPLIED, i, "DiscountAccountRef/ListID", value);
	}

	public void setAppliedToDiscountAccountName(int i, String value) {
		setLineField(APPLIED, i, "DiscountAccountRef/FullName", value);
	}

	public void setAppliedToDiscountAmount(int i, String value) {
		setLineField(APPLIED, i, "DiscountAmount", value);
	}

	public void setAppliedToPaymentAmount(int i, String value) {
		setLineField(APPLIED, i, "PaymentAmount", value);
	}

	public void setAppliedToRefId(int i, String value) {
		setLineField(APPLIED, i, "TxnID", value);
	}

	/**
	 * 1 FutureTransactions (IsAutoApply false), 2 ExistingTransactions (IsAutoApply true), 3 Custom: the applied-to
	 * lines tell.
	 */
	public void setAutoApply(int code) {
		// Code 3 leaves IsAutoApply unsent; code 2 writes true, and any other code, 0 included,
		// writes false.
		if (code == 3)
			removeField("IsAutoApply");
		else
			setFlag("IsAutoApply", code == 2 ? 1 : 2);
	}

	public void setDepositToAccountId(String value) {
		setField("DepositToAccountRef/ListID", value);
	}

	public void setDepositToAccountName(String value) {
		setField("DepositToAccountRef/FullName", value);
	}

	public void setPaymentMethodName(String value) {
		setField("PaymentMethodRef/FullName", value);
	}

	public void setTransactionDate(String value) {
		setField("TxnDate", value);
	}
}
