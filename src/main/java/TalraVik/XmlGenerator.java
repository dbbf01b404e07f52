package TalraVik;

/**
 * Writes the elements of a request in order; an element with no content is not written.
 */
class XmlGenerator {
	private final StringBuilder xml = new StringBuilder();

	/**
	 * content is XML: encoded text or inner elements.
	 */
	void element(String name, String content) {
		if (!content.isEmpty())
			xml.append('<').append(name).append('>').append(content).append("</").append(name).append('>');
	}

	@Override
	public String toString() {
		return xml.toString();
	}
}
