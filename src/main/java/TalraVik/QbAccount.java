/*
 * Holds one record of the QuickBooks Account list and maps its properties to element paths, with
 * account types kept as indexes into ObjSearch.ACCOUNT_TYPES.
 */
package TalraVik;

import java.util.Arrays;

import quickbookscore.ObjSearch;

/**
 * A QuickBooks account (Account list). Account types are the codes of ObjSearch.ACCOUNT_TYPES:
 * 1 AccountsPayable ... 15 OtherIncome, 16 NonPosting.
 */
public class QbAccount extends QuickBooksEntity {
	public QbAccount() {
		super("Account", false);
		// Fixes the order the account's elements take.
		setElementOrder("Name", "IsActive", "ParentRef", "AccountType", "AccountNumber", "BankNumber", "Desc",
				"OpenBalance", "OpenBalanceDate", "SalesTaxCodeRef", "TaxLineID", "CurrencyRef", "ListID", "FullName");
		mapConfig("CurrencyName", "CurrencyRef/FullName");
		mapConfig("CurrencyId", "CurrencyRef/ListID");
		mapConfig("NonInclusiveBalance", "Balance");
		mapConfig("TaxLineInfo", "TaxLineInfoRet");
	}

	public void setNumber(String value) {
		setField("AccountNumber", value);
	}

	public String getNumber() {
		return getField("AccountNumber");
	}

	public void setBankAccountNumber(String value) {
		setField("BankNumber", value);
	}

	public String getBankAccountNumber() {
		return getField("BankNumber");
	}

	public void setDescription(String value) {
		setField("Desc", value);
	}

	public String getDescription() {
		return getField("Desc");
	}

	public void setOpeningBalance(String value) {
		setField("OpenBalance", value);
	}

	public void setOpeningDate(String value) {
		setField("OpenBalanceDate", value);
	}

	public void setActive(boolean active) {
		setField("IsActive", String.valueOf(active));
	}

	public boolean isActive() {
		// A missing IsActive counts as active, since only the exact string "false" gives false.
		return !"false".equals(getField("IsActive"));
	}

	public void setAccountType(int type) {
		// A type outside 1 to ACCOUNT_TYPES.length - 1, such as 0 or -1, writes an empty
		// AccountType, while 16 writes ACCOUNT_TYPES[16].
		setField("AccountType", type > 0 && type < ObjSearch.ACCOUNT_TYPES.length ? ObjSearch.ACCOUNT_TYPES[type] : "");
	}

	/**
	 * 0 where the type is not known.
	 */
	public int getAccountType() {
		// An AccountType not found in the array gives indexOf -1, which Math.max turns into 0.
		return Math.max(Arrays.asList(ObjSearch.ACCOUNT_TYPES).indexOf(getField("AccountType")), 0);
	}

	/**
	 * The balance with the subaccounts'.
	 */
	public String getBalance() {
		// Reads TotalBalance, while the config name NonInclusiveBalance is paired with Balance.
		return getField("TotalBalance");
	}
}
