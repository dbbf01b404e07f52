package TalraVik;

/**
 * An error in data read or checked by the program.
 */
public class DataException extends Exception {
	public DataException(String message) {
		super(message);
	}

	/**
	 * The text that tells what went wrong: the message, or the error itself when it has none.
	 */
	public static String describe(Exception e) {
		return CommonUtils.getMessage(e);
	}
}
