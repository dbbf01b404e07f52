/*
 * Models a vendor bill payment that exists under one of two object names, switched by the payment
 * method: 1 selects BillPaymentCreditCard and any other value selects BillPaymentCheck. Its
 * AppliedToTxn lines list the transactions paid, with per-line amount, credit and discount fields
 * read and written by index through the line helpers. get tries the current name and falls back to
 * the other, while loadResult sets the name from the Ret element that was loaded.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A payment of bills by check (BillPaymentCheck, payment method 0) or by credit card
 * (BillPaymentCreditCard, payment method 1), with the transactions it applies to (AppliedToTxn).
 */
public class BillPayment extends PurchaseTransaction {
	public BillPayment() {
		super("BillPaymentCheck", "ItemLine", "Amount");
		defineLines("AppliedToTxn", "", "AppliedToTxnAdd", "AppliedToTxnMod", "AppliedToTxnRet", null);
		modFields("AppliedToTxn", "TxnID", "Amount=PaymentAmount", "SetCredit", "DiscountAmount", "DiscountAccountRef",
				"DiscountClassRef");
		setElementOrder("PayeeEntityRef", "APAccountRef", "TxnDate", "BankAccountRef", "CreditCardAccountRef",
				"IsToBePrinted", "RefNumber", "Memo", "AppliedToTxnAdd", "AppliedToTxnMod", "TxnID", "PaymentAmount",
				"SetCredit", "DiscountAmount", "DiscountAccountRef");
	}

	/**
	 * Loads the payment by TxnID, a check payment or else a credit card one; the payment method
	 * follows.
	 */
	@Override
	public void get(String id) throws RSBException {
		try {
			super.get(id);
		} catch (QbException e) {
			// 1 - method flips 0 to 1 and 1 to 0, so a failed check lookup retries as a credit
			// card payment and the reverse; if the retry also fails its exception propagates and
			// the object is left on the flipped method.
			setPaymentMethod(1 - getPaymentMethod());
			super.get(id);
		}
	}

	/**
	 * A payment loaded from a search takes the method of its Ret.
	 */
	@Override
	public void loadResult(String retXml) {
		super.loadResult(retXml);
		// Any Ret not starting with BillPaymentCreditCardRet, leading whitespace aside, counts as
		// a check, method 0.
		setPaymentMethod(retXml.trim().startsWith("<BillPaymentCreditCardRet") ? 1 : 0);
	}

	public void setPaymentMethod(int method) {
		// Any method other than 1, including negative ones, selects the check object.
		setObjectName(method == 1 ? "BillPaymentCreditCard" : "BillPaymentCheck");
	}

	public int getPaymentMethod() {
		// Derived from the object name rather than stored, so it follows setPaymentMethod and
		// loadResult.
		return objectName.equals("BillPaymentCreditCard") ? 1 : 0;
	}

	public void setPaymentMethodType(int method) {
		// setPaymentMethodType and setRequestMode both behave exactly as setPaymentMethod.
		setPaymentMethod(method);
	}

	public void setRequestMode(int method) {
		setPaymentMethod(method);
	}

	public void setBankAccountName(String value) {
		setField("BankAccountRef/FullName", value);
	}

	public String getBankAccountName() {
		return getField("BankAccountRef/FullName");
	}

	public void setBankAccountId(String value) {
		setField("BankAccountRef/ListID", value);
	}

	public String getBankAccountId() {
		return getField("BankAccountRef/ListID");
	}

	public void setCreditCardName(String value) {
		setField("CreditCardAccountRef/FullName", value);
	}

	public String getCreditCardName() {
		return getField("CreditCardAccountRef/FullName");
	}

	public void setCreditCardId(String value) {
		setField("CreditCardAccountRef/ListID", value);
	}

	public String getCreditCardId() {
		return getField("CreditCardAccountRef/ListID");
	}

	public String getAddress() {
		// Returned as XML through getFieldXml, not as a plain text field.
		return getFieldXml("Address");
	}

	// Applied-to lines

	public int getAppliedToCount() {
		return getLineCount("AppliedToTxn");
	}

	public void addAppliedTo() {
		addLine("AppliedToTxn");
	}

	public void removeAppliedTo(int i) {
		removeLine("AppliedToTxn", i);
	}

	public void clearAppliedTo() {
		resetLines("AppliedToTxn");
	}

	private String appliedTo(int i, String path) {
		return getLineField("AppliedToTxn", i, path);
	}

	private void appliedTo(int i, String path, String value) {
		setLineField("AppliedToTxn", i, path, value);
	}

	public String getAppliedToRefId(int i) {
		return appliedTo(i, "TxnID");
	}

	public void setAppliedToRefId(int i, String value) {
		appliedTo(i, "TxnID", value);
	}

	/**
	 * The amount set, else the loaded line's Amount.
	 */
	public String getAppliedToAmount(int i) {
		// A value set on the line is kept under PaymentAmount, while a loaded line carries Amount.
		// For example, a loaded line with Amount 50 reads 50 until setAppliedToAmount(i, "40")
		// makes it read 40.
		String set = appliedTo(i, "PaymentAmount");
		return set.isEmpty() ? appliedTo(i, "Amount") : set;
	}

	public void setAppliedToAmount(int i, String value) {
		appliedTo(i, "PaymentAmount", value);
	}

	public String getAppliedToCreditMemoId(int i) {
		// The credit to apply sits inside the line's SetCredit element, as CreditTxnID and
		// AppliedAmount.
		return appliedTo(i, "SetCredit/CreditTxnID");
	}

	public void setAppliedToCreditMemoId(int i, String value) {
		appliedTo(i, "SetCredit/CreditTxnID", value);
	}

	public String getAppliedToCreditAppliedAmount(int i) {
		return appliedTo(i, "SetCredit/AppliedAmount");
	}

	public void setAppliedToCreditAppliedAmount(int i, String value) {
		appliedTo(i, "SetCredit/AppliedAmount", value);
	}

	public String getAppliedToDiscountAmount(int i) {
		return appliedTo(i, "DiscountAmount");
	}

	public void setAppliedToDiscountAmount(int i, String value) {
		appliedTo(i, "DiscountAmount", value);
	}

	public String getAppliedToDiscountAccountName(int i) {
		return appliedTo(i, "DiscountAccountRef/FullName");
	}

	public void setAppliedToDiscountAccountName(int i, String value) {
		appliedTo(i, "DiscountAccountRef/FullName", value);
	}

	public String getAppliedToDiscountAccountId(int i) {
		return appliedTo(i, "DiscountAccountRef/ListID");
	}

	public void setAppliedToDiscountAccountId(int i, String value) {
		appliedTo(i, "DiscountAccountRef/ListID", value);
	}

	/**
	 * BalanceRemaining, RefNumber, TxnDate and TxnType have no setters here and come from loaded
	 * lines.
	 */
	public String getAppliedToBalanceRemaining(int i) {
		return appliedTo(i, "BalanceRemaining");
	}

	public String getAppliedToReferenceNumber(int i) {
		return appliedTo(i, "RefNumber");
	}

	public String getAppliedToTxnDate(int i) {
		return appliedTo(i, "TxnDate");
	}

	public String getAppliedToTxnType(int i) {
		return appliedTo(i, "TxnType");
	}
}
