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
		List<String> ids = new ArrayList<>();
		for (RSBItem item : call(op, "starttxndate", month + "-01", "endtxndate", month + "-28", "connectionguid", op))
			ids.add(item.getAttr("qb:id"));
		return ids;
	}

	static void delete(String entity, String id) throws RSBException {
		assertEquals("true", call("qbDelete" + entity, "id", id).get(0).getAttr("qb:success"));
		assertFalse(idsIn("qbSearch" + entity, "2024-05").contains(id));
	}

	@Test
	void deposit() throws Exception {
		RSBItem added = call("qbAddDeposit", "deposittoaccount", "Checking", "date", "2024-05-02", "cashbackaccount",
				"Petty Cash", "cashbackamount", "5.00", "itemaccount#", "Sales", "itemamount#", "10.00", "itemaccount#",
				"Interest", "itemamount#", "2.50").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Petty Cash", added.getAttr("qb:cashbackaccount"));
		RSBItem got = call("qbGetDeposit", "id", id).get(0);
		assertEquals("2", got.getAttr("qb:itemcount"));
		assertEquals("Interest", got.getAttr("qb:itemaccount#2"));
		// the second line, absent from the update, is deleted
		RSBItem updated = call("qbUpdateDeposit", "id", id, "item_behavior#", "UPDATE", "itemlineid#",
				got.getAttr("qb:itemlineid#1"), "itemamount#", "12.00", "deleteabsentlines", "DepositLineItems").get(0);
		assertEquals("1", updated.getAttr("qb:itemcount"));
		assertEquals("12.00", updated.getAttr("qb:itemamount#1"));
		assertTrue(idsIn("qbSearchDeposit", "2024-05").contains(id));
		assertFalse(idsIn("qbSearchDeposit", "2024-06").contains(id));
		delete("Deposit", id);
	}
}
