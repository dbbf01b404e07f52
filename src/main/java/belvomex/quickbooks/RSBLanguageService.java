package belvomex.quickbooks;

import java.util.Map;
import java.util.TreeMap;

/**
 * Serves the named items of a request ("_connection", "_query", "_output") to every operation it runs.
 */
public class RSBLanguageService {
	public static final String NAME = "language.service";

	private final Map<String, RSBItem> items = new TreeMap<String, RSBItem>(String.CASE_INSENSITIVE_ORDER);

	public RSBItem getItem(String name) {
		RSBItem item = items.get(name);
		if (item == null) {
			item = new RSBItem();
			items.put(name, item);
		}
		return item;
	}

	public void setItem(String name, RSBItem item) {
		items.put(name, item);
	}
}
