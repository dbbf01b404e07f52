/*
 * Holds the budget summary report kinds under the element name BudgetSummaryReportType.
 * BALANCE_SHEET_BUDGET_OVERVIEW is built first and serves as DEFAULT. The static block adds the
 * other four names, and parse and getValueList look them up by class through NamedValue.
 */
package TalraVik;

/**
 * The budget summary reports.
 */
public class BudgetReportType extends NamedValue {
	public final static BudgetReportType BALANCE_SHEET_BUDGET_OVERVIEW = new BudgetReportType("BalanceSheetBudgetOverview");
	public final static BudgetReportType DEFAULT = BALANCE_SHEET_BUDGET_OVERVIEW;

	static {
		for (String value : "BalanceSheetBudgetVsActual,ProfitAndLossBudgetOverview,ProfitAndLossBudgetPerformance,ProfitAndLossBudgetVsActual".split(","))
			new BudgetReportType(value);
	}

	private BudgetReportType(String value) {
		super("BudgetSummaryReportType", value);
	}

	public static BudgetReportType parse(String name) throws ConnectorException {
		return parse(BudgetReportType.class, name);
	}

	public static String getValueList() {
		return valueList(BudgetReportType.class);
	}
}
