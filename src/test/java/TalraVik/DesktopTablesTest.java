package TalraVik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.qbops.DesktopOperationsTest;
import belvomex.quickbooksadoops.DesktopConnection;

/**
 * Desktop tables through SQL, behind the licence check: statements on a DriverManager connection's
 * DataProvider run through ScriptSupport.executeStatement, the adapters and the Desktop stand-in.
 */
class DesktopTablesTest {
	/**
	 * Replaced before each test and closed after it.
	 */
	Connection connection;
	DataProvider provider;

	@BeforeAll
	static void start() throws Exception {
		DesktopOperationsTest.start();
	}

	@AfterAll
	static void stop() {
		DesktopOperationsTest.stop();
	}

	@BeforeEach
	void connect() throws Exception {
		// Pagesize=2 keeps the pages small, so the paging code is exercised.
		connection = DriverManager.getConnection("jdbc:quickbooks:URL=" + DesktopOperationsTest.url + ";User=u;Password=p;Pagesize=2");
		provider = ((ConnectionBase) connection).internalConnection;
		// The DataProvider must be opened before SqlEngineTest runs statements on it.
		provider.open();
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	ResultSet2 run(String sql, ParamValue... params) throws Exception {
		return SqlEngineTest.run(provider, sql, params);
	}

	List<String> column(String sql, String column, ParamValue... params) throws Exception {
		return SqlEngineTest.column(provider, sql, column, params);
	}

	@Test
	void customersInsertSelectUpdateDelete() throws Exception {
		run("INSERT INTO Customers (Name, Company) VALUES ('Ada Lovelace', 'Engines')");
		assertEquals(1, provider.getUpdateCount());
		// The first output item of an INSERT carries the new customer's id as qb:id.
		String id = provider.getOutputItems().get(0).getAttr("qb:id");
		run("INSERT INTO Customers (Name, Company) VALUES (@n, 'Poetry')", new ParamValue("@n", "Ada Byron"));
		run("INSERT INTO Customers (Name) VALUES ('Babbage')");
		// Babbage does not match LIKE 'Ada%', and ORDER BY Name puts Byron before Lovelace.
		assertEquals(Arrays.asList("Ada Byron", "Ada Lovelace"), column("SELECT Name FROM Customers WHERE Name LIKE 'Ada%' ORDER BY Name", "Name"));
		assertEquals(Arrays.asList(), column("SELECT Name FROM Customers WHERE Name = 'Nobody'", "Name"));

		// a WHERE not on the key selects the ids first
		run("UPDATE Customers SET Company = 'Analytical' WHERE Name = 'Ada Lovelace'");
		assertEquals(1, provider.getUpdateCount());
		assertEquals(Arrays.asList("Analytical"), column("SELECT Company FROM Customers WHERE Id = @id", "Company", new ParamValue("@id", id)));

		run("DELETE FROM Customers WHERE Id = @id", new ParamValue("@id", id));
		assertEquals(Arrays.asList("Ada Byron"), column("SELECT Name FROM Customers WHERE Name LIKE 'Ada%'", "Name"));
		// The deleted id is listed by the GetDeletedCustomers procedure.
		assertTrue(column("EXEC GetDeletedCustomers", "id").contains(id));
	}

	@Test
	void companyInfoGivesTheCompanysRow() throws Exception {
		assertEquals(Arrays.asList("Stand-in Company"), column("SELECT Name FROM CompanyInfo", "Name"));
	}

	@Test
	void aParameterNotGivenFailsBeforeAnythingChanges() throws Exception {
		run("INSERT INTO Customers (Name, Phone) VALUES ('Kept Phone', '123')");
		// The unknown parameter fails the statement, and the SELECT below shows that Phone is
		// still 123.
		SQLException e = assertThrows(SQLException.class, () -> run("UPDATE Customers SET Phone = '000' WHERE Phone = @notgiven"));
		assertEquals("Parameter @notgiven was not found in the parameter collection.", e.getMessage());
		assertEquals(Arrays.asList("123"), column("SELECT Phone FROM Customers WHERE Name = 'Kept Phone'", "Phone"));
	}

	@Test
	void aColumnTheRowLeavesEmptyIsNull() throws Exception {
		run("INSERT INTO Customers (Name) VALUES ('No Phone')");
		// A Phone that was never set matches IS NULL; getString gives null and wasNull gives true.
		assertEquals(Arrays.asList("No Phone"), column("SELECT Name FROM Customers WHERE Phone IS NULL AND Name = 'No Phone'", "Name"));
		ResultSet2 rs = run("SELECT Phone FROM Customers WHERE Name = 'No Phone'");
		assertTrue(rs.next());
		assertNull(rs.getString("Phone"));
		assertTrue(rs.wasNull());
	}

	@Test
	void pagesAreAllRead() throws Exception {
		for (int i = 1; i <= 5; i++)
			run("INSERT INTO Customers (Name) VALUES (@n)", new ParamValue("@n", "Paged " + i));
		// Five rows at two a page come in three pages, of 2, 2 and 1 rows, and all five must
		// arrive.
		assertEquals(5, column("SELECT Name FROM Customers WHERE Name LIKE 'Paged%'", "Name").size());
	}

	@Test
	void genericListAndTransactionTables() throws Exception {
		run("INSERT INTO Class (Name) VALUES ('Retail')");
		String id = provider.getOutputItems().get(0).getAttr("qb:id");
		// Class rows are keyed by ListID, not Id.
		assertEquals(Arrays.asList(id), column("SELECT ListID FROM Class WHERE Name = 'Retail'", "ListID"));
		run("UPDATE Class SET Name = 'Wholesale' WHERE Name = 'Retail'");
		assertEquals(Arrays.asList("Wholesale"), column("SELECT Name FROM Class WHERE ListID = @id", "Name", new ParamValue("@id", id)));
		run("DELETE FROM Class WHERE ListID = @id", new ParamValue("@id", id));
		assertEquals(Arrays.asList(), column("SELECT Name FROM Class WHERE Name = 'Wholesale'", "Name"));
		run("INSERT INTO VehicleMileage (VehicleRef_FullName, TripStartDate, Notes) VALUES ('Van', '2024-02-03', 'To the depot')");
		// TripStartDate comes back in the same yyyy-MM-dd form it was written in.
		assertEquals(Arrays.asList("2024-02-03"), column("SELECT TripStartDate FROM VehicleMileage WHERE Notes = 'To the depot'", "TripStartDate"));
	}

	@Test
	void procedures() throws Exception {
		run("INSERT INTO Customers (Name) VALUES ('Merge From')");
		run("INSERT INTO Customers (Name) VALUES ('Merge To')");
		// Merging removes the From customer, so only Merge To is left under LIKE 'Merge%'.
		ResultSet2 rs = run("EXEC ListMerge @Type = 'Customer', @MergeFromName = 'Merge From', @MergeToName = 'Merge To'");
		assertTrue(rs.next());
		assertEquals("True", rs.getString("success"));
		assertEquals(Arrays.asList("Merge To"), column("SELECT Name FROM Customers WHERE Name LIKE 'Merge%'", "Name"));

		// An invoice for Merge To gives the aging report a DataRow for that customer, and the
		// report's first row is the TitleData header.
		run("INSERT INTO InvoiceLineItems (CustomerName, ItemName, ItemQuantity, ItemRate) VALUES ('Merge To', 'Widget', 1, 7)");
		rs = run("EXEC AgingReport @ReportType = 'ARAgingSummary'");
		List<String> rows = new ArrayList<String>();
		while (rs.next())
			rows.add(rs.getString("rowtype") + ":" + rs.getString("ColumnValue4"));
		assertEquals("TitleData:Name", rows.get(0));
		assertTrue(rows.contains("DataRow:Merge To"), rows.toString());
		assertEquals(Arrays.asList("true"), column("EXEC TestConnection", "success"));
		// The procedure can also be run by its bare name with the STORED_PROCEDURE command type.
		assertTrue(ScriptSupport.executeStatement(provider, "TestConnection", null, ScriptSupport.STORED_PROCEDURE).next());
	}

	@Test
	void invoiceLines() throws Exception {
		run("INSERT INTO Customers (Name) VALUES ('Lines Customer')");
		// An insert without InvoiceId creates a new invoice for the customer, and its id comes
		// back as InvoiceId.
		run("INSERT INTO InvoiceLineItems (CustomerName, ItemName, ItemQuantity, ItemRate) VALUES ('Lines Customer', 'Widget', 2, 10)");
		String invoice = provider.getOutputItems().get(0).getAttr("InvoiceId");
		ParamValue inInvoice = new ParamValue("@invoice", invoice);
		// When InvoiceId is given, the line is added to that invoice instead.
		run("INSERT INTO InvoiceLineItems (InvoiceId, ItemName, ItemQuantity, ItemRate) VALUES (@invoice, 'Gadget', 1, 5)", inInvoice);
		String gadget = provider.getOutputItems().get(0).getAttr("qb:id");
		String lines = "SELECT ItemName, ItemQuantity FROM InvoiceLineItems WHERE InvoiceId = @invoice ORDER BY ItemName";
		assertEquals(Arrays.asList("Gadget", "Widget"), column(lines, "ItemName", inInvoice));
		List<String> ids = column("SELECT id FROM InvoiceLineItems WHERE InvoiceId = @invoice AND ItemName = 'Gadget'", "id", inInvoice);
		assertEquals(Arrays.asList(gadget), ids);
		// A line id starts with its invoice id and a pipe.
		assertTrue(gadget.startsWith(invoice + "|"), gadget);

		run("UPDATE InvoiceLineItems SET ItemQuantity = 4 WHERE id = @id", new ParamValue("@id", gadget));
		// Ordered by ItemName, Gadget now shows 4 and Widget still shows 2.
		assertEquals(Arrays.asList("4", "2"), column(lines, "ItemQuantity", inInvoice));
		// A WHERE on ItemName rather than the line id still deletes just the matching line.
		run("DELETE FROM InvoiceLineItems WHERE ItemName = 'Widget' AND InvoiceId = @invoice", inInvoice);
		assertEquals(Arrays.asList("Gadget"), column(lines, "ItemName", inInvoice));

		// INSERT ... SELECT adds a line per row the SELECT gives, which takes the statement's parameters
		run("INSERT INTO InvoiceLineItems (InvoiceId, ItemName) SELECT InvoiceId, ItemName FROM InvoiceLineItems WHERE InvoiceId = @invoice AND ItemName = 'Gadget'", inInvoice);
		assertEquals(Arrays.asList("Gadget", "Gadget"), column(lines, "ItemName", inInvoice));
	}

	@Test
	void estimateLinesGoWithoutTheReadOption() throws Exception {
		run("INSERT INTO Customers (Name) VALUES ('Est')");
		run("INSERT INTO EstimateLineItems (CustomerName, Date, ItemName, ItemQuantity, ItemRate, ItemAmount) VALUES ('Est', '2024-03-01', 'Widget', 2, 10, 20)");
		// The new estimate's id comes back as EstimateId in the first output item.
		ParamValue estimate = new ParamValue("@estimate", provider.getOutputItems().get(0).getAttr("EstimateId"));
		assertEquals(Arrays.asList("Widget"), column("SELECT ItemName FROM EstimateLineItems WHERE EstimateId = @estimate", "ItemName", estimate));
	}

	@Test
	void customFieldsComeBackEncodedOnce() throws Exception {
		String fields = "<CustomField><Name>Tier</Name><Value>A&amp;B</Value></CustomField><CustomField><Name>Size</Name><Value>&lt;5</Value></CustomField>";
		run("INSERT INTO Customers (Name, CustomFields) VALUES ('Custom', @f)", new ParamValue("@f", fields));
		// The XML with &amp; and &lt; comes back exactly as it was sent, neither escaped again nor
		// decoded.
		assertEquals(Arrays.asList(fields), column("SELECT CustomFields FROM Customers WHERE Name = 'Custom'", "CustomFields"));
	}

	@Test
	void closingTheConnectionClosesItsPagedSearches() throws Exception {
		run("SELECT Name FROM Customers");
		// DesktopCore's private static registry is read by reflection. The paged SELECT above
		// leaves this provider's hashcode in it until the connection closes.
		java.lang.reflect.Field field = belvomex.quickbooksadoops.DesktopCore.class.getDeclaredField("connectionRegistry");
		field.setAccessible(true);
		java.util.Map<?, ?> registry = (java.util.Map<?, ?>) field.get(null);
		assertTrue(registry.containsValue(provider.hashcode));
		connection.close();
		assertFalse(registry.containsValue(provider.hashcode));
	}

	@Test
	void remoteConnectorStartsFromItsIni(@TempDir Path dir) throws Exception {
		Path exe = dir.resolve("RemoteConnectorService.exe");
		// A shell script under the connector's file name writes its first argument to
		// RemoteConnectorService.exe.ran, replacing what the last run wrote.
		Files.writeString(exe, "#!/bin/sh\necho \"$1\" > \"$0.ran\"\n");
		exe.toFile().setExecutable(true);
		RSBLanguageService service = new RSBLanguageService();
		// The connector settings are read from the service's _connection item.
		service.getItem("_connection").setAttr("autostartremoteconnector", "true");
		service.getItem("_connection").setAttr("remoteconnectorlocation", dir.toString());
		service.getItem("_connection").setAttr("port", "2090");
		RSBItem item = new RSBItem();
		DesktopConnection.setupConnection(new OperationContext(null, service, null), item);
		String conn = item.getAttr("conn");
		assertTrue(conn.startsWith("URL='http://localhost:2090' User='belvomex' Password='"), conn);
		// The ini holds the port under [options] with CRLF line ends, and the first start passes
		// -restart.
		assertTrue(Files.readString(dir.resolve("RemoteConnectorService.ini")).startsWith("\r\n[options]\r\nport=2090\r\n"));
		assertEquals("-restart", Files.readString(dir.resolve("RemoteConnectorService.exe.ran")).trim());

		// the second start reads the same settings back and only starts the connector
		item = new RSBItem();
		DesktopConnection.setupConnection(new OperationContext(null, service, null), item);
		assertEquals(conn, item.getAttr("conn"));
		assertEquals("-start", Files.readString(dir.resolve("RemoteConnectorService.exe.ran")).trim());
	}

	@Test
	void missingRequiredColumn() throws Exception {
		SQLException e = assertThrows(SQLException.class, () -> run("INSERT INTO Customers (Company) VALUES ('No Name')"));
		// Name is required, so an insert that gives only Company is refused with this message.
		assertEquals("Customer name is missing.", e.getMessage());
	}
}
