package TalraVik;

/**
 * Which rows or columns a report returns; the element using one names it.
 */
public class ReturnOption extends NamedValue {
	public final static ReturnOption ACTIVE = new ReturnOption("ActiveOnly");
	public final static ReturnOption DEFAULT = ACTIVE;

	static {
		for (String value : "NonZero,All".split(","))
			new ReturnOption(value);
	}

	private ReturnOption(String value) {
		super(null, value);
	}

	public static ReturnOption parse(String name) throws ConnectorException {
		return parse(ReturnOption.class, name);
	}

	public static String valueList() {
		return valueList(ReturnOption.class);
	}

	public static String getAllNames() {
		return valueList();
	}
}
