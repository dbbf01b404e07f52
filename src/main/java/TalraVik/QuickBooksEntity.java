package TalraVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.quickbooks.RSBException;
import quickbookscore.XmlNavigator;

/**
 * A QuickBooks Desktop entity (a list object such as Customer, whose id is ListID, or a transaction
 * such as Invoice, whose id is TxnID): the base of the typed entity classes.
 * <ul>
 * <li>Fields are set by qbXML element path ({@code setField("BillAddress/City", v)},
 * {@code setFieldXml} for an aggregate's inner XML) and make the nested XAdd/XMod aggregate, in the
 * order {@link #setElementOrder} gives, else as set. {@code getField(path)} reads a field set, else the
 * loaded Ret; {@code getFieldXml(path)} an aggregate's inner XML.</li>
 * <li>Repeated child aggregates (lines) of a kind K: {@code addLine(K)} (written KAdd in an add, KMod
 * in a mod), {@code getLineCount(K)} (KRet in the Ret), {@code get/setLineField(K, i, path)},
 * {@code getLineId}, {@code get/setLineXml(K, i)} (inner XML), {@code removeLine}, {@code resetLines},
 * {@code defineLines} for other element names, a parent aggregate or no line id, {@code setLineOrder} for
 * their own element order. In a mod, lines with
 * an id go as their id plus the fields set (-1 for new ones), lines without one go whole; a kind left
 * untouched is not sent.</li>
 * <li>{@code get(id)} / {@code setId(id)} / {@code getByName(name)} load by XQueryRq (OwnerID 0 for
 * custom fields, IncludeLineItems for transactions), {@code loadResult(retXml)} loads a search
 * result; {@code add()}, {@code update()} (ListID/TxnID and EditSequence of the loaded Ret),
 * {@code delete()} (ListDelRq or TxnDelRq); after each, fields set and lines are forgotten and reads
 * go to the new Ret.</li>
 * <li>{@code config("Name=Value")} sets, {@code config("Name")} reads a field (a name given to
 * {@link #mapConfig} stands for its path, an aggregate reads and sets as its inner XML; "KCount" and
 * "KAggregate[i]" are the lines of a defined kind; IncludeLinkedTxns sets the read option),
 * while the component's settings (FullRequest, RecordToFile...) stay settings.</li>
 * <li>{@code setCustomField(name, value)} sends a DataExtModRq at once; {@code getId},
 * {@code getRequestXml} (the whole document with FullRequest=True), {@code getResponseXml},
 * {@code getConnectionString}; a list object's {@code get/setName}, {@code get/setParentName},
 * {@code get/setParentId}; {@code hasField(path)}, {@code keepLoaded(aggregate)}, {@code modAggregate(name)},
 * {@code modFields(kind, names)}.</li>
 * </ul>
 */
public class QuickBooksEntity extends ObjectRequest {
	private static final String SETTINGS = ",fullrequest,recordtofile,enforcemaxlength,authflags,ignoreqboewarnings,"
			+ "sslacceptservercert,qboefinalsessionticket,deletiontype,transactiondatestart,transactiondateend,searchaggregate,";
	private static final Pattern LINE_KEY = Pattern.compile("(\\w+?)(?:Count|Aggregate\\[(\\d+)\\])");

	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, String> configNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, LineKind> kinds = new LinkedHashMap<>();
	private final List<String> order = new ArrayList<>();
	private final List<String> wholeAggregates = new ArrayList<>();
	private final List<String> modAggregates = new ArrayList<>();
	private String givenId = "";
	private String connectionString = "";
	private boolean lineItems = true;
	private boolean linkedTxns;

	private static class Line {
		String ret = "";
		String raw;
		final Map<String, String> values = new LinkedHashMap<>();
	}

	private static class LineKind {
		String parent, add, mod, ret, id;
		String groupAdd, groupMod, groupRet;
		Map<String, String> modFields;
		List<String> order;
		List<Line> lines;
		boolean changed;
	}

	private static class Node {
		String name;
		String content = "";
		final List<Node> children = new ArrayList<>();

		Node(String name) {
			this.name = name;
		}

		Node child(String name) {
			for (Node c : children)
				if (c.name.equals(name))
					return c;
			Node c = new Node(name);
			children.add(c);
			return c;
		}

		Node at(String path) {
			Node n = this;
			for (String step : path.split("/"))
				if (!step.isEmpty())
					n = n.child(step);
			return n;
		}
	}

	public QuickBooksEntity() {
	}

	/**
	 * objectName is the qbXML name (Customer, Invoice...), txn whether its id is a TxnID.
	 */
	protected QuickBooksEntity(String objectName, boolean txn) {
		setObjectName(objectName);
		setObjectType(txn ? "Txn" : "List");
	}

	public boolean isTxn() {
		return "Txn".equals(getObjectType());
	}

	private String idName() {
		return isTxn() ? "TxnID" : "ListID";
	}

	/**
	 * The qbXML element names in their schema order; an aggregate's children are written in it.
	 */
	protected void setElementOrder(String... names) {
		order.clear();
		order.addAll(List.of(names));
	}

	/**
	 * The element names of the lines of kind in their schema order, where setElementOrder's is not it.
	 */
	protected void setLineOrder(String kind, String... names) {
		kind(kind).order = List.of(names);
	}

	/**
	 * In a mod that writes the aggregate at path, its loaded fields and lines that are not set go
	 * along, as QuickBooks replaces such an aggregate whole.
	 */
	protected void keepLoaded(String path) {
		wholeAggregates.add(path);
	}

	/**
	 * An aggregate that a mod names with Mod added, or in place of Add (SalesOrPurchase is SalesOrPurchaseMod there,
	 * ApplyCheckToTxnAdd ApplyCheckToTxnMod).
	 */
	protected void modAggregate(String name) {
		modAggregates.add(name);
	}

	/**
	 * In a mod, a line of kind without a line id takes only these elements of its loaded Ret, each
	 * given as its name or as "RetName=ModName".
	 */
	protected void modFields(String kind, String... names) {
		kind(kind).modFields = new LinkedHashMap<>();
		for (String name : names)
			kind(kind).modFields.put(name.replaceFirst("=.*", ""), name.replaceFirst(".*=", ""));
	}

	/**
	 * A config name that stands for a field path, e.g. JobTypeName for JobTypeRef/FullName.
	 */
	protected void mapConfig(String name, String path) {
		configNames.put(name, path);
	}

	// Fields

	public void setField(String path, String value) {
		fields.put(path, CommonUtils.xmlEncode(value == null ? "" : value));
	}

	/**
	 * An empty aggregate is not written.
	 */
	public void setFieldXml(String path, String xml) {
		if (CommonUtils.isEmpty(xml))
			fields.remove(path);
		else
			fields.put(path, xml);
	}

	public String getField(String path) {
		if (fields.containsKey(path))
			return CommonUtils.xmlDecode(fields.get(path));
		return read(responses.isEmpty() ? "" : responses.get(0), path, false);
	}

	public String getFieldXml(String path) {
		if (fields.containsKey(path))
			return fields.get(path);
		return read(responses.isEmpty() ? "" : responses.get(0), path, true);
	}

	/**
	 * Whether a field at path, or inside the aggregate at path, is set.
	 */
	public boolean hasField(String path) {
		return fields.keySet().stream().anyMatch(p -> within(p, path));
	}

	public void removeField(String path) {
		fields.remove(path);
	}

	/**
	 * A boolean field as a code: 0 not set, 1 true, 2 false.
	 */
	protected int getFlag(String path) {
		return flag(getField(path));
	}

	protected void setFlag(String path, int code) {
		if (code == 0)
			removeField(path);
		else
			setField(path, String.valueOf(code == 1));
	}

	protected int getLineFlag(String kind, int i, String path) {
		return flag(getLineField(kind, i, path));
	}

	protected void setLineFlag(String kind, int i, String path, int code) {
		if (code != 0)
			setLineField(kind, i, path, String.valueOf(code == 1));
		else
			line(kind, i).values.remove(path);
	}

	private static int flag(String value) {
		return value.isEmpty() ? 0 : "true".equalsIgnoreCase(value) ? 1 : 2;
	}

	// The name and parent of a list object

	public void setName(String value) {
		setField("Name", value);
	}

	public String getName() {
		return getField("Name");
	}

	public void setParentName(String value) {
		setField("ParentRef/FullName", value);
	}

	public String getParentName() {
		return getField("ParentRef/FullName");
	}

	public void setParentId(String value) {
		setField("ParentRef/ListID", value);
	}

	public String getParentId() {
		return getField("ParentRef/ListID");
	}

	/**
	 * The text, or the inner XML, of the element at path below the top element of xml; "" where absent.
	 */
	private static String read(String xml, String path, boolean inner) {
		if (CommonUtils.isEmpty(xml))
			return "";
		try {
			XmlNavigator x = new XmlNavigator();
			x.setInputData(xml);
			x.setXPath("/" + x.getXPath() + "/" + path);
			return inner ? inner(x.getXml()) : x.getText();
		} catch (RSBException e) {
			return "";
		}
	}

	private static String inner(String element) {
		int start = element.indexOf('>');
		int end = element.lastIndexOf('<');
		return start < 0 || element.charAt(start - 1) == '/' || end <= start ? "" : element.substring(start + 1, end);
	}

	/**
	 * The leaf elements of an element, by path, as XML text; Ret aggregates (DataExtRet) are left out.
	 */
	private static Map<String, String> flatten(String xml) {
		Map<String, String> leaves = new LinkedHashMap<>();
		if (CommonUtils.isEmpty(xml))
			return leaves;
		try {
			XmlNavigator x = new XmlNavigator();
			x.setInputData(xml);
			x.setXPath("/" + x.getXPath());
			flatten(x, "", leaves);
		} catch (RSBException e) {
			// an unreadable aggregate has no fields
		}
		return leaves;
	}

	private static void flatten(XmlNavigator x, String prefix, Map<String, String> leaves) throws RSBException {
		for (int i = 0; i < x.getChildCount(); i++) {
			String name = x.getChildName(i);
			if (name.endsWith("Ret"))
				continue;
			x.setXPath("[" + (i + 1) + "]");
			if (x.getChildCount() == 0)
				leaves.put(prefix + name, CommonUtils.xmlEncode(x.getText()));
			else
				flatten(x, prefix + name + "/", leaves);
			x.setXPath("..");
		}
	}

	// Lines

	/**
	 * Lines of kind written add/mod in a request and read as ret, inside the aggregate at parent
	 * ("" for the top), each holding its line id in the element id (null: none, the line goes whole).
	 */
	protected void defineLines(String kind, String parent, String add, String mod, String ret, String id) {
		LineKind k = new LineKind();
		k.parent = parent;
		k.add = add;
		k.mod = mod;
		k.ret = ret;
		k.id = id;
		k.order = order;
		kinds.put(kind, k);
	}

	private LineKind kind(String kind) {
		if (!kinds.containsKey(kind))
			defineLines(kind, "", kind + "Add", kind + "Mod", kind + "Ret", "TxnLineID");
		return kinds.get(kind);
	}

	private List<Line> lines(String kind) {
		LineKind k = kind(kind);
		if (k.lines != null)
			return k.lines;
		k.lines = new ArrayList<>();
		if (responses.isEmpty())
			return k.lines;
		try {
			XmlNavigator x = new XmlNavigator();
			x.setInputData(responses.get(0));
			x.setXPath("/" + x.getXPath() + "/" + k.parent);
			for (int i = 0; i < x.getChildCount(); i++) {
				if (!x.getChildName(i).equals(k.ret) && !x.getChildName(i).equals(k.groupRet))
					continue;
				x.setXPath("[" + (i + 1) + "]");
				Line line = new Line();
				line.ret = x.getXml();
				k.lines.add(line);
				x.setXPath("..");
			}
		} catch (RSBException e) {
			// no parent aggregate: no lines
		}
		return k.lines;
	}

	private Line line(String kind, int i) {
		kind(kind).changed = true;
		return lines(kind).get(i);
	}

	public int getLineCount(String kind) {
		return lines(kind).size();
	}

	/**
	 * Adds an empty line and returns its index.
	 */
	public int addLine(String kind) {
		kind(kind).changed = true;
		lines(kind).add(new Line());
		return lines(kind).size() - 1;
	}

	public void removeLine(String kind, int i) {
		kind(kind).changed = true;
		lines(kind).remove(i);
	}

	public void resetLines(String kind) {
		kind(kind).changed = true;
		lines(kind).clear();
	}

	/**
	 * Adds or drops lines at the end until there are count.
	 */
	public void setLineCount(String kind, int count) {
		while (lines(kind).size() < count)
			addLine(kind);
		while (lines(kind).size() > count)
			removeLine(kind, lines(kind).size() - 1);
	}

	public String getLineField(String kind, int i, String path) {
		Line line = lines(kind).get(i);
		if (line.values.containsKey(path))
			return CommonUtils.xmlDecode(line.values.get(path));
		return line.raw != null ? read("<l>" + line.raw + "</l>", path, false) : read(line.ret, path, false);
	}

	public void setLineField(String kind, int i, String path, String value) {
		line(kind, i).values.put(path, CommonUtils.xmlEncode(value == null ? "" : value));
	}

	public void setLineFieldXml(String kind, int i, String path, String xml) {
		line(kind, i).values.put(path, xml == null ? "" : xml);
	}

	public String getLineId(String kind, int i) {
		return kind(kind).id == null ? "" : getLineField(kind, i, kind(kind).id);
	}

	/**
	 * The inner XML of a line as it stands.
	 */
	public String getLineXml(String kind, int i) {
		Line line = lines(kind).get(i);
		if (line.raw != null)
			return line.raw;
		if (line.values.isEmpty())
			return inner(line.ret);
		Map<String, String> all = flatten(line.ret);
		all.putAll(line.values);
		return build(tree(all), kind(kind).order);
	}

	/**
	 * Replaces the whole inner XML of a line; an empty one is not written.
	 */
	public void setLineXml(String kind, int i, String xml) {
		Line line = line(kind, i);
		line.values.clear();
		line.raw = xml == null ? "" : xml;
	}

	private String lineContent(LineKind k, Line line, boolean mod) {
		boolean byId = mod && k.id != null;
		String lineId = read(line.ret, k.id == null ? "" : k.id, false);
		if (line.raw != null) {
			if (line.raw.isEmpty() || !byId || line.raw.contains("<" + k.id + ">"))
				return line.raw;
			return element(k.id, lineId.isEmpty() ? "-1" : lineId) + line.raw;
		}
		if (line.ret.isEmpty() && line.values.isEmpty())
			return "";
		Map<String, String> all = byId ? new LinkedHashMap<>() : flatten(line.ret);
		if (mod && !byId && k.modFields != null) {
			Map<String, String> loaded = all;
			all = new LinkedHashMap<>();
			for (Map.Entry<String, String> leaf : loaded.entrySet()) {
				String top = leaf.getKey().replaceFirst("/.*", "");
				if (k.modFields.containsKey(top))
					all.put(k.modFields.get(top) + leaf.getKey().substring(top.length()), leaf.getValue());
			}
		}
		if (k.id != null)
			all.remove(k.id);
		all.putAll(line.values);
		all.remove(k.id == null ? "" : k.id);
		String content = build(tree(all), k.order);
		return byId ? element(k.id, lineId.isEmpty() ? "-1" : lineId) + content : content;
	}

	// The request

	private static int rank(List<String> order, String name) {
		if (name.equals("ListID") || name.equals("TxnID"))
			return -2;
		if (name.equals("EditSequence"))
			return -1;
		int i = order.indexOf(name);
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	private static void sort(Node node, List<String> order) {
		node.children.sort(Comparator.comparingInt(c -> rank(order, c.name)));
		node.children.forEach(c -> sort(c, order));
	}

	private static void write(Node node, StringBuilder out) {
		for (Node c : node.children) {
			out.append('<').append(c.name).append('>').append(c.content);
			write(c, out);
			out.append("</").append(c.name).append('>');
		}
	}

	private static Node tree(Map<String, String> values) {
		Node top = new Node("");
		for (Map.Entry<String, String> f : values.entrySet())
			top.at(f.getKey()).content = f.getValue();
		return top;
	}

	private static String build(Node top, List<String> order) {
		sort(top, order);
		StringBuilder out = new StringBuilder();
		write(top, out);
		return out.toString();
	}

	/**
	 * The XAddRq, or the XModRq with the loaded object's id and EditSequence.
	 */
	protected String request(boolean mod) {
		String aggregate = objectName + (mod ? "Mod" : "Add");
		Map<String, String> values = new LinkedHashMap<>();
		if (mod) {
			values.put(idName(), CommonUtils.xmlEncode(getId()));
			values.put("EditSequence", CommonUtils.xmlEncode(getField("EditSequence")));
		}
		values.putAll(fields);
		List<LineKind> whole = new ArrayList<>();
		for (String a : mod ? wholeAggregates : List.<String>of())
			keepLoaded(a, values, whole);
		Node top = tree(values);
		for (LineKind k : kinds.values()) {
			if (k.lines == null || mod && !k.changed && !whole.contains(k))
				continue;
			Node parent = top.at(k.parent);
			for (Line line : k.lines) {
				String content = lineContent(k, line, mod);
				if (content.isEmpty())
					continue;
				Node n = new Node(isGroup(k, line) ? (mod ? k.groupMod : k.groupAdd) : (mod ? k.mod : k.add));
				n.content = content;
				parent.children.add(n);
			}
		}
		if (mod)
			top.children.forEach(c -> c.name = modAggregates.contains(c.name) ? c.name.replaceFirst("Add$", "") + "Mod" : c.name);
		return "<" + aggregate + "Rq requestID=\"1\"><" + aggregate + ">" + build(top, order) + "</" + aggregate
				+ "></" + aggregate + "Rq>";
	}

	private static boolean within(String path, String aggregate) {
		return path.equals(aggregate) || path.startsWith(aggregate + "/");
	}

	private void keepLoaded(String aggregate, Map<String, String> values, List<LineKind> whole) {
		boolean written = fields.keySet().stream().anyMatch(p -> p.startsWith(aggregate + "/"));
		for (LineKind k : kinds.values())
			written |= k.changed && within(k.parent, aggregate);
		if (!written)
			return;
		Map<String, String> loaded = flatten("<a>" + getFieldXml(aggregate) + "</a>");
		for (Map.Entry<String, LineKind> k : kinds.entrySet()) {
			LineKind kind = k.getValue();
			if (!within(kind.parent, aggregate))
				continue;
			lines(k.getKey());
			whole.add(kind);
			String prefix = (kind.parent + "/").substring(aggregate.length() + 1) + kind.ret + "/";
			loaded.keySet().removeIf(p -> p.startsWith(prefix));
		}
		for (Map.Entry<String, String> leaf : loaded.entrySet()) {
			String path = aggregate + "/" + leaf.getKey();
			int ref = path.indexOf("Ref/");
			String refPrefix = ref < 0 ? null : path.substring(0, ref + 4);
			if (!values.containsKey(path) && (refPrefix == null || fields.keySet().stream().noneMatch(p -> p.startsWith(refPrefix))))
				values.put(path, leaf.getValue());
		}
	}

	public boolean isLoaded() {
		return !responses.isEmpty() && !read(responses.get(0), idName(), false).isEmpty();
	}

	/**
	 * The modification of the loaded object, else an add: what send() sends.
	 */
	@Override
	public String getRequest() {
		return request(isLoaded());
	}

	public void finishRequest() throws RSBException {
		send();
	}

	public String toRequestString() {
		return getRequestXml();
	}

	/**
	 * A new answer replaces what was set.
	 */
	@Override
	protected void exchange(String request) throws RSBException {
		super.exchange(request);
		fields.clear();
		for (LineKind k : kinds.values()) {
			k.lines = null;
			k.changed = false;
		}
	}

	public void add() throws RSBException {
		exchange(request(false));
	}

	@Override
	public void update() throws RSBException {
		exchange(request(true));
	}

	// Loading

	@Override
	public void setIncludeLineItems(boolean value) {
		super.setIncludeLineItems(value);
		lineItems = value;
	}

	@Override
	public void setIncludeLinkedTxns(boolean value) {
		super.setIncludeLinkedTxns(value);
		linkedTxns = value;
	}

	private void query(String filter, String key) throws RSBException {
		String rq = objectName + "QueryRq";
		exchange("<" + rq + " requestID=\"1\">" + filter
				+ (isTxn() && queryHas(objectName, "IncludeLineItems") ? element("IncludeLineItems", String.valueOf(lineItems)) : "")
				+ (isTxn() && linkedTxns && queryHas(objectName, "IncludeLinkedTxns") ? element("IncludeLinkedTxns", "true") : "")
				+ (queryHas(objectName, "OwnerID") ? element("OwnerID", "0") : "") + "</" + rq + ">");
		if (responses.isEmpty())
			throw new QbException("There was a required element (\"" + key + "\") that could not be found in QuickBooks.");
	}

	/**
	 * Loads the object by its ListID or TxnID.
	 */
	public void get(String id) throws RSBException {
		givenId = id == null ? "" : id;
		query(element(idName(), CommonUtils.xmlEncode(givenId)), givenId);
	}

	public void getById(String id) throws RSBException {
		get(id);
	}

	public void syncCustomFields(String id) throws RSBException {
		get(id);
	}

	@Override
	public void setId(String id) throws RSBException {
		super.setId(id);
		get(id);
	}

	/**
	 * Loads a list object by its FullName, a transaction by its RefNumber.
	 */
	public void getByName(String name) throws RSBException {
		query(element(isTxn() ? "RefNumber" : "FullName", CommonUtils.xmlEncode(name)), name);
	}

	/**
	 * Loads one Ret aggregate, e.g. a search result.
	 */
	public void loadResult(String retXml) {
		responses.clear();
		responses.add(retXml);
		fields.clear();
		for (LineKind k : kinds.values()) {
			k.lines = null;
			k.changed = false;
		}
	}

	public void load(String retXml) {
		loadResult(retXml);
	}

	public String getId() {
		String id = isLoaded() ? read(responses.get(0), idName(), false) : "";
		return id.isEmpty() ? givenId : id;
	}

	@Override
	public void delete() throws RSBException {
		super.setId(getId());
		super.delete();
	}

	public void executeDelete() throws RSBException {
		delete();
	}

	/**
	 * Sets a custom field (DataExt of owner 0) of the loaded object at once.
	 */
	public void setCustomField(String name, String value) throws RSBException {
		String target = isTxn()
				? element("TxnDataExtType", objectName) + element("TxnID", CommonUtils.xmlEncode(getId()))
				: element("ListDataExtType", objectName)
						+ element("ListObjRef", element("ListID", CommonUtils.xmlEncode(getId())));
		String kept = responseXml;
		readResponse(transmit(envelope("<DataExtModRq requestID=\"1\"><DataExtMod>" + element("OwnerID", "0")
				+ element("DataExtName", CommonUtils.xmlEncode(name)) + target
				+ element("DataExtValue", CommonUtils.xmlEncode(value)) + "</DataExtMod></DataExtModRq>")), false);
		responseXml = kept;
	}

	public void addCustomField(String name, String value) throws RSBException {
		setCustomField(name, value);
	}

	/**
	 * The loaded Ret aggregate, else the last answer.
	 */
	public String getResponseXml() {
		return responses.isEmpty() ? responseXml : responses.get(0);
	}

	@Override
	public void setQBConnectionString(String conn) {
		connectionString = conn == null ? "" : conn;
		super.setQBConnectionString(conn);
	}

	public String getQBConnectionString() {
		return connectionString;
	}

	public String getConnectionString() {
		return connectionString;
	}

	// The transaction base (TransactionRequest): requests about the loaded object made of open and
	// close pieces, sections written through an XmlGenerator, config entries

	/**
	 * The parts of the request aggregate, in order.
	 */
	protected XmlSection[] sections = {};

	/**
	 * parent is the component the entity belongs to; the entity keeps its own connection.
	 */
	protected QuickBooksEntity(Object parent) {
	}

	String getEntityType() {
		return objectName;
	}

	/**
	 * A type whose query takes neither line items nor an owner overrides this.
	 */
	boolean isHeaderOnly() {
		return false;
	}

	/**
	 * Whether the qbXML version in use is version or later.
	 */
	boolean supportsVersion(String version) {
		return Double.parseDouble(getQBXMLVersion()) >= Double.parseDouble(version);
	}

	String openQueryXml() {
		return "<" + getEntityType() + "QueryRq><" + idName() + ">";
	}

	String closeQueryXml() {
		return "</" + idName() + ">" + (isHeaderOnly() ? "" : "<OwnerID>0</OwnerID>") + "</" + getEntityType() + "QueryRq>";
	}

	String openDeleteXml() {
		String type = getObjectType();
		return "<" + type + "DelRq><" + type + "DelType>" + getEntityType() + "</" + type + "DelType>";
	}

	String closeDeleteXml() {
		return "</" + getObjectType() + "DelRq>";
	}

	/**
	 * open, the loaded object's id, close: the id goes bare where open opens its element (a
	 * query), else as that element. kind names the request (6: a void).
	 */
	String buildRequest(int kind, String open, String close) {
		String id = CommonUtils.xmlEncode(getId());
		return open + (open.endsWith("<" + idName() + ">") ? id : element(idName(), id)) + close;
	}

	/**
	 * Sends a request of buildRequest; every kind's answer is read alike.
	 */
	void execute(String request, int kind) throws QbException {
		try {
			exchange(request);
		} catch (RSBException e) {
			throw new QbException(e);
		}
	}

	protected void writeSections(XmlGenerator generator) throws QbException {
		for (XmlSection section : sections)
			section.write(generator);
	}

	/**
	 * Id (also ro-Id) reads the object's id, or loads the object by it; any other entry is
	 * config(String).
	 */
	protected String config(ConfigEntry cf) throws QbException {
		if (!cf.isField("Id") && !cf.isField("ro-Id"))
			return config(cf.toString());
		if (cf.isQuery())
			return getId();
		try {
			setId(cf.getValue());
		} catch (RSBException e) {
			throw new QbException(e);
		}
		return "";
	}

	/**
	 * The component's settings stay settings; any other name is a field (see the class comment).
	 */
	@Override
	public String config(String setting) {
		int eq = setting.indexOf('=');
		String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		if (SETTINGS.contains("," + name.toLowerCase() + ","))
			return super.config(setting);
		String value = eq < 0 ? null : setting.substring(eq + 1);
		if (name.equalsIgnoreCase("IncludeLinkedTxns") && value != null) {
			setIncludeLinkedTxns(Boolean.parseBoolean(value.trim()));
			return "";
		}
		Matcher m = LINE_KEY.matcher(name);
		if (m.matches() && kinds.containsKey(m.group(1))) {
			String kind = m.group(1);
			if (m.group(2) == null) {
				if (value == null)
					return String.valueOf(getLineCount(kind));
				setLineCount(kind, value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim()));
			} else {
				int i = Integer.parseInt(m.group(2));
				if (value == null)
					return i < getLineCount(kind) ? getLineXml(kind, i) : "";
				setLineCount(kind, Math.max(getLineCount(kind), i + 1));
				setLineXml(kind, i, value);
			}
			return "";
		}
		String path = configNames.containsKey(name) ? configNames.get(name) : name;
		if (value == null)
			return getField(path).isEmpty() ? getFieldXml(path) : getField(path);
		if (value.trim().startsWith("<"))
			setFieldXml(path, value);
		else
			setField(path, value);
		return "";
	}

	public String appendOption(String setting) {
		return config(setting);
	}

	public String addOption(String setting) {
		return config(setting);
	}

	public String extraField(String setting) {
		return config(setting);
	}

	// Item group lines among the item lines

	/**
	 * Lines of kind may also be item groups, written groupAdd or groupMod and read from groupRet in
	 * their place among the lines: a line with an ItemGroupRef.
	 */
	protected void defineLineGroups(String kind, String groupAdd, String groupMod, String groupRet) {
		LineKind k = kind(kind);
		k.groupAdd = groupAdd;
		k.groupMod = groupMod;
		k.groupRet = groupRet;
	}

	private static boolean isGroup(LineKind k, Line line) {
		if (k.groupRet == null)
			return false;
		if (line.raw != null)
			return line.raw.contains("<ItemGroupRef>");
		return line.ret.startsWith("<" + k.groupRet) || line.values.keySet().stream().anyMatch(p -> p.startsWith("ItemGroupRef/"));
	}

	public boolean getIncludeLinkedTxns() {
		return linkedTxns;
	}

	// Linked transactions: the LinkedTxn lines of the transactions that define them

	public int getLinkedTxnCount() {
		return getLineCount("LinkedTxn");
	}

	public String getLinkedTxnId(int i) {
		return getLineField("LinkedTxn", i, "TxnID");
	}

	public String getLinkedTxnType(int i) {
		return getLineField("LinkedTxn", i, "TxnType");
	}

	public String getLinkedTxnDate(int i) {
		return getLineField("LinkedTxn", i, "TxnDate");
	}

	public String getLinkedTxnRefNumber(int i) {
		return getLineField("LinkedTxn", i, "RefNumber");
	}

	public String getLinkedTxnLinkType(int i) {
		return getLineField("LinkedTxn", i, "LinkType");
	}

	public String getLinkedTxnAmount(int i) {
		return getLineField("LinkedTxn", i, "Amount");
	}
}
