package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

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
}
