/*
 * Declares the five payroll detail report names, each written as a PayrollDetailReportType
 * element; every value registers itself with NamedValue, which is how fromValue and getAllNames
 * find it.
 */
package TalraVik;

/**
 * The payroll detail reports.
 */
public class PayrollDetailReportType extends NamedValue {
	public final static PayrollDetailReportType EMPLOYEE_STATE_TAXES_DETAIL = new PayrollDetailReportType("EmployeeStateTaxesDetail");
	public final static PayrollDetailReportType DEFAULT = EMPLOYEE_STATE_TAXES_DETAIL;

	static {
		// The values are kept only by NamedValue's registry; calling fromValue initialises this
		// class, which runs the block first.
		for (String value : "PayrollItemDetail,PayrollReviewDetail,PayrollTransactionDetail,PayrollTransactionsByPayee".split(","))
			new PayrollDetailReportType(value);
	}

	private PayrollDetailReportType(String value) {
		super("PayrollDetailReportType", value);
	}

	public static PayrollDetailReportType fromValue(String name) throws ConnectorException {
		return parse(PayrollDetailReportType.class, name);
	}

	public static String getAllNames() {
		return valueList(PayrollDetailReportType.class);
	}
}
