package TalraVik;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import belvomex.quickbooks.RSBItem;

/**
 * What the "_query" item is worked out from: the query, its parameters, the table with its
 * columns, and the connection's settings (names ignoring case).
 */
public class QueryContext {
	public SelectStatement query;
	public List<ParamValue> params;
	/**
	 * The table's columns, as the operations read them (columnname, datatype, iskey, other:*...).
	 */
	public List<RSBItem> items;
	public Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public String insertSelect;
	private RSBItem table;

	public QueryContext(DataProvider provider, String tableName, SelectStatement query, List<ParamValue> params) throws Exception {
		this.query = query;
		this.params = params;
		for (Object name : provider.getPropertyNames())
			settings.put((String) name, provider.getProperty((String) name));
		items = provider.getColumns(tableName, MetadataQueryExecutor.SchemaKind.SYS_SCRIPT_SCHEMA);
		if (tableName != null) {
			table = new RSBItem();
			table.setAttr("tablename", tableName);
		}
	}

	/**
	 * The table the query is on (attribute tablename); required, a query without one fails.
	 */
	public RSBItem getTable(boolean required) throws Exception {
		if (table == null && required)
			throw ExceptionFactory.create(400, "The query names no table.");
		return table;
	}
}
