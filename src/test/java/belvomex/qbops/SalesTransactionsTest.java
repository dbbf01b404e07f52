package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import TalraVik.ObjectRequest;
import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The Desktop sales transactions, each through its operations by name against the stand-in: add for
 * a customer with two item lines and an item group, get, update the header and the lines, search,
 * delete.
 */
class SalesTransactionsTest {
	static Process standIn;
	static String conn;

	@BeforeAll
	static void start() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		standIn = new ProcessBuilder(java, "stubs/QuickBooksDesktopStandIn.java", "0", "u", "p").redirectErrorStream(true)
				.start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		conn = "URL=\"" + line.substring(line.indexOf("http://")).replaceAll("/$", "") + "\" User=u Password=p";
		ObjectRequest r = new ObjectRequest();
		r.setQBConnectionString(conn);
		r.setRawXml("<CustomerAddRq><CustomerAdd><Name>Ann</Name><BillAddress><City>Leeds</City></BillAddress>"
				+ "</CustomerAdd></CustomerAddRq>");
		r.setRawXml("<CustomerAddRq><CustomerAdd><Name>Bob</Name></CustomerAdd></CustomerAddRq>");
		for (String item : new String[] { "Cut", "Dye" })
			r.setRawXml("<ItemServiceAddRq><ItemServiceAdd><Name>" + item + "</Name></ItemServiceAdd></ItemServiceAddRq>");
		r.setRawXml("<ItemGroupAddRq><ItemGroupAdd><Name>Kit</Name><ItemGroupLine><ItemRef><FullName>Cut</FullName>"
				+ "</ItemRef><Quantity>1</Quantity></ItemGroupLine></ItemGroupAdd></ItemGroupAddRq>");
	}

	@AfterAll
	static void stop() {
		standIn.destroy();
	}

	static List<RSBItem> call(String op, String... inputs) throws RSBException {
		RSBItem input = new RSBItem();
		input.setAttr("conn", conn);
		for (int i = 0; i < inputs.length; i += 2)
			input.setAttr(inputs[i], inputs[i + 1]);
		List<RSBItem> items = new ArrayList<>();
		new OperationContext(null, null, null).call(op, input, items::add);
		return items;
	}

	static List<String> all(List<RSBItem> items, String name) {
		List<String> values = new ArrayList<>();
		for (RSBItem item : items)
			values.add(item.getAttr("qb:" + name));
		return values;
	}

	/**
	 * The values of a line output (name#): a row holds those of the lines pushed up to it.
	 */
	static List<String> lines(RSBItem item, String name) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < item.getAttrCount("qb:" + name); i++)
			values.add(item.getAttr("qb:" + name, i));
		return values;
	}

	/**
	 * The cycle of an entity whose item lines are item# inputs; returns the updated one as got.
	 */
	static RSBItem itemCycle(String entity) throws Exception {
		RSBItem added = call("qbAdd" + entity, "customername", "Ann", "referencenumber", "R-" + entity, "date",
				"2024-02-10", "memo", "first", "itemname#1", "Cut", "itemquantity#1", "2", "itemrate#1", "10", "itemname#2",
				"Dye", "itemquantity#2", "1", "itemrate#2", "5", "itemgroup#3", "Kit", "itemquantity#3", "1").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Ann", added.getAttr("qb:customername"));
		assertEquals("Leeds", added.getAttr("qb:billingcity"));

		List<RSBItem> rows = call("qbGet" + entity, "id", id, "outputitem", "lineitem");
		assertEquals(3, rows.size());
		RSBItem got = rows.get(2);
		assertEquals(List.of("Cut", "Dye", ""), lines(got, "itemname"));
		assertEquals(List.of("", "", "Kit"), lines(got, "itemgroup"));
		List<String> lineIds = lines(got, "itemlineid");
		got = call("qbGet" + entity, "id", id, "outputitem", "transaction").get(0);
		assertEquals("first", got.getAttr("qb:memo"));
		assertEquals(List.of("2", "1", "1"), lines(got, "itemquantity"));

		call("qbUpdate" + entity, "id", id, "memo", "second", "item_behavior#1", "UPDATE", "itemlineid#1",
				lineIds.get(0), "itemquantity#1", "3", "item_behavior#2", "DELETE", "itemlineid#2",
				lineIds.get(1), "item_behavior#3", "ADD", "itemname#3", "Dye", "itemquantity#3", "4");
		got = call("qbGet" + entity, "id", id).get(0);
		assertEquals("second", got.getAttr("qb:memo"));
		assertEquals(List.of("Cut", "", "Dye"), lines(got, "itemname"));
		assertEquals(List.of("3", "1", "4"), lines(got, "itemquantity"));

		List<RSBItem> found = call("qbSearch" + entity, "connectionguid", "g1", "startdate", "2024-02-01", "enddate",
				"2024-02-28", "customername", "Ann");
		assertEquals(List.of(id), all(found, "id"));
		assertTrue(call("qbSearch" + entity, "connectionguid", "g2", "startdate", "2024-02-01", "customername", "Bob")
				.isEmpty());

		assertEquals("true", call("qbDelete" + entity, "id", id).get(0).getAttr("qb:success"));
		return got;
	}

	@Test
	void invoice() throws Exception {
		itemCycle("Invoice");
		RSBException e = assertThrows(RSBException.class, () -> call("qbGetInvoice"));
		assertTrue(e.getMessage().contains("Please enter the ID of the Invoice"), e.getMessage());
	}
}
