package TalraVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * An open connection to the cache database. Its own statement runs one query at a time (prepare,
 * addParameter for each '?', executeQuery or executeUpdate, then next and getString with columns
 * counted from 0): preparing the next closes the last, and its cursor with it. prepare(sql,
 * generatedKeys) gives a statement of the caller's own.
 */
class DatabaseSession {
	final Connection connection;
	private PreparedStatement statement;
	private ResultSet results;
	private final List<Object> parameters = new ArrayList<Object>();
	private String quote;

	DatabaseSession(Connection connection) {
		this.connection = connection;
	}

	public void prepare(String sql) throws SQLException {
		reset();
		statement = connection.prepareStatement(sql);
	}

	public PreparedStatement prepare(String sql, boolean generatedKeys) throws SQLException {
		return connection.prepareStatement(sql, generatedKeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
	}

	/**
	 * Closes the session's statement and cursor and forgets the parameters given so far.
	 */
	public void reset() throws SQLException {
		if (statement != null)
			statement.close();
		statement = null;
		results = null;
		parameters.clear();
	}

	/**
	 * The identifier in the database's quotes, those inside it doubled.
	 */
	public String quote(String identifier) throws SQLException {
		if (quote == null)
			quote = connection.getMetaData().getIdentifierQuoteString().trim();
		return quote + identifier.replace(quote, quote + quote) + quote;
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	private void bind() throws SQLException {
		for (int i = 0; i < parameters.size(); i++)
			statement.setObject(i + 1, parameters.get(i));
		parameters.clear();
	}

	public void executeQuery() throws SQLException {
		bind();
		results = statement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		bind();
		return statement.executeUpdate();
	}

	public boolean next() throws SQLException {
		return results.next();
	}

	public int getColumnCount() throws SQLException {
		return results.getMetaData().getColumnCount();
	}

	public String getColumnName(int column) throws SQLException {
		return results.getMetaData().getColumnName(column + 1);
	}

	public String getString(int column) throws SQLException {
		return results.getString(column + 1);
	}
}
