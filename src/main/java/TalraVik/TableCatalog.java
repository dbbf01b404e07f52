package TalraVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The tables, views and stored procedures of a schema, read from the catalog file
 * &lt;Schema&gt;.catalog in the Location folder, or else the one the driver carries. Its lines:
 * <pre>
 * TABLE|VIEW name input=value ...        the adapter's fixed inputs
 * COLUMN name datatype [readonly] [key] [list] [other:x=value ...]
 * PROCEDURE name operation=op input=value ...
 * PARAMETER name datatype [required]
 * TYPE name datatype [flags]             datatype and flags of a derived column of that name; TYPE *
 *                                        the flags of every listed column that does not set them
 * SKIP name ...                          operation inputs that are no procedure parameters
 * </pre>
 * columns=op[:prefix] adds the outputs an operation's info() lists as columns: the single ones, or
 * with a prefix the repeated line outputs (name#) that start with it. parameters=op adds an
 * operation's info() inputs as parameters.
 */
class TableCatalog {
	static final String CATALOG_NAME = "QuickBooks";

	static class Entry {
		String kind;
		String name;
		final RSBItem inputs = new RSBItem();
		final List<RSBItem> columns = new ArrayList<RSBItem>();
		boolean derived;
	}

	final String schema;
	final List<Entry> entries = new ArrayList<Entry>();
	private final Map<String, RSBItem> types = new TreeMap<String, RSBItem>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> skip = new ArrayList<String>();

	private TableCatalog(String schema) {
		this.schema = schema;
	}

	static TableCatalog load(String schema, String location) throws Exception {
		String fileName = schema + ".catalog";
		InputStream in = null;
		if (!CommonUtils.isEmpty(location) && new File(location, fileName).isFile())
			in = new FileInputStream(new File(location, fileName));
		else
			in = TableCatalog.class.getResourceAsStream("/belvomex/jdbc/quickbooks/catalog/" + fileName);
		if (in == null)
			throw ExceptionFactory.create(400, "There is no table catalog for the schema '" + schema + "'.");
		TableCatalog catalog = new TableCatalog(schema);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			Entry entry = null;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				String kind = words[0].toUpperCase();
				if (words[0].length() == 0 || words[0].startsWith("#")) {
					continue;
				} else if (kind.equals("TABLE") || kind.equals("VIEW") || kind.equals("PROCEDURE")) {
					entry = new Entry();
					entry.kind = kind;
					entry.name = words[1];
					for (int i = 2; i < words.length; i++) {
						int eq = words[i].indexOf('=');
						entry.inputs.setAttr(words[i].substring(0, eq), words[i].substring(eq + 1));
					}
					catalog.entries.add(entry);
				} else if (kind.equals("COLUMN") || kind.equals("PARAMETER")) {
					RSBItem c = column(words);
					// TYPE * gives every listed column the settings it does not set itself.
					for (String name : catalog.types.containsKey("*") ? catalog.types.get("*").listAttrs() : new String[0])
						if (c.getAttr(name) == null)
							c.setAttr(name, catalog.types.get("*").getAttr(name));
					entry.columns.add(c);
				} else if (kind.equals("TYPE")) {
					catalog.types.put(words[1], column(words));
				} else if (kind.equals("SKIP")) {
					for (int i = 1; i < words.length; i++)
						catalog.skip.add(words[i].toLowerCase());
				}
			}
		} finally {
			reader.close();
		}
		return catalog;
	}

	private static RSBItem column(String[] words) {
		RSBItem c = new RSBItem();
		c.setAttr("name", words[1]);
		c.setAttr("datatype", words.length > 2 ? words[2] : "string");
		for (int i = 3; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq > 0)
				c.setAttr(words[i].substring(0, eq), words[i].substring(eq + 1));
			else
				c.setAttr(words[i], "true");
		}
		return c;
	}

	Entry find(String name, boolean procedure) {
		for (Entry e : entries) {
			if (e.name.equalsIgnoreCase(name) && e.kind.equals("PROCEDURE") == procedure)
				return e;
		}
		return null;
	}

	List<Entry> list(String kind, String name) {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (e.kind.equals(kind) && (CommonUtils.isEmpty(name) || e.name.equalsIgnoreCase(name)))
				list.add(e);
		}
		return list;
	}

	/**
	 * The entry's columns or parameters: the listed ones, then those its operation's info() gives.
	 */
	synchronized List<RSBItem> columns(Entry entry) throws Exception {
		if (!entry.derived) {
			entry.derived = true;
			boolean procedure = entry.kind.equals("PROCEDURE");
			String from = entry.inputs.getAttr(procedure ? "parameters" : "columns");
			if (!CommonUtils.isEmpty(from)) {
				String[] parts = from.split(":");
				String info;
				try {
					info = OperationContext.find(parts[0]).info();
				} catch (RSBException e) {
					// An operation this build does not hold gives no columns.
					return entry.columns;
				}
				for (Map<String, String> tag : OperationContext.infoTags(info, procedure ? "input" : "output")) {
					String name = tag.get("name");
					boolean line = name.endsWith("#");
					name = name.replace("#", "");
					if (name.contains("*") || name.length() == 0 || has(entry.columns, name))
						continue;
					if (procedure ? skip.contains(name.toLowerCase()) || entry.inputs.getAttr(name) != null
							: parts.length > 1 ? !line || !name.startsWith(parts[1]) : line)
						continue;
					RSBItem c = new RSBItem();
					RSBItem type = types.get(name);
					if (type != null)
						c.copyFrom(type);
					c.setAttr("name", name);
					if (line)
						c.setAttr("list", "true");
					if (c.getAttr("datatype") == null)
						c.setAttr("datatype", "string");
					c.setAttr("description", CommonUtils.xmlDecode(tag.get("desc")));
					String required = tag.containsKey("required") ? tag.get("required") : tag.get("req");
					if (CommonUtils.parseBool(required, false))
						c.setAttr("required", "true");
					String def = tag.containsKey("default") ? tag.get("default") : tag.get("def");
					c.setAttr("default", def);
					entry.columns.add(c);
				}
			}
		}
		return entry.columns;
	}

	private static boolean has(List<RSBItem> columns, String name) {
		for (RSBItem c : columns) {
			if (c.getAttr("name").equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
}
