package belvomex.quickbooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs operations found by name: a prefix naming the package, then the class name. Each call
 * runs a new instance in a child context that shares the language service; the items it pushes
 * reach the caller's callback at once, their bare names prefixed with the namespace prefix that
 * the operation's info() declares. The defaults info() declares fill missing inputs.
 */
public class OperationContext implements RSBContext {
	// Longest prefix first: "qb" is a prefix of "qbipp".
	private static final String[][] PACKAGES = { { "quickbooksado", "belvomex.quickbooksadoops" },
			{ "qbipp", "belvomex.qbippops" }, { "rsb", "belvomex.quickbooks.rsbops" }, { "qb", "belvomex.qbops" } };
	private static final Pattern TAG = Pattern.compile("<(?:rsb:)?(input|output|ns)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("\\s*([\\w:@#-]+)\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s>]+)");

	private final RSBItem input;
	private final RSBItem output = new RSBItem();
	private final RSBItem meta = new RSBItem();
	private final RSBLanguageService service;
	private final RSBCallback callback;
	private final Map<String, String> defaults = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String prefix;

	public OperationContext(RSBItem input, RSBLanguageService service, RSBCallback callback) {
		this.input = input == null ? new RSBItem() : input;
		this.service = service == null ? new RSBLanguageService() : service;
		this.callback = callback;
	}

	public static RSBOperation find(String name) throws RSBException {
		for (String[] p : PACKAGES) {
			if (name.length() > p[0].length() && name.regionMatches(true, 0, p[0], 0, p[0].length())) {
				try {
					Class<?> type = Class.forName(p[1] + "." + name.substring(p[0].length()));
					if (RSBOperation.class.isAssignableFrom(type))
						return (RSBOperation) type.getDeclaredConstructor().newInstance();
				} catch (ClassNotFoundException e) {
				} catch (ReflectiveOperationException e) {
					throw new RSBException("rsb:call", "Unable to create the operation " + name + ".", e.toString());
				}
				break;
			}
		}
		throw new RSBException("rsb:call", "Unknown operation: " + name + ".");
	}

	/**
	 * Runs the operation in this context, after reading the defaults and prefix of its info().
	 */
	public void exec(RSBOperation operation) throws RSBException {
		String info = operation.info();
		for (Map<String, String> attrs : infoTags(info, "ns")) {
			if (prefix == null)
				prefix = attrs.get("prefix");
		}
		for (Map<String, String> attrs : infoTags(info, "input")) {
			String def = attrs.containsKey("def") ? attrs.get("def") : attrs.get("default");
			if (attrs.get("name") != null && def != null)
				defaults.put(attrs.get("name"), def);
		}
		operation.exec(this);
	}

	/**
	 * The attributes of each &lt;input&gt;, &lt;output&gt; or &lt;ns&gt; tag (kind) of an info()
	 * text, names ignoring case.
	 */
	public static List<Map<String, String>> infoTags(String info, String kind) {
		List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
		Matcher tag = TAG.matcher(info == null ? "" : info);
		while (tag.find()) {
			if (!tag.group(1).equalsIgnoreCase(kind))
				continue;
			Map<String, String> attrs = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			// Searched up to the end of the tag: a quote inside a desc (the object's) must not hide
			// the attributes after it.
			int end = info.indexOf('>', tag.end());
			Matcher attr = ATTR.matcher(info).region(tag.end(), end < 0 ? info.length() : end);
			while (attr.find()) {
				String value = attr.group(2);
				if (value.startsWith("'") || value.startsWith("\""))
					value = value.substring(1, value.length() - 1);
				attrs.put(attr.group(1), value);
			}
			tags.add(attrs);
		}
		return tags;
	}

	/**
	 * "name#n" reads value n of the input, from 1.
	 */
	public String getInput(String name) {
		String value = input.getAttr(name);
		return value == null ? defaults.get(name) : value;
	}

	public String getInput(String name, int index) {
		String value = input.getAttr(name, index);
		return value == null && index == 0 ? defaults.get(name) : value;
	}

	public int getInputCount(String name) {
		return input.getAttrCount(name);
	}

	public RSBItem getInputItem() {
		return input;
	}

	public RSBItem createItem() {
		return new RSBItem();
	}

	public RSBItem getOutputItem() {
		return output;
	}

	public void setOutput(String name, String value) {
		output.setAttr(name, value);
	}

	public void setOutput(String name, String value, int index) {
		output.setAttr(name, value, index);
	}

	public void pushItem() throws RSBException {
		RSBItem item = new RSBItem();
		for (String name : output.listAttrs()) {
			String target = prefix != null && name.indexOf(':') < 0 ? prefix + ":" + name : name;
			for (int i = 0; i < output.getAttrCount(name); i++)
				item.setAttr(target, output.getAttr(name, i), i);
		}
		if (callback != null)
			callback.fireItem(item);
	}

	/**
	 * Hands a ready item (one of a feed read back, for example) to the caller as it is.
	 */
	public void addItem(RSBItem item) throws RSBException {
		if (callback != null)
			callback.fireItem(item);
	}

	/**
	 * The item that describes a feed as a whole, before its items.
	 */
	public RSBItem getMeta() {
		return meta;
	}

	public void pushItem(String name, String value) throws RSBException {
		if (value != null)
			setOutput(name, value);
		pushItem();
	}

	public void clear(String pattern) {
		output.clearAttrs(pattern);
	}

	public void call(String operation, RSBItem input) throws RSBException {
		call(operation, input, null);
	}

	public void call(String operation, RSBItem input, RSBCallback callback) throws RSBException {
		new OperationContext(input, service, callback).exec(find(operation));
	}

	public void call(String operation, RSBItem input, RSBCallback callback, Object output, Object error)
			throws RSBException {
		call(operation, input, callback);
	}

	public RSBItem[] getFeed(String operation, RSBItem input) throws RSBException {
		final List<RSBItem> items = new ArrayList<RSBItem>();
		call(operation, input, new RSBCallback() {
			public void fireItem(RSBItem item) {
				items.add(item);
			}
		});
		return items.toArray(new RSBItem[items.size()]);
	}

	public Object getService(String name) {
		return RSBLanguageService.NAME.equalsIgnoreCase(name) ? service : null;
	}
}
