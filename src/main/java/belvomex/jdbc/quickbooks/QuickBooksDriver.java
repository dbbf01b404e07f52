/*
 * Registers itself with DriverManager when the class loads, accepts URLs that start, in any letter
 * case, with either of two prefixes, and turns each one into a QuickBooksConnection backed by a
 * DataProvider. connect takes everything after the prefix and one separator character as the
 * connection string and builds the provider from it. It then applies each known setting from the
 * caller's Properties, using a default where one is missing, and applies the settings parsed from
 * the connection string last. getPropertyInfo repeats that merge without connecting and reports
 * the result sorted by name. Both methods read keys only after lower-casing them.
 */
package belvomex.jdbc.quickbooks;

import TalraVik.ConnectionStringParser;
import TalraVik.DataProvider;
import TalraVik.QuickBooksLicense;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class QuickBooksDriver implements Driver {

	/**
	 * Both prefixes are compared against a lower-cased URL, so they must stay lower case; neither
	 * starts with the other, so at most one of the two branches that strip a prefix can match.
	 */
	private static final String belvomexUrlPrefix = "jdbc:belvomex:quickbooks";
	private static final String quickbooksUrlPrefix = "jdbc:quickbooks";

	static {
		// Any exception from registration is swallowed, so a failure leaves the driver
		// unregistered without any error being shown.
		try {
			DriverManager.registerDriver(new QuickBooksDriver());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the machine key reported by QuickBooksLicense for this class, or an empty string if
	 * the check throws or returns null, so callers never get null; the result array is filled by
	 * the call but not read here.
	 */
	public static String getRTK() {
		int[] result = new int[1];
		String rtk = null;
		try {
			rtk = QuickBooksLicense.checkMachineKey(1, new QuickBooksDriver().getClass(), result);
		} catch (Exception e) {}
		if (rtk == null) {
			rtk = "";
		}
		return rtk;
	}
	
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// Only the prefix is tested, so "JDBC:QuickBooks:x" is accepted because of the
		// lower-casing, and so is any longer word that begins with a prefix; a null URL is
		// rejected.
		return url != null && (url.toLowerCase().startsWith(belvomexUrlPrefix) || url.toLowerCase().startsWith(quickbooksUrlPrefix));
	}

	/**
	 * Convenience overload that connects with an empty Properties, so every setting takes its
	 * default unless the URL sets it.
	 */
	public Connection connect(String url) throws SQLException {
		return connect(url, new Properties());
	}
  
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a foreign URL follows the JDBC contract, which lets DriverManager
		// move on and try the next registered driver.
		if (!acceptsURL(url)) {
			return null;
		}

		String connectionString = "";
		// The substring skips the prefix plus one separator character: for
		// "jdbc:quickbooks:User=a;" the prefix length is 15 and substring(16) gives "User=a;". A
		// URL that is exactly the prefix leaves the string empty.
		if (url.toLowerCase().startsWith(belvomexUrlPrefix) && url.length() > belvomexUrlPrefix.length()) {
			connectionString = url.substring((belvomexUrlPrefix).length() + 1);
		} 
		else if (url.toLowerCase().startsWith(quickbooksUrlPrefix) && url.length() > quickbooksUrlPrefix.length()) {
			connectionString = url.substring((quickbooksUrlPrefix).length() + 1);
		}

		// A constructor failure is rethrown as an SQLException that carries only the message, not
		// the original exception as cause.
		DataProvider provider = null;
		try {
			provider = new DataProvider(connectionString);
		} catch (Exception e1) {
			throw new SQLException(e1.getMessage());
		}

		// Caller keys are stripped of spaces and lower-cased, so "Company File" and "COMPANYFILE"
		// both become "companyfile", which is the form the lookups below use; info must be
		// non-null and its keys must be Strings, because this loop runs outside the try.
		Properties connectionProperties = new Properties();
		Iterator it = info.keySet().iterator();
		while (it.hasNext()) {
			String propertyKey = (String)it.next();
			connectionProperties.put(propertyKey.replace(" ", "").toLowerCase(), info.get(propertyKey));
		}

		try {
			// The full URL, prefix included, is stored on the provider.
			provider.connectionUrl = (url);
			// Each setting is set, falling back to a default when the caller gave none, for
			// example Pagesize "500", Timeout "30", Schema "Desktop", CountryCode "US" and
			// QBXMLVersion "QBDEFAULT"; getProperty already returns a String, so the toString
			// calls change nothing.
			provider.setProperty("ApplicationName", connectionProperties.getProperty("applicationname", ""));
			provider.setProperty("AutoCache", connectionProperties.getProperty("autocache", "false").toString());
			provider.setProperty("CacheConnection", connectionProperties.getProperty("cacheconnection", ""));
			provider.setProperty("CacheDriver", connectionProperties.getProperty("cachedriver", ""));
			provider.setProperty("CacheLocation", connectionProperties.getProperty("cachelocation", ""));
			provider.setProperty("CacheMetadata", connectionProperties.getProperty("cachemetadata", "false").toString());
			provider.setProperty("CompanyFile", connectionProperties.getProperty("companyfile", ""));
			provider.setProperty("CompanyID", connectionProperties.getProperty("companyid", ""));
			provider.setProperty("CountryCode", connectionProperties.getProperty("countrycode", "US"));
			provider.setProperty("DelayAfterClose", connectionProperties.getProperty("delayafterclose", ""));
			provider.setProperty("FirewallPassword", connectionProperties.getProperty("firewallpassword", ""));
			provider.setProperty("FirewallPort", connectionProperties.getProperty("firewallport", ""));
			provider.setProperty("FirewallServer", connectionProperties.getProperty("firewallserver", ""));
			provider.setProperty("FirewallType", connectionProperties.getProperty("firewalltype", ""));
			provider.setProperty("FirewallUser", connectionProperties.getProperty("firewalluser", ""));
			provider.setProperty("HideLineTotals", connectionProperties.getProperty("hidelinetotals", "False").toString());
			provider.setProperty("IncludeLineItems", connectionProperties.getProperty("includelineitems", "False").toString());
			provider.setProperty("IncludeLinkedTxns", connectionProperties.getProperty("includelinkedtxns", "False").toString());
			provider.setProperty("Location", connectionProperties.getProperty("location", ""));
			provider.setProperty("Logfile", connectionProperties.getProperty("logfile", ""));
			provider.setProperty("OAuthAccessToken", connectionProperties.getProperty("oauthaccesstoken", ""));
			provider.setProperty("OAuthAccessTokenSecret", connectionProperties.getProperty("oauthaccesstokensecret", ""));
			provider.setProperty("OAuthClientID", connectionProperties.getProperty("oauthclientid", ""));
			provider.setProperty("OAuthClientSecret", connectionProperties.getProperty("oauthclientsecret", ""));
			provider.setProperty("Offline", connectionProperties.getProperty("offline", "false").toString());
			provider.setProperty("Other", connectionProperties.getProperty("other", ""));
			provider.setProperty("Pagesize", connectionProperties.getProperty("pagesize", "500"));
			provider.setProperty("Password", connectionProperties.getProperty("password", ""));
			provider.setProperty("ProxyAuthScheme", connectionProperties.getProperty("proxyauthscheme", ""));
			provider.setProperty("ProxyAutoDetect", connectionProperties.getProperty("proxyautodetect", "True").toString());
			provider.setProperty("ProxyPassword", connectionProperties.getProperty("proxypassword", ""));
			provider.setProperty("ProxyPort", connectionProperties.getProperty("proxyport", ""));
			provider.setProperty("ProxyServer", connectionProperties.getProperty("proxyserver", ""));
			provider.setProperty("ProxySSLType", connectionProperties.getProperty("proxyssltype", ""));
			provider.setProperty("ProxyUser", connectionProperties.getProperty("proxyuser", ""));
			provider.setProperty("PseudoColumns", connectionProperties.getProperty("pseudocolumns", ""));
			provider.setProperty("QBXMLVersion", connectionProperties.getProperty("qbxmlversion", "QBDEFAULT"));
			provider.setProperty("QueryCache", connectionProperties.getProperty("querycache", ""));
			// The rtk value comes only from the caller's info or the URL; getRTK is not called
			// here.
			provider.setProperty("RTK", connectionProperties.getProperty("rtk", ""));
			provider.setProperty("Schema", connectionProperties.getProperty("schema", "Desktop"));
			provider.setProperty("SSLAcceptServerCert", connectionProperties.getProperty("sslacceptservercert", ""));
			provider.setProperty("SSLCert", connectionProperties.getProperty("sslcert", ""));
			provider.setProperty("SupportEnhancedSQL", connectionProperties.getProperty("supportenhancedsql", "false").toString());
			provider.setProperty("Tables", connectionProperties.getProperty("tables", ""));
			provider.setProperty("Timeout", connectionProperties.getProperty("timeout", "30"));
			provider.setProperty("URL", connectionProperties.getProperty("url", ""));
			provider.setProperty("User", connectionProperties.getProperty("user", ""));
			provider.setProperty("Verbosity", connectionProperties.getProperty("verbosity", "1"));

			// Values from the connection string are applied after the properties, so they take precedence
			Hashtable<String, String> parsedProperties = ConnectionStringParser.parse(connectionString);

			// URL keys keep their letter case and lose only their spaces, and values are trimmed,
			// so "Company File = x " is set as "CompanyFile" with value "x"; because this runs
			// after the block above, it overrides any value set there under the same name.
			Enumeration<String> parsedKeys = parsedProperties.keys();
			while (parsedKeys.hasMoreElements()) {
				String key = (String)parsedKeys.nextElement();
				String value = (String)parsedProperties.get(key);
				value = value.trim();
				key = key.replace(" ", "");
				provider.setProperty(key, value);
			}

			// initialize runs only after every setting is in place, so it sees the final merged
			// values; any failure from here on reaches the caller as an SQLException with just the
			// message.
			provider.initialize();

			// The provider is handed over to the connection.
			return new QuickBooksConnection(provider);
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	@Override
	public int getMajorVersion() {
		// The reported driver version is 0.0.
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		// A null info is treated as empty, so every setting not in the URL falls back to its
		// default.
		if (info == null) {
			info = new Properties();
		}

		String connectionString = "";
		// The prefix and one separator character are stripped exactly as in connect, so both
		// methods parse the same connection string.
		if (url.toLowerCase().startsWith(belvomexUrlPrefix) && url.length() > belvomexUrlPrefix.length()) {
			connectionString = url.substring((belvomexUrlPrefix).length() + 1);
		} 
		else if (url.toLowerCase().startsWith(quickbooksUrlPrefix) && url.length() > quickbooksUrlPrefix.length()) {
			connectionString = url.substring((quickbooksUrlPrefix).length() + 1);
		}

		// For a URL that matches neither prefix this table stays empty, so only info values and
		// defaults are reported.
		Hashtable<String, String> parsedProperties = new Hashtable<String, String>();
		// Like acceptsURL, this prefix test ignores case, so a URL with an upper-case prefix
		// reports its URL values too.
		if (url != null && (url.toLowerCase().startsWith(quickbooksUrlPrefix) || url.toLowerCase().startsWith(belvomexUrlPrefix))) {
			try {
				// A parse failure is turned into an SQLException that carries only the message.
				parsedProperties = ConnectionStringParser.parse(connectionString);
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} 

		// Parsed keys are stripped of spaces and lower-cased here, unlike in connect, so that the
		// containsKey checks below match them against lower-case setting names.
		Hashtable<String, String> properties = new Hashtable<String, String>();
		Enumeration<String> keys = parsedProperties.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)parsedProperties.get(key);
			value = value.trim();
			key = key.replace(" ", "").toLowerCase();
			properties.put(key, value);
		}

		// Each setting keeps a value already parsed from the URL and otherwise takes info or the
		// default, mirroring connect's precedence. Info keys are looked up by their lower-case
		// name only, without the space removal done in connect.
		String tmpProperty = "";
		String tmpValue = "";
		// For example, with "jdbc:quickbooks:Application Name=X" the key "applicationname" already
		// holds "X", so info's value is ignored; without it, info's value or "" is stored.
		tmpProperty = "ApplicationName";
		tmpValue = info.getProperty("applicationname", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "AutoCache";
		tmpValue = info.getProperty("autocache", "false").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CacheConnection";
		tmpValue = info.getProperty("cacheconnection", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CacheDriver";
		tmpValue = info.getProperty("cachedriver", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CacheLocation";
		tmpValue = info.getProperty("cachelocation", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CacheMetadata";
		tmpValue = info.getProperty("cachemetadata", "false").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CompanyFile";
		tmpValue = info.getProperty("companyfile", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CompanyID";
		tmpValue = info.getProperty("companyid", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "CountryCode";
		tmpValue = info.getProperty("countrycode", "US");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "DelayAfterClose";
		tmpValue = info.getProperty("delayafterclose", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "FirewallPassword";
		tmpValue = info.getProperty("firewallpassword", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "FirewallPort";
		tmpValue = info.getProperty("firewallport", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "FirewallServer";
		tmpValue = info.getProperty("firewallserver", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "FirewallType";
		tmpValue = info.getProperty("firewalltype", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "FirewallUser";
		tmpValue = info.getProperty("firewalluser", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "HideLineTotals";
		tmpValue = info.getProperty("hidelinetotals", "False").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "IncludeLineItems";
		tmpValue = info.getProperty("includelineitems", "False").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "IncludeLinkedTxns";
		tmpValue = info.getProperty("includelinkedtxns", "False").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Location";
		tmpValue = info.getProperty("location", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Logfile";
		tmpValue = info.getProperty("logfile", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "OAuthAccessToken";
		tmpValue = info.getProperty("oauthaccesstoken", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "OAuthAccessTokenSecret";
		tmpValue = info.getProperty("oauthaccesstokensecret", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "OAuthClientID";
		tmpValue = info.getProperty("oauthclientid", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "OAuthClientSecret";
		tmpValue = info.getProperty("oauthclientsecret", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Offline";
		tmpValue = info.getProperty("offline", "false").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Other";
		tmpValue = info.getProperty("other", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		// The Pagesize default of "500" matches the one connect uses; every default in this block
		// has to be kept the same as in connect, or the reported values will differ from what a
		// connection actually uses.
		tmpProperty = "Pagesize";
		tmpValue = info.getProperty("pagesize", "500");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Password";
		tmpValue = info.getProperty("password", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxyAuthScheme";
		tmpValue = info.getProperty("proxyauthscheme", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxyAutoDetect";
		tmpValue = info.getProperty("proxyautodetect", "True").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxyPassword";
		tmpValue = info.getProperty("proxypassword", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxyPort";
		tmpValue = info.getProperty("proxyport", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxyServer";
		tmpValue = info.getProperty("proxyserver", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxySSLType";
		tmpValue = info.getProperty("proxyssltype", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "ProxyUser";
		tmpValue = info.getProperty("proxyuser", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "PseudoColumns";
		tmpValue = info.getProperty("pseudocolumns", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "QBXMLVersion";
		tmpValue = info.getProperty("qbxmlversion", "QBDEFAULT");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "QueryCache";
		tmpValue = info.getProperty("querycache", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		// As in connect, RTK is reported only from the URL or info, with an empty default.
		tmpProperty = "RTK";
		tmpValue = info.getProperty("rtk", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Schema";
		tmpValue = info.getProperty("schema", "Desktop");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "SSLAcceptServerCert";
		tmpValue = info.getProperty("sslacceptservercert", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "SSLCert";
		tmpValue = info.getProperty("sslcert", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "SupportEnhancedSQL";
		tmpValue = info.getProperty("supportenhancedsql", "false").toString();
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Tables";
		tmpValue = info.getProperty("tables", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Timeout";
		tmpValue = info.getProperty("timeout", "30");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "URL";
		tmpValue = info.getProperty("url", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "User";
		tmpValue = info.getProperty("user", "");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}
		tmpProperty = "Verbosity";
		tmpValue = info.getProperty("verbosity", "1");
		if (!properties.containsKey(tmpProperty.toLowerCase())) {
			properties.put(tmpProperty.toLowerCase(), tmpValue);
		}

		// Hashtable keys come out in no fixed order, so they are collected and sorted to give a
		// stable alphabetical list; they are already lower case, so the extra toLowerCase changes
		// nothing.
		List<String> keyList = new ArrayList<String>();
		Enumeration<String> unorderedKeys = properties.keys();
		while (unorderedKeys.hasMoreElements()) {
			keyList.add(((String)unorderedKeys.nextElement()).toLowerCase());
		}
		Collections.sort(keyList);

		List<DriverPropertyInfo> driverProperties = new ArrayList<DriverPropertyInfo>();
		for (int i = 0; i < keyList.size(); i++) {
			String key = (String)keyList.get(i);
			String value = (String)properties.get(key);
			// Only the names "user" and "password" get one trailing space in the reported name;
			// their values and all other entries are unchanged.
			if (key.equalsIgnoreCase("user")) {
				key += " ";
			} else if (key.equalsIgnoreCase("password")) {
				key += " ";
			}
			driverProperties.add(createPropertyInfo(key, value));
		}

		// The array order is the sorted key order, and all settings in the URL are included, even
		// names that are not among the fixed settings above.
		return (DriverPropertyInfo[]) driverProperties.toArray(new DriverPropertyInfo[] {});
	}

	/**
	 * Builds an entry whose value is set after construction; description, required and choices
	 * keep the defaults of DriverPropertyInfo.
	 */
	private DriverPropertyInfo createPropertyInfo(String key, String value) {
		DriverPropertyInfo prop = new DriverPropertyInfo(key, null);
		prop.value = value != null ? value.toString() : null;
		return prop;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		// Always throws, so callers cannot get a java.util.logging parent logger from this driver.
		throw new java.sql.SQLFeatureNotSupportedException("The driver does not use java.util.logging.");
	}

	@Override
	public boolean jdbcCompliant() {
		// Always reports that the driver is not JDBC compliant.
		return false;
	}
}
