package TalraVik;

/**
 * How a report filter names its list elements: one ListID or FullName, a comma-separated list of them (LISTIDLIST, FULLNAMELIST), or one with its children.
 */
public class ListType extends NamedValue {
	public final static ListType LIST_ID = new ListType("ListID");
	public final static ListType DEFAULT = LIST_ID;

	static {
		for (String value : "FullName,ListIDList,FullNameList,ListIDWithChildren,FullNameWithChildren".split(","))
			new ListType(value);
	}

	private ListType(String value) {
		super(null, value);
	}

	public static ListType parse(String name) throws ConnectorException {
		return parse(ListType.class, name);
	}

	public static String getValueList() {
		return valueList(ListType.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
