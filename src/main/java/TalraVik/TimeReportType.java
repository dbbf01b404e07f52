/*
 * Defines the time report names, written under the TimeReportType element; ALL holds TimeByName,
 * and fromName looks a name up among the values created here.
 */
package TalraVik;

/**
 * The time reports.
 */
public class TimeReportType extends NamedValue {
	public final static TimeReportType ALL = new TimeReportType("TimeByName");

	static {
		for (String value : "TimeByItem,TimeByJobDetail,TimeByJobSummary".split(","))
			new TimeReportType(value);
	}

	private TimeReportType(String value) {
		super("TimeReportType", value);
	}

	public static TimeReportType fromName(String name) throws ConnectorException {
		return parse(TimeReportType.class, name);
	}

	public static String valueList() {
		return valueList(TimeReportType.class);
	}
}
