package belvomex.qbops;

import quickbookscore.AccountModify;
import quickbookscore.AccountQuery;
import quickbookscore.AddressBuilder;
import quickbookscore.BillableStatus;
import quickbookscore.ClassAdd;
import quickbookscore.ClassModify;
import quickbookscore.ClassQuery;
import TalraVik.CommonUtils;
import quickbookscore.CustomerAdd;
import quickbookscore.CustomerModify;
import quickbookscore.CustomerQuery;
import TalraVik.DateValue;
import quickbookscore.EmailStatus;
import quickbookscore.EmailStatusQuery;
import quickbookscore.EmployeeAdd;
import quickbookscore.EmployeeModify;
import quickbookscore.EmployeeQuery;
import quickbookscore.ItemGroupQuery;
import quickbookscore.ItemInventoryAddModify;
import quickbookscore.ItemInventoryQuery;
import quickbookscore.ItemOtherChargeAdd;
import quickbookscore.ItemOtherChargeModify;
import quickbookscore.ItemOtherChargeQuery;
import quickbookscore.ItemServiceAdd;
import quickbookscore.ItemServiceModify;
import quickbookscore.ItemServiceQuery;
import quickbookscore.JournalEntryQuery;
import quickbookscore.LineGroup;
import quickbookscore.ObjSearch;
import TalraVik.QbException;
import quickbookscore.TimeTrackingQuery;
import quickbookscore.TransactionQuery;
import quickbookscore.VendorQuery;
import quickbookscore.XmlNavigator;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

/**
 * Base class for the QuickBooks operations.
 */
public class QBBase {

	/**
	 * Static table shared by every instance and thread through Hashtable's synchronized methods.
	 * The closeQBConnection overloads close the underlying connection only while this table is
	 * empty, and the ObjSearch form first removes its own connection name. Nothing in this class
	 * puts entries into it, so it stays empty unless something else does.
	 */
	protected static Hashtable connections = new Hashtable<>();

	public boolean initialized = false;

	public static String namespaceHeader = "<ns prefix=qb name=http://www.qbops.example/ns?QbOps/v1/>";

	/**
	 * Describes the "conn" input. The openQBConnection overloads pass that value unchanged to
	 * setQBConnectionString and use it as the sessionTickets key. Any value containing
	 * "qboeconnectionticket", in any letter case, switches this instance into QuickBooks Online
	 * mode.
	 */
	public static String connectionInputSpec = " <input name=conn              "
			+ "desc='Connection String consisting of various QuickBooks connection properties for connecting to a QuickBooks instance. "
			+ "If QuickBooks is not running locally, a URL must be specified (i.e. URL=\"http://myserver\"). If opening a QuickBooks file locally and "
			+ "QuickBooks is not already open, a company file must be specified. Example:  CompanyFile=\"C:\\mycompanyfile.qbw\"."
			+ " Other possible values to provide are ApplicationName, User, Password, DelayAfterClose. "
			+ "If using QuickBooks Online Edition: QBOEConnectionTicket, QBOESessionTicket, QBOELogin. "
			+ "' source='qb_conn'/>";

	/**
	 * Describes "qbxmlversion" with a declared default of 6.0. openQBConnection and searchTx hand
	 * this input straight to setQBXMLVersion, while ensureQbXmlVer parses it as a decimal for
	 * comparison.
	 */
	public static String qbxmlVersionInputSpec = " <input name=qbxmlversion      "
			+ "desc='The version of QBXML used. It is recommended that you set the QBXMLVersion "
			+ "property to correspond to the version of QuickBooks you are interacting with. "
			+ "The default value is 6.0.' "
			+ " def='6.0' />";

	/**
	 * Declares the two inputs read by logSearch and logText. Logging happens only when logfile is
	 * non-empty, and a blank verbosity is written as "2".
	 */
	public static String logInputSpec = "<input name=logfile "
			+ "desc='Specifies a file where the request and response XML is logged.'/>"
			+ "<input name=verbosity    "
			+ "desc='An integer describing the level of logging detail to use.'/>";

	/**
	 * A non-empty writetofile has three effects: open overloads skip the real open, close
	 * overloads skip the close, and writeToFile saves the request there.
	 */
	public static String writeToFileInputSpec = "<input name=writetofile "
			+ "desc='Specifies a file where the send raw XML aggregate saved.' />";

	/**
	 * Read by the open overloads through CommonUtils.parseBool with false as the default. It
	 * matters only when the instance is in QuickBooks Online mode and a ticket is already stored
	 * for the same connection string.
	 */
	public static String useLastSessionInputSpec = "<input name=uselastsession "
			+ "desc='Set to True to use last QuickBooks online session ticket. Once you get "
			+ "an \"Invalid ticket\" exception, please set this to False to update new session ticket, "
			+ "then you can set this back to True to use the new session. This only works "
			+ "for QuickBooks Online.' "
			+ "values='True,False' " + "default='False' " + "/>";

	/**
	 * Built once in static initialization, in declaration order. All four referenced fields are
	 * declared above this one, so they already hold their text. If one were moved below, it would
	 * still be null here and the literal "null" would be concatenated. writeToFileInputSpec is not
	 * part of this bundle.
	 */
	public static String connectionInputs = QBBase.connectionInputSpec
			+ QBBase.qbxmlVersionInputSpec + QBBase.logInputSpec
			+ QBBase.useLastSessionInputSpec;

	/**
	 * Maps the full connection string (or "" when no conn input is given) to the value read back
	 * through config("QBOEFinalSessionTicket"). It is static, so a ticket stored by one instance
	 * can be reused by any later instance with the same connection string.
	 */
	protected static Hashtable sessionTickets = new Hashtable<>();
	/**
	 * Set to true by every openQBConnection overload and by normalizeDateTime(RSBContext, String)
	 * when the conn input holds the QuickBooks Online ticket key. No code here sets it back to
	 * false, so once true it stays true for the rest of this instance's calls.
	 */
	private boolean qboeConnection = false;

	public static String jobInputSpec = "<input name=job_status              desc='The current status of the job.'/>"
			+ "<input name=job_startdate           desc='The start date of the job.'/>"
			+ "<input name=job_projectedenddate    desc='The expected end date for the job.'/>"
			+ "<input name=job_enddate             desc='The actual end date for the job.'/>"
			+ "<input name=job_description         desc='A description of the job.'/>";

	public static String creditCardInputSpec = "<input name=creditcard_address        desc='The address associated with the CreditCard.'/>"
			+ "<input name=creditcard_expmonth       desc='The expiration month associated with the CreditCard.'/>"
			+ "<input name=creditcard_expyear        desc='The expiration year associated with the CreditCard.'/>"
			+ "<input name=creditcard_nameoncard     desc='The name as it appears on the customer&apos;s CreditCard.'/>"
			+ "<input name=creditcard_number         desc='The credit card number on file for this customer.'/>"
			+ "<input name=creditcard_postalcode     desc='The postal code associated with the Address and Number on file for this customer.'/>";

	/**
	 * The trailing "#" marks a repeated name. parseCustomField fills these names with an explicit
	 * index, 0, 1, 2 and so on, one per usable DataExtRet pair.
	 */
	public static String customFieldInputSpec = "<input name=customfield_name#         "
			+ "desc='The name of a custom field, which has been defined by the user from within the QuickBooks UI.'/>"
			+ "<input name=customfield_value#        "
			+ "desc='The value of a custom field.'/>";

	public static String customFieldOutputSpec = "<output name=customfield_name#        "
			+ "desc='The name of a custom field.'/>"
			+ "<output name=customfield_value#       "
			+ "desc='The value of a custom field.'/>";

	/**
	 * Pairs with getItemCustomField, which returns the raw DataExtRet XML span rather than
	 * separate name and value fields.
	 */
	public static String itemCustomFieldOutputSpec = "<output name=itemcustomfield#       "
			+ "desc='The qb aggregate of a item custom field.'/>";

	public static String creditCardOutputSpec = "<output name=creditcard_address        "
			+ "desc='The address associated with the CreditCard.'/>"
			+ "<output name=creditcard_expmonth       "
			+ "desc='The expiration month associated with the CreditCard.'/>"
			+ "<output name=creditcard_expyear        "
			+ "desc='The expiration year associated with the CreditCard.'/>"
			+ "<output name=creditcard_nameoncard     "
			+ "desc='The name as it appears on the customer&apos;s CreditCard.'/>"
			+ "<output name=creditcard_number         "
			+ "desc='The credit card number on file for this customer.'/>"
			+ "<output name=creditcard_postalcode     "
			+ "desc='The postal code associated with the Address and Number on file for this customer.'/>";

	public static String jobOutputSpec = "<output name=job_status             desc='The current status of the job.'/>"
			+ "<output name=job_startdate          desc='The start date of the job.'/>"
			+ "<output name=job_projectedenddate   desc='The expected end date for the job.'/>"
			+ "<output name=job_enddate            desc='The actual end date for the job.'/>"
			+ "<output name=job_description        desc='A description of the job.'/>"
			+ "<output name=job_typeid             desc='A job type reference Id.'/>"
			+ "<output name=job_typename           desc='The name of the job type.'/>";

	/**
	 * Describes indexed outputs for linked transactions. parseObjTree also emits each LinkedTxn
	 * child as a whole under "LinkedTxnAgg#".
	 */
	public static String transactionOutputSpec = "<output name=transactionid#                   desc='ID of a linked transaction.'/>"
			+ "<output name=transactiontype#                 desc='Type of a linked transaction.'/>"
			+ "<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>"
			+ "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>"
			+ "<output name=transactionamount#               desc='Amount of a linked transaction.'/>"
			+ "<output name=transactiondate#                 desc='Date of a linked transaction.'/>";

	/**
	 * Returns "" when the value is empty, so callers can concatenate optional elements without
	 * checking each one. The value goes in verbatim and is not XML-encoded here. For example,
	 * ("Name","A") gives "<Name>A</Name>", and ("Name","") gives "".
	 */
	protected String xmlField(String name, String value) {
		String ret = "";
		if (!CommonUtils.isEmpty(value)) {
			ret = "<" + name + ">" + value + "</" + name + ">";
		}
		return ret;
	}

	/**
	 * Joins the pieces with no separator before delegating. For example, {"<a/>","<b/>"} becomes
	 * "<X><a/><b/></X>", while an array whose pieces join to "" yields "" through the two-argument
	 * overload's empty check.
	 */
	protected String xmlField(String name, String[] values) {
		return xmlField(name, String.join("", values));
	}

	/**
	 * Unlike the two-argument form, this one always emits the element, even for an empty value.
	 * For example, ("Amount","12",".00") gives "<Amount>12.00</Amount>", and an empty value with
	 * suffix ".00" gives "<Amount>.00</Amount>".
	 */
	protected String xmlField(String name, String value, String suffix)
			throws Exception {
		String ret = "";
		ret = "<" + name + ">" + value + suffix + "</" + name + ">";
		return ret;
	}

	protected double toDouble(String val) {
		// -1 is the sentinel for "no value": updateGroup and ensureQbXmlVer compare against it, so
		// blank input never looks like a real zero.
		if (val == null || val.equals(""))
			return -1;
		double ret = 0d;
		try {
			// A parse failure is swallowed and ret keeps 0. So "abc" gives 0, "" gives -1 and
			// "2.5" gives 2.5, and a caller cannot tell unparseable text from a real zero.
			ret = Double.parseDouble(val);
		} catch (NumberFormatException e) {
		}
		return ret;
	}

	protected String toString(double val) throws RSBException {
		String ret = "";
		// The ".00" pattern always prints two decimals and no required integer digit: 7.5 becomes
		// "7.50" and 0.5 becomes ".50". The decimal separator comes from the JVM default locale,
		// so a comma-decimal locale prints "7,50".
		DecimalFormat f = new DecimalFormat(".00");
		ret = f.format(val);
		return ret;
	}

	protected boolean notFound(Exception e) {
		boolean ret = false;
		String msg = e.getMessage();
		// Recognizes a missing-record failure only by the exact ending of the exception message. A
		// null message, or any other wording, yields false.
		if (msg != null && msg.endsWith("that could not be found in QuickBooks.")) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Pulls Addr1 to Addr5, City, State, PostalCode, Country and Note out of one address aggregate
	 * by plain string search and XML-decodes each one. It joins them into a composite "address"
	 * and sets eleven outputs under outputPrefix. For example, Addr1 "L1", City "Town", State "ST"
	 * and PostalCode "12345" give "L1\r\nTown, ST 12345". A null addressXml, or any other failure,
	 * surfaces as a QbException.
	 */
	protected void outputAddress(RSBContext context, String outputPrefix,
			String addressXml) throws RSBException {
		try {
			String addressT = "";
			String addr1 = "", addr2 = "", addr3 = "", addr4 = "", addr5 = "", city = "", state = "", postalCode = "", country = "", note = "";
			// Addr1
			String addr1XmlTagStart = "<Addr1>", addr1XmlTagEnd = "</Addr1>";
			// indexOf takes the first occurrence only, so if an address aggregate held two Addr1
			// elements, the first would win.
			int addr1TagStartIndex = addressXml.indexOf(addr1XmlTagStart);
			if (addr1TagStartIndex != -1) {
				// The closing tag is searched from the opening tag's position, so a stray closing
				// tag earlier in the string is ignored. If there is no closing tag, addr1 stays ""
				// and nothing is added to the composite.
				int addr1TagEndIndex = addressXml.indexOf(addr1XmlTagEnd,
						addr1TagStartIndex);
				if (addr1TagEndIndex != -1) {
					addr1 = addressXml.substring(
							addr1TagStartIndex + addr1XmlTagStart.length(),
							addr1TagEndIndex);
					addr1 = CommonUtils.xmlDecode(addr1);
					addressT += addr1;
				}
			}
			// Addr2
			String addr2XmlTagStart = "<Addr2>", addr2XmlTagEnd = "</Addr2>";
			int addr2TagStartIndex = addressXml.indexOf(addr2XmlTagStart);
			if (addr2TagStartIndex != -1) {
				int addr2TagEndIndex = addressXml.indexOf(addr2XmlTagEnd,
						addr2TagStartIndex);
				if (addr2TagEndIndex != -1) {
					addr2 = addressXml.substring(
							addr2TagStartIndex + addr2XmlTagStart.length(),
							addr2TagEndIndex);
					addr2 = CommonUtils.xmlDecode(addr2);
					// The comma goes in only when something precedes it, so an address with only
					// Addr2 starts with the Addr2 text and no ", ".
					addressT += ((addressT.equals("")) ? "" : ", ") + addr2;
				}
			}
			// Addr3
			String addr3XmlTagStart = "<Addr3>", addr3XmlTagEnd = "</Addr3>";
			int addr3TagStartIndex = addressXml.indexOf(addr3XmlTagStart);
			if (addr3TagStartIndex != -1) {
				int addr3TagEndIndex = addressXml.indexOf(addr3XmlTagEnd,
						addr3TagStartIndex);
				if (addr3TagEndIndex != -1) {
					addr3 = addressXml.substring(
							addr3TagStartIndex + addr3XmlTagStart.length(),
							addr3TagEndIndex);
					addr3 = CommonUtils.xmlDecode(addr3);
					// From Addr3 onward each part is prefixed with CRLF even when nothing precedes
					// it, so an address holding only Addr3 begins with "\r\n".
					addressT += "\r\n" + addr3;
				}
			}
			// Addr4
			String addr4XmlTagStart = "<Addr4>", addr4XmlTagEnd = "</Addr4>";
			int addr4TagStartIndex = addressXml.indexOf(addr4XmlTagStart);
			if (addr4TagStartIndex != -1) {
				int addr4TagEndIndex = addressXml.indexOf(addr4XmlTagEnd,
						addr4TagStartIndex);
				if (addr4TagEndIndex != -1) {
					addr4 = addressXml.substring(
							addr4TagStartIndex + addr4XmlTagStart.length(),
							addr4TagEndIndex);
					addr4 = CommonUtils.xmlDecode(addr4);
					addressT += "\r\n" + addr4;
				}
			}
			// Addr5
			String addr5XmlTagStart = "<Addr5>", addr5XmlTagEnd = "</Addr5>";
			int addr5TagStartIndex = addressXml.indexOf(addr5XmlTagStart);
			if (addr5TagStartIndex != -1) {
				int addr5TagEndIndex = addressXml.indexOf(addr5XmlTagEnd,
						addr5TagStartIndex);
				if (addr5TagEndIndex != -1) {
					addr5 = addressXml.substring(
							addr5TagStartIndex + addr5XmlTagStart.length(),
							addr5TagEndIndex);
					addr5 = CommonUtils.xmlDecode(addr5);
					addressT += "\r\n" + addr5;
				}
			}
			// City
			String cityXmlTagStart = "<City>", cityXmlTagEnd = "</City>";
			int cityTagStartIndex = addressXml.indexOf(cityXmlTagStart);
			if (cityTagStartIndex != -1) {
				int cityTagEndIndex = addressXml.indexOf(cityXmlTagEnd,
						cityTagStartIndex);
				if (cityTagEndIndex != -1) {
					city = addressXml.substring(
							cityTagStartIndex + cityXmlTagStart.length(),
							cityTagEndIndex);
					city = CommonUtils.xmlDecode(city);
					addressT += "\r\n" + city;
				}
			}
			// State
			String stateXmlTagStart = "<State>", stateXmlTagEnd = "</State>";
			int stateTagStartIndex = addressXml.indexOf(stateXmlTagStart);
			if (stateTagStartIndex != -1) {
				int stateTagEndIndex = addressXml.indexOf(stateXmlTagEnd,
						stateTagStartIndex);
				if (stateTagEndIndex != -1) {
					state = addressXml.substring(
							stateTagStartIndex + stateXmlTagStart.length(),
							stateTagEndIndex);
					state = CommonUtils.xmlDecode(state);
					// The separator depends on whether a decoded city was found: with a city,
					// State follows ", "; without one, State starts a new line.
					addressT += (city.equals("") ? "\r\n" : ", ") + state;
				}
			}
			// Postal Code
			String postalCodeXmlTagStart = "<PostalCode>", postalCodeXmlTagEnd = "</PostalCode>";
			int postalCodeTagStartIndex = addressXml
					.indexOf(postalCodeXmlTagStart);
			if (postalCodeTagStartIndex != -1) {
				int postalCodeTagEndIndex = addressXml.indexOf(
						postalCodeXmlTagEnd, postalCodeTagStartIndex);
				if (postalCodeTagEndIndex != -1) {
					postalCode = addressXml.substring(
							postalCodeTagStartIndex + postalCodeXmlTagStart.length(),
							postalCodeTagEndIndex);
					postalCode = CommonUtils.xmlDecode(postalCode);
					// Postal code, country and note are each added after a single space, whether
					// or not anything came before them.
					addressT += " " + postalCode;
				}
			}
			// Country
			String countryXmlTagStart = "<Country>", countryXmlTagEnd = "</Country>";
			int countryTagStartIndex = addressXml.indexOf(countryXmlTagStart);
			if (countryTagStartIndex != -1) {
				int countryTagEndIndex = addressXml.indexOf(countryXmlTagEnd,
						countryTagStartIndex);
				if (countryTagEndIndex != -1) {
					country = addressXml.substring(
							countryTagStartIndex + countryXmlTagStart.length(),
							countryTagEndIndex);
					country = CommonUtils.xmlDecode(country);
					addressT += " " + country;
				}
			}
			// Note
			String noteXmlTagStart = "<Note>", noteXmlTagEnd = "</Note>";
			int noteTagStartIndex = addressXml.indexOf(noteXmlTagStart);
			if (noteTagStartIndex != -1) {
				int noteTagEndIndex = addressXml.indexOf(noteXmlTagEnd,
						noteTagStartIndex);
				if (noteTagEndIndex != -1) {
					note = addressXml.substring(
							noteTagStartIndex + noteXmlTagStart.length(),
							noteTagEndIndex);
					note = CommonUtils.xmlDecode(note);
					addressT += " " + note;
				}
			}
	
			// Every output is set, even to "", so callers always see all eleven names for the
			// prefix, with blanks where the XML had no element.
			context.setOutput(outputPrefix + "address", addressT);
			context.setOutput(outputPrefix + "line1", addr1);
			context.setOutput(outputPrefix + "line2", addr2);
			context.setOutput(outputPrefix + "line3", addr3);
			context.setOutput(outputPrefix + "line4", addr4);
			context.setOutput(outputPrefix + "line5", addr5);
			context.setOutput(outputPrefix + "city", city);
			context.setOutput(outputPrefix + "state", state);
			context.setOutput(outputPrefix + "postalcode", postalCode);
			context.setOutput(outputPrefix + "country", country);
			context.setOutput(outputPrefix + "note", note);
		} catch (Exception e) {
			// Wraps any failure, including a NullPointerException from a null addressXml, so
			// callers only need to handle the declared RSBException.
			throw new QbException(e);
		}
	}

	/**
	 * Builds address XML for a request from the ten prefixed inputs, layered over an optional
	 * existing address. The existing XML is loaded first, then each input that is present, meaning
	 * non-null, is applied on top. Inputs that are absent leave the loaded value as it was.
	 */
	protected String inputAddress(RSBContext context, String inputPrefix,
			String existingAddr) throws RSBException {
		try {
			AddressBuilder am = new AddressBuilder();
			// Loading comes before the setters so that the setters win over the loaded values. An
			// empty or null existingAddr starts from a blank builder.
			if (!CommonUtils.isEmpty(existingAddr)) {
				am.load(existingAddr);
			}
			// The test is for null, not for empty, so an input given as "" is still passed to the
			// setter. What the builder does with "" is up to AddressBuilder.
			if (context.getInput(inputPrefix + "line1") != null) {
				am.setLine1(context.getInput(inputPrefix + "line1"));
			}
			if (context.getInput(inputPrefix + "line2") != null) {
				am.setLine2(context.getInput(inputPrefix + "line2"));
			}
			if (context.getInput(inputPrefix + "line3") != null) {
				am.setLine3(context.getInput(inputPrefix + "line3"));
			}
			if (context.getInput(inputPrefix + "line4") != null) {
				am.setLine4(context.getInput(inputPrefix + "line4"));
			}
			if (context.getInput(inputPrefix + "line5") != null) {
				am.setLine5(context.getInput(inputPrefix + "line5"));
			}
			if (context.getInput(inputPrefix + "city") != null) {
				am.setCity(context.getInput(inputPrefix + "city"));
			}
			if (context.getInput(inputPrefix + "state") != null) {
				am.setState(context.getInput(inputPrefix + "state"));
			}
			if (context.getInput(inputPrefix + "postalcode") != null) {
				am.setPostalCode(context.getInput(inputPrefix + "postalcode"));
			}
			if (context.getInput(inputPrefix + "country") != null) {
				am.setCountry(context.getInput(inputPrefix + "country"));
			}
			if (context.getInput(inputPrefix + "note") != null) {
				am.setNote(context.getInput(inputPrefix + "note"));
			}
			// Returns whatever AddressBuilder serializes. Any failure from load or the setters
			// surfaces as a QbException.
			return am.toXml();
		} catch (Exception e) {
			throw new QbException(e);
		}
	}

	/**
	 * Template for address output fields
	 * 
	 * @param fieldPrefix
	 *            Prefix of fields.
	 * @param entityName
	 *            The entity name
	 * @return Addr related fields
	 */
	protected static String getOutputAddrInfo(String fieldPrefix, String entityName) {
		// Passes "" as addrName, so descriptions read like "The full address of the Customer."
		return getOutputAddrInfo(fieldPrefix, entityName, "");
	}

	/**
	 * Template for address output fields
	 * 
	 * @param fieldPrefix
	 *            Prefix of fields.
	 * @param entityName
	 *            The entity name
	 * @param addrName
	 *            Descript name of the address.
	 * @return Addr related fields
	 */
	protected static String getOutputAddrInfo(String fieldPrefix,
			String entityName, String addrName) {
		// addrName is spliced directly before "address", so callers include its trailing space.
		// For example, prefix "billto_", entity "Customer" and addrName "billing " give output
		// "billto_address" with description "The full billing address of the Customer." The eleven
		// names match the ones outputAddress sets.
		return "<output name="
				+ fieldPrefix
				+ "address       desc='The full "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "line1         desc='First line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "line2         desc='Second line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "line3         desc='Third line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "line4         desc='Fourth line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "line5         desc='Fifth line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "city          desc='City name for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "state         desc='State name for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "postalcode    desc='Postal code for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "country       desc='Country for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<output name="
				+ fieldPrefix
				+ "note          desc='Note for the "
				+ addrName
				+ "address of the " + entityName + ".'/>";
	}

	/**
	 * Template for address input fields
	 * 
	 * @param fieldPrefix
	 *            Prefix of input fields.
	 * @param entityName
	 *            The entity name
	 * @return Addr related input fields
	 */
	protected static String getInputAddrInfo(String fieldPrefix,
			String entityName) {
		// Delegates with an empty addrName, just as the output template does.
		return getInputAddrInfo(fieldPrefix, entityName, "");
	}

	/**
	 * Template for address input fields
	 * 
	 * @param fieldPrefix
	 *            Prefix of input fields.
	 * @param entityName
	 *            The entity name
	 * @param addrName
	 *            Descript name of the address.
	 * @return Addr related input fields
	 */
	protected static String getInputAddrInfo(String fieldPrefix,
			String entityName, String addrName) {
		// Lists ten inputs: the same names as the output template, without the composite
		// "address". They match the keys inputAddress reads, so renaming one here means renaming
		// it there too.
		return "<input name="
				+ fieldPrefix
				+ "line1         desc='First line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "line2         desc='Second line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "line3         desc='Third line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "line4         desc='Fourth line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "line5         desc='Fifth line of the "
				+ addrName
				+ "address for the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "city          desc='City name for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "state         desc='State name for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "postalcode    desc='Postal code for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "country       desc='Country for the "
				+ addrName
				+ "address of the "
				+ entityName
				+ ".'/>"
				+ "<input name="
				+ fieldPrefix
				+ "note          desc='Note for the "
				+ addrName
				+ "address of the " + entityName + ".'/>";
	}

	/**
	 * Returns the xml aggregate of item custom field
	 * @param context
	 * @param xml
	 * @return
	 * @throws RSBException
	 */
	protected String getItemCustomField(RSBContext context, String xml) throws RSBException {
		// Delegates with noGroupLine false, so the search for DataExtRet starts at index 0 of the
		// response.
		return getItemCustomField(context, xml, false);
	}
	
	/**
	 * Returns the xml aggregate of item custom field
	 * @param context
	 * @param xml
	 * @param noGroupLine
	 * @return
	 * @throws RSBException
	 */
	protected String getItemCustomField(RSBContext context, String xml, boolean noGroupLine) throws RSBException {
		// With noGroupLine set, base moves to the last "LineRet>" text, which matches either an
		// opening or a closing line tag. Only DataExtRet elements at or after that point can start
		// the span.
		int base = 0;
		if (noGroupLine) {
			if (xml.indexOf("LineRet>") > -1) {
				base = xml.lastIndexOf("LineRet>");
			}
		}
		int dataExtStartIndex = xml.indexOf("<DataExtRet>", base);
		// The end index is the last closing tag in the whole string, not bounded by base. The span
		// therefore runs from the first DataExtRet at or after base through the last one anywhere,
		// with any text between them included.
		int dataExtEndIndex = xml.lastIndexOf("</DataExtRet>");
		if (dataExtStartIndex != -1 && dataExtEndIndex != -1) {
			// 13 is the length of "</DataExtRet>", so the returned span ends just after that
			// closing tag. If either tag is absent the method returns "".
			return xml.substring(dataExtStartIndex, dataExtEndIndex + 13);
		}
		return "";
	}

	/**
	 * Emits indexed customfield_name and customfield_value outputs for each DataExtRet found after
	 * the transaction's line items. Custom fields nested inside lines are therefore skipped.
	 */
	protected void parseCustomField(RSBContext context, String xml)
			throws RSBException {
		int count = 0;
		int base = 0;
		// Both searches use "...Ret>", so each can hit an opening or a closing tag. Whichever of
		// the two lies later becomes the start point.
		int linePosition = xml.lastIndexOf("LineRet>");
		int groupLinePosition = xml.lastIndexOf("LineGroupRet>");
		if (groupLinePosition > -1 || linePosition > -1) {
			// For example, a last "LineRet>" at 500 and a last "LineGroupRet>" at 300 give base
			// 500. When neither occurs, base stays 0 and the whole string is searched.
			base = (groupLinePosition > linePosition) ? groupLinePosition : linePosition;
		}
		int dataExtStartIndex = xml.indexOf("<DataExtRet>", base);
		int dataExtEndIndex = xml.indexOf("</DataExtRet>", base);
		// Each pass pairs the next opening tag with the next closing tag after base and then moves
		// both past their tags. The nth start is always matched with the nth end.
		while (dataExtStartIndex != -1 && dataExtEndIndex != -1) {
			String dataExtXml = xml.substring(dataExtStartIndex, dataExtEndIndex + 13);
			// DataExtName
			int dataExtNameStartIndex = dataExtXml.indexOf("<DataExtName>");
			int dataExtNameEndIndex = -1;
			if (dataExtNameStartIndex != -1) {
				dataExtNameEndIndex = dataExtXml.indexOf("</DataExtName>", dataExtNameStartIndex);
			}
			// DataExtValue
			int dataExtValueStartIndex = dataExtXml.indexOf("<DataExtValue>");
			int dataExtValueEndIndex = -1;
			if (dataExtValueStartIndex != -1) {
				dataExtValueEndIndex = dataExtXml.indexOf("</DataExtValue>", dataExtValueStartIndex);
			}
			// A DataExtRet without both a name and a value is skipped without advancing count, so
			// the output indexes stay contiguous. For example, three aggregates where the second
			// has no DataExtValue produce indexes 0 and 1.
			if (dataExtNameEndIndex != -1 && dataExtValueEndIndex != -1) {
				String dataExtName = CommonUtils.xmlDecode(dataExtXml.substring(dataExtNameStartIndex
								+ "<DataExtName>".length(),
						dataExtNameEndIndex));
				String dataExtValue = CommonUtils.xmlDecode(dataExtXml.substring(dataExtValueStartIndex
								+ "<DataExtValue>".length(),
						dataExtValueEndIndex));
				// The explicit index fills the "#" positions declared in customFieldOutputSpec.
				context.setOutput("customfield_name", dataExtName, count);
				context.setOutput("customfield_value", dataExtValue, count);
				count++;
			}
			// The search moves on from just past the current tag, not from the end of the current
			// aggregate. Each tag is found exactly once as the loop walks forward.
			dataExtStartIndex = xml.indexOf("<DataExtRet>", dataExtStartIndex
					+ "<DataExtRet>".length());
			dataExtEndIndex = xml.indexOf("</DataExtRet>", dataExtEndIndex
					+ "</DataExtRet>".length());
		}
	}

	/**
	 * Reads the optional "SSLServerCert" input and, when it is non-empty, passes
	 * "SSLAcceptServerCert=<value>" to config. Otherwise the object's settings are left alone.
	 * searchEntities, searchTx and openQBConnection(RSBContext, ObjSearch, String) call this form.
	 */
	protected void setSSLTrustSearch(RSBContext context, ObjSearch search) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				search.config("SSLAcceptServerCert=" + serverCertLocation);
			}
		} catch (Exception ex) {
			// QbException can be thrown where RSBException is declared, so it is an RSBException
			// subtype. Every config failure reaches callers as that one type.
			throw new QbException(ex);
		}
	}

	/**
	 * Same steps for EmailStatus. openQBConnection(RSBContext, EmailStatus) calls it after the
	 * version and connection string are set and before the connection is opened.
	 */
	protected void setSSLTrustSearch(RSBContext context, EmailStatus emailStatus) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				emailStatus.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Called by openQBConnection(RSBContext, ClassAdd). That overload never opens a connection, so
	 * here the certificate setting only prepares the object.
	 */
	protected void setSSLTrustSearch(RSBContext context, ClassAdd classAdd) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				classAdd.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ClassModify). Like every sibling, it leaves the object
	 * untouched when the SSLServerCert input is empty or absent.
	 */
	protected void setSSLTrustSearch(RSBContext context, ClassModify classModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				classModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ClassQuery). The value is passed through without
	 * quoting, unlike the RecordToFile setting, which checkRecordToFile wraps in double quotes.
	 */
	protected void setSSLTrustSearch(RSBContext context, ClassQuery classQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				classQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, EmployeeAdd). It runs before the QuickBooks Online
	 * ticket is stored or reused, so the setting is in place for either branch.
	 */
	protected void setSSLTrustSearch(RSBContext context, EmployeeAdd employeeAdd) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				employeeAdd.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, EmployeeModify). A failing config call is rethrown as a
	 * QbException wrapping the cause.
	 */
	protected void setSSLTrustSearch(RSBContext context, EmployeeModify employeeModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				employeeModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, EmployeeQuery). The input name "SSLServerCert" is
	 * looked up exactly as written here.
	 */
	protected void setSSLTrustSearch(RSBContext context, EmployeeQuery employeeQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				employeeQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, AccountQuery). Each call reads the input again, so one
	 * context can configure several request objects in a row.
	 */
	protected void setSSLTrustSearch(RSBContext context, AccountQuery accountQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				accountQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, AccountModify). Its body matches every other overload;
	 * only the parameter type differs.
	 */
	protected void setSSLTrustSearch(RSBContext context, AccountModify accountModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				accountModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * The call inside openQBConnection(RSBContext, CustomerQuery) resolves to this overload,
	 * because its declared parameter type is the most specific match.
	 */
	protected void setSSLTrustSearch(RSBContext context, CustomerQuery customerQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				customerQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, CustomerAdd), which calls it before opening the
	 * connection.
	 */
	protected void setSSLTrustSearch(RSBContext context, CustomerAdd customerAdd) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				customerAdd.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, CustomerModify). An empty certificate input adds
	 * nothing.
	 */
	protected void setSSLTrustSearch(RSBContext context, CustomerModify customerModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				customerModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemOtherChargeAdd). Any failure comes back as a
	 * QbException.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemOtherChargeAdd itemOtherChargeAdd) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemOtherChargeAdd.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemOtherChargeModify), before the ticket-reuse
	 * decision is made.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemOtherChargeModify itemOtherChargeModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemOtherChargeModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemOtherChargeQuery). It writes the same
	 * "SSLAcceptServerCert=" setting as every sibling.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemOtherChargeQuery itemOtherChargeQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemOtherChargeQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemInventoryQuery). Nothing happens when no
	 * certificate input is given.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemInventoryQuery itemInventoryQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemInventoryQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemInventoryAddModify). It runs before the open or the
	 * ticket reuse.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemInventoryAddModify itemInventoryAddModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemInventoryAddModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}

	/**
	 * Used by openQBConnection(RSBContext, ItemServiceAdd). The certificate value is concatenated
	 * as given.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemServiceAdd itemServiceAdd) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemServiceAdd.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}

	/**
	 * Used by openQBConnection(RSBContext, ItemServiceModify). The behavior matches every sibling
	 * overload.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemServiceModify itemServiceModify) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemServiceModify.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemServiceQuery), where it runs just before the branch
	 * that opens the connection.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemServiceQuery itemServiceQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemServiceQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, ItemGroupQuery). A blank input changes nothing.
	 */
	protected void setSSLTrustSearch(RSBContext context, ItemGroupQuery itemGroupQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				itemGroupQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, JournalEntryQuery). Failures are wrapped in a
	 * QbException.
	 */
	protected void setSSLTrustSearch(RSBContext context, JournalEntryQuery journalEntryQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				journalEntryQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, TransactionQuery). The setting is applied before any
	 * network work starts.
	 */
	protected void setSSLTrustSearch(RSBContext context, TransactionQuery transactionQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				transactionQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, VendorQuery), with the same behavior on empty input as
	 * its siblings.
	 */
	protected void setSSLTrustSearch(RSBContext context, VendorQuery vendorQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				vendorQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, TimeTrackingQuery). It is applied in the same position
	 * of the open sequence as in every other overload.
	 */
	protected void setSSLTrustSearch(RSBContext context, TimeTrackingQuery timeTrackingQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				timeTrackingQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Used by openQBConnection(RSBContext, EmailStatusQuery), the last of the per-type copies.
	 */
	protected void setSSLTrustSearch(RSBContext context, EmailStatusQuery emailStatusQuery) throws RSBException {
		try {
			String serverCertLocation = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(serverCertLocation)) {
				emailStatusQuery.config("SSLAcceptServerCert="
						+ serverCertLocation);
			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}
	}

	/**
	 * Handler built in support for searching in different QuickBooks entity
	 * types. This helper function is used by multiple verb methods.
	 * 
	 * @param c
	 * @param search
	 * @param _ModifiedFromDate
	 * @param _ModifiedToDate
	 * @param _MaxReturned
	 * @throws RSBException
	 */
	protected void searchEntities(RSBContext c, ObjSearch search,
			String _ModifiedFromDate, String _ModifiedToDate, String _MaxReturned)
			throws RSBException {
		// Applies criteria in a fixed order: line items on, modified-date bounds, name match,
		// active status, max results, then the SSL certificate. Every failure, including the
		// QbExceptions raised inside, is wrapped once more by the outer catch.
		try {
			search.setIncludeLineItems(true);
			if (!CommonUtils.isEmpty(_ModifiedFromDate)) {
				search.setModifiedFromDate(_ModifiedFromDate);
			}
			if (!CommonUtils.isEmpty(_ModifiedToDate)) {
				search.setModifiedToDate(_ModifiedToDate);
			}
			final String name = c.getInput("name");
			// The name filter applies only when the input is non-empty. The match type defaults to
			// CONTAINS and is upper-cased, so "startswith" works too. Any value ending in
			// STARTSWITH, such as "NAMESTARTSWITH", selects starts-with. ENDSWITH and CONTAINS
			// must match exactly, and anything else throws.
			if (!CommonUtils.isEmpty(c.getInput("name"))) {
				String matchType = "CONTAINS";
				if (!CommonUtils.isEmpty(c.getInput("namematchtype"))) {
					matchType = c.getInput("namematchtype").toUpperCase();
				}

				if (matchType.endsWith("STARTSWITH")) {
					search.setNameStartsWith(name);
				} else if (matchType.equals("ENDSWITH")) {
					search.setNameEndsWith(name);
				} else if (matchType.equals("CONTAINS")) {
					search.setNameContains(name);
				} else {
					throw new QbException(
							"An unknown matchtype was specified: " + matchType);
				}
			}
			// Check RSBContext ActiveStatus property (Use this property or
			// RSBContext "IsActive" property. Either of them can work).
			final String _ActiveStatus = c.getInput("activestatus");
			// Maps the input case-sensitively: blank gives 0, "ALL" gives 3, "ACTIVE" gives 1,
			// "INACTIVE" gives 2. Any other text, such as "all", leaves the search's status
			// unchanged.
			if (CommonUtils.isEmpty(_ActiveStatus)) {
				search.setActiveStatus(0);
			} else if (_ActiveStatus.equals("ALL")) {
				search.setActiveStatus(3);
			} else if (_ActiveStatus.equals("ACTIVE")) {
				search.setActiveStatus(1);
			} else if (_ActiveStatus.equals("INACTIVE")) {
				search.setActiveStatus(2);
			}
			// Check RSBContext "IsActive" property (Use this property or
			// RSBContext ActiveStatus property. Either of them can work).
			if (!CommonUtils.isEmpty(c.getInput("isactive"))) {
				String isActive = c.getInput("isactive").toLowerCase();
				if (isActive.equals("true") || isActive.equals("t")
						|| isActive.equals("1")) {
					search.setActiveStatus(1);
				} else if (isActive.equals("false") || isActive.equals("f")
						|| isActive.equals("0")) {
					search.setActiveStatus(2);
				}
			}
			if (!CommonUtils.isEmpty(_MaxReturned)) {
				try {
					// The long is cast to int, so values outside the int range wrap. For example,
					// 4294967297 becomes 1. Any parse failure is replaced by the fixed message
					// below.
					search.setMaxResults((int) RSBUtils.getAsLong(_MaxReturned));
				} catch (Exception e) {
					throw new QbException (
							"A non-integral value was specified for MaxResults, which must be an integer.");
				}
			}
			// Called last so the certificate setting follows the search criteria. The ObjSearch
			// overload is used.
			setSSLTrustSearch(c, search);
		} catch (Exception e) {
			throw new QbException(e);
		}
	}

	/**
	 * Handler built in support for searching in different QuickBooks
	 * transaction types. This helper function is used by multiple verb methods.
	 * 
	 * @param c
	 * @param search
	 * @param _RefNumber
	 * @param _EntityName
	 * @param _EntityID
	 * @param _AccountName
	 * @param _AccountID
	 * @param _FromDate
	 * @param _ToDate
	 * @param _ModifiedFromDate
	 * @param _ModifiedToDate
	 * @param _MaxReturned
	 * @throws RSBException
	 */
	protected void searchTx(RSBContext c, ObjSearch search,
			String _RefNumber, String _EntityName, String _EntityID,
			String _AccountName, String _AccountID, String _FromDate, String _ToDate,
			String _ModifiedFromDate, String _ModifiedToDate, String _MaxReturned) throws RSBException {
		// Prepares a transaction search. It sets the version from the context first, then turns on
		// linked transactions and line items by default. Only an input equal to "false", in any
		// case, turns either one off; any other value leaves it on.
		try {
			search.setQBXMLVersion(c.getInput("qbxmlversion"));
			search.setIncludeLinkedTxns(true);
			// Include Line Items elements by default
			search.setIncludeLineItems(true);
			if (!CommonUtils.isEmpty(c.getInput("includelinkedtxns"))) {
				if (c.getInput("includelinkedtxns").toLowerCase().equals(
						"false")) {
					search.setIncludeLinkedTxns(false);
				}
			}
			if (!CommonUtils.isEmpty(c.getInput("includelineitems"))) {
				if (c.getInput("includelineitems").toLowerCase().equals(
						"false")) {
					search.setIncludeLineItems(false);
				}
			}
			// Reference-number matching adds EXACT on top of the entity search's three modes. It
			// reads its own "referencenumbermatchtype" input, defaults to CONTAINS, and selects
			// starts-with for any value ending in STARTSWITH.
			if (!CommonUtils.isEmpty(_RefNumber)) {
				String matchType = "CONTAINS";
				if (!CommonUtils.isEmpty(c.getInput("referencenumbermatchtype"))) {
					matchType = c.getInput("referencenumbermatchtype").toUpperCase();
				}

				if (matchType.endsWith("STARTSWITH")) {
					search.setRefNumberStartsWith(_RefNumber);
				} else if (matchType.equals("ENDSWITH")) {
					search.setRefNumberEndsWith(_RefNumber);
				} else if (matchType.equals("CONTAINS")) {
					search.setRefNumberContains(_RefNumber);
				} else if (matchType.equals("EXACT")) {
					search.setRefNumber(_RefNumber);
				} else {
					throw new QbException ("An unknown matchtype was specified: " + matchType);
				}
			}
			// Each remaining filter is applied only when non-empty. Name and ID may both be set,
			// and the search object receives both.
			if (!CommonUtils.isEmpty(_EntityName)) {
				search.setEntityName(_EntityName);
			}
			if (!CommonUtils.isEmpty(_EntityID)) {
				search.setEntityId(_EntityID);
			}
			if (!CommonUtils.isEmpty(_AccountName)) {
				search.setAccountName(_AccountName);
			}
			if (!CommonUtils.isEmpty(_AccountID)) {
				search.setAccountId(_AccountID);
			}
			if (!CommonUtils.isEmpty(_FromDate)) {
				search.setFromDate(_FromDate);
			}
			if (!CommonUtils.isEmpty(_ToDate)) {
				search.setToDate(_ToDate);
			}
			if (!CommonUtils.isEmpty(_ModifiedFromDate)) {
				search.setModifiedFromDate(_ModifiedFromDate);
			}
			if (!CommonUtils.isEmpty(_ModifiedToDate)) {
				search.setModifiedToDate(_ModifiedToDate);
			}
			// Same conversion as in searchEntities: a long cast to int, with any parse failure
			// reported by a fixed message.
			if (!CommonUtils.isEmpty(_MaxReturned)) {
				try {
					search.setMaxResults((int) RSBUtils.getAsLong(_MaxReturned));
				} catch (Exception e) {
					throw new QbException (
							"A non-integral value was specified for MaxResults, which must be an integer.");
				}
			}
			setSSLTrustSearch(c, search);
		} catch (Exception e) {
			throw new QbException(e);
		}
	}

	/**
	 * Applies one indexed set of item inputs to the line-group list of a transaction, according to
	 * item_behavior (ADD, UPDATE or DELETE in any case). lines holds LineGroup objects and is
	 * edited in place. count is used only as the count of a newly created group. The method
	 * returns true when a group or item was changed; the false paths are described where they
	 * occur.
	 */
	protected boolean updateGroup(Vector lines, int count, RSBContext context, int lineLevelGroupIndex) throws RSBException {
		String _LineID = context.getInput("itemlineid", lineLevelGroupIndex);
		String _ItemName = context.getInput("itemname", lineLevelGroupIndex);
		String _ItemID = context.getInput("itemid", lineLevelGroupIndex);
		String _Desc = context
				.getInput("itemdescription", lineLevelGroupIndex);
		String _Quantity = context.getInput("itemquantity",
				lineLevelGroupIndex);
		String _UnitOfMeasure = context.getInput("itemunitofmeasure",
				lineLevelGroupIndex);
		String _Cost = context.getInput("itemcost", lineLevelGroupIndex);
		String _Amount = context.getInput("itemamount", lineLevelGroupIndex);
		String _CustomerName = context.getInput("itemcustomer",
				lineLevelGroupIndex);
		String _CustomerID = context.getInput("itemcustomerid",
				lineLevelGroupIndex);
		String _ClassName = context.getInput("itemclass", lineLevelGroupIndex);
		String _ClassID = context.getInput("itemclassid", lineLevelGroupIndex);
		String _SalesTaxName = context.getInput("itemtaxcode",
				lineLevelGroupIndex);
		String _SalesTaxID = context.getInput("itemtaxcodeid",
				lineLevelGroupIndex);
		String _BillableStatus = context.getInput("itembillablestatus",
				lineLevelGroupIndex);
		String _AccountName = context.getInput("itemoverrideaccount",
				lineLevelGroupIndex);
		String _AccountID = context.getInput("itemoverrideaccountid",
				lineLevelGroupIndex);
		String _GroupFullName = context.getInput("itemgroup",
				lineLevelGroupIndex);
		String _GroupID = context.getInput("itemgroupid", lineLevelGroupIndex);
		String _Other1 = context.getInput("itemother1", lineLevelGroupIndex);
		String _Other2 = context.getInput("itemother2", lineLevelGroupIndex);
		String _PriceLevelName = context.getInput("itempricelevel",
				lineLevelGroupIndex);
		String _PriceLevelID = context.getInput("itempricelevelid",
				lineLevelGroupIndex);
		String _Rate = context.getInput("itemrate", lineLevelGroupIndex);
		String _RatePercent = context.getInput("itemratepercent",
				lineLevelGroupIndex);
		String _ServiceDate = context.getInput("itemservicedate",
				lineLevelGroupIndex);
		String _MarkPiecesComplete = context.getInput("itemmanuallyclosed",
				lineLevelGroupIndex);
		String _LineGroupBehavior = context.getInput("item_behavior",
				lineLevelGroupIndex);
	
		// Read once, with no index, because it applies to the whole request and is copied onto any
		// new group.
		String qbxmlVersion = context.getInput("qbxmlversion");
	
		// -1 means no item position has been chosen yet. The item-update block further down runs
		// only once it holds a real index.
		int changePosition = -1;
		LineGroup qbLineGroupRet = null;
	
		// Finds the first group that matches. ADD matches on group ID or full group name; UPDATE
		// and DELETE match on the group's own TxnLineId equal to itemlineid.
		for (int i = 0; i < lines.size(); i++) {
			LineGroup l = (LineGroup) lines.get(i);
			if ((((!CommonUtils.isEmpty(_GroupID) && l.getItemGroupId().equals(_GroupID)) || (!CommonUtils.isEmpty(_GroupFullName) && l
					.getItemGroupName().equals(_GroupFullName)))
					&& _LineGroupBehavior.toUpperCase().equals("ADD"))
					|| ((!CommonUtils.isEmpty(_LineID) && l.getTxnLineId().equals(_LineID))
							&& (_LineGroupBehavior.toUpperCase().equals("UPDATE") || _LineGroupBehavior
									.toUpperCase().equals("DELETE")))) {
				qbLineGroupRet = l;
				break;
			}
		}
	
		// Comparing after toUpperCase lets "add", "Add" and "ADD" all take this branch.
		if (_LineGroupBehavior.toUpperCase().equals("ADD")) {
			// Overwritten to "-1" for every ADD. The item-update block writes it as the new item's
			// TxnLineId.
			_LineID = "-1";
	
			if (qbLineGroupRet == null) {
				// A new group needs a name or an ID. Without one, nothing is added and the call
				// returns false.
				if (CommonUtils.isEmpty(_GroupFullName) && CommonUtils.isEmpty(_GroupID)) {
					return false;
				}
				qbLineGroupRet = new LineGroup();
				qbLineGroupRet.setCount(count);
				qbLineGroupRet.setTxnLineId(_LineID);
				qbLineGroupRet.setQBXMLVersion(qbxmlVersion);
				if (!CommonUtils.isEmpty(_GroupID)) {
					qbLineGroupRet.setItemGroupId(_GroupID);
				}
				if (!CommonUtils.isEmpty(_GroupFullName)) {
					qbLineGroupRet.setItemGroupName(_GroupFullName);
				}
				// The new group is appended to the caller's list, so later calls with the same
				// group name or ID find it through the first loop.
				lines.add(qbLineGroupRet);
			}
	
			// Without an item name or ID, the inputs describe the group itself: only its quantity
			// and unit of measure are set, and the call ends here with true.
			if (CommonUtils.isEmpty(_ItemName) && CommonUtils.isEmpty(_ItemID)) {
				if (!CommonUtils.isEmpty(_Quantity)) {
					qbLineGroupRet.setQuantity(_Quantity);
				}
				if (!CommonUtils.isEmpty(_UnitOfMeasure)) {
					qbLineGroupRet.setUnitOfMeasure(_UnitOfMeasure);
				}
				return true;
			} else {
				qbLineGroupRet.addItem();
				// The item was just appended by addItem, so its index is the last one.
				changePosition = qbLineGroupRet.getItemCount() - 1;
			}
		} else if (_LineGroupBehavior.toUpperCase().equals("UPDATE")) {
			// A group found by its own line ID gets only group-level quantity and unit of measure,
			// and the call returns true. The unit goes through check, so a flagged job can set it
			// to "".
			if (qbLineGroupRet != null) {
				if (!CommonUtils.isEmpty(_Quantity)) {
					qbLineGroupRet.setQuantity(_Quantity);
				}
				if (check(_UnitOfMeasure)) {
					qbLineGroupRet.setUnitOfMeasure(_UnitOfMeasure);
				}
				return true;
			} else {
				// retiterating through the lines and getting the correct line
				for (int i = 0; i < lines.size(); i++) {
					LineGroup l = (LineGroup) lines.get(i);
					// Otherwise every item of every group is searched for the line ID. The inner
					// break leaves only the inner loop, so the check after it is what stops the
					// outer loop.
					for (int j = 0; j < l.getItemCount(); j++) {
						if (l.getItemTxnLineId(j).equals(_LineID)) {
							qbLineGroupRet = l;
							changePosition = j;
							break;
						}
					}
					if (qbLineGroupRet != null)
						break;
				}
			}
		} else if (_LineGroupBehavior.toUpperCase().equals("DELETE")) {
			// When no group carries the line ID, the search looks for a matching item and removes
			// it, returning true on success and false when nothing matches.
			if (qbLineGroupRet == null) {
				// retiterating through the lines and getting the correct line
				for (int i = 0; i < lines.size(); i++) {
					LineGroup l = (LineGroup) lines.get(i);
					for (int j = 0; j < l.getItemCount(); j++) {
						if (l.getItemTxnLineId(j).equals(_LineID)) {
							qbLineGroupRet = l;
							changePosition = j;
							break;
						}
					}
					if (qbLineGroupRet != null)
						break;
				}
	
				if (qbLineGroupRet != null && changePosition != -1) {
					qbLineGroupRet.removeItem(changePosition);
					return true;
				} else {
					return false;
				}
			} else {
				// When the line ID belongs to a whole group, that group is removed from the
				// caller's list and the method returns false.
				lines.remove(qbLineGroupRet);
				return false;
			}
		}
	
		// Reached by ADD with an item and by UPDATE that found an item. UPDATE that found nothing
		// ends at the final return false.
		if (qbLineGroupRet != null && changePosition != -1) {
			// For ADD this writes "-1", set earlier. For UPDATE it rewrites the same ID that
			// located the item.
			qbLineGroupRet.setItemTxnLineId(changePosition, _LineID);
	
			// Quantity, item name, item ID, cost, amount, billable status and the pricing inputs
			// are applied only when non-empty. The other fields go through check, which under
			// TYPE_FLAGGED also applies "".
			if (!CommonUtils.isEmpty(_Quantity))
				qbLineGroupRet.setItemQuantity(changePosition, _Quantity);
	
			if (check(_UnitOfMeasure))
				qbLineGroupRet.setItemUnitOfMeasure(changePosition, _UnitOfMeasure);
	
			if (!CommonUtils.isEmpty(_ItemName))
				qbLineGroupRet.setItemName(changePosition, _ItemName);
	
			if (!CommonUtils.isEmpty(_ItemID))
				qbLineGroupRet.setItemId(changePosition, _ItemID);
	
			if (check(_Desc))
				qbLineGroupRet.setItemDescription(changePosition, _Desc);
	
			if (!CommonUtils.isEmpty(_Cost))
				qbLineGroupRet.setItemCost(changePosition, _Cost);
	
			if (!CommonUtils.isEmpty(_Amount))
				qbLineGroupRet.setItemAmount(changePosition, _Amount);
	
			if (check(_CustomerName))
				qbLineGroupRet.setItemCustomerName(changePosition, _CustomerName);
	
			if (check(_CustomerID))
				qbLineGroupRet.setItemCustomerId(changePosition, _CustomerID);
	
			if (check(_ClassName))
				qbLineGroupRet.setItemClassName(changePosition, _ClassName);
	
			if (check(_ClassID))
				qbLineGroupRet.setItemClassId(changePosition, _ClassID);
	
			if (check(_SalesTaxName))
				qbLineGroupRet.setItemTaxCodeName(changePosition, _SalesTaxName);
	
			if (check(_SalesTaxID))
				qbLineGroupRet.setItemTaxCodeId(changePosition, _SalesTaxID);
	
			if (check(_Other1))
				qbLineGroupRet.setItemOther1(changePosition, _Other1);
	
			if (check(_Other2))
				qbLineGroupRet.setItemOther2(changePosition, _Other2);
	
			if (check(_ServiceDate))
				qbLineGroupRet.setItemServiceDate(changePosition, normalizeDate(_ServiceDate));
	
			// BillableStatus.parse converts the text input. The input is skipped entirely when
			// blank, even under TYPE_FLAGGED.
			if (!CommonUtils.isEmpty(_BillableStatus))
				qbLineGroupRet.setItemBillableStatus(changePosition, BillableStatus.parse(_BillableStatus));
	
			if (check(_AccountName))
				qbLineGroupRet.setItemOverrideAccountName(changePosition, _AccountName);
	
			if (check(_AccountID))
				qbLineGroupRet.setItemOverrideAccountId(changePosition, _AccountID);
	
			// Any value that RSBUtils.getAsBool reads as true sets 1; every other non-null value
			// sets 2.
			if (check(_MarkPiecesComplete)) {
				if (RSBUtils.getAsBool(_MarkPiecesComplete)) {
					qbLineGroupRet.setItemManuallyClosed(changePosition, 1);
				} else {
					qbLineGroupRet.setItemManuallyClosed(changePosition, 2);
				}
			}
	
			// Only one pricing input is applied, in priority order: rate, then rate percent, then
			// price level name, then price level ID. If both a rate and a price level are given,
			// only the rate is used.
			if (!CommonUtils.isEmpty(_Rate)) {
				qbLineGroupRet.setItemRate(changePosition, _Rate);
			} else if (!CommonUtils.isEmpty(_RatePercent)) {
				qbLineGroupRet.setItemRatePercent(changePosition, _RatePercent);
			} else if (!CommonUtils.isEmpty(_PriceLevelName)) {
				qbLineGroupRet.setItemPriceLevelName(changePosition, _PriceLevelName);
			} else if (!CommonUtils.isEmpty(_PriceLevelID)) {
				qbLineGroupRet.setItemPriceLevelId(changePosition, _PriceLevelID);
			}
	
			// On UPDATE, when a rate was given or no other pricing input was, and no explicit
			// amount was given, the amount is recomputed from the line's current quantity and
			// rate. Those values already include the setters above.
			if (_LineGroupBehavior.toUpperCase().equals("UPDATE")
					&& (!CommonUtils.isEmpty(_Rate) || (CommonUtils.isEmpty(_RatePercent)
					&& CommonUtils.isEmpty(_PriceLevelName) && CommonUtils.isEmpty(_PriceLevelID)))
					&& CommonUtils.isEmpty(_Amount)) {
				final double DEFAULTVALUE = 0;
				double _ExistingGroupItemCost = DEFAULTVALUE;
				double _ExistingGroupItemQuantity = DEFAULTVALUE;
				double _ExistingGroupItemRate = DEFAULTVALUE;
	
				// Update existing amount when the amount is not explicitly
				// given in update request.
				_ExistingGroupItemCost = toDouble(qbLineGroupRet
						.getItemCost(changePosition));
				_ExistingGroupItemQuantity = toDouble(qbLineGroupRet
						.getItemQuantity(changePosition));
				_ExistingGroupItemRate = toDouble(qbLineGroupRet
						.getItemRate(changePosition));
				if (_ExistingGroupItemQuantity >= 0 && _ExistingGroupItemRate >= 0) {
					String _UpdatedGroupItemAmount = toString(_ExistingGroupItemQuantity
							* _ExistingGroupItemRate);
					qbLineGroupRet.setItemAmount(changePosition,
							_UpdatedGroupItemAmount);
				}
			}

			// true means one item was added, updated or had its amount recomputed.
			return true;
		}
		// Reached when UPDATE matched no group or item. The caller's list has not been changed.
		return false;
	}

	/**
	 * Recursively sets the values below the given path as outputs, with # appended
	 * to the names. Repeated aggregates (lines, linked transactions, units) are
	 * also output as a whole with an "Agg#" suffix.
	 * 
	 * @param c
	 * @param o
	 * @param space
	 */
	protected void parseObjTree(RSBContext c, XmlNavigator o, String space)
			throws RSBException {
		// Positions the navigator at the given path and then visits each child of that node in
		// order, emitting outputs or recursing.
		o.setXPath(space);
		for (int cc = 0; cc < o.getChildCount(); cc++) {
			// append "Agg" to RSBContext iterator group name and bring aggregate
			final String iteratorGroupName = o.getChildName(cc);
			// These child names are the repeated aggregates. Any name ending in LineRet counts, so
			// typed line elements are included alongside the exact name "LineRet".
			if (iteratorGroupName.equals("LinkedTxn")
					|| iteratorGroupName.endsWith("LineRet")
					|| iteratorGroupName.equals("JournalDebitLine")
					|| iteratorGroupName.equals("JournalCreditLine")
					|| iteratorGroupName.equals("RelatedUnit")
					|| iteratorGroupName.equals("DefaultUnit")) {
				// XPath positions are 1-based, so child cc is selected as "[cc+1]".
				o.setXPath(space + "/[" + (cc + 1) + "]");
				// The exact name "LineRet" is reported as "LineAggregateAgg#"; the other repeated
				// names use their own name plus "Agg#".
				if (!iteratorGroupName.equals("LineRet")) {
					c.setOutput(iteratorGroupName + "Agg#", o.getXml());
				} else {
					c.setOutput("LineAggregateAgg#", o.getXml());
				}
				// Recursing with a trailing slash flattens the aggregate's children into outputs.
				// The path is then reset to the parent, so the loop's next child index refers to
				// the same parent node.
				parseObjTree(c, o, space + "/[" + (cc + 1) + "]/");
				o.setXPath(space);
			} else {
				// A child with text is a leaf and becomes an output. A child without text is
				// treated as a container and recursed into by name.
				if (!CommonUtils.isEmpty(o.getChildText(cc))) {
					// Paths with two or more segments get a prefix. If the navigator's path reads
					// "/A/B/C", the first segment is dropped and the rest joined with "_", so
					// child "X" becomes "B_C_X#". A one-segment path such as "/A" emits just "X#".
					if (space.substring(1).indexOf("/") > -1) {
						final String curr = o.getXPath();
						final int index = curr.substring(1).indexOf("/");
						final String _curr = curr.substring(index + 2);
						final String __curr = CommonUtils.replace(_curr, "/", "_");
						c.setOutput(__curr + "_" + o.getChildName(cc) + "#", o.getChildText(cc));
					} else {
						c.setOutput(o.getChildName(cc) + "#", o.getChildText(cc));
					}
				} else {
					// This recursion does not reset the path itself. The step back to the parent
					// at the end of the recursive call is what returns the navigator for the next
					// sibling.
					parseObjTree(c, o, space + "/" + o.getChildName(cc));
				}
			}
		}
		// Steps up one level when the current element's name appears in the path after its first
		// character. A match at index 0 does not trigger it.
		if (space.indexOf("/" + o.getElementName()) > 0) {
			o.setXPath("..");
		}
	}

	public static final int TYPE_NONE = 0;

	public static final int TYPE_FLAGGED = 1;

	/**
	 * Subclasses may return TYPE_FLAGGED so that empty values are applied too.
	 * 
	 * @return the job type, -1 by default
	 */
	protected int getJobType() {
		return -1;
	}

	/**
	 * @return True if the field value should be applied: any non-null value for
	 *         TYPE_FLAGGED jobs, otherwise only non-empty values.
	 */
	boolean check(String fieldValue) {
		// For example, under TYPE_FLAGGED "" returns true and null returns false. With the default
		// job type of -1, both "" and null return false.
		if (getJobType() == TYPE_FLAGGED)
			return (fieldValue != null);
		else
			return (fieldValue != null && !(fieldValue.equals("")));
	}

	protected void ensureQbXmlVer(String versionRequested, double minAllowed)
			throws RSBException {
		if (toDouble(versionRequested) < minAllowed)
			throw new QbException ("The lowest QB Xml version requested by the operation is "
							+ minAllowed + ".");
	}

	/**
	 * Returns "" for empty input. Otherwise DateValue.parse reads the text and only the date part
	 * is formatted, so any time of day is dropped.
	 */
	protected String normalizeDate(String dateTime) throws RSBException {
		return CommonUtils.isEmpty(dateTime) ? "" : DateValue.parse(dateTime).format(
				"yyyy-MM-dd");
	}

	/**
	 * Returns date time in QuickBooks xml format "yyyy-MM-dd'T'HH:mm:sszzz"
	 * 
	 * @param datetime
	 * @return
	 * @throws RSBException
	 */
	protected String normalizeDateTime(String datetime) throws RSBException {
		// Keeps time and zone in the format shown. Empty input returns "" without parsing.
		return CommonUtils.isEmpty(datetime) ? "" : DateValue.parse(
				datetime).format("yyyy-MM-dd'T'HH:mm:sszzz");
	}

	/**
	 * Returns qbxml date/datetime depends on the supported of qb's connection
	 * type.
	 * 
	 * @param context
	 * @param datetime
	 * @return
	 * @throws RSBException
	 */
	protected String normalizeDateTime(RSBContext context, String datetime)
			throws RSBException {
		// Checks the conn input on every call and can only switch the shared flag on. Once any
		// call sees the ticket key, later calls on this instance return date-only values.
		final String connection = context.getInput("conn");
		if (connection != null
				&& connection.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
			qboeConnection = true;
		}
		return qboeConnection ? normalizeDate(datetime)
				: normalizeDateTime(datetime);
	}

	/**
	 * Splits a free-text street into trimmed, non-blank lines. Empty input yields a zero-length
	 * array.
	 */
	protected String[] getStreetLines(String street) {
		String[] streetLines = new String[0];
		if (!CommonUtils.isEmpty(street)) {
			// Trims the ends, removes every CR and splits on LF, so CRLF and LF input behave the
			// same.
			streetLines = street.trim().replaceAll("\r", "").split("\n");
			// A single line is returned as trimmed above. Only multi-line input is filtered and
			// trimmed line by line.
			if (streetLines.length != 1) {
				final String[] tempLines = new String[streetLines.length];
				int count = 0;
				for (int i = 0; i < streetLines.length; i++) {
					// Only spaces are stripped for this test, so a line holding just a tab is kept
					// and then trimmed to "". For example, "a\r\n\r\n  b " yields ["a","b"].
					if (!streetLines[i].replaceAll(" ", "").equals("")) {
						tempLines[count] = streetLines[i];
						count++;
					}
				}
				// The result is sized to the kept count, so no null slots from tempLines are
				// returned.
				streetLines = new String[count];
				for (int i = 0; i < count; i++)
					streetLines[i] = tempLines[i].trim();
			}
		}
		return streetLines;
	}

	protected void writeToFile(RSBContext c, String content)
			throws RSBException {
		// Does nothing unless writetofile is set. That same input is what makes the open and close
		// overloads skip the real connection.
		String fileName = c.getInput("writetofile");
		if (!CommonUtils.isEmpty(fileName)) {
			// The false argument is passed through to CommonUtils.writeFile unchanged. The item
			// pushed afterwards reports the file name back to the caller.
			CommonUtils.writeFile(c, content, fileName, false);
			c.pushItem("writetofile",
					"The request XML aggregate is save to " + fileName);
		}
	}

	/**
	 * Writes the search request aggregate to the log file, if one is given.
	 * 
	 * @param c
	 * @param search
	 * @throws RSBException
	 */
	protected void logSearch(RSBContext c, ObjSearch search)
			throws RSBException {
		// Appends one entry per search: CRLF, a timestamp with milliseconds and zone offset, a
		// tab, the verbosity, a tab, "Search Request:", CRLF, the request aggregate from
		// config("SearchAggregate"), and a final CRLF.
		String fileName = c.getInput("logfile");
		if (!CommonUtils.isEmpty(fileName)) {
			String verbosity = c.getInput("verbosity");
			if (CommonUtils.isEmpty(verbosity))
				verbosity = "2";
			String timestamp = CommonUtils.formatDate(CommonUtils.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			CommonUtils.appendToFile(c, "\r\n" + timestamp + "\t" + verbosity
					+ "\tSearch Request:\r\n"
					+ search.config("SearchAggregate") + "\r\n",
					fileName);
		}
	}

	/**
	 * 
	 * @param c
	 * @param content
	 * @throws RSBException
	 */
	protected void logText(RSBContext c, String content)
			throws RSBException {
		// Uses the same entry layout as logSearch, with the given text instead of the search
		// aggregate. Nothing is written when no logfile input is set.
		String fileName = c.getInput("logfile");
		if (!CommonUtils.isEmpty(fileName)) {
			String verbosity = c.getInput("verbosity");
			if (CommonUtils.isEmpty(verbosity))
				verbosity = "2";
			String timestamp = CommonUtils.formatDate(CommonUtils.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			CommonUtils.appendToFile(c, "\r\n" + timestamp + "\t" + verbosity
					+ "\t" + content + "\r\n", fileName);
		}
	}

	/**
	 * Passes the recordtofile input to the request object as a RecordToFile setting, with the file
	 * name wrapped in double quotes. An empty input leaves the object unchanged. Each open
	 * overload calls the matching form first.
	 */
	protected void checkRecordToFile(RSBContext c, ObjSearch conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ClassAdd copy, called by openQBConnection(RSBContext, ClassAdd). That overload never opens,
	 * but the setting is still applied.
	 */
	protected void checkRecordToFile(RSBContext c, ClassAdd conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * EmailStatus copy; openQBConnection(RSBContext, EmailStatus) calls it before setting the
	 * qbXML version.
	 */
	protected void checkRecordToFile(RSBContext c, EmailStatus conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * CustomerQuery copy, with the same quoting and the same empty-input skip.
	 */
	protected void checkRecordToFile(RSBContext c, CustomerQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ClassModify copy. config is called only when a file name was given.
	 */
	protected void checkRecordToFile(RSBContext c, ClassModify conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * EmployeeAdd copy, run early in the open sequence.
	 */
	protected void checkRecordToFile(RSBContext c, EmployeeAdd conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * EmployeeModify copy. The file name is inserted as given between the quotes.
	 */
	protected void checkRecordToFile(RSBContext c, EmployeeModify conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * AccountQuery copy, used by the matching open overload.
	 */
	protected void checkRecordToFile(RSBContext c, AccountQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * AccountModify copy, with behavior identical to its siblings.
	 */
	protected void checkRecordToFile(RSBContext c, AccountModify conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * EmployeeQuery copy. It reads the recordtofile input again on each call.
	 */
	protected void checkRecordToFile(RSBContext c, EmployeeQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * CustomerAdd copy, called before the connection string is applied.
	 */
	protected void checkRecordToFile(RSBContext c, CustomerAdd conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * CustomerModify copy, with the same empty-input behavior.
	 */
	protected void checkRecordToFile(RSBContext c, CustomerModify conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemOtherChargeAdd copy, used by its open overload.
	 */
	protected void checkRecordToFile(RSBContext c, ItemOtherChargeAdd conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemOtherChargeModify copy; config is skipped on a blank input.
	 */
	protected void checkRecordToFile(RSBContext c, ItemOtherChargeModify conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ClassQuery copy, called first among the per-request settings.
	 */
	protected void checkRecordToFile(RSBContext c, ClassQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemOtherChargeQuery copy, with the same quoting rule.
	 */
	protected void checkRecordToFile(RSBContext c, ItemOtherChargeQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemInventoryQuery copy, used by its open overload.
	 */
	protected void checkRecordToFile(RSBContext c, ItemInventoryQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemServiceAdd copy. It adds nothing when the input is empty.
	 */
	protected void checkRecordToFile(RSBContext c, ItemServiceAdd conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemServiceModify copy, used by its open overload.
	 */
	protected void checkRecordToFile(RSBContext c, ItemServiceModify conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemServiceQuery copy, with the same body as every sibling.
	 */
	protected void checkRecordToFile(RSBContext c, ItemServiceQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * ItemGroupQuery copy, called before the version is set.
	 */
	protected void checkRecordToFile(RSBContext c, ItemGroupQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * JournalEntryQuery copy, used by its open overload.
	 */
	protected void checkRecordToFile(RSBContext c, JournalEntryQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * TransactionQuery copy, with the same quoting rule.
	 */
	protected void checkRecordToFile(RSBContext c, TransactionQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * VendorQuery copy, used by its open overload.
	 */
	protected void checkRecordToFile(RSBContext c, VendorQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * TimeTrackingQuery copy; the recordtofile input is read again on each call.
	 */
	protected void checkRecordToFile(RSBContext c, TimeTrackingQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}

	/**
	 * EmailStatusQuery copy, used by its open overload.
	 */
	protected void checkRecordToFile(RSBContext c, EmailStatusQuery conn)
			throws RSBException {
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}
	
	/**
	 * ItemInventoryAddModify copy, called first in openQBConnection(RSBContext,
	 * ItemInventoryAddModify).
	 */
	protected void checkRecordToFile(RSBContext c, ItemInventoryAddModify conn)
			throws RSBException{
		String fileName = c.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName))
			conn.config("RecordToFile=\"" + fileName + "\"");
	}
	
	/**
	 * Passes "" as the connection name, so the log line reads "Opened connection " with nothing
	 * after it.
	 */
	protected void openQBConnection(RSBContext c, ObjSearch conn) throws RSBException {
		openQBConnection(c, conn, "");
	}

	/**
	 * Configures the connection and opens it, unless the request is only
	 * written to a file. For QuickBooks Online the session ticket is kept per
	 * connection string and can be reused when "uselastsession" is set.
	 * 
	 * @param c
	 * @param conn
	 * @param ConnectionName
	 * @throws RSBException
	 */
	protected void openQBConnection(RSBContext c, ObjSearch conn, String ConnectionName)
			throws RSBException {
		String fileName = "";
		// The fixed settings, record file, version and connection string are all applied before
		// anything is opened, so the open uses them.
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		// A null conn input becomes "", because the sessionTickets Hashtable lookup below throws
		// on a null key.
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			// Matches in any letter case. For example, a string containing
			// QBOEConnectionTicket=... sets the flag, and the flag stays set for later calls.
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		// With writetofile set, the request is only written to a file, so the real open is
		// skipped. A ticket is still read and stored below when the flag is on.
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		// The reuse branch sets the stored ticket and returns without opening or logging. It needs
		// QuickBooks Online mode, uselastsession true, and a non-empty stored ticket for this
		// exact connection string.
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection) {
				conn.openQBConnection();
			}
			if (qboeConnection) {
				// Stores whatever config reports after the open attempt. The next run with
				// uselastsession set can then skip opening.
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
			// Only this ObjSearch form logs the open. The per-type overloads below follow the same
			// steps without a log line.
			logText(c, "Opened connection " + ConnectionName);
		}
	}

	/**
	 * CustomerQuery copy of the open sequence, without logging. A later
	 * closeQBConnection(RSBContext, CustomerQuery) closes only when the static connections table
	 * is empty.
	 */
	protected void openQBConnection(RSBContext c, CustomerQuery conn) throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * EmailStatus copy. A stored ticket is reused instead of opening only in QuickBooks Online
	 * mode with uselastsession true.
	 */
	protected void openQBConnection(RSBContext c, EmailStatus conn) throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ClassModify copy. Skipping the open because of writetofile still lets a QuickBooks Online
	 * ticket be stored.
	 */
	protected void openQBConnection(RSBContext c, ClassModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * EmployeeAdd copy. Its ticket is keyed by the full conn string, so two different strings keep
	 * separate tickets.
	 */
	protected void openQBConnection(RSBContext c, EmployeeAdd conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * EmployeeModify copy. It sets the same three fixed settings before the record-file setting.
	 */
	protected void openQBConnection(RSBContext c, EmployeeModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * AccountQuery copy. A conn input that is absent leaves the object's connection string unset
	 * and uses "" as the ticket key.
	 */
	protected void openQBConnection(RSBContext c, AccountQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * AccountModify copy; it flips this instance into QuickBooks Online mode on the same substring
	 * test.
	 */
	protected void openQBConnection(RSBContext c, AccountModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * EmployeeQuery copy. The certificate setting is applied just before the reuse-or-open branch.
	 */
	protected void openQBConnection(RSBContext c, EmployeeQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * CustomerAdd copy. When uselastsession is false, the object opens normally and the ticket is
	 * refreshed.
	 */
	protected void openQBConnection(RSBContext c, CustomerAdd conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * CustomerModify copy; the ticket stored here is read back by later instances through the
	 * static table.
	 */
	protected void openQBConnection(RSBContext c, CustomerModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemOtherChargeAdd copy, following the same order as the ObjSearch form.
	 */
	protected void openQBConnection(RSBContext c, ItemOtherChargeAdd conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemOtherChargeModify copy. An empty stored ticket forces a normal open even when
	 * uselastsession is true.
	 */
	protected void openQBConnection(RSBContext c, ItemOtherChargeModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ClassQuery copy. The qbXML version is taken from the context without checking.
	 */
	protected void openQBConnection(RSBContext c, ClassQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemOtherChargeQuery copy. The record-file setting is applied before the connection string.
	 */
	protected void openQBConnection(RSBContext c, ItemOtherChargeQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemInventoryQuery copy; the writetofile input alone decides whether the real open happens.
	 */
	protected void openQBConnection(RSBContext c, ItemInventoryQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemServiceAdd copy; it reuses the ticket only under all three reuse conditions.
	 */
	protected void openQBConnection(RSBContext c, ItemServiceAdd conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemServiceModify copy. Outside QuickBooks Online mode nothing is stored in sessionTickets.
	 */
	protected void openQBConnection(RSBContext c, ItemServiceModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * TimeTrackingQuery copy, with the same fixed settings and order as its siblings.
	 */
	protected void openQBConnection(RSBContext c, TimeTrackingQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemServiceQuery copy; the static ticket table is shared with every other overload.
	 */
	protected void openQBConnection(RSBContext c, ItemServiceQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * ItemGroupQuery copy. It sets the instance-wide flag that normalizeDateTime(RSBContext,
	 * String) also reads.
	 */
	protected void openQBConnection(RSBContext c, ItemGroupQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * JournalEntryQuery copy, following the same configure-then-open sequence.
	 */
	protected void openQBConnection(RSBContext c, JournalEntryQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * TransactionQuery copy, typically paired with the settings searchTx applies.
	 */
	protected void openQBConnection(RSBContext c, TransactionQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * VendorQuery copy. The open happens only on the non-reuse branch and only without
	 * writetofile.
	 */
	protected void openQBConnection(RSBContext c, VendorQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}
	
	/**
	 * EmailStatusQuery copy, with the same ticket handling as the EmailStatus form.
	 */
	protected void openQBConnection(RSBContext c, EmailStatusQuery conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * Configures the connection without opening it; only the QuickBooks Online
	 * session ticket is stored or reused.
	 * 
	 * @param c
	 * @param conn
	 * @throws RSBException
	 */
	protected void openQBConnection(RSBContext c, ClassAdd conn)
			throws RSBException {
		// The configuration steps match the other overloads, but no call opens the connection
		// here, whatever writetofile holds.
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else if (qboeConnection) {
			// With no reuse possible, the ticket currently reported by the object is stored. No
			// open has happened first, so the value stored is whatever the object holds at this
			// point.
			sessionTickets.put(fileName, conn
					.config("QBOEFinalSessionTicket"));
		}
	}
	
	/**
	 * ItemInventoryAddModify copy, with the normal open, which the ClassAdd form lacks.
	 */
	protected void openQBConnection(RSBContext c, ItemInventoryAddModify conn)
			throws RSBException {
		String fileName = "";
		conn.config("EnforceMaxLength=False");
		conn.config("IgnoreQBOEWarnings=True");
		conn.config("AuthFlags=15");
		checkRecordToFile(c, conn);
		conn.setQBXMLVersion(c.getInput("qbxmlversion"));
		fileName = c.getInput("conn") == null ? "" : c.getInput("conn");
		if (!CommonUtils.isEmpty(fileName)) {
			conn.setQBConnectionString(fileName);
			if (fileName.toLowerCase().indexOf("qboeconnectionticket") >= 0) {
				qboeConnection = true;
			}
		}
		final String session = (String) sessionTickets.get(fileName);
		final boolean uselastsession = CommonUtils.parseBool(c
				.getInput("uselastsession"), false);
		boolean openQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openQBConnection = false;
		setSSLTrustSearch(c, conn);
		if (qboeConnection && uselastsession && !CommonUtils.isEmpty(session)) {
			conn.config("QBOEFinalSessionTicket=" + session);
		} else {
			if (openQBConnection)
				conn.openQBConnection();
			if (qboeConnection) {
				sessionTickets.put(fileName, conn
						.config("QBOEFinalSessionTicket"));
			}
		}
	}

	/**
	 * Passes "" as the connection name. That is the key removed from the connections table and the
	 * name in the log line.
	 */
	protected void closeQBConnection(RSBContext c, ObjSearch conn) throws RSBException {
		closeQBConnection(c, conn, "");
	}

	/**
	 * Closes the connection, unless the request was only written to a file;
	 * errors while closing are ignored.
	 */
	protected void closeQBConnection(RSBContext c, ObjSearch conn, String connectionName) throws RSBException {
		// Skips everything when writetofile is set, matching the open overloads, which did not
		// open in that case.
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection) {
				// Logs first, then removes this name from the shared table. The connection itself
				// closes only when no names remain.
				logText(c, "Closed connection " + connectionName);
				if (connections.containsKey(connectionName)) {
					connections.remove(connectionName);
				}
				if (connections.size() == 0) {
					// Every exception in this block is swallowed, including one from logText, so
					// closing never throws to the caller.
					conn.closeQBConnection();
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * CustomerQuery form: no logging and no removal from the table. It closes only when the table
	 * is already empty and writetofile is not set.
	 */
	protected void closeQBConnection(RSBContext c, CustomerQuery conn) throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * EmailStatus form, with the same empty-table and writetofile conditions; close failures are
	 * ignored.
	 */
	protected void closeQBConnection(RSBContext c, EmailStatus conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ClassModify form. It never removes a name from the connections table, so it relies on the
	 * table being empty.
	 */
	protected void closeQBConnection(RSBContext c, ClassModify conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * EmployeeAdd form. Skipped when writetofile is set, since no connection was opened then.
	 */
	protected void closeQBConnection(RSBContext c, EmployeeAdd conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * EmployeeModify form; errors from closeQBConnection are caught and dropped.
	 */
	protected void closeQBConnection(RSBContext c, EmployeeModify conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * AccountQuery form, with the same two conditions before closing.
	 */
	protected void closeQBConnection(RSBContext c, AccountQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * AccountModify form. It writes no log line, unlike the ObjSearch form.
	 */
	protected void closeQBConnection(RSBContext c, AccountModify conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * EmployeeQuery form; a non-empty connections table leaves the connection open.
	 */
	protected void closeQBConnection(RSBContext c, EmployeeQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * CustomerAdd form, with the same writetofile skip as its open counterpart.
	 */
	protected void closeQBConnection(RSBContext c, CustomerAdd conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * CustomerModify form. Exceptions are ignored, so a failed close goes unreported.
	 */
	protected void closeQBConnection(RSBContext c, CustomerModify conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemOtherChargeAdd form; it closes only when the table is empty.
	 */
	protected void closeQBConnection(RSBContext c, ItemOtherChargeAdd conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemOtherChargeModify form, with the same conditions and silent failure as its siblings.
	 */
	protected void closeQBConnection(RSBContext c, ItemOtherChargeModify conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ClassQuery form, skipped when writetofile is set.
	 */
	protected void closeQBConnection(RSBContext c, ClassQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemOtherChargeQuery form; errors while closing are ignored.
	 */
	protected void closeQBConnection(RSBContext c, ItemOtherChargeQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemInventoryQuery form, with the same empty-table rule.
	 */
	protected void closeQBConnection(RSBContext c, ItemInventoryQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemServiceAdd form. It mirrors the open overload's writetofile check.
	 */
	protected void closeQBConnection(RSBContext c, ItemServiceAdd conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemServiceModify form, closing only when no connection names remain.
	 */
	protected void closeQBConnection(RSBContext c, ItemServiceModify conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * TimeTrackingQuery form; close failures are swallowed.
	 */
	protected void closeQBConnection(RSBContext c, TimeTrackingQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemServiceQuery form, with the same two conditions before closing.
	 */
	protected void closeQBConnection(RSBContext c, ItemServiceQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemGroupQuery form, skipped when writetofile is set.
	 */
	protected void closeQBConnection(RSBContext c, ItemGroupQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * JournalEntryQuery form; it closes only when the table is empty.
	 */
	protected void closeQBConnection(RSBContext c, JournalEntryQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * TransactionQuery form, the counterpart of the open overload used after searchTx.
	 */
	protected void closeQBConnection(RSBContext c, TransactionQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * VendorQuery form, with the same writetofile and empty-table checks.
	 */
	protected void closeQBConnection(RSBContext c, VendorQuery conn)
			throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * EmailStatusQuery form; close errors are ignored as in every sibling.
	 */
	protected void closeQBConnection(RSBContext c, EmailStatusQuery conn) throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * ItemInventoryAddModify form. It closes under the same conditions as the other per-type
	 * overloads.
	 */
	protected void closeQBConnection(RSBContext c, ItemInventoryAddModify conn) throws RSBException {
		boolean openedQBConnection = true;
		if (!CommonUtils.isEmpty(c.getInput("writetofile")))
			openedQBConnection = false;
		try {
			if (openedQBConnection && connections.size() == 0) {
				conn.closeQBConnection();
			}
		} catch (Exception ignored) {
		}
	}
}
