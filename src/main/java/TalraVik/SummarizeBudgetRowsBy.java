/*
 * Defines the row labels of a budget report, written as SummarizeBudgetRowsBy elements, with
 * Account as the default.
 */
package TalraVik;

/**
 * How the rows of a budget report are labeled.
 */
public class SummarizeBudgetRowsBy extends NamedValue {
	public final static SummarizeBudgetRowsBy ACCOUNT = new SummarizeBudgetRowsBy("Account");
	/**
	 * DEFAULT is the same instance as ACCOUNT, so an identity check against either one matches.
	 */
	public final static SummarizeBudgetRowsBy DEFAULT = ACCOUNT;

	static {
		for (String value : "Class,Customer".split(","))
			new SummarizeBudgetRowsBy(value);
	}

	private SummarizeBudgetRowsBy(String value) {
		super("SummarizeBudgetRowsBy", value);
	}

	public static SummarizeBudgetRowsBy parse(String name) throws ConnectorException {
		return parse(SummarizeBudgetRowsBy.class, name);
	}

	public static String getValueList() {
		return valueList(SummarizeBudgetRowsBy.class);
	}
}
