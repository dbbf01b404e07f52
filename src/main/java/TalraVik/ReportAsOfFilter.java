package TalraVik;

/**
 * The date a report request takes open balances as of.
 */
public class ReportAsOfFilter extends ValueElement {
	public ReportAsOfFilter(ReportAsOf asOf, String elementName) {
		super(asOf, elementName);
	}

	public void setAsOf(ReportAsOf asOf) {
		value = asOf;
	}
}
