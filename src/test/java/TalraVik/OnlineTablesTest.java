package TalraVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.quickbooks.RSBItem;

/**
 * The Online tables through the engine a statement runs, behind the licence check, from a
 * DriverManager connection with Schema=Online pointed at the QuickBooks Online stand-in by its
 * proxy settings. The tokens come from the OAuth procedures.
 */
class OnlineTablesTest {
	/**
	 * Static because start and stop run once per class; every test shares one connection and one
	 * provider.
	 */
	static Process standIn;
	static String port;
	static Connection connection;
	static DataProvider provider;

	@BeforeAll
	static void start() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		standIn = new ProcessBuilder(java, "stubs/QuickBooksOnlineStandIn.java", "0", "key", "secret").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		port = line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1");
		// The keystore path is everything after "keystore ", whose nine characters the substring
		// skips.
		System.setProperty("javax.net.ssl.trustStore", line.substring(line.indexOf("keystore ") + 9));
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		String online = "jdbc:quickbooks:Schema=Online;OAuthClientId=key;OAuthClientSecret=secret;ProxyServer=127.0.0.1;ProxyPort=" + port + ";SSLCert=*";
		connect(online);
		RSBItem request = rows("EXEC GetOAuthAuthorizationURL @CallbackURL = 'http://127.0.0.1/done'").get(0);
		String url = request.getAttr("url");
		assertTrue(url.startsWith("https://appcenter.intuit.com/Connect/Begin?oauth_token="), url);
		// The browser's part: the authorization page redirects to the callback.
		HttpURLConnection browser = (HttpURLConnection) new URL("http://127.0.0.1:" + port + url.substring(url.indexOf("/Connect"))).openConnection();
		// Redirects are not followed, so the Location header, with oauth_verifier and realmId in
		// its query, can be read.
		browser.setInstanceFollowRedirects(false);
		String redirect = browser.getHeaderField("Location");
		// The token and secret from the first procedure, plus the verifier, are traded for the
		// access token and its secret.
		RSBItem granted = rows("EXEC GetOAuthAccessToken @token = @t, @secret_key = @s, @verifier = @v", new ParamValue("t", request.getAttr("token")),
				new ParamValue("s", request.getAttr("secret_key")), new ParamValue("v", redirect.replaceAll(".*oauth_verifier=([^&]*).*", "$1"))).get(0);
		connection.close();
		// Reconnects with Pagesize=2, the realmId as CompanyId, and the granted tokens; this
		// connection serves every test.
		connect(online + ";Pagesize=2;CompanyId=" + redirect.replaceAll(".*realmId=([^&]*).*", "$1") + ";OAuthAccessToken="
				+ granted.getAttr("oauthaccesstoken") + ";OAuthAccessTokenSecret=" + granted.getAttr("oauthaccesstokensecret"));
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
		standIn.destroy();
		// Cleared so that later test classes in the same JVM no longer see this trust store.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	static void connect(String url) throws Exception {
		connection = DriverManager.getConnection(url);
		provider = ((ConnectionBase) connection).internalConnection;
		provider.open();
	}

	static List<RSBItem> rows(String sql, ParamValue... params) throws Exception {
		ResultSet2 rs = ScriptSupport.executeStatement(provider, sql, new ArrayList<ParamValue>(Arrays.asList(params)), ScriptSupport.TEXT);
		// A write gives an UpdateResultSet, so its rows are the provider's output items; a read
		// gives its rows directly.
		return rs instanceof UpdateResultSet ? provider.getOutputItems() : rs.rows;
	}

	static List<String> column(String sql, String column, ParamValue... params) throws Exception {
		ResultSet2 rs = ScriptSupport.executeStatement(provider, sql, new ArrayList<ParamValue>(Arrays.asList(params)), ScriptSupport.TEXT);
		List<String> values = new ArrayList<String>();
		while (rs.next())
			values.add(rs.getString(column));
		return values;
	}

	static String insert(String sql) throws Exception {
		List<RSBItem> added = rows(sql);
		// Each insert must report exactly one row changed; the new row's id is in its id
		// attribute.
		assertEquals(1, provider.getUpdateCount());
		return added.get(0).getAttr("id");
	}

	@Test
	void customersInsertSelectUpdateDeleteAcrossPages() throws Exception {
		String ann = insert("INSERT INTO Customers (DisplayName, CompanyName, BillAddr_City) VALUES ('Ann Page', 'Acme', 'Leeds')");
		String bob = insert("INSERT INTO Customers (DisplayName, CompanyName) VALUES ('Bob Page', 'Acme')");
		insert("INSERT INTO Customers (DisplayName, CompanyName) VALUES ('Cid Page', 'Acme')");
		// Three rows, two a page.
		assertEquals(Arrays.asList("Cid Page", "Bob Page", "Ann Page"), column("SELECT * FROM Customers WHERE CompanyName = 'Acme' ORDER BY DisplayName DESC", "DisplayName"));
		// OFFSET 1 skips Cid, and LIMIT 2 keeps Bob and Ann.
		assertEquals(Arrays.asList("Bob Page", "Ann Page"), column("SELECT * FROM Customers WHERE CompanyName = 'Acme' ORDER BY DisplayName DESC LIMIT 2 OFFSET 1", "DisplayName"));
		// Only one side of the OR matches, and LIMIT 1 gives just Ann.
		assertEquals(Arrays.asList("Ann Page"), column("SELECT * FROM Customers WHERE DisplayName = 'Ann Page' OR DisplayName = 'Abe' LIMIT 1", "DisplayName"));
		// Ordered by Id, Ann comes first with Leeds, and Bob, who has no city, gives null.
		assertEquals(Arrays.asList("Leeds", null), column("SELECT BillAddr_City AS City FROM Customers WHERE Id IN (@a, @b) AND CompanyName = 'Acme' ORDER BY Id",
				"City", new ParamValue("a", ann), new ParamValue("b", bob)));

		rows("UPDATE Customers SET CompanyName = 'Salt & <Pepper>' WHERE Id = @id", new ParamValue("id", ann));
		assertEquals(1, provider.getUpdateCount());
		// The ampersand and angle brackets survive the round trip, the update leaves BillAddr_City
		// alone, and SyncToken reads 1 after it.
		assertEquals(Arrays.asList("Salt & <Pepper>", "Leeds", "1"), Arrays.asList(column("SELECT * FROM Customers WHERE Id = @id", "CompanyName", new ParamValue("id", ann)).get(0),
				column("SELECT * FROM Customers WHERE Id = @id", "BillAddr_City", new ParamValue("id", ann)).get(0),
				column("SELECT * FROM Customers WHERE Id = @id", "SyncToken", new ParamValue("id", ann)).get(0)));

		rows("DELETE FROM Customers WHERE Id = @id", new ParamValue("id", bob));
		// Ann's company no longer matches after the update and Bob is deleted, so only Cid is
		// left.
		assertEquals(Arrays.asList("Cid Page"), column("SELECT * FROM Customers WHERE CompanyName = 'Acme'", "DisplayName"));
	}

	@Test
	void invoiceLinesReadThroughTheLineTableAndOneUpdated() throws Exception {
		// The two Row elements become two lines, with LineIds 1 and 2 in order.
		String invoice = insert("INSERT INTO Invoices (DocNumber, CustomerRef, LineAggregate) VALUES ('INV-1', '1', '<LineAggregate>"
				+ "<Row><Amount>10</Amount><DetailType>SalesItemLineDetail</DetailType><SalesItemLineDetail><ItemRef>3</ItemRef><Qty>1</Qty></SalesItemLineDetail></Row>"
				+ "<Row><Amount>20</Amount><DetailType>SalesItemLineDetail</DetailType><SalesItemLineDetail><ItemRef>4</ItemRef><Qty>2</Qty></SalesItemLineDetail></Row>"
				+ "</LineAggregate>')");
		String lines = "SELECT * FROM InvoiceLineItems WHERE InvoiceId = @id";
		ParamValue id = new ParamValue("id", invoice);
		assertEquals(Arrays.asList("1", "2"), column(lines, "LineId", id));
		assertEquals(Arrays.asList("3", "4"), column(lines, "Line_SalesItemLineDetail_ItemRef", id));

		rows("UPDATE InvoiceLineItems SET Line_Amount = 99 WHERE InvoiceId = @id AND LineId = '2'", id);
		assertEquals(Arrays.asList("10", "99"), column(lines, "Line_Amount", id));
		// Each line carries its invoice's DocNumber.
		assertEquals(Arrays.asList("INV-1", "INV-1"), column(lines, "DocNumber", id));
		assertEquals(Arrays.asList("3", "4"), column(lines, "Line_SalesItemLineDetail_ItemRef", id));
		// The change also shows in the invoice's LineAggregate, and selecting named columns gives
		// the same text as *.
		String aggregate = column("SELECT * FROM Invoices WHERE Id = @id", "LineAggregate", id).get(0);
		assertTrue(aggregate.contains("<Amount>10</Amount>") && aggregate.contains("<Amount>99</Amount>"), aggregate);
		assertEquals(aggregate, column("SELECT Id, LineAggregate FROM Invoices WHERE Id = @id", "LineAggregate", id).get(0));

		// Not on both keys: each line the WHERE finds.
		rows("UPDATE InvoiceLineItems SET Line_Description = 'Parts' WHERE InvoiceId = @id", id);
		assertEquals(2, provider.getUpdateCount());
		assertEquals(Arrays.asList("Parts", "Parts"), column(lines, "Line_Description", id));
	}

	@Test
	void proceduresAndErrors() throws Exception {
		assertEquals(List.of("true"), column("EXEC TestConnection", "success"));
		String[][] cases = { { "DELETE FROM Customers WHERE Id = ''", "Id must be specified to execute a delete." },
				{ "DELETE FROM InvoiceLineItems WHERE InvoiceId = '1' AND LineId = '1'", "Line items may not be deleted from the line-item table at this time." },
				{ "SELECT * FROM Customers WHERE Title = 'Dr'", "The column Title cannot be used in the WHERE clause." } };
		for (String[] c : cases) {
			SQLException e = assertThrows(SQLException.class, () -> rows(c[0]), c[0]);
			// Only the end of each message is checked.
			assertTrue(e.getMessage().endsWith(c[1]), e.getMessage());
		}

		RSBItem line = new RSBItem();
		line.setAttr("entityname", "Invoice");
		line.setAttr("objecttype", "IPPLineItem");
		// A search with the IPPLineItem object type needs LineKey, which the line item here does
		// not set.
		SQLException e = assertThrows(SQLException.class, () -> ScriptSupport.runOperation(provider, "quickbooksadoOnlineSearch", line, null));
		assertEquals("LineKey must be specified if the ObjectType is LineItem.", e.getMessage());

		// A connection with Schema=Online and a URL fails its first SELECT with the message
		// pointing to Desktop.
		try (Connection desktop = DriverManager.getConnection("jdbc:quickbooks:Schema=Online;URL=http://127.0.0.1:1")) {
			provider = ((ConnectionBase) desktop).internalConnection;
			provider.open();
			e = assertThrows(SQLException.class, () -> rows("SELECT * FROM Customers"));
			assertEquals("Please set the Schema connection property to Desktop to make a connection to QuickBooks Desktop Edition.", e.getMessage());
		} finally {
			// The shared provider is put back even if an assertion fails, so later tests do not
			// use the closed connection's provider.
			provider = ((ConnectionBase) connection).internalConnection;
		}
	}
}
