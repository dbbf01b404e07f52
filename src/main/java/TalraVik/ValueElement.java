package TalraVik;

/**
 * One element of a report request holding an enumerated value, under the element name given.
 */
public class ValueElement {
	private final String elementName;
	protected NamedValue value;

	public ValueElement(NamedValue value, String elementName) {
		this.value = value;
		this.elementName = elementName;
	}

	public void writeXml(StringBuffer buf) {
		value.writeXml(buf, elementName);
	}
}
