/*
 * Holds what a budget can cover, under the element name BudgetCriterion; ACCOUNTS is built first
 * and is DEFAULT, the static block adds AccountsAndClasses and AccountsAndCustomers, and parse and
 * getValueList look them up by class.
 */
package TalraVik;

/**
 * What a budget covers.
 */
public class BudgetCriterion extends NamedValue {
	public final static BudgetCriterion ACCOUNTS = new BudgetCriterion("Accounts");
	public final static BudgetCriterion DEFAULT = ACCOUNTS;

	static {
		for (String value : "AccountsAndClasses,AccountsAndCustomers".split(","))
			new BudgetCriterion(value);
	}

	private BudgetCriterion(String value) {
		super("BudgetCriterion", value);
	}

	public static BudgetCriterion parse(String name) throws ConnectorException {
		return parse(BudgetCriterion.class, name);
	}

	public static String getValueList() {
		return valueList(BudgetCriterion.class);
	}
}
