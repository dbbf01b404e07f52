package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A received payment: its header and the transactions it is applied to (AppliedToTxn).
 */
public class ReceivePayment extends QuickBooksEntity {
	private static final String APPLIED = "AppliedToTxn";

	public ReceivePayment() {
		super("ReceivePayment", true);
		defineLines(APPLIED, "", "AppliedToTxnAdd", "AppliedToTxnMod", "AppliedToTxnRet", null);
		defineLines("LinkedTxn", "", "LinkedTxn", "LinkedTxn", "LinkedTxn", null);
		mapTransactionConfig();
	}

	public void addAppliedTo() {
		addLine(APPLIED);
	}

	public String addOption(String setting) {
		return config(setting);
	}

	public void clearAppliedTo() {
		resetLines(APPLIED);
	}

	public void finish() throws RSBException {
		send();
	}

	public String getAccountsReceivableId() {
		return getField("ARAccountRef/ListID");
	}

	public String getAccountsReceivableName() {
		return getField("ARAccountRef/FullName");
	}

	public String getAmount() {
		return getField("TotalAmount");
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

	public String getAppliedToPaymentAmount(int i) {
		return getLineField(APPLIED, i, "PaymentAmount");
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
		return flag == 1 ? 2 : flag == 2 ? 1 : getLineCount(APPLIED) > 0 ? 3 : 0;
	}

	public void getById(String id) throws RSBException {
		get(id);
	}

	public String getCustomerId() {
		return getField("CustomerRef/ListID");
	}

	public String getCustomerName() {
		return getField("CustomerRef/FullName");
	}

	public String getDepositToAccountId() {
		return getField("DepositToAccountRef/ListID");
	}

	public String getDepositToAccountName() {
		return getField("DepositToAccountRef/FullName");
	}

	public String getMemo() {
		return getField("Memo");
	}

	public String getPaymentMethodId() {
		return getField("PaymentMethodRef/ListID");
	}

	public String getPaymentMethodName() {
		return getField("PaymentMethodRef/FullName");
	}

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public String getTransactionDate() {
		return getField("TxnDate");
	}

	public String getUnusedPayment() {
		return getField("UnusedPayment");
	}

	public void load(String retXml) {
		loadResult(retXml);
	}

	public void removeAppliedTo(int i) {
		removeLine(APPLIED, i);
	}

	public void setAccountsReceivableId(String value) {
		setField("ARAccountRef/ListID", value);
	}

	public void setAccountsReceivableName(String value) {
		setField("ARAccountRef/FullName", value);
	}

	public void setAmount(String value) {
		setField("TotalAmount", value);
	}

	public void setAppliedToCreditAppliedAmount(int i, String value) {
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

	public void setAutoApply(int code) {
		if (code == 3)
			removeField("IsAutoApply");
		else
			setFlag("IsAutoApply", code == 2 ? 1 : 2);
	}

	public void setCustomerId(String value) {
		setField("CustomerRef/ListID", value);
	}

	public void setCustomerName(String value) {
		setField("CustomerRef/FullName", value);
	}

	public void setDepositToAccountId(String value) {
		setField("DepositToAccountRef/ListID", value);
	}

	public void setDepositToAccountName(String value) {
		setField("DepositToAccountRef/FullName", value);
	}

	public void setMemo(String value) {
		setField("Memo", value);
	}

	public void setPaymentMethodId(String value) {
		setField("PaymentMethodRef/ListID", value);
	}

	public void setPaymentMethodName(String value) {
		setField("PaymentMethodRef/FullName", value);
	}

	public void setReferenceNumber(String value) {
		setField("RefNumber", value);
	}

	public void setTransactionDate(String value) {
		setField("TxnDate", value);
	}

	public void syncCustomFields(String id) throws RSBException {
		get(id);
	}

	public String toRequestString() {
		return getRequestXml();
	}
}
