/*
 * Maps between the status codes 1 to 3 and their qbXML names; every other method here forwards to
 * parse or format.
 */
package quickbookscore;

/**
 * Billable status codes: 0 none, 1 Billable, 2 NotBillable, 3 HasBeenBilled.
 */
public class BillableStatus {
	private static final String[] NAMES = { "", "Billable", "NotBillable", "HasBeenBilled" };

	/**
	 * Trims and ignores case, so " billable " gives 1; null, blank or unknown names give 0, since
	 * slot 0 is never compared.
	 */
	public static int parse(String name) {
		for (int i = 1; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(name == null ? "" : name.trim()))
				return i;
		return 0;
	}

	public static String toName(int code) {
		return format(code);
	}

	public static int fromName(String name) {
		return parse(name);
	}

	public static int convert(String name) {
		return parse(name);
	}

	public static String convert(int code) {
		return toName(code);
	}

	public static int toQbValue(String name) {
		return parse(name);
	}

	public static String toQbValue(int code) {
		return toName(code);
	}

	/**
	 * Codes outside 1 to 3 yield "", which LineGroup then writes as no element.
	 */
	public static String format(int code) {
		return code > 0 && code < NAMES.length ? NAMES[code] : "";
	}
}
