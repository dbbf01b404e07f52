package TalraVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One value of a closed qbXML enumeration, written as <elementName>value</elementName>. Every
 * value made is kept under its class, so a class parses and lists its values by name.
 */
public class NamedValue {
	private static final Map<Class<?>, List<NamedValue>> VALUES = new HashMap<>();

	private final String elementName;
	private final String value;

	protected NamedValue(String elementName, String value) {
		this.elementName = elementName;
		this.value = value;
		synchronized (VALUES) {
			VALUES.computeIfAbsent(getClass(), c -> new ArrayList<>()).add(this);
		}
	}

	public String getName() {
		return value;
	}

	public String getValue() {
		return value;
	}

	public String defaultValue() {
		return value;
	}

	public void writeXml(StringBuffer buf) {
		writeXml(buf, elementName);
	}

	public void writeXml(StringBuffer buf, String element) {
		buf.append("<" + element + ">" + CommonUtils.xmlEncode(value) + "</" + element + ">");
	}

	public void appendXml(StringBuffer buf) {
		writeXml(buf);
	}

	public void appendRawXml(StringBuffer buf) {
		writeXml(buf);
	}

	/**
	 * The value of the class with this name, ignoring case.
	 */
	protected static <T extends NamedValue> T parse(Class<T> type, String name) throws ConnectorException {
		String typeName = type.getSimpleName();
		if (name == null)
			throw new ConnectorException("Parsing " + typeName + " error. The value cannot be null.");
		for (NamedValue v : values(type))
			if (v.value.equalsIgnoreCase(name.trim()))
				return type.cast(v);
		throw new ConnectorException("Parsing " + typeName + " error. The value[" + name
				+ "] is not recognized as a valid value. Valid values: " + valueList(type) + ".");
	}

	/**
	 * The names of the class's values upper-cased and comma-separated, as "ALL,SUMMARYONLY".
	 */
	protected static String valueList(Class<?> type) {
		StringBuilder names = new StringBuilder();
		for (NamedValue v : values(type))
			names.append(names.length() == 0 ? "" : ",").append(v.value.toUpperCase());
		return names.toString();
	}

	private static List<NamedValue> values(Class<?> type) {
		synchronized (VALUES) {
			return new ArrayList<>(VALUES.getOrDefault(type, new ArrayList<>()));
		}
	}
}
