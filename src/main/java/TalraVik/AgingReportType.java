/*
 * Holds the aging report kinds under the element name AgingReportType; AP_AGING_DETAIL is built
 * first and is DEFAULT, the static block adds the other four names, and parse and getValueList
 * look them up by class.
 */
package TalraVik;

/**
 * The aging reports.
 */
public class AgingReportType extends NamedValue {
	public final static AgingReportType AP_AGING_DETAIL = new AgingReportType("APAgingDetail");
	public final static AgingReportType DEFAULT = AP_AGING_DETAIL;

	static {
		for (String value : "APAgingSummary,ARAgingDetail,ARAgingSummary,CollectionsReport".split(","))
			new AgingReportType(value);
	}

	private AgingReportType(String value) {
		super("AgingReportType", value);
	}

	public static AgingReportType parse(String name) throws ConnectorException {
		return parse(AgingReportType.class, name);
	}

	public static String getValueList() {
		return valueList(AgingReportType.class);
	}
}
