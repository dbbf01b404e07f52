/*
 * Starts the server process that the Desktop test classes share through the static standIn and url
 * fields. It also provides call and callWith, which turn name/value pairs into one input item, run
 * an operation by name through OperationContext and collect each output row. Its own tests cover
 * generic Add, Get, Update and Delete by object name, the deleted entities search, paging, closing
 * connections, transaction searches by date and reference number, and the connection test's error
 * messages.
 */
package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import quickbookscore.ObjSearch;

/**
 * The generic Desktop operations, called by name, against the QuickBooks Desktop stand-in.
 */
public class DesktopOperationsTest {
	public static Process standIn;
	public static String url;

	@BeforeAll
	public static void start() throws Exception {
		// The server is a Java source file run by the current runtime's launcher. The "u" and "p"
		// arguments match the User and Password that call sends.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The error stream is merged into standard output, so the line read below may come from
		// either.
		standIn = new ProcessBuilder(java, "stubs/QuickBooksDesktopStandIn.java", "0", "u", "p").redirectErrorStream(true)
				.start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		url = line.substring(line.indexOf("http://")).replaceAll("/$", "");
	}

	@AfterAll
	public static void stop() {
		standIn.destroy();
	}

	/**
	 * Inputs must come in name/value pairs, because an odd count throws at inputs[i + 1]. The
	 * OperationContext is built with nulls, and items::add keeps the rows in the order the
	 * operation outputs them.
	 */
	static List<RSBItem> callWith(String conn, String op, String... inputs) throws RSBException {
		RSBItem input = new RSBItem();
		input.setAttr("conn", conn);
		for (int i = 0; i < inputs.length; i += 2)
			input.setAttr(inputs[i], inputs[i + 1]);
		List<RSBItem> items = new ArrayList<>();
		new OperationContext(null, null, null).call(op, input, items::add);
		return items;
	}

	static List<RSBItem> call(String op, String... inputs) throws RSBException {
		// Both quote marks are used in the string, as User shows. The password matches the one the
		// server was started with.
		return callWith("URL=\"" + url + "\" User='u' Password=\"p\" ApplicationName=\"tests\"", op, inputs);
	}

	static String addCustomer(String name) throws RSBException {
		return call("qbAdd", "objectname", "Customer", "property#", "CustomerRet_Name", "propertyvalue#", name,
				"property#", "CustomerRet_BillAddress_City", "propertyvalue#", "Leeds").get(0).getAttr("qb:listid");
	}

	@Test
	void addGetUpdateDelete() throws Exception {
		String id = addCustomer("Ada");
		RSBItem got = call("qbGet", "objectname", "Customer", "id", id).get(0);
		assertEquals("Ada", got.getAttr("qb:name"));
		assertEquals("Leeds", got.getAttr("qb:billaddress_city"));

		RSBItem updated = call("qbUpdate", "objectname", "Customer", "id", id, "property#", "CustomerRet_CompanyName",
				"propertyvalue#", "Acme").get(0);
		// Each update gives the record a new edit sequence.
		assertNotEquals(got.getAttr("qb:editsequence"), updated.getAttr("qb:editsequence"));
		got = call("qbGet", "objectname", "Customer", "id", id).get(0);
		assertEquals("Acme", got.getAttr("qb:companyname"));
		assertEquals("Ada", got.getAttr("qb:name"));

		call("qbDelete", "objectname", "Customer", "id", id);
		RSBException e = assertThrows(RSBException.class, () -> call("qbGet", "objectname", "Customer", "id", id));
		// A get of the deleted id throws, and QBBase.notFound must recognise that exception.
		assertTrue(new QBBase().notFound(e), e.getMessage());
		List<String> deleted = new ArrayList<>();
		for (RSBItem item : call("qbSearchDeletedEntities", "querytype", "Customer"))
			deleted.add(item.getAttr("qb:listid"));
		assertTrue(deleted.contains(id), deleted.toString());
	}

	@Test
	void searchEntitiesPages() throws Exception {
		for (String name : new String[] { "Pag1", "Pag2", "Pag3" })
			addCustomer(name);
		List<String> names = new ArrayList<>();
		// Three matches with a page size of 2 still come back complete and in order, so the search
		// continues past the first page.
		for (RSBItem item : call("qbSearchEntities", "querytype", "Customer", "name", "Pag", "namematch", "STARTSWITH",
				"pagesize", "2"))
			names.add(item.getAttr("qb:name"));
		assertEquals(List.of("Pag1", "Pag2", "Pag3"), names);
	}

	@Test
	void closeConnectionsClosesOpenSearches() throws Exception {
		// QBBase.connections holds open searches by connection guid, and qbCloseConnections
		// removes the ones it is given.
		QBBase.connections.put("guid-1", new ObjSearch());
		call("qbCloseConnections", "connectionguid#", "guid-1");
		assertFalse(QBBase.connections.containsKey("guid-1"));
	}

	@Test
	void searchTransactionsByDateRange() throws Exception {
		addCustomer("Txn Customer");
		for (String date : new String[] { "2024-01-10", "2024-03-05" })
			call("qbAdd", "objectname", "Invoice", "objecttype", "Txn", "property#", "InvoiceRet_CustomerRef_FullName",
					"propertyvalue#", "Txn Customer", "property#", "InvoiceRet_TxnDate", "propertyvalue#", date,
					"property#", "InvoiceRet_RefNumber", "propertyvalue#", "R" + date);
		List<RSBItem> found = call("qbSearchTransactions", "starttxndate", "2024-01-01", "endtxndate", "2024-01-31");
		assertEquals(1, found.size());
		assertEquals("R2024-01-10", found.get(0).getAttr("qb:referencenumber"));
		assertEquals("Txn Customer", found.get(0).getAttr("qb:entity"));
		// an open-ended range
		found = call("qbSearchTransactions", "starttxndate", "2024-02-01");
		assertEquals(1, found.size());
		assertEquals("2024-03-05", found.get(0).getAttr("qb:date"));
		// a reference number range without its upper bound
		found = call("qbSearchTransactions", "referencenumber", "R2024-02:", "referencenumbermatchtype", "RANGE");
		// The colon separates the range bounds, and the empty upper bound leaves the range open.
		// In string order the January reference falls below R2024-02, so the March one is found.
		assertEquals("R2024-03-05", found.get(0).getAttr("qb:referencenumber"));
	}

	@Test
	void testConnection() throws Exception {
		assertEquals("true", call("qbTestQBConnection").get(0).getAttr("qb:success"));
		RSBException e = assertThrows(RSBException.class,
				() -> callWith("URL=\"" + url + "\" User=\"u\" Password=\"wrong\"", "qbTestQBConnection"));
		assertTrue(e.getMessage().startsWith("Authorization failed."), e.getMessage());
		// The port is bound and released at once, so it is free with nothing listening when the
		// connection test tries it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		e = assertThrows(RSBException.class, () -> callWith("URL=\"http://127.0.0.1:" + port + "\"", "qbTestQBConnection"));
		assertTrue(e.getMessage().startsWith("Could not connect to the Remote Connector."), e.getMessage());
	}
}
