/*
 * Drives the Online operations by name against a local HTTPS server process started before all
 * tests. The process's first output line gives its port and keystore path, and the keystore
 * becomes the JVM trust store. One OAuth authorization then fills the shared access array. The
 * call helper adds proxy settings that route every request to that server, plus a client key,
 * secret and sslcert=*; the data helper adds the shared token, secret and company id. Customer and
 * invoice tests build on these helpers through add, query, update and delete operations, and a
 * last test checks signing, firewall routing and certificate trust.
 */
package belvomex.qbippops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The Online operations, called by name, against the QuickBooks Online stand-in reached through
 * the proxy settings. The token requests trust its certificate through the JVM's trust store, the
 * data calls through sslcert=*.
 */
class OnlineOperationsTest {
	static Process standIn;
	static String port;
	/**
	 * Access token, token secret and company id from authorize, shared by every test.
	 */
	static String[] access;

	@BeforeAll
	static void start() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Port 0 leaves the free port for the server to choose, and it reports it on its first
		// line; stderr is merged so that line can be read.
		standIn = new ProcessBuilder(java, "stubs/QuickBooksOnlineStandIn.java", "0", "key", "secret")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		// Keeps only the digits after the loopback address and colon.
		port = line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1");
		// The keystore path is everything after the nine characters of "keystore ".
		System.setProperty("javax.net.ssl.trustStore", line.substring(line.indexOf("keystore ") + 9));
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Authorizes once, before any test runs, so all data calls share the same access.
		access = authorize();
	}

	@AfterAll
	static void stop() {
		standIn.destroy();
		// Both trust properties are cleared so later test classes in the same JVM do not inherit
		// them.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	static List<RSBItem> call(String op, String... inputs) throws RSBException {
		RSBItem input = new RSBItem();
		// The common inputs are set first, so any pair passed in inputs with the same name
		// replaces them, as the TUNNEL check does with proxy_server.
		for (String[] p : new String[][] { { "proxy_server", "127.0.0.1" }, { "proxy_port", port },
				{ "oauth_client_id", "key" }, { "oauth_client_secret", "secret" }, { "sslcert", "*" } })
			input.setAttr(p[0], p[1]);
		// Inputs are name and value pairs; an odd count makes the last name read past the array.
		for (int i = 0; i < inputs.length; i += 2)
			input.setAttr(inputs[i], inputs[i + 1]);
		List<RSBItem> items = new ArrayList<>();
		// The context has no input item, service or callback; the operation's output items are
		// collected through the lambda.
		new OperationContext(null, null, null).call(op, input, items::add);
		return items;
	}

	static List<RSBItem> data(String op, String... inputs) throws RSBException {
		// The shared access values go first, so a test's own inputs can replace them.
		List<String> all = new ArrayList<>(List.of("token", access[0], "secret_key", access[1], "realmid", access[2]));
		all.addAll(Arrays.asList(inputs));
		return call(op, all.toArray(new String[0]));
	}

	/**
	 * The three OAuth 1.0a steps; the browser's part is a GET of the authorization URL, whose
	 * redirect carries the verifier and the company id. Gives token, secret and company id.
	 */
	static String[] authorize() throws Exception {
		RSBItem request = call("qbippGetUserAuthorizationURL", "callbackurl", "http://127.0.0.1/done", "auth_url",
				"http://127.0.0.1:" + port + "/Connect/Begin").get(0);
		// Redirects are not followed, so the Location header of the first response, sent when the
		// header is read, carries the verifier and company id.
		HttpURLConnection browser = (HttpURLConnection) new URL(request.getAttr("url")).openConnection();
		browser.setInstanceFollowRedirects(false);
		String redirect = browser.getHeaderField("Location");
		assertTrue(redirect.startsWith("http://127.0.0.1/done?oauth_token=" + request.getAttr("token")), redirect);
		RSBItem granted = call("qbippAuth", "token", request.getAttr("token"), "secret_key",
				request.getAttr("secret_key"), "verifier", redirect.replaceAll(".*oauth_verifier=([^&]*).*", "$1")).get(0);
		// The access token pair comes from the grant, the company id from the redirect's realmId.
		return new String[] { granted.getAttr("oauthaccesstoken"), granted.getAttr("oauthaccesstokensecret"),
				redirect.replaceAll(".*realmId=([^&]*).*", "$1") };
	}

	static String addCustomer(String name) throws RSBException {
		// Each field is one property#, propertyvalue#, propertytype# triple, repeated in order;
		// the created customer's id is returned.
		return data("qbippAddObject", "entityname", "Customer", "includecolumns", "DisplayName,CompanyName", "property#",
				"DisplayName", "propertyvalue#", name, "propertytype#", "string", "property#", "CompanyName",
				"propertyvalue#", "Acme", "propertytype#", "string").get(0).getAttr("qb:Id");
	}

	static String addInvoice(String docNumber, String customer) throws RSBException {
		// Line_Amount#1 addresses the amount of the first line.
		return data("qbippAddObject", "entityname", "Invoice", "includecolumns", "DocNumber,Line_Amount,CustomerRef", "property#", "DocNumber", "propertyvalue#",
				docNumber, "propertytype#", "string", "property#", "Line_Amount#1", "propertyvalue#", "5", "propertytype#", "double", "property#",
				"CustomerRef", "propertyvalue#", customer, "propertytype#", "string").get(0).getAttr("qb:Id");
	}

	static List<RSBItem> query(String query) throws RSBException {
		// chunksize 1 asks for results in chunks of one.
		return data("qbippGetObject", "entityname", "Customer", "chunksize", "1", "query", query);
	}

	@Test
	void authorizeAndRenew() throws Exception {
		// A separate authorization is renewed here, so the shared access still works after its old
		// token is rejected below.
		String[] own = authorize();
		assertFalse(own[0].isEmpty() || own[1].isEmpty() || own[2].isEmpty());
		RSBItem renewed = call("qbippRenewAuthToken", "token", own[0], "secret_key", own[1]).get(0);
		assertNotEquals(own[0], renewed.getAttr("qb:oauthaccesstoken"));
		// The renewed token's lifetime is given in seconds, 180 days.
		assertEquals("15552000", renewed.getAttr("qb:expiresin"));
		assertEquals("Stand-in Company " + own[2], call("qbippGetObject", "entityname", "CompanyInfo", "realmid", own[2], "token",
				renewed.getAttr("qb:oauthaccesstoken"), "secret_key", renewed.getAttr("qb:oauthaccesstokensecret"), "query",
				"SELECT * FROM CompanyInfo").get(0).getAttr("qb:CompanyName"));
		RSBException old = assertThrows(RSBException.class, () -> call("qbippRenewAuthToken", "token", own[0], "secret_key", own[1]));
		assertTrue(old.getMessage().contains("OAuth Token rejected"), old.getMessage());
	}

	@Test
	void customersAddQueryUpdateDelete() throws Exception {
		String ann = addCustomer("Ann Page"), bob = addCustomer("Bob Page");
		String where = "FROM Customer WHERE DisplayName LIKE '%Page' ORDERBY DisplayName DESC";
		// STARTPOSITION counts from 1; with descending names the first page is the later name, and
		// rows@next gives 2 as the next start.
		List<RSBItem> first = query("SELECT * " + where + " STARTPOSITION 1 MAXRESULTS 1");
		assertEquals(1, first.size());
		assertEquals("Bob Page", first.get(0).getAttr("qb:DisplayName"));
		assertEquals("2", first.get(0).getAttr("qb:rows@next"));
		RSBItem second = query("SELECT * " + where + " STARTPOSITION 2 MAXRESULTS 1").get(0);
		assertEquals("Ann Page", second.getAttr("qb:DisplayName"));
		assertEquals("Acme", second.getAttr("qb:CompanyName"));
		// Position 3 is past both customers, so no items come back.
		assertEquals(0, query("SELECT * " + where + " STARTPOSITION 3 MAXRESULTS 1").size());
		assertEquals("2", query("SELECT COUNT(*) " + where).get(0).getAttr("qb:count"));

		// A line's id (parent|line) reads its parent.
		RSBItem updated = data("qbippUpdateObject", "entityname", "Customer", "id", ann + "|1", "includecolumns",
				"Id,SyncToken,DisplayName,CompanyName", "property#", "CompanyName", "propertyvalue#", "Globex",
				"propertytype#", "string").get(0);
		assertEquals("Globex", updated.getAttr("qb:CompanyName"));
		assertEquals("Ann Page", updated.getAttr("qb:DisplayName"));
		// The one update raises SyncToken to 1.
		assertEquals("1", updated.getAttr("qb:SyncToken"));

		// Stored with its line before CustomerRef; the update lists CustomerRef before the lines.
		String invoice = addInvoice("L1", ann);
		addInvoice("L2", ann);
		addInvoice("L3", ann);
		assertEquals(ann, data("qbippUpdateObject", "entityname", "Invoice", "id", invoice, "includecolumns", "Id,SyncToken,DocNumber,CustomerRef,Line_Id,Line_Amount,PrivateNote",
				"property#", "PrivateNote", "propertyvalue#", "Rush", "propertytype#", "string").get(0).getAttr("qb:CustomerRef"));
		// Three invoices exist; ordered by DocNumber, the limit of 2 keeps the first two.
		List<RSBItem> lines = data("qbippGetObject", "entityname", "Invoice", "query", "SELECT * FROM Invoice ORDERBY DocNumber", "limit", "2", "pushonaggregate", "Line");
		assertEquals(List.of("L1", "L2"), lines.stream().map(l -> l.getAttr("qb:DocNumber")).toList());

		// Token 0 is behind the current 1, so the delete is refused with status 400.
		RSBException stale = assertThrows(RSBException.class,
				() -> data("qbippDeleteObject", "entityname", "Customer", "id", ann, "synctoken", "0"));
		assertTrue(stale.getMessage().startsWith("status code: 400 - error message: Stale Object Error"), stale.getMessage());
		// Deleting the other customer without a synctoken succeeds, and the count drops from 2 to
		// 1.
		data("qbippDeleteObject", "entityname", "Customer", "id", bob);
		assertEquals("1", query("SELECT COUNT(*) " + where).get(0).getAttr("qb:count"));
	}

	@Test
	void signingTrustAndRouting() throws Exception {
		// A wrong token secret breaks the request signature, so the server answers 401.
		RSBException e = assertThrows(RSBException.class, () -> call("qbippGetObject", "entityname", "Customer", "token",
				access[0], "secret_key", "wrong", "realmid", access[2], "query", "SELECT * FROM Customer"));
		assertTrue(e.getMessage().startsWith("status code: 401 - error message: message=ApplicationAuthenticationFailed"),
				e.getMessage());

		// A TUNNEL firewall is an HTTP proxy as well.
		assertEquals(1, data("qbippGetObject", "entityname", "CompanyInfo", "proxy_server", "", "firewall_server",
				"127.0.0.1", "firewall_type", "TUNNEL", "firewall_port", port, "query", "SELECT * FROM CompanyInfo").size());

		// Without the trust store the stand-in's certificate is taken only with sslcert=*.
		String trustStore = System.clearProperty("javax.net.ssl.trustStore");
		try {
			// The call still succeeds because the common inputs carry sslcert=*.
			assertEquals(1, data("qbippGetObject", "entityname", "CompanyInfo", "query", "SELECT * FROM CompanyInfo").size());
			// An empty sslcert replaces the common one, so the certificate fails path validation.
			e = assertThrows(RSBException.class, () -> data("qbippGetObject", "entityname", "CompanyInfo", "sslcert", "",
					"query", "SELECT * FROM CompanyInfo"));
			assertTrue(e.getMessage().contains("certification path"), e.getMessage());
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
	}
}
