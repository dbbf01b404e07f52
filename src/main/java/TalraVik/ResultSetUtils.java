package TalraVik;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The columns of the current row of a result set, counted from 1, as the cache keeps them: values
 * as text.
 */
class ResultSetUtils {
	static int getColumnCount(ResultSet rs) throws SQLException {
		return rs.getMetaData().getColumnCount();
	}

	static String getColumnName(ResultSet rs, int column) throws SQLException {
		return rs.getMetaData().getColumnName(column);
	}

	static int getColumnType(ResultSet rs, int column) throws SQLException {
		return rs.getMetaData().getColumnType(column);
	}

	static Object getColumnValue(ResultSet rs, int column) throws SQLException {
		return rs.getString(column);
	}

	static boolean isKeyColumn(CachedTable table, ResultSet rs, int column) throws SQLException {
		return table.isKey(getColumnName(rs, column));
	}
}
