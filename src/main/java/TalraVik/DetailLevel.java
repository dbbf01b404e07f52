/*
 * The report detail levels, each written as a ReportDetailLevelFilter element; parsing and listing
 * go through NamedValue's per-class registry, with All as the default.
 */
package TalraVik;

/**
 * The level of detail of a report.
 */
public class DetailLevel extends NamedValue {
	public final static DetailLevel ALL = new DetailLevel("All");
	public final static DetailLevel DEFAULT = ALL;

	static {
		// Each constructed value registers itself, so valueList gives
		// "ALL,ALLEXCEPTSUMMARY,SUMMARYONLY".
		for (String value : "AllExceptSummary,SummaryOnly".split(","))
			new DetailLevel(value);
	}

	private DetailLevel(String value) {
		super("ReportDetailLevelFilter", value);
	}

	public static DetailLevel parse(String name) throws ConnectorException {
		return parse(DetailLevel.class, name);
	}

	public static String getValueList() {
		return valueList(DetailLevel.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
