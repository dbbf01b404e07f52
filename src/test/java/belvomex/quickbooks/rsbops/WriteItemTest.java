/*
 * Tests the rsbWriteItem operation, which writes an item's attributes to the file named by its
 * file attribute, in the format named by its format attribute. item() builds the input: a name
 * holding an ampersand, which must read back unchanged, and two values set one after the other
 * under tag#. call() runs the operation through an OperationContext made with three nulls. The
 * checks show the repeated values written as repeated tag elements or a JSON array in the order
 * set, the file attribute left out of the XML, an existing file kept when overwrite is false, and
 * a missing file attribute refused.
 */
package belvomex.quickbooks.rsbops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

class WriteItemTest {
	@TempDir
	Path dir;

	private RSBItem item(File file, String format) {
		RSBItem item = new RSBItem();
		item.setAttr("file", file.getPath());
		item.setAttr("format", format);
		item.setAttr("name", "Acme & Sons");
		item.setAttr("tag#", "red");
		item.setAttr("tag#", "blue");
		return item;
	}

	private void call(RSBItem item) throws RSBException {
		new OperationContext(null, null, null).call("rsbWriteItem", item);
	}

	@Test
	void writesXmlAndJsonByName() throws Exception {
		File xml = dir.resolve("item.xml").toFile();
		call(item(xml, "XML"));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		assertEquals("Acme & Sons", root.getElementsByTagName("name").item(0).getTextContent());
		assertEquals(2, root.getElementsByTagName("tag").getLength());
		assertEquals("blue", root.getElementsByTagName("tag").item(1).getTextContent());
		assertEquals(0, root.getElementsByTagName("file").getLength());

		File json = dir.resolve("item.json").toFile();
		call(item(json, "JSON"));
		String text = Files.readString(json.toPath());
		assertTrue(text.contains("\"name\": \"Acme & Sons\""), text);
		assertTrue(text.contains("\"tag\": [\"red\", \"blue\"]"), text);
	}

	@Test
	void refusesAnExistingFileWithoutOverwrite() throws Exception {
		File file = dir.resolve("old.xml").toFile();
		Files.writeString(file.toPath(), "old");
		RSBItem item = item(file, "XML");
		item.setAttr("overwrite", "false");
		RSBException e = assertThrows(RSBException.class, () -> call(item));
		assertEquals("File exists and overwrite is set to false.", e.getMessage());
		assertEquals("old", Files.readString(file.toPath()));
		// A null overwrite does not forbid overwriting: the same item, otherwise unchanged, now
		// replaces the old text with the written XML.
		item.setAttr("overwrite", null);
		call(item);
		assertTrue(Files.readString(file.toPath()).contains("<name>"));
	}

	@Test
	void needsAFile() {
		RSBItem item = new RSBItem();
		item.setAttr("name", "x");
		RSBException e = assertThrows(RSBException.class, () -> call(item));
		assertEquals("The file name cannot be null.", e.getMessage());
	}
}
