/*
 * Defines the payroll summary report types under the element name PayrollSummaryReportType:
 * PayrollSummary, held as ALL, plus two more names, with fromName parsing a name through
 * NamedValue's lookup by class.
 */
package TalraVik;

/**
 * The payroll summary reports.
 */
public class ReportType extends NamedValue {
	public final static ReportType ALL = new ReportType("PayrollSummary");

	static {
		for (String value : "EmployeeEarningsSummary,PayrollLiabilityBalances".split(","))
			new ReportType(value);
	}

	private ReportType(String value) {
		super("PayrollSummaryReportType", value);
	}

	public static ReportType fromName(String name) throws ConnectorException {
		return parse(ReportType.class, name);
	}

	public static String valueList() {
		return valueList(ReportType.class);
	}
}
