package TalraVik;

import java.sql.SQLException;

public class ExceptionFactory {
	/**
	 * An SQLException with the code as its vendor code; 400 is a fault of the statement.
	 */
	public static Exception create(int code, String message) {
		return new SQLException(message, code == 400 ? "42000" : "HY000", code);
	}
}
