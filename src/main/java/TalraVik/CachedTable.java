package TalraVik;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The table of the cache database that keeps a QuickBooks table's rows, under its name: AutoCache
 * writes the rows of every SELECT into it by key (new rows inserted, known ones updated), Offline
 * reads them back instead of asking QuickBooks. CacheMetadata keeps the tables and views there
 * too, in sys_tables and sys_views, and each table's columns in sys_tablecolumns_&lt;table&gt;.
 */
class CachedTable {
	TableSource source;
	private final DatabaseSession session;
	private final String name;
	private final List<String> keys = new ArrayList<String>();

	CachedTable(DatabaseSession session, String name, List<RSBItem> keyColumns) {
		this.session = session;
		this.name = name;
		for (RSBItem key : keyColumns)
			keys.add(key.getAttr("ColumnName").toLowerCase());
	}

	DatabaseSession getDialect() {
		return session;
	}

	String getTableName() {
		return name;
	}

	boolean isKey(String column) {
		return keys.contains(column.toLowerCase());
	}

	/**
	 * Writes the rows of the result by key; the table is made with the result's columns first.
	 */
	void write(ResultSet rows) throws Exception {
		if (!DatabaseUtil.tableExists(session, name)) {
			Vector columns = new Vector();
			for (int i = 1; i <= ResultSetUtils.getColumnCount(rows); i++)
				columns.add(ResultSetUtils.getColumnName(rows, i));
			DatabaseUtil.createTable(session, columns, name);
		}
		CacheStatements statements = new CacheStatements(this);
		try {
			while (rows.next()) {
				boolean known = false;
				PreparedStatement select = statements.prepareSelect(rows);
				if (select != null) {
					ResultSet found = bind(select, statements.getRows()).executeQuery();
					known = found.next();
					found.close();
				}
				PreparedStatement write = known ? statements.prepareUpdate(rows) : statements.prepareInsert(rows);
				// With only key columns the known row has nothing to update.
				if (!known || !statements.isSelectFallback())
					bind(write, statements.getRows()).executeUpdate();
			}
		} finally {
			statements.close();
		}
	}

	private static PreparedStatement bind(PreparedStatement statement, List<ParamValue> values) throws SQLException {
		for (int i = 0; i < values.size(); i++)
			statement.setObject(i + 1, values.get(i).value, values.get(i).type);
		return statement;
	}

	/**
	 * AutoCache: the rows of a SELECT on the table go into its cache table.
	 */
	static void store(DataProvider provider, String table, ResultSet rows) throws Exception {
		String target = target(provider);
		DatabaseSession session = null;
		try {
			session = DatabaseUtil.open(target);
			DatabaseUtil.configure(session);
		} catch (SQLException e) {
			if (session != null)
				DatabaseUtil.close(session);
			throw new SQLException("Cannot open the database connection.", "HY000", e);
		}
		try {
			new CachedTable(session, table, provider.getKeyColumns(table, MetadataQueryExecutor.SchemaKind.ADO_NET_SCHEMA)).write(rows);
		} finally {
			DatabaseUtil.close(session);
		}
	}

	/**
	 * Offline: the rows the cache keeps for the table (none when it keeps no table of that name).
	 */
	static List<RSBItem> load(DataProvider provider, String table) throws SQLException {
		final List<RSBItem> rows = new ArrayList<RSBItem>();
		try {
			CacheIO.loadCache(new OperationContext(null, null, new RSBCallback() {
				public void fireItem(RSBItem item) {
					rows.add(item);
				}
			}), target(provider), table);
		} catch (RSBException e) {
			throw new SQLException(e.getMessage(), "HY000", e);
		}
		return rows;
	}

	/**
	 * CacheMetadata: the metadata items (tables, or a table's columns) kept in the cache under
	 * cacheName; those of the catalog, kept there first, when the cache has none yet.
	 */
	static List<RSBItem> metadata(DataProvider provider, String cacheName, List<RSBItem> catalog) throws SQLException {
		List<RSBItem> items = load(provider, cacheName);
		if (items.isEmpty()) {
			Vector feed = new Vector(catalog);
			feed.add(0, new RSBItem());
			try {
				CacheIO.saveCache(null, feed, target(provider), cacheName);
			} catch (RSBException e) {
				throw new SQLException(e.getMessage(), "HY000", e);
			}
			items = catalog;
		}
		return items;
	}

	private static String target(DataProvider provider) throws SQLException {
		try {
			return DatabaseUtil.target(provider);
		} catch (ClassNotFoundException e) {
			throw new SQLException("Cannot find the jdbc driver " + e.getMessage() + ".", "HY000", e);
		}
	}
}
