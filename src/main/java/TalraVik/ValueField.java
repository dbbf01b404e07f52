package TalraVik;

/**
 * One element of a request holding a value; an empty one is not written.
 */
class ValueField implements SectionWriter {
	private final String name;
	private String text = "";

	ValueField(String name) {
		this.name = name;
	}

	String getText() {
		return text;
	}

	void setText(String text) {
		this.text = text == null ? "" : text;
	}

	@Override
	public void write(XmlGenerator generator) {
		generator.element(name, CommonUtils.xmlEncode(text));
	}
}
