/*
 * Keeps a report's date range as two trimmed ends and writes it as one element, with a child
 * element for each end that is not empty.
 */
package TalraVik;

/**
 * A date range "from:to" of a report request; either end may be left empty.
 */
public class DateRangeFilter {
	private final String elementName;
	private final String fromElement;
	private final String toElement;
	private String from = "";
	private String to = "";

	public DateRangeFilter(String elementName, String fromElement, String toElement) {
		this.elementName = elementName;
		this.fromElement = fromElement;
		this.toElement = toElement;
	}

	public void setRange(String range) {
		// Splits at the first colon: "A : B" gives "A" and "B", "A" alone gives an empty end, and
		// ":B" an empty start; a null range throws.
		int colon = range.indexOf(':');
		from = (colon < 0 ? range : range.substring(0, colon)).trim();
		to = colon < 0 ? "" : range.substring(colon + 1).trim();
	}

	public boolean hasRange() {
		return !from.isEmpty() || !to.isEmpty();
	}

	/**
	 * When both ends are empty the bare outer element is still written, so callers check hasRange
	 * first.
	 */
	public void writeXml(StringBuffer buf) {
		buf.append("<" + elementName + ">");
		if (!from.isEmpty())
			buf.append("<" + fromElement + ">" + CommonUtils.xmlEncode(from) + "</" + fromElement + ">");
		if (!to.isEmpty())
			buf.append("<" + toElement + ">" + CommonUtils.xmlEncode(to) + "</" + toElement + ">");
		buf.append("</" + elementName + ">");
	}
}
