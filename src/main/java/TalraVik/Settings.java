package TalraVik;

import java.sql.SQLException;

import belvomex.jdbc.quickbooks.QuickBooksDriver;

public class Settings {
	/**
	 * Every setting the driver takes, with its default.
	 */
	public static Object getConnectionProps() throws SQLException {
		return new ConnectionProps(new QuickBooksDriver().getPropertyInfo("jdbc:quickbooks:", null));
	}
}
