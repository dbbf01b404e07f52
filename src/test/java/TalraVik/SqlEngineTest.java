/*
 * Runs SQL text end to end through the engine: each test opens a DriverManager connection, takes
 * its DataProvider and passes statements to ScriptSupport.executeStatement, then reads one named
 * column back as a list of strings. The tests cover the sys_ metadata tables, catalog files
 * written to a temp directory and picked up through the Location setting, and parse errors. They
 * also cover the filter attributes a QuickBooksQueryItem derives from a SELECT, and the
 * script-level StatementExecutor and StoredProcedureRunner. A schema whose adapter is resolved by
 * name is covered as well. Some tests replace the provider field with another connection's
 * provider, so the instance helper then queries that one.
 */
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooksadoops.QuickBooksQueryItem;

/**
 * The engine a statement runs, behind the licence check: from a DriverManager connection's
 * DataProvider through ScriptSupport.executeStatement.
 */
class SqlEngineTest {
	private Connection connection;
	/**
	 * Reset by connect() before every test; a test that opens its own connection overwrites it so
	 * the instance column helper targets that connection.
	 */
	private DataProvider provider;

	@BeforeEach
	void connect() throws Exception {
		// Nothing follows the prefix, so every setting keeps its default; sys_connection_props
		// later shows the schema default is Desktop.
		connection = DriverManager.getConnection("jdbc:quickbooks:");
		// The JDBC connection wraps the provider that does the work; tests reach it through the
		// internalConnection field.
		provider = ((ConnectionBase) connection).internalConnection;
		provider.open();
	}

	@AfterEach
	void close() throws Exception {
		// Only the connection made in connect() is closed here; connections opened inside a test
		// are closed by their own try-with-resources.
		connection.close();
	}

	/**
	 * JUnit gives each test a fresh directory, into which tests write a Desktop.catalog or
	 * Echo.catalog file.
	 */
	@TempDir
	Path dir;

	/**
	 * The varargs are copied into a new ArrayList; with no parameters the list is empty. The last
	 * argument selects ScriptSupport.TEXT, where the UPDATE test passes 1.
	 */
	static ResultSet2 run(DataProvider provider, String sql, ParamValue... params) throws Exception {
		return ScriptSupport.executeStatement(provider, sql, new ArrayList<ParamValue>(Arrays.asList(params)), ScriptSupport.TEXT);
	}

	/**
	 * Reads the named column of every row in result order; a query with no rows gives an empty
	 * list, and parse or execution errors propagate so tests can assert on them.
	 */
	static List<String> column(DataProvider provider, String sql, String column, ParamValue... params) throws Exception {
		ResultSet2 rs = run(provider, sql, params);
		List<String> values = new ArrayList<String>();
		while (rs.next())
			values.add(rs.getString(column));
		return values;
	}

	/**
	 * Shortcut bound to the current provider field, which may have been replaced by the test.
	 */
	private List<String> column(String sql, String column, ParamValue... params) throws Exception {
		return column(provider, sql, column, params);
	}

	@Test
	void sysTablesListTheDesktopCatalog() throws Exception {
		List<String> tables = column("SELECT TableName FROM sys_tables", "TableName");
		assertTrue(tables.containsAll(Arrays.asList("Customers", "Invoices", "InvoiceLineItems", "Class")), tables.toString());
		// The match on TableName ignores case: 'customers' returns the catalog spelling Customers.
		assertEquals(Arrays.asList("Customers"), column("SELECT * FROM sys_tables WHERE TableName = 'customers'", "TableName"));
		assertEquals(Arrays.asList("Class"), column("SELECT * FROM sys_tables WHERE TableName = @t", "TableName", new ParamValue("@t", "Class")));
		assertEquals(Arrays.asList("CompanyInfo", "Templates"), column("SELECT TableName FROM sys_views ORDER BY TableName", "TableName"));
	}

	@Test
	void sysTablesListColumnsKeysProceduresAndParameters() throws Exception {
		// With no ORDER BY the columns come back in the catalog's own order.
		assertEquals(Arrays.asList("ListID", "TimeCreated", "TimeModified", "EditSequence", "Name", "FullName", "IsActive",
				"ParentRef_ListID", "ParentRef_FullName", "Sublevel"), column("SELECT * FROM sys_tablecolumns WHERE TableName = 'Class'", "ColumnName"));
		// TABLE_NAME is accepted in place of TableName in the filter.
		assertEquals(Arrays.asList("datetime"), column("SELECT DataTypeName FROM sys_tablecolumns WHERE TABLE_NAME = 'Class' AND ColumnName = 'TimeCreated'", "DataTypeName"));
		assertEquals(Arrays.asList("The first month in the company's fiscal year."),
				column("SELECT Description FROM sys_tablecolumns WHERE TableName = 'CompanyInfo' AND ColumnName = 'firstmonthfiscal'", "Description"));
		assertEquals(Arrays.asList("ListID"), column("SELECT ColumnName FROM sys_keycolumns WHERE TableName = @t", "ColumnName", new ParamValue("t", "Class")));
		assertTrue(column("SELECT ColumnName FROM sys_keycolumns", "ColumnName").contains("TxnID"));
		assertTrue(column("SELECT ColumnName FROM sys_viewcolumns", "ColumnName").contains("TemplateType"));
		assertTrue(column("SELECT ProcedureName FROM sys_procedures", "ProcedureName").containsAll(Arrays.asList("ListMerge", "AgingReport", "GetDeletedCustomers")));
		// The procedure name is matched without regard to case, and returned in catalog casing.
		assertEquals(Arrays.asList("GetDeletedInvoices"), column("SELECT ProcedureName FROM sys_procedures WHERE ProcedureName = @p", "ProcedureName", new ParamValue("@p", "getdeletedinvoices")));
		assertEquals(Arrays.asList("Desktop"), column("SELECT * FROM sys_connection_props WHERE Name = 'schema'", "Default"));
	}

	@Test
	void onlyAnEqualsUnderAndPicksTheMetadataTable() throws Exception {
		assertEquals(Arrays.asList("InvoiceLineItems", "Invoices"), column("SELECT TableName FROM sys_tables WHERE TableName LIKE 'Invoice%' ORDER BY TableName", "TableName"));
		assertEquals(Arrays.asList("Bills", "Class"), column("SELECT TableName FROM sys_tables WHERE TableName = 'Class' OR TableName = 'Bills' ORDER BY TableName", "TableName"));
		// The <> filter removes exactly the one matching row from the full list.
		assertEquals(column("SELECT TableName FROM sys_tables", "TableName").size() - 1, column("SELECT TableName FROM sys_tables WHERE TableName <> 'Class'", "TableName").size());
	}

	@Test
	void theWholeWhereOrderByAndLimitApplyToTheRows() throws Exception {
		// The expected rows trace as follows. The WHERE may use the alias Type, and LIKE '%id'
		// matches ListID and ParentRef_ListID without regard to case. Sorted descending, the kept
		// columns run TimeModified, TimeCreated, ParentRef_ListID, ListID. OFFSET 1 skips the
		// first and LIMIT 2 keeps the next two.
		String sql = "SELECT ColumnName, DataTypeName AS Type FROM sys_tablecolumns WHERE TableName = 'Class' AND (Type = 'x' OR DataTypeName = 'datetime' OR ColumnName LIKE '%id') ORDER BY ColumnName DESC LIMIT 2 OFFSET 1";
		ResultSet2 rs = run(provider, sql);
		// Only the two selected expressions become result columns, the second named by its alias.
		assertEquals(2, rs.getMetaData().getColumnCount());
		assertTrue(rs.next());
		assertEquals("TimeCreated", rs.getString(1));
		assertEquals("datetime", rs.getString("Type"));
		assertTrue(rs.next());
		assertEquals("ParentRef_ListID", rs.getString(1));
		assertFalse(rs.next());
		// A WHERE that is always false yields no rows rather than an error.
		assertEquals(Arrays.asList(), column("SELECT * FROM sys_tables WHERE 1 = 0", "TableName"));
		// The third IN value is a parameter bound to a name no table has, so only the two literal
		// names match.
		assertEquals(Arrays.asList("Items", "JournalEntries"), column("SELECT * FROM sys_tables WHERE TableName IN ('JournalEntries', 'Items', @x) ORDER BY TableName", "TableName", new ParamValue("x", "Nope")));
		// evaluationLimit caps the rows a query returns, here to three, whatever the catalog
		// holds.
		provider.evaluationLimit = 3;
		assertEquals(3, column("SELECT * FROM sys_tables", "TableName").size());
	}

	@Test
	void aLocationCatalogAndTheTablesSettingChooseTheTables() throws Exception {
		// Table Gone takes its columns from the columns= setting, which yields the single key
		// column xmlentry from the TYPE line. Table Other declares column Id, and procedure Save
		// takes its parameter list from parameters=rsbWriteItem.
		Files.write(dir.resolve("Desktop.catalog"), Arrays.asList("TYPE xmlentry string key", "TABLE Gone entityname=Account objecttype=List columns=qbSearchDeletedEntities",
				"TABLE Other", "COLUMN Id int key", "PROCEDURE Save operation=rsbWriteItem parameters=rsbWriteItem"));
		// Location points the catalog lookup at the temp directory, and Tables=Gone limits the
		// visible tables to Gone although the catalog also defines Other.
		try (Connection c = DriverManager.getConnection("jdbc:quickbooks:Location=" + dir + ";Tables=Gone")) {
			provider = ((ConnectionBase) c).internalConnection;
			assertEquals(Arrays.asList("Gone"), column("SELECT * FROM sys_tables", "TableName"));
			assertEquals(Arrays.asList("xmlentry"), column("SELECT * FROM sys_tablecolumns WHERE TableName = 'Gone'", "ColumnName"));
			assertEquals(Arrays.asList("xmlentry"), column("SELECT * FROM sys_keycolumns", "ColumnName"));
			assertEquals(Arrays.asList("file", "overwrite", "format", "prefix", "cardpropertyonly"), column("SELECT * FROM sys_procedureparameters", "ColumnName"));
			// Rows follow the parameter list's order, so file (required) comes before format
			// (optional).
			assertEquals(Arrays.asList("true", "false"), column("SELECT IsRequired FROM sys_procedureparameters WHERE ProcedureName = @p AND ColumnName IN ('file', 'format')", "IsRequired", new ParamValue("p", "Save")));
			// Other is a table, not a procedure, so it has no parameter rows.
			assertEquals(Arrays.asList(), column("SELECT * FROM sys_procedureparameters WHERE ProcedureName = 'Other'", "ColumnName"));
			// Other exists in the catalog but is outside the Tables setting, so a query on it
			// reports the table as not found.
			SQLException e = assertThrows(SQLException.class, () -> column("SELECT * FROM Other", "Id"));
			assertEquals("The table Other was not found.", e.getMessage());
		}
	}

	@Test
	void statementsTheEngineCantTakeGiveClearErrors() throws Exception {
		// Each pair is a statement and the end of its error message. Positions count from 1.
		// "SELECT " is seven characters, so FROM starts at position 8, and the unclosed quote
		// before x is the 39th character.
		String[][] cases = { { "SELECT FROM sys_tables", "at 'FROM sys_tables' (position 8): expected a name." },
				{ "UPDATE Customers Name = 'x'", "expected SET." }, { "SELECT * FROM sys_tables WHERE Name ~ 1", "expected a comparison operator." },
				{ "INSERT INTO Customers (Name, Phone) VALUES ('a')", "expected as many values as columns." },
				{ "SELECT * FROM sys_tables WHERE Name = 'x", "' missing after position 39." }, { "DROP TABLE Customers", "expected SELECT, INSERT, UPDATE, DELETE or EXEC." },
				{ "DELETE FROM sys_tables WHERE TableName = 'Class'", "Only SELECT queries can be executed on metadata tables." },
				{ "SELECT * FROM sys_tables WHERE TableName = @t", "Parameter @t was not found in the parameter collection." },
				{ "SELECT Nope FROM sys_tables", "There is no column Nope in sys_tables." }, { "DELETE FROM Templates WHERE ListID = '1'", "Templates is a view: it can only be read." },
				{ "EXEC NoSuchProcedure @a = 1", "The procedure NoSuchProcedure was not found." } };
		for (String[] c : cases) {
			// The column name is never read, because each statement fails before any row is
			// fetched; the statement text is the assertion message.
			SQLException e = assertThrows(SQLException.class, () -> column(c[0], "x"), c[0]);
			// endsWith is used because the messages carry a prefix in front of the part checked.
			assertTrue(e.getMessage().endsWith(c[1]), e.getMessage());
		}
		// The bracketed table name and the trailing semicolon are accepted, and the nested SELECT
		// keeps its text without the semicolon.
		SqlCommand cmd = SqlCommand.parse("INSERT INTO [InvoiceLineItems] (InvoiceId, ItemName) SELECT Id, Name FROM Items WHERE Name LIKE 'A%';");
		assertEquals("SELECT Id, Name FROM Items WHERE Name LIKE 'A%'", cmd.select.text);
		// Named EXECUTE arguments are stored without their @ prefix, and a value written as @from
		// is kept as a parameter rather than a literal.
		cmd = SqlCommand.parse("EXECUTE ListMerge @Type = 'Customer', @MergeFromId = @from");
		assertEquals(Arrays.asList("Type", "MergeFromId"), cmd.columns);
		assertTrue(cmd.values.get(1).isParam());
	}

	@Test
	void theQueryItemDerivesTheFiltersForTheService() throws Exception {
		// Both columns carry other:whereclause=true, making them usable in the filter the query
		// item passes on.
		Files.write(dir.resolve("Desktop.catalog"), Arrays.asList("TABLE Customers", "COLUMN Id string key other:selectname=Id other:whereclause=true other:countrycode=US other:datasourcedatatype=string",
				"COLUMN Name string other:whereclause=true other:countrycode=US other:datasourcedatatype=string"));
		// The Location setting is changed on the open provider so the catalog just written applies
		// to the next query items.
		provider.setProperty("Location", dir.toString());
		SqlCommand cmd = SqlCommand.parse("SELECT Id, Name FROM Customers WHERE Name LIKE 'Ac%' AND TimeModified >= @from AND TimeModified <= '2026-02-01' AND Id IN ('1', @id) LIMIT 5");
		// The query context takes the parsed SELECT and the parameter values, which are
		// substituted for @from and @id.
		RSBItem query = new QuickBooksQueryItem().toItem(new QueryContext(provider, "Customers", cmd.select,
				Arrays.asList(new ParamValue("from", "2026-01-01"), new ParamValue("id", "2"))));
		assertEquals("Ac", query.getAttr("QBName"));
		// LIKE with a trailing % becomes the prefix before it plus match type STARTSWITH.
		assertEquals("STARTSWITH", query.getAttr("QBNameMatchType"));
		assertEquals("2026-01-01", query.getAttr("QBStartModifiedDate"));
		// The >= and <= bounds on TimeModified map to the start and end modified dates.
		assertEquals("2026-02-01", query.getAttr("QBEndModifiedDate"));
		// Parameters appear as quoted literals in the pass-through filter, and the IN list is
		// rejoined without spaces.
		assertEquals("Name LIKE 'Ac%' AND TimeModified >= '2026-01-01' AND TimeModified <= '2026-02-01' AND Id IN ('1','2')", query.getAttr("QBOWhere"));
		// TimeModified is added to the selected columns because the filter uses it; the replace
		// only normalises separators for the comparison.
		assertEquals("Id, Name, TimeModified", query.getAttr("SelectColumns").replace(",", ", "));
		assertEquals("5", query.getAttr("limit"));
		assertEquals("Customers", query.getAttr("Table"));

		cmd = SqlCommand.parse("SELECT * FROM Customers WHERE TimeModified < '2026-03-01' AND TimeModified < '2026-02-01'");
		// With two upper bounds on the same column, the first one is kept even though the second
		// is earlier.
		assertEquals("2026-03-01", new QuickBooksQueryItem().toItem(new QueryContext(provider, "Customers", cmd.select, null)).getAttr("QBEndModifiedDate"));

		cmd = SqlCommand.parse("SELECT * FROM Customers WHERE ItemName LIKE 'Bolt' AND ClassName = 'East'");
		query = new QuickBooksQueryItem().toItem(new QueryContext(provider, "Customers", cmd.select, null));
		// An ItemName LIKE without wildcards gives NameWithChildren, while an equality on
		// ClassName gives Name; with no entity condition the entity match type stays unset.
		assertEquals("NameWithChildren", query.getAttr("QBItemMatchType"));
		assertEquals("Name", query.getAttr("QBClassMatchType"));
		assertNull(query.getAttr("QBEntityMatchType"));

		cmd = SqlCommand.parse("SELECT * FROM Customers WHERE Name = 'a' OR Name = 'b'");
		query = new QuickBooksQueryItem().toItem(new QueryContext(provider, "Customers", cmd.select, null));
		// Conditions joined by OR yield no derived filter and no pass-through filter at all.
		assertNull(query.getAttr("QBName"));
		assertNull(query.getAttr("QBOWhere"));

		cmd = SqlCommand.parse("SELECT * FROM Customers WHERE Name > 'a'");
		// A > on Name builds the item without error; the failure only surfaces when the match type
		// attribute is read.
		RSBItem bad = new QuickBooksQueryItem().toItem(new QueryContext(provider, "Customers", cmd.select, null));
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> bad.getAttr("QBNameMatchType"));
		// The deferred failure is an IllegalStateException whose cause is an RSBException carrying
		// the validation code.
		assertEquals("QBQueryValidation", ((RSBException) e.getCause()).getCode());
	}

	@Test
	void statementExecutorAndStoredProcedureRunnerRunThroughTheScriptCore() throws Exception {
		RSBLanguageService service = new RSBLanguageService();
		// The executors find the provider through the _connection item of the script service, and
		// fail once it is closed, as the end of this test shows.
		service.setItem("_connection", new RSBItem(new ConnectionItem(provider)));
		final List<RSBItem> pushed = new ArrayList<RSBItem>();
		// Collects every item the executors push, in order.
		RSBCallback collect = new RSBCallback() {
			public void fireItem(RSBItem item) {
				pushed.add(item);
			}
		};
		RSBItem input = new RSBItem();
		input.setAttr("query", "SELECT TableName, TableType FROM sys_tables WHERE TableName = @name");
		// Inputs other than query bind parameters by name, so name fills @name.
		input.setAttr("name", "Invoices");
		StatementExecutor.execute(new KeyChecker(), new OperationContext(input, service, collect), null);
		// The single matching row is pushed as one item with rows set to 0 next to its column
		// values.
		assertEquals(1, pushed.size());
		assertEquals("0", pushed.get(0).getAttr("rows"));
		assertEquals("TABLE", pushed.get(0).getAttr("TableType"));

		// The procedure's format=JSON setting decides the file format written.
		Files.write(dir.resolve("Desktop.catalog"), Arrays.asList("PROCEDURE Save operation=rsbWriteItem format=JSON"));
		provider.setProperty("Location", dir.toString());
		Path file = dir.resolve("item.json");
		input = new RSBItem();
		input.setAttr("procedure", "Save");
		input.setAttr("file", file.toString());
		StoredProcedureRunner.executeProcedure(new KeyChecker(), new OperationContext(input, service, collect), null);
		// With no other inputs, the file holds an empty JSON object followed by a newline.
		assertEquals("{\n}\n", new String(Files.readAllBytes(file)));

		final RSBItem gone = new RSBItem();
		gone.setAttr("procedure", "Gone");
		RSBException e = assertThrows(RSBException.class, () -> StoredProcedureRunner.executeProcedure(new KeyChecker(), new OperationContext(gone, service, collect), null));
		// A missing procedure is reported as an RSBException with code executesp, not as an
		// SQLException.
		assertEquals("executesp", e.getCode());
		assertEquals("The procedure Gone was not found.", e.getMessage());
		// After the provider is closed, statement execution fails on the missing connection before
		// it looks at the input, which has no query.
		provider.close();
		e = assertThrows(RSBException.class, () -> StatementExecutor.execute(new KeyChecker(), new OperationContext(gone, service, collect), null));
		assertEquals("The script has no open connection to run the statement on.", e.getMessage());
	}

	@Test
	void aTableStatementRunsItsSchemasAdapterByName() throws Exception {
		// The catalog is named after the schema, so Schema=Echo below loads it, and the schema
		// name also picks the adapter that serves the table.
		Files.write(dir.resolve("Echo.catalog"), Arrays.asList("TABLE Fruit entityname=Fruit", "COLUMN id string key", "COLUMN name string",
				"COLUMN entity string", "COLUMN qbname string", "COLUMN connection string"));
		try (Connection c = DriverManager.getConnection("jdbc:quickbooks:Schema=Echo;Location=" + dir)) {
			provider = ((ConnectionBase) c).internalConnection;
			provider.open();
			// The adapter's rows come back filtered and sorted: the LIKE prefix b is passed as
			// qbname, the entity column holds the table's entityname, and descending order puts
			// blueberry before banana.
			ResultSet2 rs = run(provider, "SELECT name, qbname FROM Fruit WHERE name LIKE 'b%' AND entity = 'Fruit' ORDER BY name DESC");
			assertTrue(rs.next());
			assertEquals("blueberry", rs.getString("name"));
			assertEquals("b", rs.getString("qbname"));
			assertTrue(rs.next());
			assertEquals("banana", rs.getString(1));
			assertFalse(rs.next());
			// The connection column carries the provider's hashcode field.
			assertEquals(Arrays.asList(provider.hashcode), column("SELECT connection FROM Fruit WHERE name = 'apple'", "connection"));
			// The connectionobject attribute resolves back to the same provider instance through
			// DataProvider.find.
			assertSame(provider, DataProvider.find(new ConnectionItem(provider).getAttr("connectionobject")));

			// An UPDATE returns an UpdateResultSet with an update count of 1; its input item holds
			// the key from WHERE, the new value and the table's entityname.
			rs = ScriptSupport.executeStatement(provider, "UPDATE Fruit SET name = @n WHERE id = '7'", Arrays.asList(new ParamValue("n", "cherry")), 1);
			assertTrue(rs instanceof UpdateResultSet);
			assertEquals(1, provider.getUpdateCount());
			RSBItem input = provider.getOutputItems().get(0);
			assertEquals("7", input.getAttr("id"));
			assertEquals("cherry", input.getAttr("name"));
			assertEquals("Fruit", input.getAttr("entityname"));
			SQLException e = assertThrows(SQLException.class, () -> column("DELETE FROM Fruit WHERE id = '7'", "id"));
			// The adapter has no delete operation, so the error names the operation built from the
			// schema name and the verb.
			assertEquals("Unknown operation: quickbooksadoEchoDelete.", e.getMessage());
		}
	}
}
