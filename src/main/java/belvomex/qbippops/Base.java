/*
 * Builds XML request bodies from the context's named inputs and configures the HTTP client that
 * sends them. Before a request, setCommonInput, checkFirewall and checkProxy configure httpClient.
 * After a failed request, throwHttpStatusError combines the status code with the error detail from
 * the response body. Request bodies come from addProperties or addUpdateProperties: includecolumns
 * is expanded into a skeleton tree of TemplateElement nodes, the property inputs are built into a
 * second tree, editTemplate merges that tree into the skeleton, and buildXMLAggregate renders the
 * result as indented XML. The context field is not assigned in this class, so it must be set
 * before any method that reads inputs.
 */
package belvomex.qbippops;

import TalraVik.DateValue;
import TalraVik.XmlContext;
import TalraVik.XmlParser;
import TalraVik.CommonUtils;
import TalraVik.HttpClient;
import TalraVik.QbException;
import TalraVik.InfoFragments;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

/**
 * Holds state for one operation: context supplies the named inputs, and httpClient and xmlParser
 * are instance fields reused by every call on the same object.
 */
public class Base {

	/**
	 * Values for editTemplate's updateType. ACTION_ADD inserts a filled copy of an aggregate
	 * element for each incoming row. ACTION_REPLACE updates the existing row whose first child
	 * matches.
	 */
	public final static int ACTION_ADD = 0;
	public final static int ACTION_REPLACE = 1;

	/**
	 * FLAG_ON has the same value as ACTION_REPLACE, and addUpdateProperties passes it to
	 * editTemplate, where it takes the replace path.
	 */
	public final static int FLAG_OFF = 0;
	public final static int FLAG_ON = 1;
	
	/**
	 * Names of elements that repeat as rows. isAggregateColumn compares against these exactly and
	 * case-sensitively, after dropping any #index suffix.
	 */
	protected static String AGGREGATE_COLUMNS = "Address,AppliedTo,CustomField,Email,Line,LinkedTxn,Notes,Offering,Phone,TaxLine,WebSite";
	
	protected RSBContext context;
	
	protected HttpClient httpClient = new HttpClient();
	/**
	 * Stays null until setCommonInput runs, which creates a new one on each call.
	 */
	protected QuickBooksOAuthContext oauthContext = null;
	
	/**
	 * Read by getXMLText, which queries whatever document this parser last parsed; getError builds
	 * a separate parser instead.
	 */
	protected XmlParser xmlParser = new XmlParser();
	
	public static String NAMESPACE_XML = "<ns prefix=qb name=http://www.opsvendor.example/ns?QuickBooksOps/v1/>";
	public static String AUTH_INPUTS = "<input name='user' desc='The user name to authenticate with. Either user/password or token/secret_key must be specified.' source='twitter_user'/>" +
								"<input name='password' style='password' desc='The password to authenticate with. Either user/password or token/secret_key must be specified.' source='twitter_password' />" +
								"<input name='token' desc='The XAuth Token. Get from Auth Ops. Either user/password or token/secret_key must be specified.'  source='twitter_token'/>" +
								"<input name='secret_key' desc='The XAuth Secret Key. Get from Auth Ops. Either user/password or token/secret_key must be specified.'  source='twitter_secretkey'/>" +
								"<input name='oauth_client_id' desc='The consumer key for your twitter app.'/>" +
								"<input name='oauth_client_secret' desc='The consumer secret key for your twitter app.'/>";
	public static String REALM_INPUTS = "<input name='realmid' desc='The RealmId of the company file being used.' required='true' />" +
								"<input name='objectid#' desc='The Id of the object being used. This may be an array of objectid&apos;s if used with a SELECT statement.' />";
	/**
	 * Joins the shared firewall, proxy, SSL, timeout, config and log descriptions with
	 * recordtofile and verbosity, the inputs read by setCommonInput, checkFirewall, checkProxy and
	 * logData.
	 */
	public static String FILE_INPUTS = "<input name='recordtofile' desc='A file to record all http traffic to.' />" + InfoFragments.LOGFILE_INFO + InfoFragments.FIREWALL_INFO + InfoFragments.PROXY_INFO + InfoFragments.SSL_INFO + InfoFragments.TIMEOUT_INFO  +  InfoFragments.CONFIG_INFO + 
						"<input name='verbosity'      desc='An integer describing the level of logging detail to use.'/>";
	/**
	 * chunksize declares a default of 500, and objecttype lists three values, of which
	 * includeTagElements tests for IPPLineItem.
	 */
	public static String QUERY_INPUTS = "<input name='cdcasof' desc='A datetime to retrieve only elements that have been created or updated via the Data Service since the specified time. This date does not apply to elements created or updated via QuickBooks Desktop since the time.'/>" + 
									"<input name='includecolumns' desc='A comma separated list of the columns that should be included in the response. These fields are case sensitive, although _s may be used in place of /s.'/>" + 
									"<input name='chunksize' desc='The maximum number of results per page.' default='500'/>" +
									"<input name='objecttype' desc='The type of object being requested.' values='IPPEntity, IPPTransaction, IPPLineItem'/>";
	/**
	 * Every instance starts with platform security enabled on the client and a timeout of 0. Later
	 * calls such as checkProxy adjust this same client.
	 */
	protected Base(){
		httpClient.config("UsePlatformSecurityAPI=true");
		httpClient.setTimeout(0L);
	}

	/**
	 * Runs only when a firewall server input is present. A type other than the four listed leaves
	 * the client's firewall type as it was, but the host and the integer port are still applied.
	 */
	protected void checkFirewall() throws RSBException {
		if (!CommonUtils.isEmpty(context.getInput(InfoFragments.FIREWALL_SERVER))) {
			String firewallType = context.getInput(InfoFragments.FIREWALL_TYPE);
			if (firewallType.equalsIgnoreCase("none")) {
				httpClient.setFirewallType(InfoFragments.FIREWALL_NONE);
			} else if (firewallType.equalsIgnoreCase("tunnel")) {
				httpClient.setFirewallType(InfoFragments.FIREWALL_TUNNEL);
			} else if (firewallType.equalsIgnoreCase("socks4")) {
				httpClient.setFirewallType(InfoFragments.FIREWALL_SOCKS4);
			} else if (firewallType.equalsIgnoreCase("socks5")) {
				httpClient.setFirewallType(InfoFragments.FIREWALL_SOCKS5);
			}
			httpClient.setFirewallHost(context.getInput(InfoFragments.FIREWALL_SERVER));
			httpClient.setFirewallPort(CommonUtils.getIntInput(context, InfoFragments.FIREWALL_PORT, "twitterops"));
		}
	}

	/**
	 * Runs only when a proxy server input is present. When it does, the server, port, credentials,
	 * auth scheme and SSL mode all come from inputs, and the two text options are turned into
	 * codes by the helpers below.
	 */
	protected void checkProxy() throws RSBException {
		if (!CommonUtils.isEmpty(context.getInput(InfoFragments.PROXY_SERVER))) {
			httpClient.resetProxy();
			httpClient.setProxyServer(context.getInput(InfoFragments.PROXY_SERVER));
			httpClient.setProxyPort(RSBUtils.getAsInt(context.getInput(InfoFragments.PROXY_PORT)));
			httpClient.setProxyUser(context.getInput(InfoFragments.PROXY_USER));
			httpClient.setProxyPassword(context.getInput(InfoFragments.PROXY_PASSWORD));
			httpClient.setProxyAuthScheme(getProxyAuthScheme(context.getInput(InfoFragments.PROXY_AUTH_SCHEME)));
			httpClient.setProxySSL(getProxySslType(context.getInput(InfoFragments.PROXY_SSL)));
		}
	}
	
	/**
	 * Case-insensitive lookup from scheme name to code: digest, proprietary, none and ntlm give 1
	 * to 4, and any other name gives 0.
	 */
	private static int getProxyAuthScheme(String value) {
		int i = 0;
		value = value.toLowerCase();
		if (value.equals("digest")) {
			i = 1;
		} else if (value.equals("proprietary")) {
			i = 2;
		} else if (value.equals("none")) {
			i = 3;
		} else if (value.equals("ntlm")) {
			i = 4;
		}
		return i;
	}	
	
	/**
	 * Same pattern as getProxyAuthScheme, also case-insensitive: always, never and tunnel give 1,
	 * 2 and 3, and anything else gives 0.
	 */
	private static int getProxySslType(String value) {
		int i = 0;
		value = value.toLowerCase();
		if (value.equals("always")) {
			i = 1;
		} else if (value.equals("never")) {
			i = 2;
		} else if (value.equals("tunnel")) {
			i = 3;
		}
		return i;		
	}
	
	/**
	 * Prepares the client for a request. It records traffic when recordtofile is set, quoting the
	 * path so spaces survive, sets the user agent, and builds a new OAuth context from the inputs.
	 */
	protected void setCommonInput(boolean isReqToken) throws RSBException{
		String recordToFile = context.getInput("recordtofile");
			
		if (!CommonUtils.isEmpty(recordToFile)) {
			httpClient.config("RecordToFile=\"" + recordToFile + "\"");
		}
		
		httpClient.config("UserAgent="+InfoFragments.USER_AGENT);
			
		// With isReqToken set, token and secret_key must both be non-empty or a QbException is
		// thrown, and by then the OAuth context has already been replaced.
		if(isReqToken){
			String token = context.getInput("token");
			String secretKey = context.getInput("secret_key");
			
			oauthContext = new QuickBooksOAuthContext(context);
			
			if(CommonUtils.isEmpty(token) || CommonUtils.isEmpty(secretKey)){
				throw new QbException("A token/secret_key must be specified.");		
			}
		}
		else{
			oauthContext = new QuickBooksOAuthContext(context);
		}
	}
	
	/**
	 * Always throws. With a response body the message reads, for example, status code: 401 - error
	 * message: followed by the detail text. With no body only the code appears, and the code is 0
	 * when the status line cannot be parsed.
	 */
	protected void throwHttpStatusError() throws RSBException{
		String errorMessage = "";
		if (httpClient.getTransferredData() != null) {
			String responseXML = byteArrayToString(httpClient.getTransferredData());
			if (!CommonUtils.isEmpty(responseXML)) {
				errorMessage = getError(responseXML);
				errorMessage = " - error message: " + errorMessage;
			}
		}
		throw new RSBException("quickbooks:http_status", "status code: " + getHttpStatusCode() + errorMessage);		
	}

	/**
	 * Parses with its own parser, so the shared xmlParser keeps its document. Any parse or lookup
	 * failure is swallowed and returns the text set before it, starting from an empty string.
	 */
	protected String getError(String responseXML){
		String errorMessage = "";
		try{
			XmlParser xmlParser = new XmlParser();
			xmlParser.setContext((XmlContext) null);
			xmlParser.setBuildDom(true);
			xmlParser.setValidate(true);
	
			xmlParser.parse(responseXML);
	
			xmlParser.setXPath("/IntuitResponse/Fault/Error/Message");
			errorMessage = xmlParser.getXText();
			
			xmlParser.setXPath("/IntuitResponse/Fault/Error/Detail");
			errorMessage = xmlParser.getXText();
		}
		catch(Exception e){}
		return errorMessage;
	}
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
	 * reached in practice.
	 */
	protected String byteArrayToString(byte[] byteBuffer) {
		String strData = "";
		try {
			strData = new String(byteBuffer,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			}
		return strData;
	}

	/**
	 * Takes the second whitespace-separated token of the status line, so HTTP/1.1 404 Not Found
	 * gives 404. A null line or a missing or non-numeric token leaves the result at 0.
	 */
	protected int getHttpStatusCode() {
		String s = httpClient.getStatusLine();
	
		int statusCode = 0;
	
		try {
			StringTokenizer st = new StringTokenizer(s);
			st.nextToken();
			statusCode = CommonUtils.toInt(st.nextToken());
		} catch (Exception ex) {
		}
		return statusCode;
	}
	/**
	 * The argument is used as an XPath against the document last parsed by the shared xmlParser,
	 * and any failure returns an empty string.
	 */
	protected String getXMLText(String xml){
		try{
			xmlParser.setXPath(xml);
			return xmlParser.getXText();
		}
		catch(Exception e){
			return "";
		}
	}
	
	/**
	 * Strips an index only when # is not the first character. Line#3 becomes Line and returns
	 * true, while Line_Amount returns false because the whole string is compared.
	 */
	protected boolean isAggregateColumn(String col){
		if(col.indexOf("#")>0){
			col = col.substring(0,col.indexOf("#"));
		}
		boolean toReturn = false;
		String[] cols = AGGREGATE_COLUMNS.split(",");
		for(int i=0; i<cols.length;i++){
			if(col.equals(cols[i])){
				toReturn = true;
				break;
			}
		}
		return toReturn;
	}
	
	/**
	 * Empty or null input gives an empty string rather than an error. The Z in the pattern is a
	 * literal, not taken from the value's zone.
	 */
	protected String normalizeDateTime(String input) throws RSBException{
		if(CommonUtils.isEmpty(input)){
			return "";
		}
		return DateValue.parse(input).format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}
	
	/**
	 * Same empty handling as normalizeDateTime, keeping only the date part.
	 */
	protected String normalizeDate(String input) throws RSBException{
		if(CommonUtils.isEmpty(input)){
			return "";
		}
		return DateValue.parse(input).format("yyyy-MM-dd");
	}

	/**
	 * Turns includecolumns into one IncludeTagElements line per column under entityName, with
	 * underscores turned into slashes. With entityName Invoice, Line_Amount gives
	 * Invoice/Line/Amount inside the tag, and an empty includecolumns gives an empty string.
	 */
	protected String includeTagElements(String entityName) throws RSBException{
		
		StringBuilder toReturn = new StringBuilder();
		
		if(!CommonUtils.isEmpty(context.getInput("includecolumns"))){
			String[] cols = CommonUtils.replace(context.getInput("includecolumns"),"_","/").split(",");
			
			for(int i=0; i<cols.length; i++){
				// The entity's own id column, matched case-insensitively against the entityname
				// input plus id, is never requested.
				if(cols[i].toLowerCase().equals(context.getInput("entityname").toLowerCase()+"id")){
					continue;
				}
				// Drops the nine-character Aggregate suffix, so AddressAggregate is handled as
				// Address.
				if(cols[i].endsWith("Aggregate")){
					cols[i] = cols[i].substring(0,cols[i].length()-9);
				}
				
				// These aggregates are requested through their child fields from getChildren.
				// Other names, including Line and Offering, take the single-tag branch.
				if(cols[i].equals("Address") || cols[i].equals("CustomField") || cols[i].equals("Email") || 
						cols[i].equals("Notes") || cols[i].equals("Phone") || cols[i].equals("TaxLine") || cols[i].equals("WebSite")){
					String[] childCols = getChildren(entityName,cols[i]).replace("_", "/").split(",");
					for(int j=0;j<childCols.length;j++){
						toReturn.append("  <IncludeTagElements>" + entityName+"/"+childCols[j] + "</IncludeTagElements>\r\n");				
					}
				}
				else{
					// for line items, the entity's own Id column is not added
					if(!(context.getInput("objecttype").equals("IPPLineItem") && cols[i].equals(entityName+"Id"))){
						toReturn.append("  <IncludeTagElements>" + entityName+"/"+cols[i] + "</IncludeTagElements>\r\n");				
					}
				}
			}
		}

		return toReturn.toString();
	}

	/**
	 * Same as the three-argument form with no name prefix.
	 */
	protected String getChildren(String entityName, String col){
		return getChildren(entityName, col, "");
	}
	
	/**
	 * Returns a comma-separated list of a known aggregate's child columns, each starting with
	 * namePrefix, so Email with prefix Contact_ gives Contact_Email_Id,Contact_Email_Address and
	 * so on. A name not listed here, such as Line, returns an empty string.
	 */
	protected String getChildren(String entityName, String col, String namePrefix){
		String toReturn = "";
		
		if(col.equals("Address")){
			toReturn = namePrefix+"Address_Id," +
					namePrefix+"Address_Line1," +
					namePrefix+"Address_Line2," +
					namePrefix+"Address_Line3," +
					namePrefix+"Address_Line4," +
					namePrefix+"Address_Line5," +
					namePrefix+"Address_City," +
					namePrefix+"Address_Country," +
					namePrefix+"Address_CountryCode," +
					namePrefix+"Address_CountrySubDivisionCode," +
					namePrefix+"Address_PostalCode," +
					namePrefix+"Address_PostalCodeSuffix," +
					namePrefix+"Address_GeoCode," +
					namePrefix+"Address_DateLastVerified," +
					namePrefix+"Address_Default," +
					namePrefix+"Address_Tag";
					
		}
		else if(col.equals("CustomField")){
			toReturn = namePrefix+"CustomField_DefinitionId," +
					namePrefix+"CustomField_Name";
		}
		else if(col.equals("Email")){
			toReturn =	namePrefix+"Email_Id," +
					namePrefix+"Email_Address," +
					namePrefix+"Email_DateLastVerified," +
					namePrefix+"Email_Default," +
					namePrefix+"Email_Tag";
		}
		else if(col.equals("Notes")){
			toReturn =	namePrefix+"Notes_Id," +
					namePrefix+"Notes_SyncToken," +
					namePrefix+"Notes_MetaData_CreatedBy," +
					namePrefix+"Notes_MetaData_CreatedById," +
					namePrefix+"Notes_MetaData_CreateTime," +
					namePrefix+"Notes_MetaData_LastModifiedBy," +
					namePrefix+"Notes_MetaData_LastModifiedById," +
					namePrefix+"Notes_MetaData_LastUpdatedTime," +
					namePrefix+"Notes_ExternalKey," +
					namePrefix+"Notes_Synchronized," +
					namePrefix+"Notes_AlternateId_Name," +
					namePrefix+"Notes_AlternateId_Value," +
					namePrefix+"Notes_CustomField_DefinitionId," +
					namePrefix+"Notes_CustomField_Name," +
					namePrefix+"Notes_Draft," +
					namePrefix+"Notes_ObjectState," +
					namePrefix+"Notes_Content";
		}
		else if(col.equals("Phone")){
			toReturn =	namePrefix+"Phone_Id," +
					namePrefix+"Phone_DeviceType," +
					namePrefix+"Phone_CountryCode," +
					namePrefix+"Phone_AreaCode," +
					namePrefix+"Phone_ExchangeCode," +
					namePrefix+"Phone_Extension," +
					namePrefix+"Phone_FreeFormNumber," +
					namePrefix+"Phone_PIN," +
					namePrefix+"Phone_DateLastVerified," +
					namePrefix+"Phone_Default," +
					namePrefix+"Phone_Tag";
		}
		else if(col.equals("Offering")){
			toReturn = namePrefix+"Offering_OfferingId," +
					namePrefix+"Offering_OfferingName," +
					namePrefix+"Offering_ActivationDate," +
					namePrefix+"Offering_TrialExpiryDate," +
					namePrefix+"Offering_CancelationDate," +
					namePrefix+"Offering_Seats," +
					namePrefix+"Offering_SeatType";
		}
		else if(col.equals("TaxLine")){
			toReturn = namePrefix+"TaxLine_Id," +
					namePrefix+"TaxLine_Desc," +
					namePrefix+"TaxLine_GroupMember," +
					namePrefix+"TaxLine_CustomField_DefinitionId," +
					namePrefix+"TaxLine_CustomField_Name," +
					namePrefix+"TaxLine_Amount," +
					namePrefix+"TaxLine_TaxId," +
					namePrefix+"TaxLine_TaxName";
		}
		else if(col.equals("WebSite")){
			toReturn = namePrefix+"WebSite_Id," +
					namePrefix+"WebSite_URI," +
					namePrefix+"WebSite_DateLastVerified," +
					namePrefix+"WebSite_Default," +
					namePrefix+"WebSite_Tag";
		}
		
		return toReturn;
	}

	/* Start of stuff using TemplateElements*/
	
	class TemplateElement{
		/**
		 * Each constructor leaves every string empty rather than null, so names and data can be
		 * compared without null checks.
		 */
		public TemplateElement(){
			name = "";
			data = "";
			schema="";
			refURL = "";
			elementType = "";
			isAggregate = false;
		}
		
		public TemplateElement(String name){
			this.name = name;
			data = "";
			schema="";
			refURL = "";
			elementType = "";
			isAggregate = false;
		}

		public TemplateElement(String name, String data, String schema){
			this.name = name;
			this.data = data;
			refURL = "";
			elementType = "";
			isAggregate = false;
			this.schema = schema;
		}
		
		/**
		 * childElements holds nested elements and attElements holds those rendered as XML
		 * attributes. Both keep insertion order, which becomes the output order.
		 */
		public Vector childElements = new Vector();
		public Vector attElements = new Vector();
		/**
		 * While a tree is being built, name may carry a #index suffix that keeps indexed rows
		 * distinct, until fixNames strips it.
		 */
		public String name = "";
		public String data = "";
		public String schema = "";
		public String refURL = "";
		/**
		 * Holds the schema or property type passed in, such as attr, aggregate or reference. For a
		 * reference element with parts, editTemplate also copies its data.
		 */
		public String elementType = "";
		public boolean isAggregate = false;
		public String path = "";
	}

	/**
	 * Recursively copies name, data, schema, the aggregate flag and the child elements, while
	 * attributes and elementType start empty in the copy. editTemplate uses it to clone a skeleton
	 * row before filling it.
	 */
	private TemplateElement getElementObjectCopy(TemplateElement t){
		TemplateElement toReturn = new TemplateElement(t.name,t.data,t.schema);
		toReturn.isAggregate = t.isAggregate;
		
		for(int i=0; i<t.childElements.size(); i++){
			toReturn.childElements.add(getElementObjectCopy((TemplateElement)t.childElements.elementAt(i)));
		}

		return toReturn;
	}
	
	/**
	 * Merges incomingTemplate into currentTemplate by element name and changes currentTemplate in
	 * place. Each incoming element goes to the first current element with the same name.
	 * Non-aggregates with children or attributes are merged recursively, plain elements take the
	 * incoming data and type, and aggregates with children follow updateType. Non-aggregate
	 * incoming names with no match are ignored, so only columns already in the skeleton can be
	 * set.
	 */
	protected void editTemplate(Vector currentTemplate, Vector incomingTemplate, int updateType)throws RSBException {
		for(int i=0; i<incomingTemplate.size(); i++){
			for(int j=0; j<currentTemplate.size(); j++){
				TemplateElement incomingEle = (TemplateElement) incomingTemplate.elementAt(i);
				TemplateElement currentEle = (TemplateElement) currentTemplate.elementAt(j);
								
				if(incomingEle.name.equals(currentEle.name)){
					
					if((incomingEle.childElements.size()>0 || incomingEle.attElements.size()>0) && !incomingEle.isAggregate){
						editTemplate(currentEle.childElements,incomingEle.childElements, updateType);
						editTemplate(currentEle.attElements,incomingEle.attElements, updateType);
						
						// A reference element can carry both its own value and child or attribute
						// parts, so its data is copied after the recursive merge.
						if(incomingEle.elementType.equals("reference")){
							currentEle.data = incomingEle.data;
							currentEle.elementType = incomingEle.elementType;
						}
						
						break;
					}
					
					else if (incomingEle.childElements.size()>0 && incomingEle.isAggregate){
						// Each row in a run of consecutive same-named incoming elements gets a
						// deep copy of the current element, inserted before it. The unfilled
						// original stays after the copies, and buildXMLAggregate outputs nothing
						// for it while all its leaves are empty.
						if(updateType==ACTION_ADD){
							// add a filled copy of the current element for each consecutive incoming row
							for(; incomingEle.name.equals(currentEle.name) ; incomingEle = (TemplateElement) incomingTemplate.elementAt(i)){
								TemplateElement copyOfCurrentEle = getElementObjectCopy(currentEle);
								editTemplate(copyOfCurrentEle.childElements, incomingEle.childElements, updateType);
								currentTemplate.add(j++, copyOfCurrentEle);
								
								// On the last row of this run, j is set to the end so the
								// enclosing loop stops and the next incoming element is matched
								// from the start of the template.
								if(i+1>=incomingTemplate.size() || !((TemplateElement) incomingTemplate.elementAt(i+1)).name.equals(currentEle.name)){
									j = currentTemplate.size();
									break;
								}
								// Moves to the next row of the run, and the loop update then reads
								// incomingEle again at the new index.
								i++;
							}
						}
						else if(updateType==ACTION_REPLACE){
							//match on Id
							TemplateElement incomingEleId = (TemplateElement)incomingEle.childElements.get(0);
							// The scan starts at the first same-named current element and moves
							// forward until both the name and the data of its first child equal
							// the incoming row's first child. The row is then merged into that
							// element.
							boolean matchFound = false;
							for(; incomingEle.name.equals(currentEle.name); ){
								TemplateElement currentEleId = ((TemplateElement)currentEle.childElements.get(0));

								if(incomingEleId.name.equals(currentEleId.name) && incomingEleId.data.equals(currentEleId.data)){
									editTemplate(currentEle.childElements, incomingEle.childElements, updateType);
									matchFound = true;
									j = currentTemplate.size();
									break;
								}
								else if(j + 1 < currentTemplate.size()){
									// With no match yet, the scan moves to the next element
									// whatever its name. If that name differs, the loop condition
									// fails and the scan ends.
									currentEle = (TemplateElement) currentTemplate.elementAt(++j);
								}
								else{
									throw new RSBException("500","Unable to match Id "+incomingEleId.data +" with an existing Id in QuickBooks!");
								}
							}
							
							// The scan stopped at an element with another name, so the row is
							// treated as new and inserted at that position, whereas running out of
							// elements throws instead.
							if(!matchFound){
								currentTemplate.insertElementAt(incomingEle, j++);
							}
						}
					}
					
					else{
						// Leaf case, also reached by aggregates without children. The incoming
						// value and type overwrite the current ones, even when the incoming value
						// is empty.
						currentEle.data = incomingEle.data;
						currentEle.elementType = incomingEle.elementType;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Strips #index suffixes recursively, children first. It runs after the property tree is
	 * built, so rows Line#1 and Line#2 stay separate nodes while inserting and then share the name
	 * Line, which lets editTemplate see them as one run.
	 */
	protected void fixNames(Vector t){
		for(int i=0; i<t.size(); i++){
			TemplateElement toTraverse = (TemplateElement)t.elementAt(i);
			this.fixNames(toTraverse.childElements);
			
			if(toTraverse.name.indexOf("#")>0){
				String name = toTraverse.name;
				toTraverse.name = name.substring(0,name.indexOf("#"));
			}
		}
	}
	
	/**
	 * Follows or creates the path in name, one segment per level, and puts data on the last node.
	 * A missing segment is appended with elementType set to schema and isAggregate taken from the
	 * segment. For example, Line#1 then Amount with data 5 gives an aggregate Line#1 holding
	 * Amount with the value 5.
	 */
	protected void insertAtEndOfTemplate(Vector currentTemplate, String[] name, String data, String schema) {
		Vector cursor = currentTemplate;
		TemplateElement cursorEle = new TemplateElement();
		for(int i=0; i<name.length; i++){
			cursorEle = new TemplateElement();
			for(int j=0; j<cursor.size(); j++){
				// There is no break, so when names repeat, the later element is the one reused.
				if(name[i].equals(((TemplateElement) cursor.elementAt(j)).name)){
					cursorEle = (TemplateElement) cursor.elementAt(j);
				}
			}
			// A new element still has an empty name, which shows that nothing matched at this
			// level.
			if(CommonUtils.isEmpty(cursorEle.name)){
				cursorEle = new TemplateElement();
				cursorEle.name = name[i];
				cursorEle.isAggregate = this.isAggregateColumn(name[i]);
				cursorEle.elementType = schema;
				cursor.add(cursorEle);
			}
			// With schema attr, the last segment goes among the attributes of the second-to-last
			// node, so CustomerRef then name makes name an attribute of CustomerRef.
			if(schema.equals("attr") && i==name.length-2){
				cursor = cursorEle.attElements;
			}
			else{
				cursor = cursorEle.childElements;
			}
		}
		// With an empty name array, cursorEle is never attached to the tree, so the value goes
		// nowhere.
		cursorEle.data = data;
	}
	
	
	/**
	 * Builds an update body. A skeleton of the included columns is filled from the existing record
	 * read by xmlReader. The property inputs are then merged in with replace semantics, so
	 * aggregate rows are matched to existing rows by their first child.
	 */
	protected String addUpdateProperties(XMLReader xmlReader)throws RSBException{
		StringBuilder xml = new StringBuilder();
		
		String[] includedColumns = CommonUtils.split(context.getInput("includecolumns"),",");
			StringBuilder colsBuilder = new StringBuilder();
			for(int i=0; i<includedColumns.length; i++){
				// A column ending in Aggregate is replaced by its child list, keeping any path
				// before the last underscore, so Line_TaxLineAggregate becomes
				// Line_TaxLine_Id,Line_TaxLine_Desc and so on.
				if(includedColumns[i].endsWith("Aggregate")){
					String col = includedColumns[i].substring(0,includedColumns[i].indexOf("Aggregate"));
					
					String prefix = "";
					if(col.indexOf("_")>0){
						prefix = col.substring(0,col.lastIndexOf("_")+1); // keep the _
						col = col.substring(col.lastIndexOf("_")+1,col.length());
					}
					
					includedColumns[i] = getChildren(context.getInput("entityname"), col, prefix);
				}
				colsBuilder.append(includedColumns[i]+",");
			}
		// Splitting the joined string again flattens the expanded child lists into single column
		// paths.
		includedColumns = CommonUtils.split(colsBuilder.toString(),",");
		
		Vector currentTemplate = new Vector();
		for(int i=0; i<includedColumns.length; i++){
			insertAtEndOfTemplate(currentTemplate, CommonUtils.split(includedColumns[i],"_"),"","");
		}
		
		// The existing record is merged with 0, which is ACTION_ADD, so each of its aggregate rows
		// becomes a filled copy of the skeleton row.
		editTemplate(currentTemplate,xmlReader.getRootElements(),0);
					
		Vector propertiesInTree = new Vector();
		
		// Build Tree of Properties
		for(int i=0; i<context.getInputCount("property"); i++){
			String property = context.getInput("property",i);
			
			String propertyValue = context.getInput("propertyvalue",i);
			String propertyType = context.getInput("propertytype",i);
			
			// Each Row in the value is renamed to the property name without Aggregate, wrapped in
			// Root, parsed, and swapped into the skeleton by insertAggregate. Such properties
			// never enter propertiesInTree.
			if(propertyType.toUpperCase().equals("AGGREGATE")){//aggregates must be added stand-alone ie: a one-level "root" with 1 or more children elements representing each row
				
				if (property.indexOf("Aggregate")>0){
					property = property.substring(0,property.indexOf("Aggregate"));
				}
				
				propertyValue = propertyValue.replace("<Row>", "<"+property+">"); 
				propertyValue = propertyValue.replace("</Row>", "</"+property+">");
				propertyValue = "<Root>" + propertyValue + "</Root>";
				
				XMLReader xr = new XMLReader(context);
				xr.ReadData("", "Root", propertyValue);
				
				insertAggregate(currentTemplate, xr.getRootElements(), property);				
			}
			
			// if a "#" is provided, keep the index on each aggregate part of the property name
			if(property.indexOf("#")>0){
				// The index moves from the end of the name onto every aggregate segment:
				// Line_Amount#2 becomes Line#2_Amount, and the Line#2 node is first created with
				// elementType aggregate.
				String toRemove = property.substring(0,property.indexOf("#"));
				String[] toRemoveCols = CommonUtils.split(toRemove,"_");
				
				String newPropertyName = "";
				for(int j=0; j<toRemoveCols.length; j++){
					if(j>0){
						newPropertyName+="_";
					}
					newPropertyName += toRemoveCols[j];
					
					if(this.isAggregateColumn(toRemoveCols[j])){
						newPropertyName += property.substring(property.indexOf("#"));
						insertAtEndOfTemplate(propertiesInTree, (newPropertyName.split("_")), "", "aggregate");
					}
				}
				
				property = newPropertyName;
			}
						
			if(!propertyType.toUpperCase().equals("AGGREGATE")){
				this.insertAtEndOfTemplate(propertiesInTree, property.split("_") , propertyValue, propertyType);
			}
		}
		
		fixNames(propertiesInTree);
		// FLAG_ON is 1, the same value as ACTION_REPLACE.
		editTemplate(currentTemplate,propertiesInTree,FLAG_ON);
		
		// Output starts at an indent of four spaces and adds two for each nested level.
		xml.append(buildXMLAggregate(currentTemplate,"    "));
				
		return xml.toString();
	}

	/**
	 * Builds a create body from a skeleton of the included columns only. Properties are merged
	 * with ACTION_ADD, so each indexed aggregate row becomes a new element.
	 */
	protected String addProperties()throws RSBException{
		
		StringBuilder xml = new StringBuilder();
		
		String[] includedColumns = CommonUtils.split(context.getInput("includecolumns"),",");
		StringBuilder colsBuilder = new StringBuilder();
		for(int i=0; i<includedColumns.length; i++){
			if(includedColumns[i].endsWith("Aggregate")){
				String col = includedColumns[i].substring(0,includedColumns[i].indexOf("Aggregate"));
				
				String prefix = "";
				if(col.indexOf("_")>0){
					prefix = col.substring(0,col.lastIndexOf("_")+1); // keep the _
					col = col.substring(col.lastIndexOf("_")+1,col.length());
				}
				
				includedColumns[i] = getChildren(context.getInput("entityname"), col, prefix);
			}
			colsBuilder.append(includedColumns[i]+",");
		}
		includedColumns = CommonUtils.split(colsBuilder.toString(),",");
		
		Vector currentTemplate = new Vector();
		for(int i=0; i<includedColumns.length; i++){
			String schema = "";
			// A dot marks an attribute: CustomerRef.name becomes the path CustomerRef_name with
			// schema attr, so name is rendered as an attribute of CustomerRef.
			if(includedColumns[i].contains(".")){
				schema = "attr";
				includedColumns[i] = includedColumns[i].replace(".", "_");
			}
			insertAtEndOfTemplate(currentTemplate, CommonUtils.split(includedColumns[i],"_"),"",schema);
		}
					
		Vector propertiesInTree = new Vector();
		
		// Build Tree of Properties
		for(int i=0; i<context.getInputCount("property"); i++){
			String property = context.getInput("property",i);
			
			String propertyValue = context.getInput("propertyvalue",i);
			String propertyType = context.getInput("propertytype",i);
			
			// A value such as 12|Acme is cut to 12. A value with no bar, or one that starts or
			// ends with the bar, is kept whole.
			if(propertyType.toUpperCase().equals("GUID")){ // keep only the part before "|"
				if (propertyValue.indexOf("|") > 0 && !propertyValue.endsWith("|")){
					propertyValue = propertyValue.substring(0, propertyValue.indexOf("|"));
				}
			}
			else if(propertyType.toUpperCase().equals("AGGREGATE")){//aggregates must be added stand-alone ie: a one-level "root" with 1 or more children elements representing each row
				
				if (property.indexOf("Aggregate")>0){
					property = property.substring(0,property.indexOf("Aggregate"));
				}
				
				propertyValue = propertyValue.replace("<Row>", "<"+property+">"); 
				propertyValue = propertyValue.replace("</Row>", "</"+property+">");
				propertyValue = "<Root>" + propertyValue + "</Root>";
				
				XMLReader xr = new XMLReader(context);
				xr.ReadData("", "Root", propertyValue);
				
				insertAggregate(currentTemplate, xr.getRootElements(), property);				
			}
			
			// if a "#" is provided, keep the index on each aggregate part of the property name
			if(property.indexOf("#")>0){
				String toRemove = property.substring(0,property.indexOf("#"));
				String[] toRemoveCols = CommonUtils.split(toRemove,"_");
				
				String newPropertyName = "";
				for(int j=0; j<toRemoveCols.length; j++){
					if(j>0){
						newPropertyName+="_";
					}
					newPropertyName += toRemoveCols[j];
					
					if(this.isAggregateColumn(toRemoveCols[j])){
						newPropertyName += property.substring(property.indexOf("#"));
						insertAtEndOfTemplate(propertiesInTree, (newPropertyName.split("_")), "", "aggregate");
					}
				}
				
				property = newPropertyName;
			}
						
			if(!propertyType.toUpperCase().equals("AGGREGATE")){
				this.insertAtEndOfTemplate(propertiesInTree, property.split("_") , propertyValue, propertyType);
			}
		}
		
		fixNames(propertiesInTree);
		editTemplate(currentTemplate,propertiesInTree,ACTION_ADD);
		
		xml.append(buildXMLAggregate(currentTemplate,"    "));
				
		return xml.toString();
	}

	/**
	 * Renders elements in order. An element with data gets its encoded text and its children are
	 * skipped. Otherwise its children are rendered two spaces deeper, and if they produce nothing
	 * the whole element is dropped, attributes included. For example, Line holding Amount 5 at
	 * indent four gives the lines <Line>, <Amount>5</Amount> at indent six, and </Line>, each
	 * ending in CRLF.
	 */
	private String buildXMLAggregate(Vector currentTemplate, String spacing) {
		StringBuilder toReturn = new StringBuilder();
		
		
		for(int i=0; i<currentTemplate.size(); i++){
			StringBuilder thisReturn = new StringBuilder();
			TemplateElement ele = (TemplateElement) currentTemplate.elementAt(i);
			
			if(!CommonUtils.isEmpty(ele.name)){ //if name == "", don't create a tag.
				thisReturn.append(spacing+"<" + ele.name);
			
				for(int j=0; j<ele.attElements.size(); j++){
					TemplateElement attEle = (TemplateElement) ele.attElements.elementAt(j);
					thisReturn.append(" " + attEle.name + "=\"" + CommonUtils.xmlEncode(attEle.data) + "\"");
				}
			
				thisReturn.append(">");
			}
			
			if(!CommonUtils.isEmpty(ele.data)){
				thisReturn.append(CommonUtils.xmlEncode(ele.data));
			}
			else{
				String newSpacing = spacing+"  ";
				String toAppend = this.buildXMLAggregate(ele.childElements, newSpacing);
				
				if(!CommonUtils.isEmpty(toAppend)){
					thisReturn.append("\r\n"+toAppend+spacing);
				}
				else{
					thisReturn = new StringBuilder();
				}
			}
			
			if(!CommonUtils.isEmpty(ele.name)){
				if(thisReturn.length()>0){
					thisReturn.append("</" + ele.name + ">\r\n");
				}
			}
			
			toReturn.append(thisReturn);
		}
		
		return toReturn.toString();
	}
	
	/**
	 * DATE values are reformatted to yyyy-MM-dd, and types other than DATE and AGGREGATE return
	 * data unchanged. For AGGREGATE, the wrapper named by col (without any #index) is removed and
	 * each Row is renamed. With col LineAggregate#1, the value
	 * <LineAggregate><Row><Amount>5</Amount></Row></LineAggregate> becomes
	 * <Line><Amount>5</Amount></Line>.
	 */
	protected String formatValue(String col, String data, String type) {
		String toReturn = data;
		
		if(type.toUpperCase().equals("DATE")){
			toReturn = CommonUtils.reformatDate(data,"yyyy-MM-dd");
		}	
		else if(type.toUpperCase().equals("AGGREGATE")){
			String group = "";
			
			// get the inner AGGREGATE text
			int thisPosition = col.indexOf("#");
			
			if (thisPosition > -1) {
				col = col.substring(0, thisPosition);
			}
			
			int startAggregate = data.indexOf("<" + col + ">");
			int endAggregate = data.indexOf("</" + col + ">");

			if (startAggregate > -1 && endAggregate > -1) {
				// The extra 2 skips the angle brackets around the tag name.
				int startInnerText = startAggregate + col.length() + 2;
				data = data.substring(startInnerText, endAggregate);
			}
			
			group = CommonUtils.replace(col,"Aggregate","");
			data = CommonUtils.replace(data, "<Row>", "<"+group+">");
			data = CommonUtils.replace(data, "</Row>", "</"+group+">");
			toReturn = data;
		}
		
		return toReturn;
	}

	/**
	 * Swaps parsed aggregate rows into the template, splitting property at its first underscore
	 * into a group and a rest. With no rest, the first template element named after the group is
	 * removed and all new elements go in at its position, in order. With a rest, it descends into
	 * that element's children and into the children of the last same-named new element, then
	 * recurses on the rest. A level with no match throws QbException.
	 */
	private void insertAggregate(Vector currentTemplate, Vector newElements, String property) throws RSBException{
		boolean matchFound = false;
		Vector cursor = null;
		Vector newCursor = null;
		
		String columnName = property;
		String groupName;
		String elementName;
		if(property.indexOf("_")>0){
			groupName = property.substring(0,property.indexOf("_"));
			elementName = property.substring(property.indexOf("_")+1,property.length());
		}
		else{
			groupName = property;
			elementName = "";
		}
		
		for(int j=0; j<currentTemplate.size(); j++){
			TemplateElement currEle = (TemplateElement)currentTemplate.elementAt(j);
			
			if(groupName.equals(currEle.name)){
				if(elementName.equals("")){
					currentTemplate.removeElementAt(j);
					for(int i=0; i<newElements.size(); i++){
						currentTemplate.add(j++, newElements.elementAt(i));
					}					
				}
				else{
					cursor = currEle.childElements;
				}
				matchFound = true;
				break;
			}
		}

		if(!elementName.equals("") && matchFound){
			matchFound = false;
			for(int i=0; i<newElements.size(); i++){
				TemplateElement currEle = (TemplateElement)newElements.elementAt(i);
				if(groupName.equals(currEle.name)){
					newCursor = currEle.childElements;
				}
			}
		}

		if(cursor!=null && newCursor!=null){
			matchFound = true;
			insertAggregate(cursor, newCursor, elementName);
		}

		if(!matchFound){
			throw new QbException("Unable to recognize Aggregate column. Please verify that the scheme fits the QuickBooks Online model.");
		}
	
	}
	
	/**
	 * Writes only when the logfile input is non-empty, a check made by the three-argument form.
	 */
	public void logData(String strLog) throws RSBException {
		logData(context, strLog, context.getInput("logfile"));
	}
	
	/**
	 * Writes the message line and then the raw response on its own line, both only when logfile is
	 * set.
	 */
	public void logData(String strLog, String response) throws RSBException {
		if (!CommonUtils.isEmpty(context.getInput("logfile"))) {
			logData(context, strLog, context.getInput("logfile"));
			CommonUtils.appendToFile(context, response + "\r\n", context.getInput("logfile"));
		}
	}	
	
	/**
	 * Each line holds the timestamp, a tab, the verbosity (2 when none is given), a tab, and the
	 * message in square brackets, and ends with CRLF.
	 */
	public void logData(RSBContext xContext, String strLog, String strFile) throws RSBException {
		if (!CommonUtils.isEmpty(strFile)) {
			String verbosity = xContext.getInput("verbosity");
			
			if (CommonUtils.isEmpty(verbosity)) {
				verbosity = "2";
			}

			String time = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			
			CommonUtils.appendToFile(xContext, time + "\t" + verbosity + "\t[" + strLog + "]\r\n", strFile);
		}
	}
	
	/**
	 * Returns -1 here. The method is protected and not final, so subclasses can return their own
	 * value.
	 */
	protected int getJobType(){
		return -1;
	}
	
}
