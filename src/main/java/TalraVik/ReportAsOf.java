package TalraVik;

/**
 * The date open balances are reported as of; the filter using one names its element.
 */
public class ReportAsOf extends NamedValue {
	public final static ReportAsOf REPORT_END_DATE = new ReportAsOf("ReportEndDate");
	public final static ReportAsOf DEFAULT = REPORT_END_DATE;

	static {
		for (String value : "Today".split(","))
			new ReportAsOf(value);
	}

	private ReportAsOf(String value) {
		super(null, value);
	}

	public static ReportAsOf parse(String name) throws ConnectorException {
		return parse(ReportAsOf.class, name);
	}

	public static String getValueList() {
		return valueList(ReportAsOf.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
