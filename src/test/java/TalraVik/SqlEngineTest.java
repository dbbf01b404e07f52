package TalraVik;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The engine a statement runs, behind the licence check: from a DriverManager connection's
 * DataProvider through ScriptSupport.executeStatement.
 */
class SqlEngineTest {
	private Connection connection;
	private DataProvider provider;

	@BeforeEach
	void connect() throws Exception {
		connection = DriverManager.getConnection("jdbc:quickbooks:");
		provider = ((ConnectionBase) connection).internalConnection;
		provider.open();
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	private List<String> column(String sql, String column, ParamValue... params) throws Exception {
		ResultSet2 rs = ScriptSupport.executeStatement(provider, sql, new ArrayList<ParamValue>(Arrays.asList(params)), 1);
		List<String> values = new ArrayList<String>();
		while (rs.next())
			values.add(rs.getString(column));
		return values;
	}

	@Test
	void sysTablesListTheDesktopCatalog() throws Exception {
		List<String> tables = column("SELECT TableName FROM sys_tables", "TableName");
		assertTrue(tables.containsAll(Arrays.asList("Customers", "Invoices", "InvoiceLineItems", "Class")), tables.toString());
		assertEquals(Arrays.asList("Customers"), column("SELECT * FROM sys_tables WHERE TableName = 'customers'", "TableName"));
		assertEquals(Arrays.asList("Class"), column("SELECT * FROM sys_tables WHERE TableName = @t", "TableName", new ParamValue("@t", "Class")));
		assertEquals(Arrays.asList("CompanyInfo", "Templates"), column("SELECT TableName FROM sys_views ORDER BY TableName", "TableName"));
	}
}
