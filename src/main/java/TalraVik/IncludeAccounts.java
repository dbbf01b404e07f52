/*
 * Holds the two values of IncludeAccounts: All, which is also the default, and InUse, built in the
 * static block. parse, valueList and getAllNames resolve through NamedValue by this class.
 */
package TalraVik;

/**
 * Whether a report shows all accounts or those in use.
 */
public class IncludeAccounts extends NamedValue {
	public final static IncludeAccounts ALL = new IncludeAccounts("All");
	public final static IncludeAccounts DEFAULT = ALL;

	static {
		for (String value : "InUse".split(","))
			new IncludeAccounts(value);
	}

	private IncludeAccounts(String value) {
		super("IncludeAccounts", value);
	}

	public static IncludeAccounts parse(String name) throws ConnectorException {
		return parse(IncludeAccounts.class, name);
	}

	public static String valueList() {
		return valueList(IncludeAccounts.class);
	}

	public static String getAllNames() {
		return valueList();
	}
}
