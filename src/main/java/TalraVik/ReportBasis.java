/*
 * Defines the report basis values: None, which is also the default, plus Accrual and Cash, each
 * built under the element name ReportBasis and looked up by class through NamedValue's parse and
 * valueList.
 */
package TalraVik;

/**
 * The basis of a report; None leaves it to QuickBooks.
 */
public class ReportBasis extends NamedValue {
	public final static ReportBasis NONE = new ReportBasis("None");
	public final static ReportBasis DEFAULT = NONE;

	static {
		for (String value : "Accrual,Cash".split(","))
			new ReportBasis(value);
	}

	private ReportBasis(String value) {
		super("ReportBasis", value);
	}

	public static ReportBasis parse(String name) throws ConnectorException {
		return parse(ReportBasis.class, name);
	}

	public static String valueList() {
		return valueList(ReportBasis.class);
	}

	public static String getAllNames() {
		return valueList();
	}
}
