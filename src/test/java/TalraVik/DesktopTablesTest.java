package TalraVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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

import belvomex.quickbooks.RSBItem;

/**
 * Desktop tables through SQL, behind the licence check: statements on a DriverManager connection's
 * DataProvider run through ScriptSupport.executeStatement, the adapters and the Desktop stand-in.
 */
class DesktopTablesTest {
	static Process standIn;
	static String url;
	Connection connection;
	DataProvider provider;

	@BeforeAll
	static void start() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		standIn = new ProcessBuilder(java, "stubs/QuickBooksDesktopStandIn.java", "0", "u", "p").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		url = line.substring(line.indexOf("http://")).replaceAll("/$", "");
	}

	@AfterAll
	static void stop() {
		standIn.destroy();
	}

	@BeforeEach
	void connect() throws Exception {
		connection = DriverManager.getConnection("jdbc:quickbooks:URL=" + url + ";User=u;Password=p;Pagesize=2");
		provider = ((ConnectionBase) connection).internalConnection;
		provider.open();
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	ResultSet2 run(String sql, ParamValue... params) throws Exception {
		return ScriptSupport.executeStatement(provider, sql, new ArrayList<ParamValue>(Arrays.asList(params)), ScriptSupport.TEXT);
	}

	List<String> column(String sql, String column) throws Exception {
		ResultSet2 rs = run(sql);
		List<String> values = new ArrayList<String>();
		while (rs.next())
			values.add(rs.getString(column));
		return values;
	}

	@Test
	void customers() throws Exception {
		run("INSERT INTO Customers (Name, CompanyName) VALUES ('Ada Lovelace', 'Engines')");
		run("INSERT INTO Customers (Name, CompanyName) VALUES ('Ada Byron', 'Poetry')");
		run("INSERT INTO Customers (Name) VALUES ('Babbage')");
		System.out.println(provider.getOutputItems());
		for (RSBItem i : provider.getOutputItems()) System.out.println(Arrays.toString(i.listAttrs()));
		assertEquals(Arrays.asList("Ada Byron", "Ada Lovelace"), column("SELECT Name FROM Customers WHERE Name LIKE 'Ada%' ORDER BY Name", "Name"));
	}
}
