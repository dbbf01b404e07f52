package TalraVik;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBItem;

/**
 * One driver connection's settings and state. Setting names are case-insensitive: the driver sets
 * "OAuthClientID" and the operations read "oauthclientid".
 */
public class DataProvider {
	/**
	 * The "_connection" attribute that gives the merged settings as one connection string.
	 */
	public static final String EXTRA_ATTR = "_connectionstring";

	private static int connectionCount = 0;
	// The open providers by hashcode, for the operations that name their connection.
	private static final Map<String, WeakReference<DataProvider>> providers = new HashMap<String, WeakReference<DataProvider>>();

	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public String connectionString;
	public String connectionUrl;
	public String hashcode;
	public boolean licenseFlag;
	public int evaluationLimit;
	public ValueModes emptyValueModes;
	public ValueModes nullValueModes;
	/**
	 * Evaluates a WHERE without a row: only conditions on literals come out TRUE or FALSE.
	 */
	public EvaluationContext evaluationContext = new EvaluationContext(null, null);
	int updateCount = -1;
	List<RSBItem> outputItems = new ArrayList<RSBItem>();
	// The parameters of the statement running, for the SELECT an operation runs in it.
	List<ParamValue> params = new ArrayList<ParamValue>();
	private TableCatalog catalog;

	public DataProvider(String connectionString) throws Exception {
		this.connectionString = connectionString;
	}

	public void setProperty(String name, String value) {
		if (!names.containsKey(name))
			names.put(name, name);
		properties.put(name, value);
		catalog = null;
	}

	/**
	 * "connectionobject" is the provider's hashcode, by which the operations name it.
	 */
	public String getProperty(String name) {
		if (name.equalsIgnoreCase("connectionobject"))
			return hashcode;
		return properties.get(name);
	}

	/**
	 * A new list on every call, in the case the names were first set with.
	 */
	public List getPropertyNames() {
		return new ArrayList<String>(names.values());
	}

	/**
	 * Called once every setting is set: names the connection and reads the empty and null value
	 * modes.
	 */
	public void initialize() throws Exception {
		synchronized (DataProvider.class) {
			hashcode = "qbconn" + (++connectionCount) + "_" + Integer.toHexString(System.identityHashCode(this));
		}
		emptyValueModes = new ValueModes("emptyvalue");
		nullValueModes = new ValueModes("nullvalue");
	}

	/**
	 * The settings as one connection string; secret values are masked when hideSecrets is set.
	 */
	public String getExtraAttr(boolean hideSecrets) {
		StringBuilder sb = new StringBuilder();
		for (String name : names.values()) {
			String value = properties.get(name);
			if (value == null || value.length() == 0)
				continue;
			String lower = name.toLowerCase();
			if (hideSecrets && (lower.contains("password") || lower.contains("secret") || lower.contains("token")))
				value = "********";
			sb.append(sb.length() > 0 ? ";" : "").append(name).append("=\"").append(value).append("\"");
		}
		return sb.toString();
	}

	/**
	 * The file the driver was loaded from; its folder is the default Location.
	 */
	public String getFilePath() {
		try {
			return new File(DataProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * How empty or null values are read, updated and inserted, from the settings
	 * &lt;kind&gt;ReadMode, &lt;kind&gt;UpdateMode and &lt;kind&gt;InsertMode.
	 */
	public class ValueModes {
		private final String kind;

		ValueModes(String kind) {
			this.kind = kind;
		}

		public String getReadMode() {
			return getProperty(kind + "readmode");
		}

		public String getUpdateMode() {
			return getProperty(kind + "updatemode");
		}

		public String getInsertMode() {
			return getProperty(kind + "insertmode");
		}
	}

	/**
	 * The open provider with that hashcode, or null.
	 */
	public static DataProvider find(String hashcode) {
		synchronized (DataProvider.class) {
			WeakReference<DataProvider> ref = hashcode == null ? null : providers.get(hashcode);
			return ref == null ? null : ref.get();
		}
	}

	/**
	 * Makes the provider ready to run statements, once the licence check has passed: reads its
	 * table catalog and lets the operations find it by its hashcode.
	 */
	void open() throws Exception {
		getCatalog();
		synchronized (DataProvider.class) {
			providers.put(hashcode, new WeakReference<DataProvider>(this));
		}
	}

	void close() {
		// The Desktop schema closes the QuickBooks connections its searches left open for paging.
		if (hashcode != null && getSchema().equalsIgnoreCase("Desktop")) {
			try {
				ScriptSupport.runOperation(this, "quickbooksadoDesktopCloseConnection", new RSBItem(), null);
			} catch (Exception e) {
			}
		}
		synchronized (DataProvider.class) {
			providers.remove(hashcode);
		}
	}

	/**
	 * The rows the last statement changed, or -1 after a query.
	 */
	public int getUpdateCount() {
		return updateCount;
	}

	/**
	 * The items the last statement gave: the rows of a query, or what the operation of an INSERT,
	 * UPDATE, DELETE or EXEC returned.
	 */
	public List<RSBItem> getOutputItems() {
		return outputItems;
	}

	public String getSchema() {
		String schema = getProperty("Schema");
		return CommonUtils.isBlank(schema) ? "Desktop" : schema.trim();
	}

	TableCatalog getCatalog() throws Exception {
		if (catalog == null)
			catalog = TableCatalog.load(getSchema(), getProperty("Location"));
		return catalog;
	}

	/**
	 * The tables, or the one named; the Tables setting (a comma-separated list) limits them.
	 */
	public List<RSBItem> getTables(String name) throws Exception {
		return tables("TABLE", name);
	}

	public List<RSBItem> getViews(String name) throws Exception {
		return tables("VIEW", name);
	}

	private List<RSBItem> tables(String kind, String name) throws Exception {
		if (CommonUtils.parseBool(getProperty("CacheMetadata"), false)) {
			List<RSBItem> list = new ArrayList<RSBItem>();
			for (RSBItem t : CachedTable.metadata(this, "sys_" + kind.toLowerCase() + "s", catalogTables(kind, null)))
				if (CommonUtils.isEmpty(name) || t.getAttr("TableName").equalsIgnoreCase(name))
					list.add(t);
			return list;
		}
		return catalogTables(kind, name);
	}

	private List<RSBItem> catalogTables(String kind, String name) throws Exception {
		List<RSBItem> list = new ArrayList<RSBItem>();
		String allowed = getProperty("Tables");
		List<String> only = CommonUtils.isBlank(allowed) ? null : Arrays.asList(allowed.toLowerCase().replace(" ", "").split(","));
		for (TableCatalog.Entry e : getCatalog().list(kind, name)) {
			if (only != null && !only.contains(e.name.toLowerCase()))
				continue;
			RSBItem item = catalogItem();
			item.setAttr("TableName", e.name);
			item.setAttr("TableType", kind);
			item.setAttr("Description", e.inputs.getAttr("description"));
			list.add(item);
		}
		return list;
	}

	/**
	 * The table's (or view's) columns: for sys_tablecolumns (ADO_NET_SCHEMA), or as the adapter
	 * operations read them (SYS_SCRIPT_SCHEMA: columnname, datatype, isreadonly, iskey, islist,
	 * other:*). Empty for a table not in the catalog.
	 */
	public List<RSBItem> getColumns(String table, MetadataQueryExecutor.SchemaKind kind) throws Exception {
		if (kind == MetadataQueryExecutor.SchemaKind.ADO_NET_SCHEMA && CommonUtils.parseBool(getProperty("CacheMetadata"), false))
			return CachedTable.metadata(this, "sys_tablecolumns_" + table, columns(table, kind, false));
		return columns(table, kind, false);
	}

	/**
	 * The columns as the adapter operations read them (quickbooksadoGetTableColumns).
	 */
	public List<RSBItem> getScriptColumns(String table) throws Exception {
		return getColumns(table, MetadataQueryExecutor.SchemaKind.SYS_SCRIPT_SCHEMA);
	}

	/**
	 * Runs a SELECT for an operation (quickbooksadoGetData) on this connection, which a statement
	 * opened behind the licence check, with that statement's parameters, and pushes one item per
	 * row of its result.
	 */
	public void select(String sql, RSBContext context) throws Exception {
		if (find(hashcode) != this)
			throw ExceptionFactory.create(400, "The connection is not open.");
		ScriptSupport.writeResults(ScriptSupport.executeStatement(this, sql, params, ScriptSupport.TEXT), context);
	}

	public List<RSBItem> getKeyColumns(String table, MetadataQueryExecutor.SchemaKind kind) throws Exception {
		return columns(table, kind, true);
	}

	private List<RSBItem> columns(String table, MetadataQueryExecutor.SchemaKind kind, boolean keysOnly) throws Exception {
		List<RSBItem> list = new ArrayList<RSBItem>();
		TableCatalog.Entry e = getCatalog().find(table, false);
		if (e == null || getTables(e.name).isEmpty() && getViews(e.name).isEmpty())
			return list;
		int ordinal = 0;
		for (RSBItem c : getCatalog().columns(e)) {
			boolean key = CommonUtils.parseBool(c.getAttr("key"), false);
			if (keysOnly && !key)
				continue;
			RSBItem item;
			if (kind == MetadataQueryExecutor.SchemaKind.SYS_SCRIPT_SCHEMA) {
				item = new RSBItem();
				item.copyFrom(c);
				item.setAttr("name", null);
				item.setAttr("key", null);
				item.setAttr("readonly", null);
				item.setAttr("list", null);
				item.setAttr("columnname", c.getAttr("name"));
				item.setAttr("isreadonly", "" + CommonUtils.parseBool(c.getAttr("readonly"), false));
				item.setAttr("iskey", "" + key);
				item.setAttr("islist", "" + CommonUtils.parseBool(c.getAttr("list"), false));
				// The service names and types a column as the catalog does, unless it says otherwise.
				item.setAttr("other:selectname", CommonUtils.valueOrDefault(c.getAttr("other:selectname"), c.getAttr("name")));
				item.setAttr("other:datasourcedatatype", CommonUtils.valueOrDefault(c.getAttr("other:datasourcedatatype"), c.getAttr("datatype")));
			} else {
				item = catalogItem();
				item.setAttr("TableName", e.name);
				item.setAttr("ColumnName", c.getAttr("name"));
				if (!keysOnly) {
					item.setAttr("DataTypeName", c.getAttr("datatype"));
					item.setAttr("DataType", "" + ResultSet2.sqlType(c.getAttr("datatype").toLowerCase()));
					item.setAttr("IsReadOnly", "" + CommonUtils.parseBool(c.getAttr("readonly"), false));
					item.setAttr("Ordinal", "" + (++ordinal));
					item.setAttr("Description", c.getAttr("description"));
				}
				item.setAttr("IsKey", "" + key);
			}
			list.add(item);
		}
		return list;
	}

	public List<RSBItem> getProcedures(String name) throws Exception {
		List<RSBItem> list = new ArrayList<RSBItem>();
		for (TableCatalog.Entry e : getCatalog().list("PROCEDURE", name)) {
			RSBItem item = catalogItem();
			item.setAttr("ProcedureName", e.name);
			item.setAttr("Description", e.inputs.getAttr("description"));
			list.add(item);
		}
		return list;
	}

	public List<RSBItem> getProcedureParameters(String procedure) throws Exception {
		List<RSBItem> list = new ArrayList<RSBItem>();
		TableCatalog.Entry e = getCatalog().find(procedure, true);
		if (e == null)
			return list;
		int ordinal = 0;
		for (RSBItem c : getCatalog().columns(e)) {
			RSBItem item = catalogItem();
			item.setAttr("ProcedureName", e.name);
			item.setAttr("ColumnName", c.getAttr("name"));
			item.setAttr("Direction", "Input");
			item.setAttr("DataTypeName", c.getAttr("datatype"));
			item.setAttr("DataType", "" + ResultSet2.sqlType(c.getAttr("datatype").toLowerCase()));
			item.setAttr("IsRequired", "" + CommonUtils.parseBool(c.getAttr("required"), false));
			item.setAttr("Default", c.getAttr("default"));
			item.setAttr("Ordinal", "" + (++ordinal));
			item.setAttr("Description", c.getAttr("description"));
			list.add(item);
		}
		return list;
	}

	private RSBItem catalogItem() {
		RSBItem item = new RSBItem();
		item.setAttr("CatalogName", TableCatalog.CATALOG_NAME);
		item.setAttr("SchemaName", getSchema());
		return item;
	}
}
