/*
 * Turns script text values into booleans and numbers, trimming surrounding whitespace first.
 */
package belvomex.quickbooks;

/**
 * Conversions of script values.
 */
public class RSBUtils {
	public static boolean getAsBool(String value) {
		if (value == null)
			return false;
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on")
				|| value.equals("1");
	}

	/**
	 * Null throws a NullPointerException and non-numeric text a NumberFormatException; neither is
	 * caught here.
	 */
	public static long getAsLong(String value) {
		return Long.parseLong(value.trim());
	}

	public static int getAsInt(String value) {
		return Integer.parseInt(value.trim());
	}
}
