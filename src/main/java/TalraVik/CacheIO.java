/*
 * Saves a vector of RSBItems to a SQLite file and loads it back into an OperationContext, using
 * DatabaseUtil and one DatabaseSession per public call. saveCache drops the target tables and
 * rebuilds them. Element 0 becomes the meta row, and the later elements become data rows whose
 * columns come from element 1. loadCache reads the meta row first and then the rows. Namespaces
 * travel through the namespace table as type/prefix/xnamespace rows. The private helpers share the
 * caller's session and each prepares its own statement, so one helper's query must be fully
 * consumed before the next prepare.
 */
package TalraVik;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * Stores a vector of RSBItems in a SQLite file. Element 0 becomes the single row of "meta",
 * and elements 1..n become rows of "data" or of a named table. Namespaces go in "namespace",
 * tagged with type "meta" or "item".
 */
class CacheIO {
	private static final String CACHE_ROOT = "rsb:cache";
	private static final String META = "meta";
	private static final String DATA = "data";
	private static final String NAMESPACE = "namespace";
	private static final String META_ELEMENT = "meta";
	private static final String ITEM = "item";
	private static final String TYPE = "type";
	private static final String PREFIX = "prefix";
	private static final String XNAMESPACE = "xnamespace";

	/**
	 * Opens and configures the file, fills the context's meta item when a meta table exists, then
	 * loads rows. The session is closed in the finally block even when reading fails, and SQL or
	 * driver errors become RSBExceptions.
	 */
	public static void loadCache(OperationContext requestContext, String filePath, String cacheName) throws RSBException {
		DatabaseSession databaseContext = null;
		try {
			databaseContext = DatabaseUtil.open(filePath);
			DatabaseUtil.configure(databaseContext);
			if (DatabaseUtil.tableExists(databaseContext, META)) {
				readMeta(databaseContext, requestContext);
			}
			// A named table that does not exist falls back to "data". If neither table exists,
			// only meta (if any) is loaded.
			if (cacheName != null && cacheName.length() > 0 && DatabaseUtil.tableExists(databaseContext, cacheName)) {
				CacheIO.readRows(databaseContext, requestContext, cacheName);
			} else if (DatabaseUtil.tableExists(databaseContext, DATA)) {
				readRows(databaseContext, requestContext, null);
			}
		} catch (SQLException sqle) {
			throw new RSBException("rsb:cache", "Cannot open the database connection.");
		} catch (ClassNotFoundException cnfe) {
			throw new RSBException("rsb:cache", "Cannot find the sqlite jdbc driver");
		} finally {
			DatabaseUtil.close(databaseContext);
		}
	}

	/**
	 * Does nothing when filePath is null or empty or when items is null or empty. With a
	 * cacheName, only that table is replaced: element 0 is not written as meta and no namespaces
	 * are stored. Without one, meta, data and namespace are all rebuilt.
	 */
	public static void saveCache(OperationContext requestContext, Vector items, String filePath, String cacheName) throws RSBException {
		if (filePath != null && filePath.length() > 0) {
			if (items != null && items.size() >= 1) {
				DatabaseSession database = null;
				try {
					database = DatabaseUtil.open(filePath);
					DatabaseUtil.configure(database);
					if (cacheName != null && cacheName.length() != 0) {
						DatabaseUtil.dropTable(database, cacheName);
						CacheIO.writeItems(database, items, cacheName);
						return;
					}
					// All three tables are dropped because writeAttributes only inserts, so old
					// namespace rows would otherwise pile up on each save.
					DatabaseUtil.dropTable(database, "meta");
					DatabaseUtil.dropTable(database, CacheIO.DATA);
					DatabaseUtil.dropTable(database, "namespace");
					CacheIO.writeRecord(database, (RSBItem) items.elementAt(0));
					CacheIO.writeItems(database, items, null);
					return;
				} catch (SQLException sqle) {
					throw new RSBException("rsb:cache", "Cannot open the database connection.");
				} catch (ClassNotFoundException cnfe) {
					throw new RSBException("rsb:cache", "Cannot find the sqlite jdbc driver");
				} finally {
					DatabaseUtil.close(database);
				}
			}

			return;
		}

		return;
	}

	/**
	 * Reads the namespace rows whose type column equals type and adds each prefix/xnamespace pair
	 * to bag. Other columns are ignored, and a column that is absent leaves null for that part of
	 * the pair.
	 */
	private static void writeNamespaces(DatabaseSession database, RSBItem bag, String type) throws RSBException {
		try {
			// The only callers pass the constants "item" or "meta" as type.
			database.prepare(DatabaseUtil.selectQuery(database, CacheIO.NAMESPACE, "type= '" + type + "'"));
			database.executeQuery();
			while (database.next()) {
				int columnCount = database.getColumnCount();
				String prefix = null;
				String namespaceUri = null;
				int i;
				for (i = 0; i < columnCount; ++i) {
					if (database.getColumnName(i).equals(CacheIO.PREFIX)) {
						prefix = database.getString(i);
						continue;
					} else if (database.getColumnName(i).equals(CacheIO.XNAMESPACE)) {
						namespaceUri = database.getString(i);
						continue;
					}
				}

				bag.addNamespace(prefix, namespaceUri);
			}
		} catch (SQLException sqle) {
			throw new RSBException("rsb:cache", "Cannot open the database connection.");
		}
	}

	/**
	 * Builds one item per row of tableName, or of "data" when tableName is null or empty. Each
	 * non-null column becomes an attribute, so null columns leave that attribute unset. Items are
	 * added to the context in row order.
	 */
	private static void readRows(DatabaseSession database, OperationContext requestContext, String tableName) throws RSBException {
		try {
			String query;
			if (tableName != null && tableName.length() > 0) {
				query = tableName;
			}
			else {
				query = DATA;
			}

			query = DatabaseUtil.selectQuery(database, query, null);
			boolean namespacesRead = false;
			// Read before the data query: it runs its own query on the same session.
			RSBItem namespaces = requestContext.createItem();
			if (DatabaseUtil.tableExists(database, NAMESPACE)) {
				CacheIO.writeNamespaces(database, namespaces, ITEM);
			}
			database.prepare(query);
			database.executeQuery();
			while (database.next()) {
				RSBItem item = requestContext.createItem();
				// Only the first row's item receives the stored item namespaces; later items get
				// none.
				if (!namespacesRead) {
					item.getNamespaces().putAll(namespaces.getNamespaces());

					namespacesRead = true;
				}

				int columnCount = database.getColumnCount();
				int i;
				for (i = 0; i < columnCount; ++i) {
					String value = database.getString(i);
					if (value != null) {
						item.setAttr(database.getColumnName(i), value);
					}
				}

				requestContext.addItem(item);
			}
		} catch (SQLException sqle) {
			throw new RSBException(CACHE_ROOT, "Cannot open the database connection.");
		}
	}

	/**
	 * Fills the context's existing meta item: first the namespaces of type "meta", then the
	 * columns of the first meta row. An empty table returns with only the namespaces set, and any
	 * extra rows are ignored.
	 */
	private static void readMeta(DatabaseSession database, OperationContext requestContext) throws RSBException {
		int i;
		String value;
		RSBItem meta = requestContext.getMeta();
		try {
			if (DatabaseUtil.tableExists(database, CacheIO.NAMESPACE)) {
				CacheIO.writeNamespaces(database, meta, META_ELEMENT);
			}

			database.prepare(DatabaseUtil.selectQuery(database, CacheIO.META, null));
			database.executeQuery();
			if (!database.next()) {
				return;
			}
			int columnCount = database.getColumnCount();
			for (i = 0; i < columnCount; ++i) {
				value = database.getString(i);
				if (value == null) {
					continue;
				}

				meta.setAttr(database.getColumnName(i), value);
			}
		} catch (SQLException sqle) {
			throw new RSBException(CACHE_ROOT, "Cannot open the database connection.");
		}
	}

	/**
	 * Writes each of bag's namespaces as one row of the namespace table tagged with type, creating
	 * the table on first use so that the meta and item calls can share it.
	 */
	private static void writeAttributes(DatabaseSession database, RSBItem bag, String type) throws RSBException {
		Vector columns = CacheIO.defaultNamespaceColumns();
		if (columns != null && (columns.size() > 0)) {
			try {
				if (!DatabaseUtil.tableExists(database, CacheIO.NAMESPACE)) {
					DatabaseUtil.createTable(database, columns, CacheIO.NAMESPACE);
				}

				database.prepare(DatabaseUtil.insertQuery(database, CacheIO.NAMESPACE, columns));
				Hashtable namespaces = bag.getNamespaces();
				Enumeration prefixes = namespaces.keys();
				while (prefixes.hasMoreElements()) {
					String prefix = (String)prefixes.nextElement();
					String namespaceUri = (String)namespaces.get(prefix);
					// Parameter order must match the column order of defaultNamespaceColumns:
					// type, prefix, xnamespace.
					database.addParameter(type);
					database.addParameter(prefix);
					database.addParameter(namespaceUri);
					database.executeUpdate();
				}
			} catch (SQLException sqle) {
				throw new RSBException(CACHE_ROOT, "Cannot open the database connection.");
			}
		}

	}

	/**
	 * Needs at least two elements because element 0 is the meta record and is skipped here.
	 * Columns come from element 1 alone, so an attribute that appears only on later items is not
	 * stored. Namespaces are saved from element 1 only, and only for the default table.
	 */
	private static void writeItems(DatabaseSession database, Vector items, String cacheName) throws RSBException {
		String tableName = cacheName == null || (cacheName.length() == 0) ? DATA : cacheName;
		if (items != null && (items.size() >= 2)) {
			RSBItem firstItem = (RSBItem) items.elementAt(1);
			Vector columnNames = CacheIO.getColumnNames(firstItem);
			if (columnNames != null && (columnNames.size() > 0)) {
				try {
					// The table is created without a drop, which relies on saveCache having
					// dropped it first.
					DatabaseUtil.createTable(database, columnNames, tableName);
					if (cacheName == null || (cacheName.length() == 0)) {
						CacheIO.writeAttributes(database, firstItem, ITEM);
					}

					database.prepare(DatabaseUtil.insertQuery(database, tableName, columnNames));
					int i = 1;
					while (i < items.size()) {
						CacheIO.writeValues(database, (RSBItem) items.elementAt(i), columnNames);
						database.executeUpdate();
						++i;
					}

					return;
				} catch (SQLException sqle) {
					throw new RSBException(CACHE_ROOT, "Cannot open the database connection.");
				}
			}

			return;
		}

		return;
	}

	/**
	 * Writes the meta item as the single meta row. It first stamps the caller's item with an
	 * rsb:cached_date attribute in GMT. An item with no attributes writes nothing, not even the
	 * timestamp.
	 */
	private static void writeRecord(DatabaseSession database, RSBItem meta) throws RSBException {
		Vector columnNames = CacheIO.getColumnNames(meta);
		if (columnNames != null && (columnNames.size() > 0)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			meta.setAttr("rsb:cached_date", dateFormat.format(new Date()));
			// The column list is recomputed so that it includes the newly added rsb:cached_date
			// column; the first list lacks it.
			Vector updatedColumnNames = CacheIO.getColumnNames(meta);
			try {
				DatabaseUtil.createTable(database, updatedColumnNames, META);
				CacheIO.writeAttributes(database, meta, META);
				database.prepare(DatabaseUtil.insertQuery(database, META, updatedColumnNames));
				CacheIO.writeValues(database, meta, updatedColumnNames);
				database.executeUpdate();
			} catch (SQLException sqle) {
				throw new RSBException(CACHE_ROOT, "Cannot open the database connection.");
			}

		}

	}

	private static Vector defaultNamespaceColumns() {
		Vector columns = new Vector();
		columns.add(CacheIO.TYPE);
		columns.add(CacheIO.PREFIX);
		columns.add(CacheIO.XNAMESPACE);
		return columns;
	}

	public static Vector getColumnNames(RSBItem bag) {
		return CacheIO.expandColumnNames(bag, true);
	}

	/**
	 * Lists the attribute names. When expandAttributes is true, a name that occurs n > 1 times is
	 * replaced in place by name#1..name#n. Example: attributes a, b, b give [a, b#1, b#2]. An
	 * exception while expanding a name is swallowed and that name stays as it is.
	 */
	public static Vector expandColumnNames(RSBItem bag, boolean expandAttributes) {
		Vector columnNames = new Vector(Arrays.asList(bag.listAttrs()));
		int i;
		for (i = 0; i < columnNames.size() && expandAttributes; ++i) {
			try {
				String name = (String)columnNames.get(i);

				// A repeated attribute becomes name#1, name#2, ...
				int count = bag.getAttrCount(name);
				if (count > 1) {
					columnNames.removeElementAt(i);
					int n = 1;
					int position = i;
					while (n <= count) {
						columnNames.insertElementAt(name + "#" + n, position);
						++n;
						++position;
					}

					// Skips past the inserted names so they are not examined again; the loop's ++i
					// then moves on to the next original name.
					i = position - 1;
				}
			} 
			catch (Exception ignored) {
			}
		}

		return columnNames;
	}

	public static void writeValues(DatabaseSession database, RSBItem bag, Vector columnNames) throws RSBException {
		CacheIO.writeValuesWithSeparator(database, bag, columnNames, ",");
	}

	/**
	 * Adds one parameter per column, in column order. A repeated attribute is joined into one
	 * value: values a and b give "a,b".
	 */
	public static void writeValuesWithSeparator(DatabaseSession databaseContext, RSBItem propertyBag, Vector columnNames, String separator) throws RSBException {
		int i;
		for (i = 0; i < columnNames.size(); ++i) {
			String columnName = (String)columnNames.elementAt(i);
			int count = propertyBag.getAttrCount(columnName);
			String value = "";
			if (count <= 1) {
				value = propertyBag.getAttr(columnName);
			} else {
				int j;
				for (j = 0; j < count; ++j) {
					if (j > 0) {
						value = value + separator;
					}
					value = value + propertyBag.getAttr(columnName, j);
				}
			}

			// One parameter is added per column, so the count matches the insert statement
			// prepared with the same column list.
			databaseContext.addParameter((Object) value);
		}
	}
}
