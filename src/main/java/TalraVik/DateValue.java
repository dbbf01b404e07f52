/*
 * Reads a date by trying fixed SimpleDateFormat patterns in turn, then writes it with a java.time
 * pattern in its own zone, which is the system default unless toUtc gave UTC.
 */
package TalraVik;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import belvomex.quickbooks.RSBException;

/**
 * A date or date-time given as text in one of the usual forms.
 */
public class DateValue {
	/**
	 * Patterns with no offset are read in the system default zone.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy" };

	private final Date date;
	private final ZoneId zone;

	private DateValue(Date date) {
		this(date, ZoneId.systemDefault());
	}

	private DateValue(Date date, ZoneId zone) {
		this.date = date;
		this.zone = zone;
	}

	/**
	 * The same instant, formatted in UTC.
	 */
	public DateValue toUtc() {
		return new DateValue(date, ZoneId.of("UTC"));
	}

	public static DateValue parse(String text) throws RSBException {
		String value = text == null ? "" : text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			// Strict parsing turns away out-of-range fields such as month 13, and the index check
			// turns away trailing text the parser would leave unread.
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(value, pos);
			if (d != null && pos.getIndex() == value.length())
				return new DateValue(d);
		}
		// Blank or null text fails every pattern and ends up here.
		throw new QbException("The value '" + text + "' is not a valid date.");
	}

	public Date toDate() {
		return date;
	}

	/**
	 * "zzz" stands for the offset from UTC, as in -08:00 or +00:00.
	 */
	public String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx"))
				.format(date.toInstant().atZone(zone));
	}
}
