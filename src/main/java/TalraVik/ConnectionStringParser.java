/*
 * Scans key=value pairs from left to right, each step finding the next '=' and ';'. A later
 * duplicate key replaces the earlier value, and null input gives an empty table.
 */
package TalraVik;

import java.util.Hashtable;

/**
 * Parses a connection string of the form K=V;K2="quoted; value";K3='v'. Keys keep their case.
 */
public class ConnectionStringParser {
	public static Hashtable<String, String> parse(String connectionString) throws Exception {
		Hashtable<String, String> result = new Hashtable<String, String>();
		String s = connectionString == null ? "" : connectionString;
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			int semi = s.indexOf(';', i);
			// A segment with no '=' before its ';' may only be blank, so ";;" is skipped but
			// "A;B=1" throws.
			if (eq < 0 || (semi >= 0 && semi < eq)) {
				if (s.substring(i, semi < 0 ? s.length() : semi).trim().length() > 0)
					throw new Exception("Invalid connection string near \"" + s.substring(i) + "\": a setting needs a value.");
				i = semi < 0 ? s.length() : semi + 1;
				continue;
			}
			String key = s.substring(i, eq).trim();
			int start = eq + 1;
			// Leading spaces of a value are skipped; trailing spaces of an unquoted value are
			// kept.
			while (start < s.length() && s.charAt(start) == ' ')
				start++;
			String value;
			if (start < s.length() && (s.charAt(start) == '"' || s.charAt(start) == '\'')) {
				int close = s.indexOf(s.charAt(start), start + 1);
				if (close < 0)
					throw new Exception("Invalid connection string: the value of " + key + " has no closing quote.");
				value = s.substring(start + 1, close);
				// Text after the closing quote up to the next ';' is dropped, so A="x;y" z;B=1
				// gives A = x;y and B = 1.
				semi = s.indexOf(';', close);
			} else {
				semi = s.indexOf(';', start);
				value = s.substring(start, semi < 0 ? s.length() : semi);
			}
			result.put(key, value);
			i = semi < 0 ? s.length() : semi + 1;
		}
		return result;
	}
}
