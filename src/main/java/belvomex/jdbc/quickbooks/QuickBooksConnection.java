package belvomex.jdbc.quickbooks;

import TalraVik.ConnectionBase;
import TalraVik.DataProvider;

import java.sql.SQLException;
import java.sql.Statement;

public class QuickBooksConnection extends ConnectionBase {
	QuickBooksConnection(DataProvider provider) {
		super(provider);
	}

	/**
	 * Every statement repeats the licence check; a refusal comes back as an SQLException with the
	 * licence's text.
	 */
	public Statement createStatement() throws SQLException {
		checkOpen();
		try {
			return new QuickBooksStatement(this);
		} catch (RuntimeException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}
}
