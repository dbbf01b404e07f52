/*
 * Runs the Deposit, JournalEntry, TimeTracking, InventoryAdjustment and Company operations by name
 * through DesktopOperationsTest.call, against the server process that DesktopOperationsTest.start
 * launches for this class and stop ends afterwards. Each entity test adds a record, reads it back
 * and changes it, then finishes with searchAndDelete, which needs the record's date to fall on
 * days 01 to 28 of the month it is given. Repeated inputs end in #, with one occurrence per line,
 * and outputs such as qb:itemaccount#2 name a line by its 1-based position.
 */
package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * Deposit, JournalEntry, TimeTracking, InventoryAdjustment and Company operations, called by name,
 * against the QuickBooks Desktop stand-in.
 */
class DesktopAccountingTransactionsTest {
	/**
	 * Starts a fresh server process for this class and stores its address in
	 * DesktopOperationsTest.url, which call reads.
	 */
	@BeforeAll
	static void start() throws Exception {
		DesktopOperationsTest.start();
	}

	@AfterAll
	static void stop() {
		DesktopOperationsTest.stop();
	}

	static List<RSBItem> call(String op, String... inputs) throws RSBException {
		return DesktopOperationsTest.call(op, inputs);
	}

	@Test
	void getCompany() throws Exception {
		RSBItem company = call("qbGetCompany").get(0);
		assertEquals("Stand-in Company", company.getAttr("qb:name"));
		assertEquals("Springfield", company.getAttr("qb:city"));
		assertEquals("555-0100", company.getAttr("qb:phone"));
	}

	/** The ids of the records a search by the transaction dates of a month finds. */
	static List<String> idsIn(String op, String month) throws RSBException {
		// The range always ends on day 28, so for "2024-05" the search runs from 2024-05-01 to
		// 2024-05-28. The operation name doubles as the connectionguid, which gives each search
		// operation its own key.
		return SalesTransactionsTest.all(call(op, "starttxndate", month + "-01", "endtxndate", month + "-28", "connectionguid", op),
				"id");
	}

	/** Finds the record by its month, not by the next, deletes it and finds it no more. */
	static void searchAndDelete(String entity, String id, String month, String next) throws RSBException {
		// The order of checks matters. The search must find the record while it exists and miss it
		// in the following month. The delete must then report qb:success "true", and only after
		// that may the month's search come back without it.
		assertTrue(idsIn("qbSearch" + entity, month).contains(id));
		assertFalse(idsIn("qbSearch" + entity, next).contains(id));
		assertEquals("true", call("qbDelete" + entity, "id", id).get(0).getAttr("qb:success"));
		assertFalse(idsIn("qbSearch" + entity, month).contains(id));
	}

	@Test
	void deposit() throws Exception {
		RSBItem added = call("qbAddDeposit", "deposittoaccount", "Checking", "date", "2024-05-02", "cashbackaccount",
				"Petty Cash", "cashbackamount", "5.00", "itemaccount#", "Sales", "itemamount#", "10.00", "itemmemo#", "Fees",
				"itemaccount#", "Interest", "itemamount#", "2.50").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Petty Cash", added.getAttr("qb:cashbackaccount"));
		RSBItem got = call("qbGetDeposit", "id", id).get(0);
		assertEquals("2", got.getAttr("qb:itemcount"));
		assertEquals("Interest", got.getAttr("qb:itemaccount#2"));
		assertEquals("Fees", got.getAttr("qb:itemmemo#1"));
		// the second line, absent from the update, is deleted
		RSBItem updated = call("qbUpdateDeposit", "id", id, "item_behavior#", "UPDATE", "itemlineid#",
				got.getAttr("qb:itemlineid#1"), "itemamount#", "12.00", "deleteabsentlines", "DepositLineItems").get(0);
		assertEquals("1", updated.getAttr("qb:itemcount"));
		assertEquals("12.00", updated.getAttr("qb:itemamount#1"));
		// a DELETE, then an UPDATE of a later line
		String added2 = call("qbUpdateDeposit", "id", id, "item_behavior#", "ADD", "itemaccount#", "Fees", "itemamount#",
				"1.00").get(0).getAttr("qb:itemlineid#2");
		updated = call("qbUpdateDeposit", "id", id, "item_behavior#", "DELETE", "itemlineid#", updated.getAttr(
				"qb:itemlineid#1"), "item_behavior#", "UPDATE", "itemlineid#", added2, "itemamount#2", "3.00").get(0);
		assertEquals("1", updated.getAttr("qb:itemcount"));
		assertEquals("3.00", updated.getAttr("qb:itemamount#1"));
		searchAndDelete("Deposit", id, "2024-05", "2024-06");
	}

	@Test
	void journalEntry() throws Exception {
		// A debit line and a credit line of 100 each. The amount comes back as 100.00, and only
		// one of the two lines counts as a debit.
		String id = call("qbAddJournalEntry", "date", "2024-06-03", "referencenumber", "JE1", "linetype#", "Debit",
				"lineaccount#", "Cash", "lineamount#", "100", "linetype#", "Credit", "lineaccount#", "Sales", "lineamount#",
				"100").get(0).getAttr("qb:id");
		RSBItem got = call("qbGetJournalEntry", "id", id).get(0);
		assertEquals("1", got.getAttr("qb:debitlinecount"));
		assertEquals("Credit", got.getAttr("qb:linetype#2"));
		assertEquals("100.00", got.getAttr("qb:lineamount#2"));
		RSBItem updated = call("qbUpdateJournalEntry", "id", id, "linebehavior#", "UPDATE", "lineid#",
				got.getAttr("qb:lineid#2"), "lineaccount#", "Other Income").get(0);
		assertEquals("Other Income", updated.getAttr("qb:lineaccount#2"));
		assertEquals("Credit", updated.getAttr("qb:linetype#2"));
		assertEquals("Cash", updated.getAttr("qb:lineaccount#1"));
		searchAndDelete("JournalEntry", id, "2024-06", "2024-07");
	}

	@Test
	void journalEntrySearchIsNotCappedByThePageSize() throws Exception {
		List<String> ids = new ArrayList<>();
		// Three entries on consecutive days are searched with a page size of 1. The result must
		// still hold all three ids, in the order they were added.
		for (String day : List.of("01", "02", "03"))
			ids.add(call("qbAddJournalEntry", "date", "2024-10-" + day, "linetype#", "Debit", "lineaccount#", "Cash",
					"lineamount#", "5", "linetype#", "Credit", "lineaccount#", "Sales", "lineamount#", "5").get(0).getAttr("qb:id"));
		assertEquals(ids, SalesTransactionsTest.all(call("qbSearchJournalEntry", "starttxndate", "2024-10-01", "endtxndate",
				"2024-10-31", "pagesize", "1", "connectionguid", "je"), "id"));
	}

	@Test
	void timeTracking() throws Exception {
		String id = call("qbAddTimeTracking", "date", "2024-07-04", "employeename", "Bob", "duration", "2:30",
				"billablestatus", "bsNotBillable").get(0).getAttr("qb:id");
		RSBItem got = call("qbGetTimeTracking", "id", id).get(0);
		assertEquals("2:30", got.getAttr("qb:duration"));
		assertEquals("bsNotBillable", got.getAttr("qb:billablestatus"));
		assertEquals("Fixed", call("qbUpdateTimeTracking", "id", id, "notes", "Fixed").get(0).getAttr("qb:notes"));
		// the update lists the date under the name it reads
		assertTrue(new UpdateTimeTracking().info().contains("<input name='date' "));
		// Changing only the date leaves the employee name in place, as the following get shows.
		assertEquals("2024-07-09", call("qbUpdateTimeTracking", "id", id, "date", "2024-07-09").get(0).getAttr("qb:date"));
		assertEquals("Bob", call("qbGetTimeTracking", "id", id).get(0).getAttr("qb:employeename"));
		assertEquals(List.of(id), SalesTransactionsTest.all(call("qbSearchTimeTracking", "employee", "Bob", "connectionguid", "tt"), "id"));
		searchAndDelete("TimeTracking", id, "2024-07", "2024-08");
	}

	@Test
	void inventoryAdjustment() throws Exception {
		String id = call("qbAddInventoryAdjustment", "account", "Inventory Adjustments", "date", "2024-08-05", "itemname#",
				"Widget", "itemnewquantity#", "10", "itemname#", "Gadget", "itemnewquantity#", "4").get(0).getAttr("qb:id");
		RSBItem got = call("qbGetInventoryAdjustment", "id", id).get(0);
		assertEquals("2", got.getAttr("qb:itemcount"));
		assertEquals("Gadget", got.getAttr("qb:itemname#2"));
		assertEquals("4", got.getAttr("qb:itemnewquantity#2"));
		searchAndDelete("InventoryAdjustment", id, "2024-08", "2024-09");
	}

	@Test
	void missingIdIsTheOperationsError() {
		// Without an id, the operation fails with its own message rather than returning an empty
		// list.
		RSBException e = assertThrows(RSBException.class, () -> call("qbGetDeposit"));
		assertEquals("Please enter the ID of the Deposit you want to retrieve.", e.getMessage());
	}
}
