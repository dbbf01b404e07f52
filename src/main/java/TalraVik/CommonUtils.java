/*
 * Gathers static helpers the operations share: string tests, XML escaping, integer and boolean
 * parsing with defaults, date formatting, URL trimming for logs, attribute matching and UTF-8 file
 * writes. Many methods are other names that forward along a chain, so a behavior change belongs in
 * the method at its end, such as toInt, parseBool or getMessage. One static flag records whether
 * initialize has run.
 */
package TalraVik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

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

	/**
	 * Unlike isEmpty, whitespace-only text counts here: isBlank("  ") is true while isEmpty("  ")
	 * is false.
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean parseBool(String value, boolean def) {
		if (isBlank(value))
			return def;
		value = value.trim();
		// A blank value gives def, but any other unrecognised text gives false: parseBool(" YES ",
		// false) is true, while parseBool("no", true) and parseBool("2", true) are false. The
		// words match in any case, but "1" must match exactly.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("yes")
				|| value.equals("1");
	}

	public static boolean toBoolean(String value, boolean def) {
		return parseBool(value, def);
	}

	/**
	 * Copies the attributes of one item onto another; with clear the target's are removed first.
	 */
	public static void copyItem(RSBItem from, RSBItem to, boolean clear) {
		if (clear)
			to.clearAttrs(null);
		to.copyFrom(from);
	}

	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String getStackTrace(Exception e) {
		java.io.StringWriter out = new java.io.StringWriter();
		e.printStackTrace(new java.io.PrintWriter(out));
		return out.toString();
	}

	public static String replace(String value, String from, String to) {
		return value == null ? null : value.replace(from, to);
	}

	public static String[] split(String value, String separator) {
		// The separator is matched literally and -1 keeps trailing empty fields: split("a.b..",
		// ".") gives a, b and two empty strings.
		return value.split(java.util.regex.Pattern.quote(separator), -1);
	}

	public static String xmlDecode(String value) {
		if (value == null)
			return null;
		// &amp; is decoded last so that "&amp;lt;" becomes "&lt;" rather than "<".
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	public static String xmlEncode(String value) {
		if (value == null)
			return null;
		// & is encoded first so the ampersands of the entities added afterwards are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * An input value placed as element text.
	 */
	public static String normalizeInput(String value) {
		// Trims before escaping, so " a&b " becomes "a&amp;b"; null stays null.
		return xmlEncode(value == null ? null : value.trim());
	}

	public static int toIntOrDefault(String value, int def) {
		return toInt(value, def);
	}

	public static String getMessage(Exception e) {
		// Falls back to toString for exceptions without a message, so the result names at least
		// the exception class.
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	public static Date now() {
		return new Date();
	}

	public static String formatDate(Date date, String pattern) {
		// Makes a new SimpleDateFormat on each call, in the default time zone and locale, since
		// that class is not thread-safe to share.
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
		// With append true the content is added to the end of an existing file, and with false the
		// file is replaced; the content is written as UTF-8 and the writer is closed either way.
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

	public static int toInt(String value) {
		return Integer.parseInt(value.trim());
	}

	/**
	 * def when the value is blank or not a number.
	 */
	public static int toInt(String value, int def) {
		try {
			// toInt(" 42 ", 0) is 42, while toInt("4.2", 0) and toInt(null, 7) return their
			// defaults, 0 and 7.
			return isBlank(value) ? def : toInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int parseIntOrDefault(String value, int def) {
		return toInt(value, def);
	}

	public static int getIntInput(RSBContext context, String name, String source) {
		return toInt(context.getInput(name), 0);
	}

	public static String valueOrDefault(String value, String def) {
		return isBlank(value) ? def : value;
	}

	public static String decodeBytes(byte[] bytes, String charset) throws java.io.UnsupportedEncodingException {
		return new String(bytes, charset);
	}

	public static String normalizeOutputValue(String value) {
		return value == null ? "" : value.trim();
	}

	public static String exceptionMessage(Exception e) {
		return getMessage(e);
	}

	public static String getErrorMessage(Exception e) {
		return exceptionMessage(e);
	}

	/**
	 * Percent-encodes one URL component (RFC 3986).
	 */
	public static String encodeSegment(String value) throws RSBException {
		return OAuthHelper.urlEncode(value);
	}

	/**
	 * The URL without its query, for logs.
	 */
	public static String sanitizeUrl(String url) {
		// "/p?a=1" becomes "/p", which keeps query values out of logs.
		return url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
	}

	public static String formatUrlForLog(String url) {
		return sanitizeUrl(url);
	}

	public static Date addMinutes(Date date, int minutes) {
		// 60000L makes the product long, so large minute counts do not overflow int.
		return new Date(date.getTime() + minutes * 60000L);
	}

	public static int compare(Date a, Date b) {
		return a.compareTo(b);
	}

	/**
	 * The item's attributes matching the pattern ("param:*"), named without the pattern's prefix.
	 */
	public static Hashtable matchAttributes(RSBItem item, String pattern) {
		Hashtable<String, String> found = new Hashtable<String, String>();
		// Only a trailing "*" yields a prefix to strip, and other patterns keep full names; with
		// "param:*" the attribute param:id lands under id.
		String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : "";
		// Null values are skipped, since a Hashtable rejects them.
		for (String name : item.listAttrs())
			if (RSBItem.matches(name, pattern) && item.getAttr(name) != null)
				found.put(name.substring(prefix.length()), item.getAttr(name));
		return found;
	}

	/**
	 * "a=1;b=2" as a map.
	 */
	public static Map<String, String> parseSetting(String setting) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Parts without "=" or starting with it are dropped, keys and values are trimmed, and a
		// value keeps any further "=": "a=1; b = x=y;c" gives a=1 and b=x=y. A repeated key keeps
		// its first position with the last value, and null gives an empty map.
		for (String part : setting == null ? new String[0] : setting.split(";"))
			if (part.indexOf('=') > 0)
				map.put(part.substring(0, part.indexOf('=')).trim(), part.substring(part.indexOf('=') + 1).trim());
		return map;
	}

	/**
	 * Static, so the flag is shared by all callers of this class; initialize sets it and
	 * isSetupNeeded reads it.
	 */
	private static boolean setupDone;

	/**
	 * The Online operations' one-time setup, run by the first Auth.
	 */
	public static boolean isSetupNeeded() {
		return !setupDone;
	}

	public static void initialize(RSBContext context, Object settings) {
		setupDone = true;
	}

	// Other names the entity operations use

	public static String errorMessage(Exception e) {
		return exceptionMessage(e);
	}

	public static boolean parseBoolean(String value, boolean def) {
		return toBoolean(value, def);
	}

	/**
	 * "true" or "false".
	 */
	public static String normalizeBoolean(String value, boolean def) {
		// Always "true" or "false" by parseBool's rules: "yes" gives "true", and a blank value
		// gives def as text.
		return String.valueOf(toBoolean(value, def));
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
