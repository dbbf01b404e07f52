package TalraVik;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import belvomex.quickbooks.RSBException;

/**
 * Opens the cache database and builds the statements on its tables, whose columns all hold text.
 * What a session writes is one transaction, committed when it is closed.
 */
class DatabaseUtil {
	/**
	 * The cache database of a connection: the JDBC URL in CacheConnection, after loading the
	 * driver class in CacheDriver, or else the SQLite file at CacheLocation.
	 */
	static String target(DataProvider provider) throws ClassNotFoundException {
		String url = provider.getProperty("CacheConnection");
		if (CommonUtils.isBlank(url))
			return provider.getProperty("CacheLocation");
		if (!CommonUtils.isBlank(provider.getProperty("CacheDriver")))
			Class.forName(provider.getProperty("CacheDriver").trim());
		return url.trim();
	}

	/**
	 * A JDBC URL, or the path of a SQLite file (made if missing).
	 */
	static DatabaseSession open(String filePath) throws SQLException, ClassNotFoundException {
		String url = filePath == null ? "" : filePath;
		if (!url.startsWith("jdbc:")) {
			Class.forName("org.sqlite.JDBC");
			url = "jdbc:sqlite:" + url;
		}
		return new DatabaseSession(DriverManager.getConnection(url));
	}

	static void configure(DatabaseSession session) throws SQLException {
		session.connection.setAutoCommit(false);
	}

	static void close(DatabaseSession session) throws RSBException {
		if (session == null)
			return;
		try {
			try {
				if (!session.connection.getAutoCommit())
					session.connection.commit();
			} finally {
				session.connection.close();
			}
		} catch (SQLException e) {
			throw new RSBException("rsb:cache", "Cannot save to the database.", e.getMessage());
		}
	}

	static boolean tableExists(DatabaseSession session, String table) throws SQLException {
		ResultSet tables = session.connection.getMetaData().getTables(null, null, table, null);
		try {
			return tables.next();
		} finally {
			tables.close();
		}
	}

	static void dropTable(DatabaseSession session, String table) throws SQLException {
		if (tableExists(session, table))
			execute(session, "DROP TABLE " + session.quote(table));
	}

	static void createTable(DatabaseSession session, Vector columns, String table) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(session.quote(table)).append(" (");
		for (int i = 0; i < columns.size(); i++)
			sql.append(i > 0 ? ", " : "").append(session.quote((String) columns.get(i))).append(" VARCHAR");
		execute(session, sql.append(")").toString());
	}

	private static void execute(DatabaseSession session, String sql) throws SQLException {
		Statement statement = session.connection.createStatement();
		try {
			statement.execute(sql);
		} finally {
			statement.close();
		}
	}

	static String selectQuery(DatabaseSession session, String table, String where) throws SQLException {
		return "SELECT * FROM " + session.quote(table) + (where == null ? "" : " WHERE " + where);
	}

	static String insertQuery(DatabaseSession session, String table, Vector columns) throws SQLException {
		StringBuilder names = new StringBuilder(), values = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			names.append(i > 0 ? ", " : "").append(session.quote((String) columns.get(i)));
			values.append(i > 0 ? ", ?" : "?");
		}
		return "INSERT INTO " + session.quote(table) + " (" + names + ") VALUES (" + values + ")";
	}
}
