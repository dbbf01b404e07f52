/*
 * Runs add, get, update, search and delete for each sales transaction by operation name through
 * the shared test server. Setup sends raw XML through ObjectRequest to create two customers, two
 * service items and an item group holding one line of the first item. It keeps the ListID of the
 * second item and of the group for tests that give lines by id. itemCycle runs one fixed sequence
 * for every transaction with item lines, using line ids read back from a get to drive per-line
 * UPDATE, DELETE and ADD behaviors. Receive payment and statement charge follow their own
 * sequences. All tests write to the same data, so searches filter by date, customer or reference
 * number.
 */
package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import TalraVik.ObjectRequest;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The Desktop sales transactions, each through its operations by name against the stand-in: add for
 * a customer with two item lines and an item group, get, update the header and the lines, search,
 * delete.
 */
class SalesTransactionsTest {
	/**
	 * Set once in setup and read by the credit memo test, which adds lines by id.
	 */
	static String dyeId;
	static String kitId;

	@BeforeAll
	static void start() throws Exception {
		DesktopOperationsTest.start();
		ObjectRequest r = new ObjectRequest();
		r.setQBConnectionString("URL=\"" + DesktopOperationsTest.url + "\" User=u Password=p");
		r.setRawXml("<CustomerAddRq><CustomerAdd><Name>Ann</Name><BillAddress><City>Leeds</City></BillAddress>"
				+ "</CustomerAdd></CustomerAddRq>");
		r.setRawXml("<CustomerAddRq><CustomerAdd><Name>Bob</Name></CustomerAdd></CustomerAddRq>");
		for (String item : new String[] { "Cut", "Dye" })
			r.setRawXml("<ItemServiceAddRq><ItemServiceAdd><Name>" + item + "</Name></ItemServiceAdd></ItemServiceAddRq>");
		// getProperty reads the response to the last request sent, which is the add of the second
		// item because the loop ends with it.
		dyeId = r.getProperty("ListID");
		r.setRawXml("<ItemGroupAddRq><ItemGroupAdd><Name>Kit</Name><ItemGroupLine><ItemRef><FullName>Cut</FullName>"
				+ "</ItemRef><Quantity>1</Quantity></ItemGroupLine></ItemGroupAdd></ItemGroupAddRq>");
		kitId = r.getProperty("ListID");
	}

	@AfterAll
	static void stop() {
		DesktopOperationsTest.stop();
	}

	static List<RSBItem> call(String op, String... inputs) throws RSBException {
		return DesktopOperationsTest.call(op, inputs);
	}

	/**
	 * Takes one attribute from each returned row, whereas lines reads every value of a
	 * multi-valued attribute on a single row.
	 */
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
		return DesktopListEntitiesTest.values(item, "qb:" + name);
	}

	/**
	 * The cycle of an entity whose item lines are item# inputs.
	 */
	static void itemCycle(String entity) throws Exception {
		RSBItem added = call("qbAdd" + entity, "customername", "Ann", "referencenumber", "R-" + entity, "date",
				"2024-02-10", "memo", "first", "shippingcity", "York", "itemname#1", "Cut", "itemquantity#1", "2",
				"itemrate#1", "10", "itemname#2", "Dye", "itemquantity#2", "1", "itemrate#2", "5", "itemgroup#3", "Kit",
				"itemquantity#3", "1").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Ann", added.getAttr("qb:customername"));
		// The billing city is not an input here and comes from the customer record, while the
		// shipping city comes from the input.
		assertEquals("Leeds", added.getAttr("qb:billingcity"));
		assertEquals("York", added.getAttr("qb:shippingcity"));

		// the group line, then its item line
		List<RSBItem> rows = call("qbGet" + entity, "id", id, "outputitem", "lineitem");
		// Line output gives one row per line, and the last row holds the values of all four lines
		// pushed up to it.
		assertEquals(4, rows.size());
		RSBItem got = rows.get(3);
		// The group line has an empty item name but carries the group name, and its member line
		// carries both.
		assertEquals(List.of("Cut", "Dye", "", "Cut"), lines(got, "itemname"));
		assertEquals(List.of("", "", "Kit", "Kit"), lines(got, "itemgroup"));
		// Ids in line order: 0 the first item, 1 the second item, 2 the group, 3 the group's
		// member.
		List<String> lineIds = lines(got, "itemlineid");
		got = call("qbGet" + entity, "id", id, "outputitem", "transaction").get(0);
		assertEquals("first", got.getAttr("qb:memo"));
		assertEquals(List.of("2", "1", "1", "1"), lines(got, "itemquantity"));

		// Raises the first line to 3, deletes the second, adds a new line for the second item with
		// quantity 4 and sets the member line to 5. The get then lists the kept lines in order and
		// the added line last: 3, 1 (the group), 5, 4.
		call("qbUpdate" + entity, "id", id, "memo", "second", "item_behavior#1", "UPDATE", "itemlineid#1",
				lineIds.get(0), "itemquantity#1", "3", "item_behavior#2", "DELETE", "itemlineid#2", lineIds.get(1),
				"item_behavior#3", "ADD", "itemname#3", "Dye", "itemquantity#3", "4", "item_behavior#4", "UPDATE",
				"itemlineid#4", lineIds.get(3), "itemquantity#4", "5");
		rows = call("qbGet" + entity, "id", id, "outputitem", "lineitem");
		got = rows.get(rows.size() - 1);
		assertEquals("second", got.getAttr("qb:memo"));
		assertEquals(List.of("Cut", "", "Cut", "Dye"), lines(got, "itemname"));
		assertEquals(List.of("3", "1", "5", "4"), lines(got, "itemquantity"));
		// a line deleted before a later one is updated
		lineIds = lines(got, "itemlineid");
		// Ids are taken again after the update. Deleting index 0 and changing index 3 from 4 to 6
		// leaves quantities 1, 5, 6, which shows the later line is still found by its id after an
		// earlier one is removed.
		call("qbUpdate" + entity, "id", id, "item_behavior#1", "DELETE", "itemlineid#1", lineIds.get(0), "item_behavior#2",
				"UPDATE", "itemlineid#2", lineIds.get(3), "itemquantity#2", "6");
		rows = call("qbGet" + entity, "id", id, "outputitem", "lineitem");
		assertEquals(List.of("1", "5", "6"), lines(rows.get(rows.size() - 1), "itemquantity"));

		// The date window includes the 10 February date of this transaction, so exactly its id is
		// expected.
		List<RSBItem> found = call("qbSearch" + entity, "connectionguid", "g1", "startdate", "2024-02-01", "enddate",
				"2024-02-28", "customername", "Ann");
		assertEquals(List.of(id), all(found, "id"));
		// The second customer has no transaction of this type in range at this point, so the
		// search returns no rows.
		assertTrue(call("qbSearch" + entity, "connectionguid", "g2", "startdate", "2024-02-01", "customername", "Bob")
				.isEmpty());

		assertEquals("true", call("qbDelete" + entity, "id", id).get(0).getAttr("qb:success"));
		// Delete without an id is refused, and the message names the entity type.
		RSBException e = assertThrows(RSBException.class, () -> call("qbDelete" + entity));
		assertTrue(e.getMessage().matches(".*Please enter the ID of the .* you want to delete.*"), e.getMessage());
	}

	@Test
	void invoice() throws Exception {
		itemCycle("Invoice");
		RSBItem added = call("qbAddInvoice", "customername", "Bob", "itemname#1", "Cut", "customfield_name#1", "Colour",
				"customfield_value#1", "red").get(0);
		assertEquals("red", added.getAttr("qb:customfield_value"));
		// paged, no maxresults: a first page the outputitem filter empties leaves the search open
		call("qbAddInvoice", "customername", "Bob", "itemname#1", "Cut");
		// Page size 1 with an outputitem that yields no rows for the first page.
		String[] paged = { "connectionguid", "p1", "customername", "Bob", "pagesize", "1", "outputitem", "linkedtxn" };
		assertEquals(1, call("qbSearchInvoice", paged).size());
		// The follow-up sends a rows@next of "0" with the same connectionguid and page size but no
		// outputitem, and it must complete without an error.
		assertDoesNotThrow(() -> call("qbSearchInvoice", "rows@next", "0", paged[0], paged[1], paged[4], paged[5]));
	}

	@Test
	void salesOrder() throws Exception {
		itemCycle("SalesOrder");
		RSBItem added = call("qbAddSalesOrder", "customername", "Ann", "itemname#1", "Cut").get(0);
		// The line is addressed by the itemlineid returned from the add.
		RSBItem updated = call("qbUpdateSalesOrder", "id", added.getAttr("qb:id"), "item_behavior#1", "UPDATE",
				"itemlineid#1", added.getAttr("qb:itemlineid"), "itemmanuallyclosed#1", "true", "itemamount#1", "25").get(0);
		// The flag is sent as "true" and returned as "True".
		assertEquals(List.of("True"), lines(updated, "itemmanuallyclosed"));
	}

	@Test
	void referenceNumberSentOnAddAndUpdate() throws Exception {
		for (String entity : new String[] { "Invoice", "SalesOrder" }) {
			RSBItem added = call("qbAdd" + entity, "customername", "Ann", "date", "2024-05-01", "referencenumber", "K-" + entity,
					"itemname#1", "Cut").get(0);
			assertEquals("K-" + entity, added.getAttr("qb:referencenumber"));
			// Only the reference number changes, and an exact-match search by the new number
			// returns the same id.
			call("qbUpdate" + entity, "id", added.getAttr("qb:id"), "referencenumber", "L-" + entity);
			assertEquals(List.of(added.getAttr("qb:id")), all(call("qbSearch" + entity, "referencenumber", "L-" + entity,
					"referencenumbermatchtype", "EXACT", "connectionguid", "k" + entity), "id"));
		}
	}

	@Test
	void salesReceipt() throws Exception {
		itemCycle("SalesReceipt");
	}

	@Test
	void creditMemo() throws Exception {
		itemCycle("CreditMemo");
		// lines given by item id and item group id
		RSBItem added = call("qbAddCreditMemo", "customerid", call("qbGetCustomer", "name", "Bob").get(0).getAttr("qb:id"),
				"itemid#1", dyeId, "itemgroupid#2", kitId).get(0);
		assertEquals(List.of("Dye", "", "Cut"), lines(added, "itemname"));
		assertEquals(List.of("", "Kit", "Kit"), lines(added, "itemgroup"));
		// With neither customer name nor id the add is refused.
		RSBException e = assertThrows(RSBException.class, () -> call("qbAddCreditMemo", "itemname#1", "Cut"));
		assertTrue(e.getMessage().contains("Customer name or id is missing."), e.getMessage());
		// the call with the token of a paged search reads the next page
		for (String day : List.of("01", "02"))
			call("qbAddCreditMemo", "customername", "Ann", "date", "2024-07-" + day, "referencenumber", "P" + day, "itemname#1", "Cut");
		// A page size of 1 over a July window holding both memos, so each page holds one memo.
		String[] search = { "startdate", "2024-07-01", "enddate", "2024-07-31", "pagesize", "1", "connectionguid", "cm" };
		RSBItem first = call("qbSearchCreditMemo", search).get(0);
		// The first page gives P01; sending its rows@next value with the same search gives P02.
		assertEquals(List.of("P01", "P02"), List.of(first.getAttr("qb:referencenumber"), call("qbSearchCreditMemo",
				DesktopPurchaseTransactionsTest.join(search, new String[] { "rows@next", first.getAttr("qb:rows@next") })).get(0).getAttr("qb:referencenumber")));
	}

	@Test
	void estimate() throws Exception {
		itemCycle("Estimate");
	}

	@Test
	void receivePayment() throws Exception {
		List<String> invoices = new ArrayList<>();
		// Three invoices for the same customer, each with a single 30 line.
		for (int i = 0; i < 3; i++)
			invoices.add(call("qbAddInvoice", "customername", "Ann", "itemname#1", "Cut", "itemamount#1", "30").get(0)
					.getAttr("qb:id"));
		// A payment of 50 split as 30 and 20 over the first two invoices.
		RSBItem added = call("qbAddReceivePayment", "customername", "Ann", "date", "2024-03-01", "amount", "50", "memo",
				"first", "appliedtorefid#1", invoices.get(0), "appliedtopaymentamount#1", "30", "appliedtorefid#2",
				invoices.get(1), "appliedtopaymentamount#2", "20").get(0);
		String id = added.getAttr("qb:id");
		assertEquals(List.of("Invoice", "Invoice"), lines(added, "appliedtotxntype"));

		// Applied-to output gives two rows, and the second holds the references of both
		// applications.
		List<RSBItem> rows = call("qbGetReceivePayment", "id", id, "outputitem", "applyto");
		assertEquals(2, rows.size());
		assertEquals(invoices.subList(0, 2), lines(rows.get(1), "appliedtorefid"));
		assertEquals("first", call("qbGetReceivePayment", "id", id).get(0).getAttr("qb:memo"));

		// Lowers the first application to 25, removes the second and applies 25 to the third
		// invoice, leaving applications to invoices 0 and 2.
		call("qbUpdateReceivePayment", "id", id, "memo", "second", "appliedto_behavior#1", "UPDATE", "appliedtorefid#1",
				invoices.get(0), "appliedtopaymentamount#1", "25", "appliedto_behavior#2", "DELETE", "appliedtorefid#2",
				invoices.get(1), "appliedto_behavior#3", "ADD", "appliedtorefid#3", invoices.get(2),
				"appliedtopaymentamount#3", "25");
		RSBItem got = call("qbGetReceivePayment", "id", id).get(0);
		assertEquals("second", got.getAttr("qb:memo"));
		assertEquals(List.of(invoices.get(0), invoices.get(2)), lines(got, "appliedtorefid"));
		assertEquals(List.of("25", "25"), lines(got, "appliedtopaymentamount"));
		// a payment applied to nothing, its receivable account given by name
		RSBItem open = call("qbAddReceivePayment", "customername", "Ann", "amount", "5", "accountsreceivablename", "Receivables")
				.get(0);
		assertEquals("Receivables", open.getAttr("qb:accountsreceivablename"));
		assertEquals("third", call("qbUpdateReceivePayment", "id", open.getAttr("qb:id"), "memo", "third").get(0)
				.getAttr("qb:memo"));

		// Only the first payment is dated in March, so the search returns just its id.
		assertEquals(List.of(id), all(call("qbSearchReceivePayment", "connectionguid", "g3", "startdate", "2024-03-01",
				"enddate", "2024-03-31", "customername", "Ann"), "id"));
		assertEquals("true", call("qbDeleteReceivePayment", "id", id).get(0).getAttr("qb:success"));
		RSBException e = assertThrows(RSBException.class, () -> call("qbDeleteReceivePayment"));
		assertTrue(e.getMessage().contains("Please enter the ID of the ReceivePayment"), e.getMessage());
	}

	@Test
	void statementCharge() throws Exception {
		RSBItem added = call("qbAddStatementCharge", "customername", "Ann", "itemname", "Cut", "date", "2024-04-02",
				"amount", "12.50", "description", "first").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Cut", added.getAttr("qb:itemname"));
		assertEquals("first", call("qbGetStatementCharge", "id", id).get(0).getAttr("qb:description"));

		call("qbUpdateStatementCharge", "id", id, "description", "second", "amount", "15");
		RSBItem got = call("qbGetStatementCharge", "id", id).get(0);
		assertEquals("second", got.getAttr("qb:description"));
		// The amount is parsed as a number so the test does not depend on how 15 is formatted.
		assertEquals(15.0, Double.parseDouble(got.getAttr("qb:amount")));

		assertEquals(List.of(id), all(call("qbSearchStatementCharge", "connectionguid", "g4", "startdate", "2024-04-01",
				"enddate", "2024-04-30", "customername", "Ann"), "id"));
		// With line output the single-line charge still gives one row for its id.
		assertEquals(List.of(id), all(call("qbSearchStatementCharge", "connectionguid", "g5", "startdate", "2024-04-01",
				"enddate", "2024-04-30", "customername", "Ann", "outputitem", "lineitem"), "id"));
		assertEquals("true", call("qbDeleteStatementCharge", "id", id).get(0).getAttr("qb:success"));
		// As for credit memos, an add with no customer name or id is refused.
		RSBException e = assertThrows(RSBException.class, () -> call("qbAddStatementCharge", "itemname", "Cut"));
		assertTrue(e.getMessage().contains("Customer name or id is missing."), e.getMessage());
	}
}
