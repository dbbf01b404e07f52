/*
 * Defines the year kinds a report can use: FiscalYear, which is also the default, plus
 * CalendarYear and TaxYear, each built under the element name ReportCalendar and looked up by
 * class through NamedValue's parse and valueList.
 */
package TalraVik;

/**
 * The kind of year a report uses.
 */
public class ReportCalendar extends NamedValue {
	public final static ReportCalendar FISCAL = new ReportCalendar("FiscalYear");
	public final static ReportCalendar DEFAULT = FISCAL;

	static {
		for (String value : "CalendarYear,TaxYear".split(","))
			new ReportCalendar(value);
	}

	private ReportCalendar(String value) {
		super("ReportCalendar", value);
	}

	public static ReportCalendar parse(String name) throws ConnectorException {
		return parse(ReportCalendar.class, name);
	}

	public static String valueList() {
		return valueList(ReportCalendar.class);
	}

	public static String getAllNames() {
		return valueList();
	}
}
