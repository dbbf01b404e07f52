/*
 * Tests the JDBC driver registered for the jdbc:quickbooks: and jdbc:belvomex:quickbooks:
 * prefixes. It covers how URL settings merge with a Properties object, how quoted values and key
 * spellings are read, and that other URLs are refused. It also covers the sorted setting list
 * getPropertyInfo returns, and that a connection made without a licence refuses to create
 * statements.
 */
package belvomex.jdbc.quickbooks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import TalraVik.ConnectionBase;
import TalraVik.DataProvider;

class QuickBooksDriverTest {
	@TempDir
	Path home;

	private static DataProvider provider(Connection c) {
		return ((ConnectionBase) c).internalConnection;
	}

	@Test
	void connectsThroughDriverManagerWithTheUrlWinning() throws Exception {
		Properties info = new Properties();
		info.setProperty("User", "alice");
		info.setProperty("Company File", "c:\\books.qbw");
		// Settings in the URL override the same keys from Properties. A double-quoted value may
		// contain a semicolon, and a single-quoted one keeps its space.
		try (Connection c = DriverManager.getConnection("jdbc:quickbooks:User=bob;Password=\"a;b\";OAuthClientID='x y'", info)) {
			DataProvider p = provider(c);
			// Keys are looked up without regard to case, and the Properties key Company File is
			// matched as companyfile with the space dropped.
			assertEquals("bob", p.getProperty("user"));
			assertEquals("a;b", p.getProperty("PASSWORD"));
			assertEquals("x y", p.getProperty("oauthclientid"));
			assertEquals("c:\\books.qbw", p.getProperty("companyfile"));
			// Timeout is not given anywhere, so it takes its default of 30.
			assertEquals("30", p.getProperty("Timeout"));
			assertFalse(c.isClosed());
		}
		Connection other = DriverManager.getConnection("jdbc:belvomex:quickbooks:Schema=Online");
		assertEquals("Online", provider(other).getProperty("schema"));
		// A setting is stored under one key however its name is spelled.
		assertEquals(1, provider(other).getPropertyNames().stream().filter(n -> "schema".equalsIgnoreCase((String) n)).count());
	}

	@Test
	void refusesUnknownUrlsAndBadConnectionStrings() throws Exception {
		// For a URL with another prefix connect returns null rather than throwing, as JDBC
		// requires so DriverManager can try other drivers.
		assertNull(new QuickBooksDriver().connect("jdbc:other:User=bob", new Properties()));
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:quickbooks:User=\"bob"));
		assertTrue(e.getMessage().contains("no closing quote"), e.getMessage());
	}

	@Test
	void listsEverySettingSortedWithUrlValues() throws Exception {
		// Every one of the 48 settings is listed, with names in strictly ascending order and URL
		// values filled in.
		DriverPropertyInfo[] props = new QuickBooksDriver().getPropertyInfo("jdbc:quickbooks:User=bob;Timeout=60", new Properties());
		assertEquals(48, props.length);
		for (int i = 1; i < props.length; i++)
			assertTrue(props[i - 1].name.compareTo(props[i].name) < 0);
		// The user entry's name carries a trailing space, so it is looked up that way.
		assertEquals("bob", find(props, "user ").value);
		assertEquals("60", find(props, "timeout").value);
		assertEquals("Desktop", find(props, "schema").value);
		// The URL prefix is matched without regard to case.
		assertEquals("bob", find(new QuickBooksDriver().getPropertyInfo("JDBC:QuickBooks:User=bob", new Properties()), "user ").value);
	}

	private static DriverPropertyInfo find(DriverPropertyInfo[] props, String name) {
		for (DriverPropertyInfo p : props)
			if (p.name.equals(name))
				return p;
		throw new AssertionError(name);
	}

	@Test
	void statementsAreRefusedWithoutALicence() throws Exception {
		String saved = System.getProperty("user.home");
		// user.home points at an empty temp directory so no licence is found; the finally block
		// restores it for later tests.
		System.setProperty("user.home", home.toString());
		try (Connection c = DriverManager.getConnection("jdbc:quickbooks:")) {
			// The connection itself opens; the refusal comes at createStatement, with a message
			// holding the code and node id.
			SQLException e = assertThrows(SQLException.class, c::createStatement);
			assertTrue(e.getMessage().contains("Could not find a valid license"), e.getMessage());
			assertTrue(e.getMessage().contains("[code: G, nodeid: "), e.getMessage());
			assertEquals("", QuickBooksDriver.getRTK());
			c.close();
			// A closed connection also refuses statements.
			assertThrows(SQLException.class, c::createStatement);
		} finally {
			System.setProperty("user.home", saved);
		}
	}
}
