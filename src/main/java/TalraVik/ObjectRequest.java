package TalraVik;

import java.util.LinkedHashMap;
import java.util.Map;

import belvomex.quickbooks.RSBException;
import quickbookscore.ObjSearch;
import quickbookscore.XmlNavigator;

/**
 * Any QuickBooks object, named by its qbXML name (Customer, ItemService...) and type (List or Txn,
 * whose id is ListID or TxnID): add, query by id, modify and delete. A property is an element of
 * the XAdd/XMod aggregate; the one named XAdd or XMod holds inner XML of the aggregate itself.
 */
public class ObjectRequest extends ObjSearch {
	private String objectType = "List";
	private String id = "";
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final StringBuilder parameters = new StringBuilder();

	public void setObjectName(String name) {
		objectName = name == null ? "" : name;
	}

	public void setObjectType(String type) {
		if (!CommonUtils.isEmpty(type))
			objectType = type;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setId(String id) throws RSBException {
		this.id = id;
	}

	public void setProperty(String name, String xml) {
		properties.put(name, xml);
	}

	public void addProperty(String name, String value) {
		properties.put(name, CommonUtils.xmlEncode(value));
	}

	/**
	 * "Name=True" adds the element Name, in lower case, to the queries by id.
	 */
	public void addParameter(String parameter) {
		int eq = parameter.indexOf('=');
		parameters.append(element(parameter.substring(0, eq), parameter.substring(eq + 1).toLowerCase()));
	}

	/**
	 * An element of the object loaded last.
	 */
	public String getProperty(String name) throws RSBException {
		if (responses.isEmpty())
			return "";
		XmlNavigator x = new XmlNavigator();
		x.setInputData(responses.get(0));
		try {
			x.setXPath("/" + x.getXPath() + "/" + name);
		} catch (RSBException e) {
			return "";
		}
		return x.getText();
	}

	public void reset() {
		objectName = "";
		objectType = "List";
		id = "";
		properties.clear();
		parameters.setLength(0);
		responses.clear();
	}

	/**
	 * The XAddRq, or the XModRq once an EditSequence is set.
	 */
	public String getRequest() {
		String kind = properties.containsKey("EditSequence") ? "Mod" : "Add";
		String aggregate = objectName + kind;
		StringBuilder content = new StringBuilder();
		if (kind.equals("Mod") && !CommonUtils.isEmpty(id))
			content.append(element(objectType + "ID", CommonUtils.xmlEncode(id)));
		for (Map.Entry<String, String> p : properties.entrySet())
			content.append(p.getKey().equalsIgnoreCase(aggregate) ? p.getValue() : element(p.getKey(), p.getValue()));
		return "<" + aggregate + "Rq requestID=\"1\"><" + aggregate + ">" + content + "</" + aggregate + "></"
				+ aggregate + "Rq>";
	}

	/**
	 * With FullRequest=True, the whole qbXML document.
	 */
	public String getRequestXml() {
		return CommonUtils.parseBool(config("FullRequest"), false) ? envelope(getRequest()) : getRequest();
	}

	/**
	 * Sends a whole qbXML document, or a request aggregate, as given.
	 */
	public void setRawXml(String xml) throws RSBException {
		requestXml = xml;
		readResponse(transmit(xml.contains("<QBXML") ? xml : envelope(xml)), true);
	}

	public void send() throws RSBException {
		exchange(getRequest());
	}

	public void update() throws RSBException {
		exchange(getRequest());
	}

	public void retrieve(String id) throws RSBException {
		String rq = objectName + "QueryRq";
		exchange("<" + rq + " requestID=\"1\">" + element(objectType + "ID", CommonUtils.xmlEncode(id)) + parameters
				+ "</" + rq + ">");
	}

	public void loadObject(String id) throws RSBException {
		retrieve(id);
	}

	public void delete() throws RSBException {
		String rq = objectType + "DelRq";
		exchange("<" + rq + " requestID=\"1\">" + element(objectType + "DelType", objectName)
				+ element(objectType + "ID", CommonUtils.xmlEncode(id)) + "</" + rq + ">");
	}
}
