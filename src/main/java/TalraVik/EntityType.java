/*
 * Holds the fixed set of values for the EntityTypeFilter name: All, which is also the default,
 * plus the four names built in the static block. Parsing and the value lists go through
 * NamedValue, keyed by this class.
 */
package TalraVik;

/**
 * The kinds of names a report can be limited to.
 */
public class EntityType extends NamedValue {
	public final static EntityType ALL = new EntityType("All");
	public final static EntityType DEFAULT = ALL;

	static {
		// Static initializers run in textual order, so ALL already exists here. Each name is
		// constructed once, and the object is not stored; the constructor call itself is what
		// matters. The list is split on commas, so no name may contain one.
		for (String value : "Customer,Employee,OtherName,Vendor".split(","))
			new EntityType(value);
	}

	private EntityType(String value) {
		super("EntityTypeFilter", value);
	}

	public static EntityType parse(String name) throws ConnectorException {
		return parse(EntityType.class, name);
	}

	public static String getValueList() {
		return valueList(EntityType.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
