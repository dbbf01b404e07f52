/*
 * Presents a list of item rows as a JDBC ResultSet that is also its own ResultSetMetaData, with
 * column names and lowercased type names kept in two parallel lists. The constructor fixes the
 * first columns, and select and limitRows then filter, order, page and rename in place. They
 * replace the row list and, for select, the columns, but do not reset the cursor, so they belong
 * before the first next. Reads go through check, which needs an open set positioned on a row.
 * Every typed getter starts from getString, which fetches the text by column name from the current
 * item, so wasNull follows whichever getter ran last. Only forward reading is supported; moving,
 * updating, streams and calendar-based reads throw SQLFeatureNotSupportedException.
 */
package TalraVik;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * A read-only, forward-only result over rows of items. Its columns come from column-metadata
 * items (ColumnName, and DataTypeName or DataType as a name: string, int, long, double, decimal,
 * boolean, date, datetime, time), or else from the rows' own attributes. It is its own metadata.
 * In an evaluation (evaluationLimit &gt; 0) at most that many rows are given.
 */
public class ResultSet2 implements ResultSet, ResultSetMetaData {
	/**
	 * The items the getters read from; each column's value is looked up on the current item by the
	 * column's name, so select writes aliased values onto these same items.
	 */
	protected List<RSBItem> rows;
	/**
	 * Kept parallel to types, so names.get(i) and types.get(i) describe the same column: addColumn
	 * adds to both, and select clears both together.
	 */
	protected final List<String> names = new ArrayList<String>();
	/**
	 * Lowercased type names, 'string' when none was given; sqlType maps them to java.sql.Types
	 * codes.
	 */
	protected final List<String> types = new ArrayList<String>();
	/**
	 * The cursor: -1 before the first next, then an index into rows, stopping at rows.size() once
	 * past the end.
	 */
	private int row = -1;
	/**
	 * Whether the last getString returned null; every typed getter goes through getString, so this
	 * answers wasNull for all of them.
	 */
	private boolean lastNull;
	/**
	 * Set by close; check and next refuse a closed set, while metadata and position calls still
	 * answer after closing.
	 */
	private boolean closed;

	/**
	 * A null row list becomes empty. With column items, each gives one column in their order,
	 * typed by DataTypeName, else DataType, else 'string'. Without them, the columns are every
	 * attribute name seen across the rows, all typed 'string'.
	 */
	public ResultSet2(List<RSBItem> rows, List<RSBItem> columns, DataProvider provider) {
		this.rows = rows == null ? new ArrayList<RSBItem>() : rows;
		if (columns != null) {
			for (RSBItem c : columns) {
				String type = c.getAttr("DataTypeName");
				addColumn(c.getAttr("ColumnName"), type != null ? type : c.getAttr("DataType"));
			}
		} else {
			// Keyed by the lowercased name, so the first spelling met wins, later case variants
			// are dropped, and columns keep the order of first appearance.
			Map<String, String> seen = new LinkedHashMap<String, String>();
			// Without the namespace prefix an operation gave them (qb:name is column name).
			for (RSBItem r : this.rows) {
				for (String name : r.listAttrs()) {
					// Drops everything up to the first colon; with no colon indexOf gives -1 and
					// the whole name stays. E.g. 'qb:Amount' in one row and 'amount' in a later
					// row yield one column, Amount.
					name = name.substring(name.indexOf(':') + 1);
					if (!seen.containsKey(name.toLowerCase()))
						seen.put(name.toLowerCase(), name);
				}
			}
			for (String name : seen.values())
				addColumn(name, "string");
		}
	}

	/**
	 * Applies a query to the rows: keeps those its WHERE does not rule out, sorts them, skips the
	 * OFFSET, keeps the LIMIT and gives the select list's columns, under their aliases.
	 */
	ResultSet2 select(SelectStatement query, List<ParamValue> params) throws SQLException {
		// The select list's values go on the rows under their aliases first, so the WHERE and
		// ORDER BY can name them too.
		List<String> known = new ArrayList<String>(names);
		// The type of each select-list entry, saved before the columns are replaced at the end:
		// the source column's type, or 'string' for a fixed value.
		List<String> columnTypes = new ArrayList<String>();
		for (ColumnMapping c : query.columns) {
			// Targets are looked up case-insensitively among the original columns only, so one
			// entry's alias can't be another entry's source. A missing target is an error with SQL
			// state 42000 and code 400.
			int i = c instanceof FixedMapping ? -1 : indexOf(names, c.target);
			if (i < 0 && !(c instanceof FixedMapping))
				throw new SQLException("There is no column " + c.target + " in " + query.from + ".", "42000", 400);
			columnTypes.add(i < 0 ? "string" : types.get(i));
			// Copies only when needed: for a fixed value, or for an alias that differs from the
			// column name beyond case. E.g. Amount AS Total sets a Total attribute on every row
			// from Amount, while Amount AS amount copies nothing.
			if (i < 0 || !c.source.equalsIgnoreCase(names.get(i))) {
				for (RSBItem r : rows)
					r.setAttr(c.source, i < 0 ? ((FixedMapping) c).value : EvaluationContext.columnValue(r, names.get(i)));
				// Adding the alias to known lets WHERE and ORDER BY name it; known may hold a name
				// twice, and lookups take the first.
				known.add(c.source);
			}
		}
		List<RSBItem> kept = new ArrayList<RSBItem>();
		for (RSBItem r : rows) {
			// A row is dropped only when WHERE evaluates to exactly Boolean.FALSE; a null or any
			// other result keeps it, as does having no WHERE.
			if (query.where == null || !Boolean.FALSE.equals(query.where.evaluate(new EvaluationContext(r, params, known))))
				kept.add(r);
		}
		// Sorting stably by the last key first orders by all of them.
		List<OrderByItem> orderBy = new ArrayList<OrderByItem>(query.ordering.orderBy);
		java.util.Collections.reverse(orderBy);
		for (OrderByItem order : orderBy) {
			// ORDER BY keys are looked up in known, so select-list aliases work; an unknown key
			// throws like a missing select-list column.
			final int i = indexOf(known, order.column);
			if (i < 0)
				throw new SQLException("There is no column " + order.column + " in " + query.from + ".", "42000", 400);
			final String column = known.get(i);
			// Multiplying by -1 flips the whole comparison, nulls included, so nulls come first
			// ascending and last descending.
			final int sign = order.order == SortOrder.Desc ? -1 : 1;
			// ArrayList.sort is stable, which the reverse-order passes rely on. E.g. ORDER BY A, B
			// DESC runs the B DESC pass first, then the A pass, leaving rows with equal A in
			// descending B order.
			kept.sort(new java.util.Comparator<RSBItem>() {
				public int compare(RSBItem a, RSBItem b) {
					String x = EvaluationContext.columnValue(a, column), y = EvaluationContext.columnValue(b, column);
					return sign * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : EvaluationContext.compare(x, y));
				}
			});
		}
		// The offset is clamped into 0..size, and a negative limit means no limit. E.g. 10 kept
		// rows with OFFSET 8 LIMIT 5 give from 8 and to min(10, 13) = 10, so two rows; OFFSET 20
		// gives from = to = 10, so no rows.
		int from = Math.min(kept.size(), Math.max(0, query.offset));
		int to = query.limit < 0 ? kept.size() : Math.min(kept.size(), from + query.limit);
		// Copied, since subList is only a view backed by kept.
		rows = new ArrayList<RSBItem>(kept.subList(from, to));
		// With an empty select list the original columns stay. Otherwise the columns become the
		// aliases in select-list order with their saved types, and they read through the
		// attributes set above or through attributes already named that way.
		if (!query.columns.isEmpty()) {
			names.clear();
			types.clear();
			for (int i = 0; i < query.columns.size(); i++)
				addColumn(query.columns.get(i).source, columnTypes.get(i));
		}
		// Returns this same object, changed in place; the cursor is not reset.
		return this;
	}

	/**
	 * A case-insensitive search that gives the first match's index, or -1.
	 */
	private static int indexOf(List<String> names, String name) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/**
	 * Keeps at most max rows (all when max is 0 or less).
	 */
	ResultSet2 limitRows(int max) {
		// E.g. 5 rows keep the first 3 when max is 3, and stay as they are when max is 0 or 8.
		if (max > 0 && rows.size() > max)
			rows = new ArrayList<RSBItem>(rows.subList(0, max));
		return this;
	}

	protected void addColumn(String name, String type) {
		names.add(name);
		// Lowercasing here lets sqlType and isCurrency compare against lowercase literals, e.g.
		// 'Decimal' becomes 'decimal' and maps to DECIMAL.
		types.add(type == null ? "string" : type.toLowerCase());
	}

	/**
	 * Maps a lowercased type name to a java.sql.Types code; 'string' and any unlisted name fall
	 * through to VARCHAR, so a misspelled type name reads as text rather than failing.
	 */
	static int sqlType(String type) {
		if (type.equals("int") || type.equals("integer"))
			return Types.INTEGER;
		if (type.equals("long") || type.equals("bigint"))
			return Types.BIGINT;
		if (type.equals("double") || type.equals("float") || type.equals("real"))
			return Types.DOUBLE;
		if (type.equals("decimal") || type.equals("money") || type.equals("numeric"))
			return Types.DECIMAL;
		if (type.equals("bool") || type.equals("boolean"))
			return Types.BOOLEAN;
		if (type.equals("date"))
			return Types.DATE;
		if (type.equals("datetime") || type.equals("timestamp"))
			return Types.TIMESTAMP;
		if (type.equals("time"))
			return Types.TIME;
		return Types.VARCHAR;
	}

	private void check(int column) throws SQLException {
		// The checks run in this order, so a closed set reports being closed even when the cursor
		// or column is also bad.
		if (closed)
			throw new SQLException("The result set is closed.");
		if (row < 0 || row >= rows.size())
			throw new SQLException("The result set is not on a row.");
		// Column numbers are 1-based, running from 1 to the column count.
		if (column < 1 || column > names.size())
			throw new SQLException("There is no column " + column + ".");
	}

	public boolean next() throws SQLException {
		if (closed)
			throw new SQLException("The result set is closed.");
		// Stops advancing at rows.size(), so calls past the end keep returning false without
		// moving further. E.g. with 2 rows the calls return true, true, false, false.
		if (row < rows.size())
			row++;
		return row < rows.size();
	}

	public void close() throws SQLException {
		// Only marks the set closed; the rows and columns are kept.
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		return lastNull;
	}

	/**
	 * Case-insensitive, the first match wins, and the result is 1-based.
	 */
	public int findColumn(String label) throws SQLException {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(label))
				return i + 1;
		throw new SQLException("There is no column " + label + ".");
	}

	public String getString(int column) throws SQLException {
		check(column);
		// The value is fetched by column name from the current item, which is how the aliased
		// attributes written by select are reached.
		String value = EvaluationContext.columnValue(rows.get(row), names.get(column - 1));
		lastNull = value == null;
		return value;
	}

	public Object getObject(int column) throws SQLException {
		String value = getString(column);
		if (value == null)
			return null;
		try {
			// Converts by the declared type; numbers and times are trimmed first, while dates go
			// to DateValue.parse untrimmed.
			switch (sqlType(types.get(column - 1))) {
			case Types.INTEGER:
				return Integer.valueOf(value.trim());
			case Types.BIGINT:
				return Long.valueOf(value.trim());
			case Types.DOUBLE:
				return Double.valueOf(value.trim());
			case Types.DECIMAL:
				return new BigDecimal(value.trim());
			case Types.BOOLEAN:
				return CommonUtils.parseBool(value, false);
			case Types.DATE:
				return new Date(DateValue.parse(value).toDate().getTime());
			case Types.TIMESTAMP:
				return new Timestamp(DateValue.parse(value).toDate().getTime());
			case Types.TIME:
				// Time.valueOf accepts only hh:mm:ss text, so a full date-time in a time column
				// fails here.
				return Time.valueOf(value.trim());
			default:
				return value;
			}
		} catch (RSBException | IllegalArgumentException e) {
			throw new SQLException("The value '" + value + "' of column " + names.get(column - 1) + " is not a valid " + types.get(column - 1) + ".");
		}
	}

	/**
	 * Reads the numeric text as a BigDecimal. A null value gives 0, boxed as an Integer, which is
	 * what the primitive getters then return for SQL NULL, with wasNull set.
	 */
	private Number getNumber(int column) throws SQLException {
		String value = getString(column);
		try {
			return value == null ? 0 : new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("The value '" + value + "' of column " + names.get(column - 1) + " is not a number.");
		}
	}

	public boolean getBoolean(int column) throws SQLException {
		return CommonUtils.parseBool(getString(column), false);
	}

	public byte getByte(int column) throws SQLException {
		// Narrowing drops the fraction and keeps only the low-order bits, e.g. '2.9' gives 2 and
		// '300' gives 44; getShort, getInt and getLong narrow the same way.
		return getNumber(column).byteValue();
	}

	public short getShort(int column) throws SQLException {
		return getNumber(column).shortValue();
	}

	public int getInt(int column) throws SQLException {
		return getNumber(column).intValue();
	}

	public long getLong(int column) throws SQLException {
		return getNumber(column).longValue();
	}

	public float getFloat(int column) throws SQLException {
		return getNumber(column).floatValue();
	}

	public double getDouble(int column) throws SQLException {
		return getNumber(column).doubleValue();
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		// Null is answered before getNumber is called, so the cast only meets getNumber's
		// BigDecimal branch; the text is read twice.
		return getString(column) == null ? null : (BigDecimal) getNumber(column);
	}

	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(column);
		// ROUND_HALF_UP rounds halves away from zero, e.g. '2.345' with scale 2 gives 2.35 and
		// '-2.345' gives -2.35.
		return value == null ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int column) throws SQLException {
		String value = getString(column);
		// Returns the text's UTF-8 encoding.
		return value == null ? null : value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private java.util.Date getDateValue(int column) throws SQLException {
		String value = getString(column);
		try {
			// DateValue.parse errors become SQLExceptions carrying its message; getDate, getTime
			// and getTimestamp all wrap the instant this returns.
			return value == null ? null : DateValue.parse(value).toDate();
		} catch (RSBException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public Date getDate(int column) throws SQLException {
		java.util.Date d = getDateValue(column);
		return d == null ? null : new Date(d.getTime());
	}

	public Time getTime(int column) throws SQLException {
		java.util.Date d = getDateValue(column);
		// Keeps the whole instant's milliseconds, date part included; nothing is cut down to a
		// time of day.
		return d == null ? null : new Time(d.getTime());
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		java.util.Date d = getDateValue(column);
		return d == null ? null : new Timestamp(d.getTime());
	}

	public String getString(String label) throws SQLException {
		// Each label overload resolves the label through findColumn first, so an unknown label
		// throws before the row is read.
		return getString(findColumn(label));
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}

	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
		return getBigDecimal(findColumn(label), scale);
	}

	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}

	public Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}

	public Time getTime(String label) throws SQLException {
		return getTime(findColumn(label));
	}

	public Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	public <T> T getObject(int column, Class<T> type) throws SQLException {
		// A String request returns the raw text. Any other type must match getObject's conversion
		// exactly, e.g. an int column gives an Integer, so asking for Long throws.
		Object value = type == String.class ? getString(column) : getObject(column);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw new SQLException("Column " + names.get(column - 1) + " can't be read as " + type.getName() + ".");
	}

	public <T> T getObject(String label, Class<T> type) throws SQLException {
		return getObject(findColumn(label), type);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// This object answers the metadata calls itself, so the metadata reflects any later
		// select.
		return this;
	}

	public int getRow() throws SQLException {
		// 1-based while on a row; 0 before the first next and after the end.
		return row >= 0 && row < rows.size() ? row + 1 : 0;
	}

	public boolean isBeforeFirst() throws SQLException {
		// An empty set is never before the first row, and never after the last row either.
		return row < 0 && rows.size() > 0;
	}

	public boolean isAfterLast() throws SQLException {
		return row >= rows.size() && rows.size() > 0;
	}

	public boolean isFirst() throws SQLException {
		return row == 0 && rows.size() > 0;
	}

	public boolean isLast() throws SQLException {
		return row == rows.size() - 1;
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public void setFetchDirection(int direction) throws SQLException {
		// Only forward fetching is accepted; any other direction throws.
		if (direction != FETCH_FORWARD)
			throw unsupported();
	}

	public int getFetchSize() throws SQLException {
		return 0;
	}

	/**
	 * The hint is ignored, since all rows are already in the list.
	 */
	public void setFetchSize(int rows) throws SQLException {
	}

	public Statement getStatement() throws SQLException {
		return null;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String getCursorName() throws SQLException {
		throw unsupported();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping works only to types this object already implements, such as ResultSet or
		// ResultSetMetaData.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName() + ".");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// ResultSetMetaData

	public int getColumnCount() throws SQLException {
		return names.size();
	}

	public String getColumnName(int column) throws SQLException {
		// The name and the label are the same; after select, both are the alias.
		return names.get(column - 1);
	}

	public String getColumnLabel(int column) throws SQLException {
		return names.get(column - 1);
	}

	public int getColumnType(int column) throws SQLException {
		return sqlType(types.get(column - 1));
	}

	public String getColumnTypeName(int column) throws SQLException {
		// Returns the stored lowercased name, e.g. 'datetime' while getColumnType gives TIMESTAMP.
		return types.get(column - 1);
	}

	public String getColumnClassName(int column) throws SQLException {
		// Matches the classes getObject returns for each type, with String for VARCHAR.
		switch (getColumnType(column)) {
		case Types.INTEGER:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.DOUBLE:
			return Double.class.getName();
		case Types.DECIMAL:
			return BigDecimal.class.getName();
		case Types.BOOLEAN:
			return Boolean.class.getName();
		case Types.DATE:
			return Date.class.getName();
		case Types.TIMESTAMP:
			return Timestamp.class.getName();
		case Types.TIME:
			return Time.class.getName();
		default:
			return String.class.getName();
		}
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		// A fixed width for every column, whatever its type.
		return 2000;
	}

	public int getPrecision(int column) throws SQLException {
		return 0;
	}

	public int getScale(int column) throws SQLException {
		return 0;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return false;
	}

	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		// Only the 'money' name counts, even though 'decimal' and 'numeric' map to the same
		// DECIMAL type.
		return types.get(column - 1).equals("money");
	}

	public int isNullable(int column) throws SQLException {
		return columnNullable;
	}

	public boolean isSigned(int column) throws SQLException {
		// Every non-VARCHAR type counts as signed, dates and booleans included.
		return getColumnType(column) != Types.VARCHAR;
	}

	public String getSchemaName(int column) throws SQLException {
		return "";
	}

	public String getTableName(int column) throws SQLException {
		return "";
	}

	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	private static SQLException unsupported() {
		// Returned rather than thrown, so each method can write throw unsupported() and needs no
		// return statement.
		return new SQLFeatureNotSupportedException("The result set is read-only and forward-only.");
	}

	// Moving, updating and streams: not supported.

	public boolean absolute(int x0) throws SQLException {
		throw unsupported();
	}

	public void afterLast() throws SQLException {
		throw unsupported();
	}

	public void beforeFirst() throws SQLException {
		throw unsupported();
	}

	public void cancelRowUpdates() throws SQLException {
		throw unsupported();
	}

	public void deleteRow() throws SQLException {
		throw unsupported();
	}

	public boolean first() throws SQLException {
		throw unsupported();
	}

	public java.sql.Array getArray(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.Array getArray(int column) throws SQLException {
		throw unsupported();
	}

	public java.io.InputStream getAsciiStream(String label) throws SQLException {
		throw unsupported();
	}

	public java.io.InputStream getAsciiStream(int column) throws SQLException {
		throw unsupported();
	}

	public java.io.InputStream getBinaryStream(String label) throws SQLException {
		throw unsupported();
	}

	public java.io.InputStream getBinaryStream(int column) throws SQLException {
		throw unsupported();
	}

	public java.sql.Blob getBlob(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.Blob getBlob(int column) throws SQLException {
		throw unsupported();
	}

	public java.io.Reader getCharacterStream(String label) throws SQLException {
		throw unsupported();
	}

	public java.io.Reader getCharacterStream(int column) throws SQLException {
		throw unsupported();
	}

	public java.sql.Clob getClob(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.Clob getClob(int column) throws SQLException {
		throw unsupported();
	}

	/**
	 * The Calendar overloads throw, while the one-argument getDate, getTime and getTimestamp do
	 * the reading.
	 */
	public java.sql.Date getDate(String label, java.util.Calendar x1) throws SQLException {
		throw unsupported();
	}

	public java.sql.Date getDate(int column, java.util.Calendar x1) throws SQLException {
		throw unsupported();
	}

	public java.io.Reader getNCharacterStream(String label) throws SQLException {
		throw unsupported();
	}

	public java.io.Reader getNCharacterStream(int column) throws SQLException {
		throw unsupported();
	}

	public java.sql.NClob getNClob(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.NClob getNClob(int column) throws SQLException {
		throw unsupported();
	}

	public String getNString(String label) throws SQLException {
		throw unsupported();
	}

	/**
	 * getNString throws, while getString reads the same text.
	 */
	public String getNString(int column) throws SQLException {
		throw unsupported();
	}

	public Object getObject(String label, java.util.Map<String, Class<?>> x1) throws SQLException {
		throw unsupported();
	}

	/**
	 * Type maps are not supported; getObject with a Class covers typed reads.
	 */
	public Object getObject(int column, java.util.Map<String, Class<?>> x1) throws SQLException {
		throw unsupported();
	}

	public java.sql.Ref getRef(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.Ref getRef(int column) throws SQLException {
		throw unsupported();
	}

	public java.sql.RowId getRowId(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.RowId getRowId(int column) throws SQLException {
		throw unsupported();
	}

	public java.sql.SQLXML getSQLXML(String label) throws SQLException {
		throw unsupported();
	}

	public java.sql.SQLXML getSQLXML(int column) throws SQLException {
		throw unsupported();
	}

	public java.sql.Timestamp getTimestamp(String label, java.util.Calendar x1) throws SQLException {
		throw unsupported();
	}

	public java.sql.Timestamp getTimestamp(int column, java.util.Calendar x1) throws SQLException {
		throw unsupported();
	}

	public java.sql.Time getTime(String label, java.util.Calendar x1) throws SQLException {
		throw unsupported();
	}

	public java.sql.Time getTime(int column, java.util.Calendar x1) throws SQLException {
		throw unsupported();
	}

	public java.net.URL getURL(String label) throws SQLException {
		throw unsupported();
	}

	public java.net.URL getURL(int column) throws SQLException {
		throw unsupported();
	}

	public java.io.InputStream getUnicodeStream(String label) throws SQLException {
		throw unsupported();
	}

	public java.io.InputStream getUnicodeStream(int column) throws SQLException {
		throw unsupported();
	}

	public void insertRow() throws SQLException {
		throw unsupported();
	}

	public boolean last() throws SQLException {
		throw unsupported();
	}

	public void moveToCurrentRow() throws SQLException {
		throw unsupported();
	}

	public void moveToInsertRow() throws SQLException {
		throw unsupported();
	}

	/**
	 * Forward-only: the cursor moves only through next.
	 */
	public boolean previous() throws SQLException {
		throw unsupported();
	}

	public void refreshRow() throws SQLException {
		throw unsupported();
	}

	public boolean relative(int x0) throws SQLException {
		throw unsupported();
	}

	/**
	 * With no updates supported, these row-state questions throw rather than answer false.
	 */
	public boolean rowDeleted() throws SQLException {
		throw unsupported();
	}

	public boolean rowInserted() throws SQLException {
		throw unsupported();
	}

	public boolean rowUpdated() throws SQLException {
		throw unsupported();
	}

	/**
	 * Every update method throws, so the row items change only through select.
	 */
	public void updateArray(String label, java.sql.Array x1) throws SQLException {
		throw unsupported();
	}

	public void updateArray(int column, java.sql.Array x1) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String label, java.io.InputStream x1) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String label, java.io.InputStream x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String label, java.io.InputStream x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int column, java.io.InputStream x1) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int column, java.io.InputStream x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int column, java.io.InputStream x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(String label, java.math.BigDecimal x1) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(int column, java.math.BigDecimal x1) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String label, java.io.InputStream x1) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String label, java.io.InputStream x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String label, java.io.InputStream x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int column, java.io.InputStream x1) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int column, java.io.InputStream x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int column, java.io.InputStream x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String label, java.io.InputStream x1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String label, java.io.InputStream x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String label, java.sql.Blob x1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int column, java.io.InputStream x1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int column, java.io.InputStream x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int column, java.sql.Blob x1) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(String label, boolean x1) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(int column, boolean x1) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(String label, byte[] x1) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(int column, byte[] x1) throws SQLException {
		throw unsupported();
	}

	public void updateByte(String label, byte x1) throws SQLException {
		throw unsupported();
	}

	public void updateByte(int column, byte x1) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String label, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String label, java.io.Reader x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String label, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int column, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int column, java.io.Reader x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int column, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String label, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String label, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String label, java.sql.Clob x1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int column, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int column, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int column, java.sql.Clob x1) throws SQLException {
		throw unsupported();
	}

	public void updateDate(String label, java.sql.Date x1) throws SQLException {
		throw unsupported();
	}

	public void updateDate(int column, java.sql.Date x1) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(String label, double x1) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(int column, double x1) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(String label, float x1) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(int column, float x1) throws SQLException {
		throw unsupported();
	}

	public void updateInt(String label, int x1) throws SQLException {
		throw unsupported();
	}

	public void updateInt(int column, int x1) throws SQLException {
		throw unsupported();
	}

	public void updateLong(String label, long x1) throws SQLException {
		throw unsupported();
	}

	public void updateLong(int column, long x1) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(String label, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(String label, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int column, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int column, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String label, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String label, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String label, java.sql.NClob x1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int column, java.io.Reader x1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int column, java.io.Reader x1, long x2) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int column, java.sql.NClob x1) throws SQLException {
		throw unsupported();
	}

	public void updateNString(String label, String x1) throws SQLException {
		throw unsupported();
	}

	public void updateNString(int column, String x1) throws SQLException {
		throw unsupported();
	}

	public void updateNull(String label) throws SQLException {
		throw unsupported();
	}

	public void updateNull(int column) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String label, Object x1) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String label, Object x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int column, Object x1) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int column, Object x1, int x2) throws SQLException {
		throw unsupported();
	}

	public void updateRef(String label, java.sql.Ref x1) throws SQLException {
		throw unsupported();
	}

	public void updateRef(int column, java.sql.Ref x1) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(String label, java.sql.RowId x1) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(int column, java.sql.RowId x1) throws SQLException {
		throw unsupported();
	}

	/**
	 * No row changes are ever pending, so there is nothing to write back.
	 */
	public void updateRow() throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(String label, java.sql.SQLXML x1) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(int column, java.sql.SQLXML x1) throws SQLException {
		throw unsupported();
	}

	public void updateShort(String label, short x1) throws SQLException {
		throw unsupported();
	}

	public void updateShort(int column, short x1) throws SQLException {
		throw unsupported();
	}

	public void updateString(String label, String x1) throws SQLException {
		throw unsupported();
	}

	public void updateString(int column, String x1) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(String label, java.sql.Timestamp x1) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(int column, java.sql.Timestamp x1) throws SQLException {
		throw unsupported();
	}

	public void updateTime(String label, java.sql.Time x1) throws SQLException {
		throw unsupported();
	}

	public void updateTime(int column, java.sql.Time x1) throws SQLException {
		throw unsupported();
	}
}
