package TalraVik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

/**
 * String, date and file helpers of the operations.
 */
public class CommonUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNullOrEmpty(String value) {
		return isEmpty(value);
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean parseBool(String value, boolean def) {
		if (isBlank(value))
			return def;
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("yes")
				|| value.equals("1");
	}

	public static String replace(String value, String from, String to) {
		return value == null ? null : value.replace(from, to);
	}

	public static String[] split(String value, String separator) {
		return value.split(java.util.regex.Pattern.quote(separator), -1);
	}

	public static String xmlDecode(String value) {
		if (value == null)
			return null;
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	public static String xmlEncode(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * An input value placed as element text.
	 */
	public static String normalizeInput(String value) {
		return xmlEncode(value == null ? null : value.trim());
	}

	public static int toIntOrDefault(String value, int def) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static Date now() {
		return new Date();
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Returns the value unchanged when it is not a date.
	 */
	public static String reformatDate(String value, String pattern) {
		try {
			return DateValue.parse(value).format(pattern);
		} catch (RSBException e) {
			return value;
		}
	}

	public static String getClassName(Object o) {
		return o.getClass().getSimpleName();
	}

	public static String logHeader() {
		return "\r\n" + formatDate(now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ") + "\t";
	}

	public static void writeFile(RSBContext context, String content, String fileName, boolean append)
			throws RSBException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(fileName, append), StandardCharsets.UTF_8)) {
			w.write(content);
		} catch (IOException e) {
			throw new QbException(e);
		}
	}

	public static void appendToFile(RSBContext context, String content, String fileName) throws RSBException {
		writeFile(context, content, fileName, true);
	}

	public static void writeLog(RSBContext context, String content, String fileName) throws RSBException {
		writeFile(context, content, fileName, true);
	}

	// Other names the entity operations use (issue 8)

	public static String getMessage(Exception e) {
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	public static String getErrorMessage(Exception e) {
		return getMessage(e);
	}

	public static String errorMessage(Exception e) {
		return getMessage(e);
	}

	public static boolean toBoolean(String value, boolean def) {
		return parseBool(value, def);
	}

	public static boolean parseBoolean(String value, boolean def) {
		return parseBool(value, def);
	}

	/**
	 * "true" or "false".
	 */
	public static String normalizeBoolean(String value, boolean def) {
		return String.valueOf(parseBool(value, def));
	}

	public static String formatBoolean(String value, boolean def) {
		return normalizeBoolean(value, def);
	}

	public static String toBooleanText(String value, boolean def) {
		return normalizeBoolean(value, def);
	}

	public static Date currentTime() {
		return now();
	}

	public static String formatTimestamp(Date date, String pattern) {
		return formatDate(date, pattern);
	}

	public static String format(Date date, String pattern) {
		return formatDate(date, pattern);
	}

	public static String getOperationName(Object o) {
		return getClassName(o);
	}

	public static void appendToLog(RSBContext context, String content, String fileName) throws RSBException {
		writeLog(context, content, fileName);
	}
}
