package TalraVik;

/**
 * A SummarizeBy value under the element name of its use (SummarizeRowsBy, SummarizeColumnsBy).
 * NONE, the default where no labels are asked for, leaves the element out.
 */
public class SummarizeElement extends ValueElement {
	SummarizeElement(SummarizeBy value, String elementName) {
		super(value, elementName);
	}

	public static String valueList() {
		return SummarizeBy.valueList();
	}

	public static String getAllNames() {
		return valueList();
	}

	public SummarizeBy getValue() {
		return (SummarizeBy) value;
	}

	public String defaultValue() {
		return value.defaultValue();
	}

	public void writeXml(StringBuffer buf) {
		if (value != SummarizeBy.NONE)
			super.writeXml(buf);
	}
}
