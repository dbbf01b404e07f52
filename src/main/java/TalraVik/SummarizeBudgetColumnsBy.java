/*
 * Defines the column labels of a budget report, written as SummarizeBudgetColumnsBy elements, with
 * Date as the default.
 */
package TalraVik;

/**
 * How the columns of a budget report are labeled.
 */
public class SummarizeBudgetColumnsBy extends NamedValue {
	public final static SummarizeBudgetColumnsBy DATE = new SummarizeBudgetColumnsBy("Date");
	public final static SummarizeBudgetColumnsBy DEFAULT = DATE;

	static {
		// Runs after DATE is built, so Date comes before Class and Customer; the new instances are
		// not stored here, only passed to the NamedValue constructor.
		for (String value : "Class,Customer".split(","))
			new SummarizeBudgetColumnsBy(value);
	}

	private SummarizeBudgetColumnsBy(String value) {
		super("SummarizeBudgetColumnsBy", value);
	}

	public static SummarizeBudgetColumnsBy parse(String name) throws ConnectorException {
		return parse(SummarizeBudgetColumnsBy.class, name);
	}

	public static String getValueList() {
		return valueList(SummarizeBudgetColumnsBy.class);
	}
}
