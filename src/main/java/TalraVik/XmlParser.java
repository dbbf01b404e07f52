/*
 * Wraps XmlNavigator so one parse can build a navigable document and, when a handler is set, first
 * stream SAX events to it. The Events class turns SAX callbacks into handler calls, merging text
 * runs and exposing each start element's attributes only during its call.
 */
package TalraVik;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import belvomex.quickbooks.RSBException;
import quickbookscore.XmlNavigator;

/**
 * Parses XML into a document walked by path (setXPath, getXText), and with a handler set also
 * hands its events to the handler; the attributes of the element being started are readable
 * while its event runs. Names are taken as written, prefixes included.
 */
public class XmlParser extends XmlNavigator {
	private XmlHandler handler;
	private boolean buildDom = true;
	/**
	 * Non-null only while a handler's fireStartElement runs; the attribute getters read it then
	 * and fall back otherwise.
	 */
	private Attributes attributes;

	public void setContext(XmlContext context) {
	}

	public void setBuildDom(boolean buildDom) {
		this.buildDom = buildDom;
	}

	/**
	 * The answers parsed carry no DTD: a parse checks that the XML is well formed.
	 */
	public void setValidate(boolean validate) {
	}

	public void setHandler(XmlHandler handler) {
		this.handler = handler;
	}

	public void parse(String xml) throws RSBException {
		if (handler != null) {
			try {
				SAXParserFactory f = SAXParserFactory.newInstance();
				// Any document with a DOCTYPE fails here and surfaces as a QbException; since the
				// throw comes before setInputData, the navigable document is not replaced.
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				f.newSAXParser().parse(new InputSource(new StringReader(xml)), new Events());
			} catch (Exception e) {
				throw new QbException("The XML could not be parsed: " + e.getMessage());
			}
		}
		if (buildDom)
			setInputData(xml);
	}

	public String getXText() {
		return getText();
	}

	/**
	 * Outside a start event this defers to XmlNavigator; inside one, a missing attribute gives
	 * empty text.
	 */
	public String getAttribute(String name) {
		if (attributes == null)
			return super.getAttribute(name);
		String value = attributes.getValue(name);
		return value == null ? "" : value;
	}

	public int getAttributeCount() {
		return attributes == null ? 0 : attributes.getLength();
	}

	public String getAttributeName(int i) {
		return attributes.getQName(i);
	}

	public String getAttributeValue(int i) {
		return attributes.getValue(i);
	}

	private class Events extends DefaultHandler {
		private final StringBuilder text = new StringBuilder();
		private boolean inLeaf;

		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			// Flushing first sends any text that came before this child ahead of the child's start
			// event.
			flush();
			inLeaf = true;
			attributes = attrs;
			try {
				// The local name is the part after the first colon, so qName "qb:Name" gives
				// "Name"; with no colon indexOf gives -1 and the whole name is kept.
				handler.fireStartElement(uri, qName.substring(qName.indexOf(':') + 1), qName, false);
			} finally {
				attributes = null;
			}
		}

		public void endElement(String uri, String localName, String qName) {
			// A leaf's text goes out as characters even when it is only whitespace, so "<Memo>
			// </Memo>" gives " "; text after a child goes through flush instead.
			if (inLeaf && text.length() > 0) {
				handler.fireCharacters(text.toString().getBytes(StandardCharsets.UTF_8));
				text.setLength(0);
			}
			flush();
			inLeaf = false;
			handler.fireEndElement(uri, qName.substring(qName.indexOf(':') + 1), qName, false);
		}

		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		public void processingInstruction(String target, String data) {
			handler.firePI(target);
		}

		private void flush() {
			if (text.length() > 0) {
				String s = text.toString();
				if (s.trim().isEmpty())
					handler.fireIgnorableWhitespace(s);
				else
					handler.fireCharacters(s.getBytes(StandardCharsets.UTF_8));
			}
			text.setLength(0);
		}
	}
}
