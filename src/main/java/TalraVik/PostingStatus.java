/*
 * Declares the posting-status filter values Either (the default), NonPosting and Posting, each
 * written as a ReportPostingStatusFilter element.
 */
package TalraVik;

/**
 * Whether a report covers posting transactions, non-posting ones or either.
 */
public class PostingStatus extends NamedValue {
	public final static PostingStatus ALL = new PostingStatus("Either");
	public final static PostingStatus DEFAULT = ALL;

	static {
		for (String value : "NonPosting,Posting".split(","))
			new PostingStatus(value);
	}

	private PostingStatus(String value) {
		super("ReportPostingStatusFilter", value);
	}

	/**
	 * Ignores case and surrounding spaces, so " posting " gives Posting; null or unknown text
	 * throws ConnectorException.
	 */
	public static PostingStatus parse(String name) throws ConnectorException {
		return parse(PostingStatus.class, name);
	}

	public static String getValueList() {
		return valueList(PostingStatus.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
