/*
 * Splits an entry at its first '='. The name is trimmed and matched case-insensitively, and the
 * value is kept as is, so "A = b=c" gives name A and value " b=c".
 */
package TalraVik;

/**
 * One config string: "Name=Value" sets a field, "Name" reads it.
 */
class ConfigEntry {
	private final String name;
	private final String value;

	ConfigEntry(String entry) {
		int eq = entry.indexOf('=');
		name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
		value = eq < 0 ? null : entry.substring(eq + 1);
	}

	boolean isField(String field) {
		return name.equalsIgnoreCase(field);
	}

	boolean isQuery() {
		return value == null;
	}

	String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return isQuery() ? name : name + "=" + value;
	}
}
