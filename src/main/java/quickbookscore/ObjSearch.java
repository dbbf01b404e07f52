/*
 * Holds per-instance settings and connection values, wraps each request in a qbXML envelope, posts
 * it over HTTP and parses the answer into a list of aggregates that callers read by index. Two
 * paths lead to transmit: openQBConnection sends a host query whose results are not kept, while
 * exchange records the request and keeps the results. For searches, the filters, status codes and
 * options set beforehand feed searchAggregate, which query wraps in an objectName QueryRq. search
 * starts the query, with an iterator when pageable, and fetchNextPage continues with the iterator
 * ID and remaining count that readResponse stored. The connection string must hold a URL before
 * any call that sends.
 */
package quickbookscore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import belvomex.quickbooks.RSBException;

/**
 * The qbXML component every request, record and search derives from. It keeps the settings
 * (config "Name=Value"), the connection string and the qbXML version, sends qbXML through the
 * Remote Connector at the connection's URL (HTTP POST, Basic authentication) and keeps the Ret
 * aggregates of the answer. As a search it builds the XQueryRq of objectName from the filters set,
 * pages with qbXML iterators and keeps the remaining count.
 */
public class ObjSearch {
	/**
	 * Parses connection strings: a word, '=', then a double-quoted, single-quoted or bare value,
	 * where the bare form ends at whitespace or ';'. For User=u; Password='p q' it yields User u
	 * and Password p q.
	 */
	private static final Pattern SETTING = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s;]*))");
	/**
	 * Names are wrapped in commas and looked up as ",Name,", so only whole names match: Bill is
	 * found, but Payment, which occurs only inside longer names, is not.
	 */
	private static final String TXN_QUERIES = ",Bill,Invoice,CreditMemo,VendorCredit,SalesReceipt,PurchaseOrder,Check,"
			+ "CreditCardCredit,CreditCardCharge,Estimate,SalesOrder,TimeTracking,ReceivePayment,JournalEntry,Deposit,"
			+ "InventoryAdjustment,ItemReceipt,BillPaymentCheck,BillPaymentCreditCard,Charge,VehicleMileage,"
			+ "BuildAssembly,Transfer,SalesTaxPaymentCheck,ARRefundCreditCard,";
	private static final String LINKED_TXN_QUERIES = ",Invoice,CreditMemo,Bill,Check,VendorCredit,Estimate,SalesOrder,"
			+ "ItemReceipt,PurchaseOrder,Charge,";
	/**
	 * These three arrays are indexed by the codes of setActiveStatus, setPaidStatus and
	 * setAccountType. Slot 0 is "", which element turns into no element, and a code outside an
	 * array throws when the search is built.
	 */
	private static final String[] ACTIVE_STATUS = { "", "ActiveOnly", "InactiveOnly", "All" };
	private static final String[] PAID_STATUS = { "", "All", "PaidOnly", "NotPaidOnly" };
	public static final String[] ACCOUNT_TYPES = { "", "AccountsPayable", "AccountsReceivable", "Bank",
			"CostOfGoodsSold", "CreditCard", "Equity", "Expense", "FixedAsset", "Income", "LongTermLiability",
			"OtherAsset", "OtherCurrentAsset", "OtherCurrentLiability", "OtherExpense", "OtherIncome", "NonPosting" };

	/**
	 * Keys compare without regard to case, so recordtofile and RecordToFile are the same setting.
	 */
	private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> connection = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Used by envelope and isPageable; setQBXMLVersion ignores blank input, so this default stays
	 * until a real version is given.
	 */
	private String qbxmlVersion = "6.0";

	protected String objectName = "";
	protected String requestXml = "";
	protected String responseXml = "";
	/**
	 * Aggregates of the last keeping exchange; readResponse empties the list before filling it, so
	 * pages and requests never mix.
	 */
	protected final List<String> responses = new ArrayList<>();

	/**
	 * Values are stored already encoded, so searchAggregate inserts them unchanged.
	 */
	private final Map<String, String> filters = new HashMap<>();
	/**
	 * Grows with every addSearchOption call and is never cleared; its elements go last in either
	 * kind of query.
	 */
	private final StringBuilder searchOptions = new StringBuilder();
	private boolean includeLineItems;
	private boolean includeLinkedTxns;
	private int maxResults;
	private int activeStatus;
	private int paidStatus;
	private int accountType;
	private String iteratorId = "";
	/**
	 * Taken from iteratorRemainingCount of the last answer, and 0 when that answer had none.
	 */
	private int remainingCount;

	/**
	 * "Name=Value" sets a setting (quotes around the value are dropped) and returns ""; "Name"
	 * returns it, "SearchAggregate" the search request.
	 */
	public String config(String setting) {
		// Without '=', the argument is a lookup, and unknown names give "".
		int eq = setting.indexOf('=');
		if (eq < 0) {
			if (setting.trim().equalsIgnoreCase("SearchAggregate"))
				return searchAggregate();
			String value = settings.get(setting.trim());
			return value == null ? "" : value;
		}
		String value = setting.substring(eq + 1).trim();
		// Only a pair of double quotes around the value is removed; single quotes stay part of the
		// value, unlike in connection strings.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		// Setting a name again replaces its value.
		settings.put(setting.substring(0, eq).trim(), value);
		return "";
	}

	public String extra(String setting) {
		return config(setting);
	}

	public String setOption(String setting) {
		return config(setting);
	}

	/**
	 * URL="http://host:port" User="u" Password="p" ApplicationName="a" CompanyFile="f"; quotes may
	 * be ' or ".
	 */
	public void setQBConnectionString(String conn) {
		// Each call replaces every earlier value, so a field left out is gone afterwards; null
		// counts as an empty string.
		connection.clear();
		Matcher m = SETTING.matcher(conn == null ? "" : conn);
		// Exactly one of groups 2 to 4 matches: the double-quoted, single-quoted or bare value. A
		// repeated name keeps its last value.
		while (m.find())
			connection.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
	}

	public void setConnectionString(String conn) {
		setQBConnectionString(conn);
	}

	public void setQBXMLVersion(String version) {
		// Blank input keeps the current version.
		if (!CommonUtils.isBlank(version))
			qbxmlVersion = version.trim();
	}

	public String getQBXMLVersion() {
		return qbxmlVersion;
	}

	/**
	 * Reaches the Remote Connector with a HostQuery, so that a wrong URL or wrong credentials fail here.
	 */
	public void openQBConnection() throws RSBException {
		// keep is false, so the host answer neither becomes a result nor clears earlier results,
		// though responseXml and the remaining count are reset. An Error status or an HTTP failure
		// still throws here.
		readResponse(transmit(envelope("<HostQueryRq requestID=\"1\"/>")), false);
	}

	/**
	 * The connector keeps no session; an open search is forgotten.
	 */
	public void closeQBConnection() {
		// After this, fetchNextPage would send an empty iteratorID, so a new search is needed.
		iteratorId = "";
		remainingCount = 0;
	}

	private String connectionSetting(String name) {
		String value = connection.get(name);
		return value == null ? "" : value;
	}

	protected String envelope(String request) {
		return "<?xml version=\"1.0\" ?><?qbxml version=\"" + qbxmlVersion + "\"?><QBXML>"
				+ "<QBXMLMsgsRq onError=\"stopOnError\">" + request + "</QBXMLMsgsRq></QBXML>";
	}

	/**
	 * Posts a qbXML document to the Remote Connector and returns the qbXML answer.
	 */
	protected String transmit(String document) throws RSBException {
		String url = connectionSetting("URL");
		// Checked first, so nothing is sent without a URL.
		if (url.isEmpty())
			throw new QbException("No URL is given in the connection string. QuickBooks Desktop is reached only "
					+ "through its Remote Connector: set URL=\"http://host:port\" with User and Password.");
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			// User and Password go out as Basic credentials joined by ':'. With both missing, the
			// header still carries an encoded ":".
			String user = connectionSetting("User") + ":" + connectionSetting("Password");
			http.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
			// The two optional headers are sent only when the connection string names them.
			if (!connectionSetting("ApplicationName").isEmpty())
				http.setRequestProperty("X-QB-ApplicationName", connectionSetting("ApplicationName"));
			if (!connectionSetting("CompanyFile").isEmpty())
				http.setRequestProperty("X-QB-CompanyFile", connectionSetting("CompanyFile"));
			try (OutputStream out = http.getOutputStream()) {
				out.write(document.getBytes(StandardCharsets.UTF_8));
			}
			// 401 gets its own message; any status other than 200 throws with the code and
			// message, and the body is then not read.
			int code = http.getResponseCode();
			if (code == 401)
				throw new QbException("HTTP 401 Authorization Required");
			if (code != 200)
				throw new QbException("HTTP " + code + " " + http.getResponseMessage());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = http.getInputStream()) {
				in.transferTo(body);
			}
			// The body is read whole and decoded as UTF-8, the same charset the request declares.
			String answer = body.toString(StandardCharsets.UTF_8);
			// With a RecordToFile setting, the request and the answer are appended to that file,
			// each followed by CRLF.
			if (!config("RecordToFile").isEmpty())
				CommonUtils.appendToFile(null, document + "\r\n" + answer + "\r\n", config("RecordToFile"));
			return answer;
		} catch (ConnectException e) {
			// The code tests for the texts the connector gives on Windows.
			String message = String.valueOf(e.getMessage());
			// The suffix is added only when missing, so the message always ends in ": connect"; a
			// null message becomes "null: connect".
			throw new QbException(message.endsWith(": connect") ? message : message + ": connect");
		} catch (SocketTimeoutException e) {
			throw new QbException("Connection timed out: connect");
		} catch (IOException e) {
			throw new QbException(e);
		}
	}

	/**
	 * Raises the statusMessage of an answer with severity Error (status 1, no match, is an empty
	 * result) and keeps the Ret aggregates, or the whole answer where it has none (deletes).
	 */
	protected void readResponse(String answer, boolean keep) throws RSBException {
		responseXml = answer;
		// Only keeping calls clear the results; responseXml is replaced either way.
		if (keep)
			responses.clear();
		// Reset so that an answer without iteratorRemainingCount reports 0 left.
		remainingCount = 0;
		XmlNavigator x = new XmlNavigator();
		x.setInputData(answer);
		x.setXPath("/QBXML/QBXMLMsgsRs");
		int count = x.getChildCount();
		// Each child of QBXMLMsgsRs is one response, and the path steps count from 1.
		for (int i = 1; i <= count; i++) {
			x.setXPath("/QBXML/QBXMLMsgsRs/[" + i + "]");
			// The first Error ends the loop with its statusMessage; results gathered from earlier
			// responses in the same answer stay in the list.
			if (x.getAttribute("statusSeverity").equalsIgnoreCase("Error"))
				throw new QbException(x.getAttribute("statusMessage"));
			// A count that is not a number makes Integer.parseInt throw NumberFormatException.
			if (!x.getAttribute("iteratorRemainingCount").isEmpty())
				remainingCount = Integer.parseInt(x.getAttribute("iteratorRemainingCount"));
			// The ID is overwritten only when present, so an answer without one keeps the previous
			// ID.
			if (!x.getAttribute("iteratorID").isEmpty())
				iteratorId = x.getAttribute("iteratorID");
			if (!keep)
				continue;
			// If any child ends in Ret, every child is kept separately. Otherwise the response
			// element is kept whole, and a response with no children adds nothing.
			boolean rets = false;
			for (int j = 0; j < x.getChildCount(); j++)
				rets |= x.getChildName(j).endsWith("Ret");
			if (!rets && x.getChildCount() > 0)
				responses.add(x.getXml());
			for (int j = 0; rets && j < x.getChildCount(); j++) {
				// Steps into child j and back out, leaving the navigator on the response for the
				// next child.
				x.setXPath("[" + (j + 1) + "]");
				responses.add(x.getXml());
				x.setXPath("..");
			}
		}
	}

	protected void exchange(String request) throws RSBException {
		requestXml = request;
		// The request is stored in requestXml before sending, so it is there even when sending
		// fails.
		readResponse(transmit(envelope(request)), true);
	}

	public int getResponseCount() {
		return responses.size();
	}

	public String getResponse(int i) {
		return responses.get(i);
	}

	// Search filters

	public void setIncludeLineItems(boolean value) {
		includeLineItems = value;
	}

	public void setIncludeLinkedTxns(boolean value) {
		includeLinkedTxns = value;
	}

	/**
	 * 0 none, 1 ActiveOnly, 2 InactiveOnly, 3 All.
	 */
	public void setActiveStatus(int status) {
		activeStatus = status;
	}

	/**
	 * 0 none, 1 All, 2 PaidOnly, 3 NotPaidOnly.
	 */
	public void setPaidStatus(int status) {
		paidStatus = status;
	}

	/**
	 * 0 none, 1 AccountsPayable ... 15 OtherIncome, 16 NonPosting.
	 */
	public void setAccountType(int type) {
		accountType = type;
	}

	public void setMaxResults(int max) {
		maxResults = max;
	}

	public void setMaxReturned(int max) {
		setMaxResults(max);
	}

	public void setPageSize(int max) {
		setMaxResults(max);
	}

	private void filter(String name, String value) {
		// Encoding happens once, here; CommonUtils.xmlEncode is not applied again when the query
		// is built.
		filters.put(name, CommonUtils.xmlEncode(value));
	}

	public void setNameStartsWith(String name) {
		// The match kind and text share keys with the other Name setters, so the last call wins:
		// StartsWith followed by Contains searches with Contains.
		filter("NameMatch", "StartsWith");
		filter("Name", name);
	}

	public void setNameEndsWith(String name) {
		filter("NameMatch", "EndsWith");
		filter("Name", name);
	}

	public void setNameContains(String name) {
		filter("NameMatch", "Contains");
		filter("Name", name);
	}

	public void setNameRangeFrom(String name) {
		filter("FromName", name);
	}

	public void setNameRangeTo(String name) {
		filter("ToName", name);
	}

	public void setRefNumber(String ref) {
		filter("RefNumber", ref);
	}

	public void setRefNumberStartsWith(String ref) {
		filter("RefNumberMatch", "StartsWith");
		filter("RefNumberPart", ref);
	}

	public void setRefNumberEndsWith(String ref) {
		filter("RefNumberMatch", "EndsWith");
		filter("RefNumberPart", ref);
	}

	public void setRefNumberContains(String ref) {
		filter("RefNumberMatch", "Contains");
		filter("RefNumberPart", ref);
	}

	public void setRefNumberRangeFrom(String ref) {
		filter("FromRefNumber", ref);
	}

	public void setRefNumberRangeTo(String ref) {
		filter("ToRefNumber", ref);
	}

	public void setEntityName(String name) {
		filter("EntityName", name);
	}

	public void setEntityId(String id) {
		filter("EntityID", id);
	}

	public void setAccountName(String name) {
		filter("AccountName", name);
	}

	public void setAccountId(String id) {
		filter("AccountID", id);
	}

	public void setFromDate(String date) {
		filter("FromTxnDate", date);
	}

	public void setToDate(String date) {
		filter("ToTxnDate", date);
	}

	public void setModifiedFromDate(String date) {
		filter("FromModifiedDate", date);
	}

	public void setModifiedToDate(String date) {
		filter("ToModifiedDate", date);
	}

	public void setMaxTotalBalance(String amount) {
		filter("MaxTotalBalance", amount);
	}

	public void setMinTotalBalance(String amount) {
		filter("MinTotalBalance", amount);
	}

	/**
	 * "Name=Value" adds the element Name to the query; True/False are written in lower case.
	 */
	public void addSearchOption(String option) {
		int eq = option.indexOf('=');
		// The option must contain '='; without it, the substring call below throws.
		String value = option.substring(eq + 1).trim();
		// Example: "X=True" adds <X>true</X>. Other values keep their case, and an empty value
		// adds nothing.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
			value = value.toLowerCase();
		searchOptions.append(element(option.substring(0, eq).trim(), CommonUtils.xmlEncode(value)));
	}

	protected static String element(String name, String content) {
		// Content is inserted unencoded, and an empty inner result gives an empty outer one, so a
		// filter wrapper appears only when one of its parts is set.
		return CommonUtils.isEmpty(content) ? "" : "<" + name + ">" + content + "</" + name + ">";
	}

	private String f(String name) {
		return filters.get(name);
	}

	private String criterion(String filter, String match, String value, String valueName) {
		// Example: after setNameContains("ab") this gives
		// <NameFilter><MatchCriterion>Contains</MatchCriterion><Name>ab</Name></NameFilter>.
		// Without a match kind it gives "", even if a value is set.
		return f(match) == null ? "" : element(filter, element("MatchCriterion", f(match)) + element(valueName, f(value)));
	}

	/**
	 * The content of the XQueryRq: list queries take name, status and balance filters, transaction
	 * queries reference number, date, entity and account filters; deleted queries the deletion type
	 * and date range.
	 */
	protected String searchAggregate() {
		// Deleted queries: for objectName TxnDeleted the type element is TxnDelType, filled from
		// the DeletionType setting, with dates from TransactionDateStart and TransactionDateEnd;
		// no other filter applies.
		if (objectName.endsWith("Deleted"))
			return element(objectName.replace("Deleted", "DelType"), CommonUtils.xmlEncode(config("DeletionType")))
					+ element("DeletedDateRangeFilter", element("FromDeletedDate", config("TransactionDateStart"))
							+ element("ToDeletedDate", config("TransactionDateEnd")));
		// MaxReturned is written only for a positive limit; 0 means no limit element.
		String max = maxResults > 0 ? element("MaxReturned", String.valueOf(maxResults)) : "";
		// Names missing from TXN_QUERIES, including "", are built as list queries. A TotalBalance
		// setting adds an Equal balance filter besides the Max and Min ones.
		if (!TXN_QUERIES.contains("," + objectName + ","))
			return max + element("ActiveStatus", ACTIVE_STATUS[activeStatus])
					+ element("FromModifiedDate", f("FromModifiedDate")) + element("ToModifiedDate", f("ToModifiedDate"))
					+ criterion("NameFilter", "NameMatch", "Name", "Name")
					+ element("NameRangeFilter", element("FromName", f("FromName")) + element("ToName", f("ToName")))
					+ balance("LessThanEqual", f("MaxTotalBalance")) + balance("GreaterThanEqual", f("MinTotalBalance"))
					+ balance("Equal", CommonUtils.xmlEncode(config("TotalBalance")))
					+ element("AccountType", ACCOUNT_TYPES[accountType]) + searchOptions;
		// The transaction branch puts RefNumber before MaxReturned and writes PaidStatus and the
		// Include flags only where queryHas allows, so an unsupported flag is dropped rather than
		// sent. TimeTracking gets its own entity filter element.
		return element("RefNumber", f("RefNumber")) + max
				+ element("ModifiedDateRangeFilter", element("FromModifiedDate", f("FromModifiedDate"))
						+ element("ToModifiedDate", f("ToModifiedDate")))
				+ element("TxnDateRangeFilter", element("FromTxnDate", f("FromTxnDate")) + element("ToTxnDate", f("ToTxnDate")))
				+ element(objectName.equals("TimeTracking") ? "TimeTrackingEntityFilter" : "EntityFilter",
						element("ListID", f("EntityID")) + element("FullName", f("EntityName")))
				+ element("AccountFilter", element("ListID", f("AccountID")) + element("FullName", f("AccountName")))
				+ criterion("RefNumberFilter", "RefNumberMatch", "RefNumberPart", "RefNumber")
				+ element("RefNumberRangeFilter", element("FromRefNumber", f("FromRefNumber"))
						+ element("ToRefNumber", f("ToRefNumber")))
				+ (queryHas(objectName, "PaidStatus") ? element("PaidStatus", PAID_STATUS[paidStatus]) : "")
				+ (includeLineItems && queryHas(objectName, "IncludeLineItems") ? element("IncludeLineItems", "true") : "")
				+ (includeLinkedTxns && queryHas(objectName, "IncludeLinkedTxns") ? element("IncludeLinkedTxns", "true") : "")
				+ searchOptions;
	}

	/**
	 * Whether the query of a type has the element: IncludeLinkedTxns only some transaction queries,
	 * PaidStatus those of Invoice, Bill and Charge, IncludeLineItems all but Charge and TimeTracking,
	 * OwnerID all but TimeTracking.
	 */
	protected static boolean queryHas(String type, String element) {
		// Example: Invoice allows PaidStatus and IncludeLinkedTxns, while Check allows
		// IncludeLinkedTxns and IncludeLineItems but not PaidStatus.
		switch (element) {
		case "IncludeLinkedTxns":
			return LINKED_TXN_QUERIES.contains("," + type + ",");
		case "PaidStatus":
			return ",Invoice,Bill,Charge,".contains("," + type + ",");
		case "IncludeLineItems":
			return !type.equals("Charge") && !type.equals("TimeTracking");
		default:
			return !type.equals("TimeTracking");
		}
	}

	private static String balance(String operator, String amount) {
		// Amounts arrive already encoded or empty, and an empty one adds no filter.
		return CommonUtils.isEmpty(amount) ? ""
				: element("TotalBalanceFilter", element("Operator", operator) + element("Amount", amount));
	}

	/**
	 * Iterators need qbXML 5.0 and a page size (MaxReturned); deleted queries have none.
	 */
	protected boolean isPageable() {
		try {
			// Example: version "6.0" parses to 6.0 and qualifies, while a version that is not a
			// plain number makes search run without an iterator.
			return maxResults > 0 && Double.parseDouble(qbxmlVersion) >= 5.0 && !objectName.endsWith("Deleted");
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void query(String iteratorAttributes) throws RSBException {
		String rq = objectName + "QueryRq";
		// Every request carries requestID 1, and through exchange the answer replaces the current
		// results.
		exchange("<" + rq + " requestID=\"1\"" + iteratorAttributes + ">" + searchAggregate() + "</" + rq + ">");
	}

	public void search() throws RSBException {
		// When pageable, readResponse stores the answer's iteratorID and remaining count for
		// fetchNextPage.
		query(isPageable() ? " iterator=\"Start\"" : "");
	}

	public void execute() throws RSBException {
		search();
	}

	public void fetchNextPage() throws RSBException {
		// Needs a prior pageable search: it reuses the stored iteratorID, rebuilds the query from
		// the current filters and replaces the results with the next page.
		query(" iterator=\"Continue\" iteratorID=\"" + iteratorId + "\"");
	}

	public int getResultCount() {
		return responses.size();
	}

	public int getCount() {
		return getResultCount();
	}

	public String getResult(int i) {
		return responses.get(i);
	}

	public int getRemainingCount() {
		// 0 when the last answer gave no remaining count, as with unpaged searches.
		return remainingCount;
	}

	public int getRemainingResults() {
		return getRemainingCount();
	}
}
