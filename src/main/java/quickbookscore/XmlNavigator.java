/*
 * Parses an XML string into a DOM document and keeps a cursor, current, that setXPath moves and
 * the readers work from. setInputData must run first, because it replaces the document and puts
 * the cursor back at the document node. Lookups by name or position go through child, and text
 * reads go through text, which gives "" for any node that still holds elements. getValue alone
 * ignores the cursor and searches the whole document.
 */
package quickbookscore;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import TalraVik.QbException;
import belvomex.quickbooks.RSBException;

/**
 * Walks a parsed XML document by paths: "/A/B" from the top, "B" or "B[2]" (by name, from 1), "[2]"
 * (any element child, from 1) and ".." step from the current element; empty steps are skipped.
 */
public class XmlNavigator {
	/**
	 * Null until setInputData parses a string; a path with a leading slash starts from here.
	 */
	private Document doc;
	/**
	 * The cursor, which is the document node itself right after parsing; getXPath and
	 * getElementName treat that node as the top.
	 */
	private Node current;

	public void setBuildDom(boolean buildDom) {
	}

	public String config(String setting) {
		return "";
	}

	public void setInputData(String xml) throws RSBException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE is refused, so input with a document type declaration fails to parse and
			// comes back as a QbException.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			current = doc;
		} catch (Exception e) {
			throw new QbException("The XML could not be parsed: " + e.getMessage());
		}
	}

	public void setXPath(String path) throws RSBException {
		// A leading slash starts from the document node, otherwise the walk starts from the
		// cursor. split leaves an empty first step for "/A/B", and the loop skips it. Example:
		// "/A/B[2]" gives the steps "", "A" and "B[2]", so the walk is child(doc, "A", 1) and then
		// child(A, "B", 2).
		Node node = path.startsWith("/") ? doc : current;
		for (String step : path.split("/")) {
			// Once a step finds nothing, the node stays null and the rest of the steps are
			// skipped. The check after the loop then throws and leaves the cursor where it was.
			if (step.isEmpty() || node == null)
				continue;
			if (step.equals("..")) {
				// The document node's parent is null, so a ".." above the top fails the whole
				// path.
				node = node.getParentNode();
				continue;
			}
			String name = step;
			int n = 1;
			// A bracket gives a 1-based index and the name before it. "[3]" has an empty name,
			// which child takes as any element. The index must be a number followed by ']', or the
			// parse throws an unchecked exception.
			int b = step.indexOf('[');
			if (b >= 0) {
				name = step.substring(0, b);
				n = Integer.parseInt(step.substring(b + 1, step.indexOf(']')));
			}
			node = child(node, name, n);
		}
		if (node == null)
			throw new QbException("The XPath '" + path + "' does not match any element.");
		current = node;
	}

	/**
	 * At the top ("/") the path is the name of the document element, without a slash.
	 */
	public String getXPath() {
		// Below the top, the path is built by putting each ancestor's name in front, up to the
		// document, so B under A gives "/A/B".
		if (current == doc)
			return doc.getDocumentElement().getNodeName();
		String path = "";
		for (Node n = current; n != null && n != doc; n = n.getParentNode())
			path = "/" + n.getNodeName() + path;
		return path;
	}

	public String getElementName() {
		return current == doc ? "" : current.getNodeName();
	}

	public int getChildCount() {
		int count = 0;
		// Only element children count; text, comment and other nodes between them are skipped,
		// just as child skips them.
		for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				count++;
		return count;
	}

	public String getChildName(int i) {
		// The index here is 0-based and child's is 1-based, hence i + 1. i must be below
		// getChildCount(), or child returns null.
		return child(current, "", i + 1).getNodeName();
	}

	/**
	 * The text of a child that holds no elements, else "".
	 */
	public String getChildText(int i) {
		return text(child(current, "", i + 1));
	}

	public String getText() {
		return text(current);
	}

	public String getAttribute(String name) {
		// DOM's getAttribute gives "" for an attribute that is absent. The document node is not an
		// element, so it also gives "".
		return current instanceof Element ? ((Element) current).getAttribute(name) : "";
	}

	public int getAttributeCount() {
		// Only elements have an attribute map; the document node returns null here, hence 0.
		return current.getAttributes() == null ? 0 : current.getAttributes().getLength();
	}

	public String getAttributeName(int i) {
		return current.getAttributes().item(i).getNodeName();
	}

	public String getAttributeValue(int i) {
		return current.getAttributes().item(i).getNodeValue();
	}

	public String getXml() throws RSBException {
		try {
			// Serialises the cursor's subtree, which at the top is the whole document, with no XML
			// declaration in front.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(current), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new QbException(e);
		}
	}

	private static Node child(Node parent, String name, int n) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && (name.isEmpty() || c.getNodeName().equals(name)) && --n == 0)
				return c;
		return null;
	}

	private static String text(Node node) {
		if (node == null)
			return "";
		// Any element child means there is no plain text to give. Otherwise getTextContent joins
		// the node's text children.
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				return "";
		return node.getTextContent();
	}

	// A Ret read for one value

	public void parse(String xml) throws RSBException {
		setInputData(xml);
	}

	public void setText(String xml) throws RSBException {
		setInputData(xml);
	}

	public String setOption(String setting) {
		return config(setting);
	}

	public String addOption(String setting) {
		return config(setting);
	}

	/**
	 * The text of the first element of that name, "" where there is none.
	 */
	public String getValue(String name) {
		// Searches the whole document in document order, wherever the cursor is. Before any parse,
		// doc is null and the result is "".
		Node node = doc == null ? null : doc.getElementsByTagName(name).item(0);
		return text(node);
	}
}
