/*
 * Builds and reads a QuickBooks Deposit through the inherited field and line helpers. Header
 * fields are set by path, cash back goes under an element chosen by isLoaded, and deposit lines
 * are kept under DepositLine and addressed by index. finalizeRequest runs add, and retrieve runs
 * get with the given id.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A Deposit: the account deposited to, the deposit lines and the cash back taken out of it.
 */
public class DepositRequest extends QuickBooksEntity {
	/**
	 * Every line helper below is given this line name, so all the item methods work on one list.
	 */
	private static final String LINE = "DepositLine";

	public DepositRequest() {
		super("Deposit", true);
		setElementOrder("TxnLineID", "TxnDate", "DepositToAccountRef", "PaymentTxnID", "PaymentTxnLineID", "OverrideMemo",
				"OverrideCheckNumber", "OverrideClassRef", "EntityRef", "AccountRef", "Memo", "CheckNumber", "PaymentMethodRef",
				"ClassRef", "Amount", "CashBackInfoAdd", "CashBackInfoMod", "CurrencyRef", "ExchangeRate", "ListID", "FullName");
		mapConfig("TransactionNumber", "TxnNumber");
	}

	/**
	 * A config value; TxnType[i] is the type of the transaction that line i deposits.
	 */
	@Override
	public String getProperty(String name) {
		if (name.startsWith("TxnType["))
			return getLineField(LINE, Integer.parseInt(name.substring(8, name.length() - 1)), "TxnType");
		// Any other name falls through to the plain config lookup.
		return config(name);
	}

	/**
	 * Only add is called here, whatever isLoaded returns.
	 */
	public void finalizeRequest() throws RSBException {
		add();
	}

	public void retrieve(String id) throws RSBException {
		get(id);
	}

	public String getTxnDate() {
		return getField("TxnDate");
	}

	public void setTxnDate(String date) {
		setField("TxnDate", date);
	}

	public String getMemo() {
		return getField("Memo");
	}

	public void setMemo(String memo) {
		setField("Memo", memo);
	}

	/**
	 * Read only: no method writes DepositTotal.
	 */
	public String getTotalDeposit() {
		return getField("DepositTotal");
	}

	public String getDepositToAccount() {
		return getField("DepositToAccountRef/FullName");
	}

	/**
	 * The account can be named by FullName or by ListID, and each setter writes only its own path.
	 */
	public void setDepositToAccount(String name) {
		setField("DepositToAccountRef/FullName", name);
	}

	public String getDepositToAccountId() {
		return getField("DepositToAccountRef/ListID");
	}

	public void setDepositToAccountId(String id) {
		setField("DepositToAccountRef/ListID", id);
	}

	// Cash back: CashBackInfoAdd in an add, CashBackInfoMod in a mod, CashBackInfoRet when read

	private void setCashBack(String path, String value) {
		// When isLoaded is true the value goes under CashBackInfoMod, otherwise under
		// CashBackInfoAdd; the getters read CashBackInfoRet, a different path from the one written
		// here.
		setField((isLoaded() ? "CashBackInfoMod/" : "CashBackInfoAdd/") + path, value);
	}

	public String getCashBackId() {
		return getField("CashBackInfoRet/TxnLineID");
	}

	public String getCashBackAccount() {
		return getField("CashBackInfoRet/AccountRef/FullName");
	}

	public void setCashBackAccount(String name) {
		setCashBack("AccountRef/FullName", name);
	}

	public String getCashBackAccountId() {
		return getField("CashBackInfoRet/AccountRef/ListID");
	}

	public void setCashBackAccountId(String id) {
		setCashBack("AccountRef/ListID", id);
	}

	public String getCashBackAmount() {
		return getField("CashBackInfoRet/Amount");
	}

	public void setCashBackAmount(String amount) {
		setCashBack("Amount", amount);
	}

	public String getCashBackMemo() {
		return getField("CashBackInfoRet/Memo");
	}

	public void setCashBackMemo(String memo) {
		setCashBack("Memo", memo);
	}

	// Deposit lines

	public int getItemCount() {
		// Each indexed method below passes i straight to the line helper, without checking it
		// against this count.
		return getLineCount(LINE);
	}

	public void addItem() {
		addLine(LINE);
	}

	public void removeItem(int i) {
		removeLine(LINE, i);
	}

	public void clearItems() {
		resetLines(LINE);
	}

	/**
	 * Reads through getLineId, while setItemLineId writes the TxnLineID field with setLineField.
	 */
	public String getItemLineId(int i) {
		return getLineId(LINE, i);
	}

	public void setItemLineId(int i, String id) {
		setLineField(LINE, i, "TxnLineID", id);
	}

	/**
	 * The line's TxnID is read only.
	 */
	public String getItemRefId(int i) {
		return getLineField(LINE, i, "TxnID");
	}

	public String getItemAccount(int i) {
		return getLineField(LINE, i, "AccountRef/FullName");
	}

	public void setItemAccount(int i, String name) {
		setLineField(LINE, i, "AccountRef/FullName", name);
	}

	public String getItemAccountId(int i) {
		return getLineField(LINE, i, "AccountRef/ListID");
	}

	public void setItemAccountId(int i, String id) {
		setLineField(LINE, i, "AccountRef/ListID", id);
	}

	public String getItemAmount(int i) {
		return getLineField(LINE, i, "Amount");
	}

	/**
	 * Amounts pass through as text, with no number check here.
	 */
	public void setItemAmount(int i, String amount) {
		setLineField(LINE, i, "Amount", amount);
	}

	public String getItemCheckNumber(int i) {
		return getLineField(LINE, i, "CheckNumber");
	}

	public void setItemCheckNumber(int i, String number) {
		setLineField(LINE, i, "CheckNumber", number);
	}

	public String getItemClass(int i) {
		return getLineField(LINE, i, "ClassRef/FullName");
	}

	public void setItemClass(int i, String name) {
		setLineField(LINE, i, "ClassRef/FullName", name);
	}

	public String getItemClassId(int i) {
		return getLineField(LINE, i, "ClassRef/ListID");
	}

	public void setItemClassId(int i, String id) {
		setLineField(LINE, i, "ClassRef/ListID", id);
	}

	public String getItemEntityName(int i) {
		return getLineField(LINE, i, "EntityRef/FullName");
	}

	public void setItemEntityName(int i, String name) {
		setLineField(LINE, i, "EntityRef/FullName", name);
	}

	public String getItemEntityId(int i) {
		return getLineField(LINE, i, "EntityRef/ListID");
	}

	public void setItemEntityId(int i, String id) {
		setLineField(LINE, i, "EntityRef/ListID", id);
	}

	public String getItemMemo(int i) {
		return getLineField(LINE, i, "Memo");
	}

	public void setItemMemo(int i, String memo) {
		setLineField(LINE, i, "Memo", memo);
	}

	public String getItemPaymentId(int i) {
		return getLineField(LINE, i, "PaymentTxnID");
	}

	public void setItemPaymentId(int i, String id) {
		setLineField(LINE, i, "PaymentTxnID", id);
	}

	public String getItemPaymentLineId(int i) {
		return getLineField(LINE, i, "PaymentTxnLineID");
	}

	public void setItemPaymentLineId(int i, String id) {
		setLineField(LINE, i, "PaymentTxnLineID", id);
	}

	/**
	 * Payment method, like account, class and entity, has a FullName form and a ListID form, each
	 * set on its own.
	 */
	public String getItemPaymentMethod(int i) {
		return getLineField(LINE, i, "PaymentMethodRef/FullName");
	}

	public void setItemPaymentMethod(int i, String name) {
		setLineField(LINE, i, "PaymentMethodRef/FullName", name);
	}

	public String getItemPaymentMethodId(int i) {
		return getLineField(LINE, i, "PaymentMethodRef/ListID");
	}

	public void setItemPaymentMethodId(int i, String id) {
		setLineField(LINE, i, "PaymentMethodRef/ListID", id);
	}
}
