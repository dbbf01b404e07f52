/*
 * Holds the account types a report can be restricted to, each built under the element name
 * AccountTypeFilter. ALL is made first, since static initializers run in textual order, and
 * doubles as DEFAULT. The static block then builds one instance per comma-separated name without
 * keeping a reference, so parse and getValueList find them through NamedValue by class.
 */
package TalraVik;

/**
 * The account types a report can be limited to.
 */
public class AccountType extends NamedValue {
	public final static AccountType ALL = new AccountType("All");
	public final static AccountType DEFAULT = ALL;

	static {
		for (String value : "AccountsPayable,AccountsReceivable,AllowedFor1099,APAndSalesTax,APOrCreditCard,ARAndSalesTax,Asset,BalanceSheet,Bank,BankAndARAndAPAndUF,BankAndUF,CostOfSales,CreditCard,CurrentAsset,CurrentAssetAndExpense,CurrentLiability,Equity,EquityAndIncomeAndExpense,ExpenseAndOtherExpense,FixedAsset,IncomeAndExpense,IncomeAndOtherIncome,Liability,LiabilityAndEquity,LongTermLiability,NonPosting,OrdinaryExpense,OrdinaryIncome,OrdinaryIncomeAndCOGS,OrdinaryIncomeAndExpense,OtherAsset,OtherCurrentAsset,OtherCurrentLiability,OtherExpense,OtherIncome,OtherIncomeOrExpense".split(","))
			new AccountType(value);
	}

	private AccountType(String value) {
		super("AccountTypeFilter", value);
	}

	public static AccountType parse(String name) throws ConnectorException {
		return parse(AccountType.class, name);
	}

	public static String getValueList() {
		return valueList(AccountType.class);
	}

	/**
	 * Gives the same result as getValueList and getAllNames.
	 */
	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
