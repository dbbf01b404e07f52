/*
 * Holds the report date ranges as instances made once, when the class loads, each under the
 * element name ReportDateMacro. Parsing a name and listing the names go through the inherited
 * helpers, which are given this class.
 */
package TalraVik;

/**
 * The predefined date ranges of a report; the filter using one names its element.
 */
public class DateMacro extends NamedValue {
	public final static DateMacro ALL = new DateMacro("All");
	public final static DateMacro DEFAULT = ALL;

	static {
		// Runs after ALL is set, since static initializers run in text order; the instances made
		// here are held in no field of this class.
		for (String value : "Today,ThisWeek,ThisWeekToDate,ThisMonth,ThisMonthToDate,ThisCalendarQuarter,ThisCalendarQuarterToDate,ThisFiscalQuarter,ThisFiscalQuarterToDate,ThisCalendarYear,ThisCalendarYearToDate,ThisFiscalYear,ThisFiscalYearToDate,Yesterday,LastWeek,LastWeekToDate,LastMonth,LastMonthToDate,LastCalendarQuarter,LastCalendarQuarterToDate,LastFiscalQuarter,LastFiscalQuarterToDate,LastCalendarYear,LastCalendarYearToDate,LastFiscalYear,LastFiscalYearToDate,NextWeek,NextFourWeeks,NextMonth,NextCalendarQuarter,NextCalendarYear,NextFiscalQuarter,NextFiscalYear".split(","))
			new DateMacro(value);
	}

	private DateMacro(String value) {
		super("ReportDateMacro", value);
	}

	public static DateMacro parse(String name) throws ConnectorException {
		return parse(DateMacro.class, name);
	}

	public static String getValueList() {
		return valueList(DateMacro.class);
	}

	/**
	 * valueList and getAllNames both return exactly what getValueList does.
	 */
	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
