package TalraVik;

/**
 * Receives the events of an XmlParser parse. Text between elements arrives as ignorable
 * whitespace, the text of an element as characters (UTF-8).
 */
public interface XmlHandler {
	public void fireCharacters(byte[] text);

	public void fireComment(String text);

	public void fireEndPrefixMapping(String prefix);

	public void fireError(int line, String message);

	public void fireEvalEntity(String entity, String[] value);

	public void fireIgnorableWhitespace(String text);

	public void fireMeta(String text);

	public void firePI(String text);

	public void fireSpecialSection(String sectionId, String text);

	public void fireStartPrefixMapping(String prefix, String uri);

	public void fireStartElement(String namespace, String element, String qName, boolean isEmpty);

	public void fireEndElement(String namespace, String element, String qName, boolean isEmpty);
}
