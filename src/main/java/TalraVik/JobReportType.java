/*
 * Holds the values for JobReportType: ITEM_ESTIMATES_VS_ACTUALS is made first and is the default,
 * the static block adds the rest, and fromValue parses by name.
 */
package TalraVik;

/**
 * The job reports.
 */
public class JobReportType extends NamedValue {
	public final static JobReportType ITEM_ESTIMATES_VS_ACTUALS = new JobReportType("ItemEstimatesVsActuals");
	public final static JobReportType DEFAULT = ITEM_ESTIMATES_VS_ACTUALS;

	static {
		// The instances are discarded, so only their constructor's effect keeps them.
		for (String value : "ItemProfitability,JobEstimatesVsActualsDetail,JobEstimatesVsActualsSummary,JobProfitabilityDetail,JobProfitabilitySummary".split(","))
			new JobReportType(value);
	}

	private JobReportType(String value) {
		super("JobReportType", value);
	}

	public static JobReportType fromValue(String name) throws ConnectorException {
		return parse(JobReportType.class, name);
	}

	public static String getAllNames() {
		return valueList(JobReportType.class);
	}
}
