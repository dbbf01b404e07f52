package TalraVik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.qbops.DesktopOperationsTest;
import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The cache behind the licence check: statements on a DriverManager connection's DataProvider
 * through ScriptSupport.executeStatement, on the Desktop stand-in and the test schema Echo; the cache read
 * with plain JDBC.
 */
class CacheTest {
	/**
	 * A new directory for each test, so every cache file starts out absent.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void catalog() throws Exception {
		// The catalog that Schema=Echo loads from Location: one table, Fruit, keyed on name.
		Files.write(dir.resolve("Echo.catalog"), Arrays.asList("TABLE Fruit entityname=Fruit", "COLUMN name string key", "COLUMN entity string",
				"COLUMN connection string"));
	}

	private List<String> select(String settings, String sql) throws Exception {
		return run("Schema=Echo;Location=" + dir + ";" + settings, sql);
	}

	private static List<String> run(String settings, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:quickbooks:" + settings)) {
			// The DataProvider behind the JDBC connection is opened by hand before
			// SqlEngineTest.run uses it.
			DataProvider provider = ((ConnectionBase) c).internalConnection;
			provider.open();
			ResultSet2 rs = SqlEngineTest.run(provider, sql);
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				String row = rs.getString(1);
				// Columns from the second on are joined with "|", so a two-column row reads
				// "Ada|Engines".
				for (int i = 2; i <= rs.getColumnCount(); i++)
					row += "|" + rs.getString(i);
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * Reads only the first two columns of each row, joined the same way as in run.
	 */
	static List<String> read(String url, String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
			List<String> rows = new ArrayList<String>();
			while (rs.next())
				rows.add(rs.getString(1) + "|" + rs.getString(2));
			return rows;
		}
	}

	@Test
	void desktopCustomersGoIntoTheCacheAndAreReadOfflineWhenQuickBooksIsGone() throws Exception {
		DesktopOperationsTest.start();
		Process standIn = DesktopOperationsTest.standIn;
		String settings = "AutoCache=true;CacheLocation=" + dir.resolve("cache.db") + ";User=u;Password=p;URL="
				+ DesktopOperationsTest.url;
		String cache = "jdbc:sqlite:" + dir.resolve("cache.db");
		try {
			run(settings, "INSERT INTO Customers (Name, Company) VALUES ('Ada', 'Engines')");
			run(settings, "INSERT INTO Customers (Name, Company) VALUES ('Charles', 'Difference')");
			// The inserts alone put nothing in the cache: after this filtered SELECT the cache
			// holds just Ada, the one row returned.
			assertEquals(Arrays.asList("Ada|Engines"), run(settings, "SELECT Name, Company FROM Customers WHERE Name = 'Ada'"));
			assertEquals(Arrays.asList("Ada|Engines"), read(cache, "SELECT Name, Company FROM Customers"));

			run(settings, "UPDATE Customers SET Company = 'Analytical' WHERE Name = 'Ada'");
			// This SELECT names only Name, yet afterwards the cache holds both rows with their
			// Company, Ada's updated value included.
			run(settings, "SELECT Name FROM Customers");
			assertEquals(Arrays.asList("Ada|Analytical", "Charles|Difference"), read(cache, "SELECT Name, Company FROM Customers ORDER BY Name"));
		} finally {
			standIn.destroy();
			standIn.waitFor();
		}
		// With Offline the query is answered from the cache; the same query without it now fails
		// because the service is gone.
		assertEquals(Arrays.asList("Ada|Analytical"), run(settings + ";Offline=true", "SELECT Name, Company FROM Customers WHERE Name = 'Ada'"));
		assertThrows(SQLException.class, () -> run(settings, "SELECT Name, Company FROM Customers WHERE Name = 'Ada'"));
	}

	@Test
	void cacheConnectionAndDriverChooseAnotherDatabase() throws Exception {
		// CacheConnection with CacheDriver wins over CacheLocation: the rows go to other.db, and
		// cache.db is never created.
		select("AutoCache=true;CacheLocation=" + dir.resolve("cache.db") + ";CacheDriver=org.sqlite.JDBC;CacheConnection=jdbc:sqlite:" + dir.resolve("other.db"),
				"SELECT * FROM Fruit");
		String other = "jdbc:sqlite:" + dir.resolve("other.db");
		assertEquals(Arrays.asList("apple|Fruit", "banana|Fruit", "blueberry|Fruit"), read(other, "SELECT name, entity FROM Fruit"));
		assertFalse(Files.exists(dir.resolve("cache.db")));
		try (Connection c = DriverManager.getConnection(other)) {
			// A row written straight into the cache shows that Offline reads do not go back to
			// Echo.
			c.createStatement().executeUpdate("INSERT INTO Fruit (name, entity) VALUES ('cherry', 'Kept')");
		}
		// WHERE, ORDER BY and LIMIT run over the cached rows. name > 'b' leaves banana, blueberry
		// and cherry; descending order puts cherry first, and LIMIT 2 drops banana.
		assertEquals(Arrays.asList("cherry|Kept", "blueberry|Fruit"),
				select("Offline=true;CacheConnection=" + other, "SELECT name, entity FROM Fruit WHERE name > 'b' ORDER BY name DESC LIMIT 2"));
		// An offline cache file with no Fruit table gives no rows rather than an error.
		assertEquals(Arrays.asList(), select("Offline=true;CacheLocation=" + dir.resolve("empty.db"), "SELECT * FROM Fruit"));
	}

	@Test
	void aCacheThatCantBeOpenedGivesTheCachesError() throws Exception {
		// A parent directory that does not exist gives the same message whether the connection is
		// caching or reading offline.
		SQLException e = assertThrows(SQLException.class, () -> select("AutoCache=true;CacheLocation=" + dir.resolve("nope/cache.db"), "SELECT * FROM Fruit"));
		assertEquals("Cannot open the database connection.", e.getMessage());
		e = assertThrows(SQLException.class, () -> select("Offline=true;CacheLocation=" + dir.resolve("nope/cache.db"), "SELECT * FROM Fruit"));
		assertEquals("Cannot open the database connection.", e.getMessage());
		e = assertThrows(SQLException.class, () -> select("AutoCache=true;CacheDriver=no.Driver;CacheConnection=jdbc:no:x", "SELECT * FROM Fruit"));
		// An unknown CacheDriver is reported by its class name.
		assertEquals("Cannot find the jdbc driver no.Driver.", e.getMessage());
	}

	@Test
	void cacheMetadataKeepsTablesAndColumnsInTheCache() throws Exception {
		String settings = "CacheMetadata=true;CacheLocation=" + dir.resolve("cache.db");
		// This first query fills the metadata from the catalog. The edits below only show up if
		// later queries read the cached copies.
		assertEquals(Arrays.asList("name|string", "entity|string", "connection|string"),
				select(settings, "SELECT ColumnName, DataTypeName FROM sys_tablecolumns WHERE TableName = 'Fruit'"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache.db"))) {
			// Column metadata is kept per table, here in sys_tablecolumns_Fruit.
			c.createStatement().executeUpdate("UPDATE sys_tablecolumns_Fruit SET DataTypeName = 'int' WHERE ColumnName = 'entity'");
			c.createStatement().executeUpdate("UPDATE sys_tables SET SchemaName = 'Kept' WHERE TableName = 'Fruit'");
		}
		assertEquals(Arrays.asList("entity|int"), select(settings, "SELECT ColumnName, DataTypeName FROM sys_tablecolumns WHERE TableName = 'Fruit' AND ColumnName = 'entity'"));
		assertEquals(Arrays.asList("Fruit|Kept"), select(settings, "SELECT TableName, SchemaName FROM sys_tables"));
	}

	@Test
	void cacheIOSavesAFeedAndLoadsItBack() throws Exception {
		Vector<RSBItem> feed = new Vector<RSBItem>();
		// The first item saved becomes the feed's meta item, so loading fires only apple and
		// banana to the callback.
		for (String name : new String[] { "Fruit", "apple", "banana" }) {
			RSBItem item = new RSBItem();
			item.setAttr("title", name);
			item.addNamespace("echo", "http://echo.example/ns");
			feed.add(item);
		}
		// Setting echo:tag# twice gives apple two values. The second one is read back as
		// echo:tag#2, while banana's single value reads as echo:tag.
		feed.get(1).setAttr("echo:tag#", "red");
		feed.get(1).setAttr("echo:tag#", "green");
		feed.get(2).setAttr("echo:tag#", "yellow");
		String file = dir.resolve("feed.db").toString();
		CacheIO.saveCache(null, feed, file, null);
		final List<RSBItem> items = new ArrayList<RSBItem>();
		OperationContext context = new OperationContext(null, null, new RSBCallback() {
			public void fireItem(RSBItem item) {
				items.add(item);
			}
		});
		CacheIO.loadCache(context, file, null);
		assertEquals("Fruit", context.getMeta().getAttr("title"));
		// Loading adds rsb:cached_date to the meta item.
		assertNotNull(context.getMeta().getAttr("rsb:cached_date"));
		assertEquals("http://echo.example/ns", context.getMeta().getNamespaces().get("echo"));
		assertEquals(2, items.size());
		assertEquals("green", items.get(0).getAttr("echo:tag#2"));
		assertEquals("http://echo.example/ns", items.get(0).getNamespaces().get("echo"));
		assertEquals("banana", items.get(1).getAttr("title"));
		assertEquals("yellow", items.get(1).getAttr("echo:tag"));

		// Saving into a directory that does not exist fails with the cache's open message.
		RSBException e = assertThrows(RSBException.class, () -> CacheIO.saveCache(null, feed, dir.resolve("nope/feed.db").toString(), null));
		assertEquals("Cannot open the database connection.", e.getMessage());
	}
}
