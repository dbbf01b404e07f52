/*
 * Collects address parts in a map keyed by element name, filled by the setters or by scanning
 * existing XML with load, and writes them back with toXml as child elements in the order of its
 * field list. Subclasses pass a different field list, and only names on that list are ever loaded
 * or written, whatever else the map holds.
 */
package quickbookscore;

import java.util.LinkedHashMap;
import java.util.Map;

import TalraVik.CommonUtils;

/**
 * An address aggregate: Addr1..Addr5, City, State, PostalCode, Country, Note.
 */
public class AddressBuilder {
	/**
	 * Default element names, in the order toXml writes them; the setters store under these same
	 * keys.
	 */
	private static final String[] FIELDS = { "Addr1", "Addr2", "Addr3", "Addr4", "Addr5", "City", "State",
			"PostalCode", "Country", "Note" };

	/**
	 * Shared by load and toXml, so a name missing from this list is neither read nor written.
	 */
	private final String[] fields;
	protected final Map<String, String> values = new LinkedHashMap<>();

	public AddressBuilder() {
		this(FIELDS);
	}

	/**
	 * An aggregate of other fields, in their qbXML order.
	 */
	protected AddressBuilder(String... fields) {
		this.fields = fields;
	}

	/**
	 * Takes the fields of an existing address aggregate (XML).
	 */
	public void load(String xml) {
		// Only the first opening tag and first closing tag of each field are used, and the map is
		// not cleared, so fields absent from xml keep any value set before.
		for (String field : fields) {
			int start = xml.indexOf("<" + field + ">");
			int end = xml.indexOf("</" + field + ">");
			// Content starts after the opening tag, whose length is the name plus two for the
			// angle brackets: for "<City>abc</City>" start is 0, the content runs from 6 to end 9,
			// giving "abc". A closing tag before the opening one, or none at all, leaves the field
			// unset.
			if (start >= 0 && end > start)
				values.put(field, CommonUtils.xmlDecode(xml.substring(start + field.length() + 2, end)));
		}
	}

	public void setLine1(String value) {
		values.put("Addr1", value);
	}

	public void setLine2(String value) {
		values.put("Addr2", value);
	}

	public void setLine3(String value) {
		values.put("Addr3", value);
	}

	public void setLine4(String value) {
		values.put("Addr4", value);
	}

	public void setLine5(String value) {
		values.put("Addr5", value);
	}

	public void setCity(String value) {
		values.put("City", value);
	}

	public void setState(String value) {
		values.put("State", value);
	}

	public void setPostalCode(String value) {
		values.put("PostalCode", value);
	}

	public void setCountry(String value) {
		values.put("Country", value);
	}

	public void setNote(String value) {
		values.put("Note", value);
	}

	/**
	 * The fields in qbXML order; empty ones are left out.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder();
		for (String field : fields) {
			String value = values.get(field);
			// Null values and those CommonUtils.isEmpty treats as empty produce no element at all,
			// so setting a field empty removes it from the output.
			if (!CommonUtils.isEmpty(value))
				xml.append("<" + field + ">" + CommonUtils.xmlEncode(value) + "</" + field + ">");
		}
		return xml.toString();
	}

	public String getLine1() {
		return line("Addr1");
	}

	public String getLine2() {
		return line("Addr2");
	}

	public String getLine3() {
		return line("Addr3");
	}

	public String getLine4() {
		return line("Addr4");
	}

	/**
	 * Unset lines read as "" rather than null.
	 */
	private String line(String field) {
		String value = values.get(field);
		return value == null ? "" : value;
	}
}
