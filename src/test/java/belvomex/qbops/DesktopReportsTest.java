/*
 * Seeds the shared test server with two invoices and a bill, then runs each report operation by
 * name and compares the rows it returns as flat strings. The report helper puts a January to
 * February 2024 period first in every call, so the March invoice appears only when a test passes
 * its own reportperiod. Each row is read as its row type, a space, then every column value joined
 * by "|". The order of title, data and total rows is therefore part of every assertion. Setup
 * starts the server once and teardown stops it, so every test reads the same three transactions.
 */
package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The ten report operations, called by name, against the QuickBooks Desktop stand-in holding two
 * invoices and a bill.
 */
class DesktopReportsTest {
	/**
	 * Expected rows in the helper's format; the data rows fall inside the default period and are
	 * reused across tests.
	 */
	static final String TITLE = "TitleData Type|Date|Num|Name|Amount";
	static final String INVOICE = "DataRow Invoice|2024-01-10|I-1|Report Customer|100.00";
	static final String BILL = "DataRow Bill|2024-02-10|B-1|Report Vendor|40.00";

	@BeforeAll
	static void seed() throws Exception {
		DesktopOperationsTest.start();
		// Only the first invoice is dated inside the helper's default period; the second, in
		// March, is there to show the period filter.
		for (String[] invoice : new String[][] { { "2024-01-10", "I-1", "100.00" }, { "2024-03-05", "I-2", "250.00" } })
			DesktopOperationsTest.call("qbAdd", "objectname", "Invoice", "objecttype", "Txn", "property#",
					"InvoiceRet_CustomerRef_FullName", "propertyvalue#", "Report Customer", "property#", "InvoiceRet_TxnDate",
					"propertyvalue#", invoice[0], "property#", "InvoiceRet_RefNumber", "propertyvalue#", invoice[1], "property#",
					"InvoiceRet_InvoiceLineAdd_Amount", "propertyvalue#", invoice[2], "property#", "InvoiceRet_Memo", "propertyvalue#", "Billed");
		DesktopOperationsTest.call("qbAdd", "objectname", "Bill", "objecttype", "Txn", "property#", "BillRet_VendorRef_FullName",
				"propertyvalue#", "Report Vendor", "property#", "BillRet_TxnDate", "propertyvalue#", "2024-02-10", "property#",
				"BillRet_RefNumber", "propertyvalue#", "B-1", "property#", "BillRet_ExpenseLineAdd_Amount", "propertyvalue#", "40.00");
	}

	@AfterAll
	static void stop() {
		DesktopOperationsTest.stop();
	}

	/**
	 * The report over January and February 2024, one "rowtype values|..." line per item.
	 */
	static List<String> report(String op, String... inputs) throws RSBException {
		// A test that passes its own reportperiod adds a second value after this one; the job and
		// time results show that the later value is the one applied.
		List<String> in = new ArrayList<>(Arrays.asList("reportperiod", "2024-01-01:2024-02-29"));
		in.addAll(Arrays.asList(inputs));
		List<String> rows = new ArrayList<>();
		for (RSBItem item : DesktopOperationsTest.call(op, in.toArray(new String[0]))) {
			// Every column value of the item is kept in order, empty ones included, which is how a
			// total row becomes "TOTAL||||140.00".
			rows.add(item.getAttr("qb:rowtype") + " " + String.join("|", DesktopListEntitiesTest.values(item, "qb:column_value")));
		}
		return rows;
	}

	@Test
	void aging() throws Exception {
		// Payables aging by vendor keeps only the bill, so the total is its 40.00.
		assertEquals(List.of(TITLE, BILL, "TotalRow TOTAL||||40.00"),
				report("qbReportAging", "reporttype", "APAGINGDETAIL", "entitytype", "VENDOR"));
	}

	@Test
	void budgetSummary() throws Exception {
		assertEquals(List.of(TITLE, INVOICE, BILL, "TotalRow TOTAL||||140.00"),
				report("qbReportBudgetSummary", "reporttype", "ProfitAndLossBudgetOverview", "fiscalyear", "2024"));
	}

	@Test
	void customDetail() throws Exception {
		// "refnumber" repeats RefNumber in another case, yet the title holds just Num and Amount,
		// so repeated columns are matched without regard to case and dropped.
		assertEquals(List.of("TitleData Num|Amount", "DataRow I-1|100.00", "DataRow B-1|40.00", "TotalRow TOTAL|140.00"),
				report("qbReportCustomDetail", "summarizerowsby", "ACCOUNT", "includecolumn#", "RefNumber", "includecolumn#",
						"Amount", "includecolumn#", "refnumber"));
	}

	@Test
	void rowHasOnlyItsOwnCells() throws Exception {
		// the bill has no memo: its row leaves the cell out and does not take the invoice's
		assertEquals(List.of("TitleData Memo|Amount", "DataRow Billed|100.00", "DataRow |40.00", "TotalRow TOTAL|140.00"),
				report("qbReportCustomDetail", "summarizerowsby", "ACCOUNT", "includecolumn#", "Memo", "includecolumn#", "Amount"));
	}

	@Test
	void customSummary() throws Exception {
		// One listed name matches nothing and the other is the invoice customer, so only the
		// invoice remains and the total is 100.00.
		assertEquals(List.of(TITLE, INVOICE, "TotalRow TOTAL||||100.00"),
				report("qbReportCustomSummary", "entitylisttype", "FULLNAMELIST", "entitylists", "Nobody,Report Customer"));
	}

	@Test
	void generalDetail() throws Exception {
		assertEquals(List.of(TITLE, INVOICE, "TotalRow TOTAL||||100.00"),
				report("qbReportGeneralDetail", "reporttype", "GeneralLedger", "transactiontypes#", "Invoice"));
	}

	@Test
	void generalSummary() throws Exception {
		assertEquals(List.of(TITLE, INVOICE, BILL, "TotalRow TOTAL||||140.00"),
				report("qbReportGeneralSummary", "reporttype", "ProfitAndLossStandard"));
	}

	@Test
	void job() throws Exception {
		// The period has no start and ends on 31 January, so only the first invoice falls inside
		// it.
		assertEquals(List.of(TITLE, INVOICE, "TotalRow TOTAL||||100.00"),
				report("qbReportJob", "reporttype", "JobProfitabilityDetail", "reportperiod", ":2024-01-31"));
	}

	@Test
	void payrollDetail() throws Exception {
		// Even with no matching rows the report still has its title and a 0.00 total.
		assertEquals(List.of(TITLE, "TotalRow TOTAL||||0.00"),
				report("qbReportPayrollDetail", "reporttype", "PayrollItemDetail", "postingstatus", "NonPosting"));
	}

	@Test
	void payrollSummary() throws Exception {
		assertEquals(List.of(TITLE, INVOICE, BILL, "TotalRow TOTAL||||140.00"), report("qbReportPayrollSummary"));
	}

	@Test
	void time() throws Exception {
		// no period: the default date macro All
		assertEquals(List.of(TITLE, INVOICE, "DataRow Invoice|2024-03-05|I-2|Report Customer|250.00", BILL, "TotalRow TOTAL||||390.00"),
				report("qbReportTime", "reporttype", "TimeByName", "reportperiod", ""));
	}

	@Test
	void periodOutsideTheData() throws Exception {
		// A whole year before the seeded data gives only the title and a zero total.
		assertEquals(List.of(TITLE, "TotalRow TOTAL||||0.00"),
				report("qbReportGeneralSummary", "reportperiod", "2023-01-01:2023-12-31"));
	}

	@Test
	void badEnumeratedInputs() throws Exception {
		// An enumerated input outside its allowed values fails while being parsed, and the message
		// names the enumeration and the value.
		RSBException e = assertThrows(RSBException.class, () -> report("qbReportAging", "reporttype", "Sideways"));
		assertTrue(e.getMessage().startsWith("Parsing AgingReportType error. The value[Sideways] is not recognized"), e.getMessage());
		e = assertThrows(RSBException.class, () -> report("qbReportGeneralSummary", "returnrows", "Some"));
		assertTrue(e.getMessage().startsWith("Parsing ReturnOption error."), e.getMessage());
		// Custom detail with no summarizerowsby input is refused, because that report needs a
		// value other than NONE.
		e = assertThrows(RSBException.class, () -> report("qbReportCustomDetail"));
		assertTrue(e.getMessage().startsWith("For CustomDetailReport, a value other than 'NONE'"), e.getMessage());
	}
}
