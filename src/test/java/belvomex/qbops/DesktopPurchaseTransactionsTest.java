/*
 * Runs one add, get, update, search and delete cycle over the purchase transactions. Each test
 * gives cycle its header inputs, the expense table name for deleteabsentlines and the expected
 * missing-id message. A null table name, as for PurchaseOrder, means no expense lines at all.
 * billPayment runs a similar cycle for bill payments by check and by credit card, paying bills it
 * adds itself. The other tests check item group lines, applying a check to a bill, manually
 * closing a purchase order and which bill payment request asks to be printed.
 */
package belvomex.qbops;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import TalraVik.ObjectRequest;

/**
 * The Desktop purchase transaction operations (Bill, Check, CreditCardCharge, CreditCardCredit,
 * ItemReceipt, PurchaseOrder, VendorCredit, BillPaymentCheck, BillPaymentCreditCard), called by name,
 * against the QuickBooks Desktop stand-in.
 */
class DesktopPurchaseTransactionsTest {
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

	static List<String> values(RSBItem item, String name) {
		return DesktopListEntitiesTest.values(item, name);
	}

	/**
	 * Flattens the arrays in order into one list of name/value pairs: {"a","1"} and {"b","2"} give
	 * {"a","1","b","2"}, and empty arrays add nothing.
	 */
	static String[] join(String[]... parts) {
		List<String> all = new ArrayList<>();
		for (String[] part : parts)
			all.addAll(List.of(part));
		return all.toArray(new String[0]);
	}

	/**
	 * Adds E with the header given, two item lines and (with expenses) an expense line, gets it, updates
	 * the memo and the lines (item UPDATE, DELETE, ADD; an expense ADD with the old one absent), searches
	 * it by date range and reference number, deletes it and gets the operation's error for a missing id.
	 */
	static RSBItem cycle(String entity, String ref, String absentExpenses, String[] header, String missingId)
			throws Exception {
		// The optional expense table name also turns the expense inputs and checks on or off.
		boolean expenses = absentExpenses != null;
		String[] expense = expenses ? new String[] { "expenseaccount#", "Freight", "expenseamount#", "7.50" }
				: new String[0];
		// The header comes first, then the reference, date, memo and two item lines of 2 Widget
		// and 3 Gadget. The Freight expense line follows when expenses are on.
		RSBItem added = call("qbAdd" + entity, join(header, new String[] { "referencenumber", ref, "date",
				"2026-03-05", "memo", "first", "itemname#", "Widget", "itemquantity#", "2", "itemname#", "Gadget",
				"itemquantity#", "3" }, expense)).get(0);
		String id = added.getAttr("qb:id");
		assertEquals(List.of("Widget", "Gadget"), values(added, "qb:itemname"));

		// The transaction output is one row holding all line values, and the two item line ids are
		// taken from it.
		RSBItem got = call("qbGet" + entity, "id", id, "outputitem", "transaction").get(0);
		assertEquals(ref, got.getAttr("qb:referencenumber"));
		assertEquals("2026-03-05", got.getAttr("qb:date"));
		List<String> lineIds = values(got, "qb:itemlineid");
		assertEquals(2, lineIds.size());
		assertEquals(expenses ? List.of("Freight") : List.of(), values(got, "qb:expenseaccount"));
		List<RSBItem> lines = call("qbGet" + entity, "id", id, "outputitem", "lineitem");
		// a row per line: the line's values are the last of the # outputs
		assertEquals(List.of("Widget", "Gadget"), lines.stream().map(i -> values(i, "qb:itemname").get(i.getAttrCount(
				"qb:itemname") - 1)).toList());

		// The empty strings keep the inputs of each line on one index, and an empty item name
		// leaves Widget as it was. Traced, the lines [Widget 2, Gadget 3] become [Widget 5, Gizmo
		// 1].
		String[] update = { "id", id, "memo", "second", "item_behavior#", "UPDATE", "itemlineid#", lineIds.get(0),
				"itemname#", "", "itemquantity#", "5", "item_behavior#", "DELETE", "itemlineid#", lineIds.get(1),
				"itemname#", "", "itemquantity#", "", "item_behavior#", "ADD", "itemlineid#", "", "itemname#", "Gizmo",
				"itemquantity#", "1" };
		// The added Postage line is the only expense line mentioned, so deleteabsentlines drops
		// Freight.
		String[] expenseUpdate = expenses ? new String[] { "expensebehavior#", "ADD", "expenseaccount#", "Postage",
				"expenseamount#", "2.00", "deleteabsentlines", absentExpenses } : new String[0];
		call("qbUpdate" + entity, join(update, expenseUpdate));
		got = call("qbGet" + entity, "id", id).get(0);
		assertEquals("second", got.getAttr("qb:memo"));
		assertEquals(List.of("Widget", "Gizmo"), values(got, "qb:itemname"));
		assertEquals(List.of("5", "1"), values(got, "qb:itemquantity"));
		assertEquals(expenses ? List.of("Postage") : List.of(), values(got, "qb:expenseaccount"));
		if (expenses) {
			// deleting the last expense line clears the expense lines
			call("qbUpdate" + entity, "id", id, "expensebehavior#", "DELETE", "expenselineid#",
					values(got, "qb:expenselineid").get(0));
			assertEquals(List.of(), values(call("qbGet" + entity, "id", id).get(0), "qb:expenseaccount"));
		}

		// The reference number doubles as the connectionguid, so each entity's searches use their
		// own key.
		List<RSBItem> found = call("qbSearch" + entity, "starttxndate", "2026-03-01", "endtxndate", "2026-03-31",
				"referencenumber", ref, "connectionguid", ref);
		assertEquals(List.of(id), found.stream().map(i -> i.getAttr("qb:id")).toList());
		assertEquals(List.of("Widget", "Gizmo"), values(found.get(0), "qb:itemname"));
		// A range that starts after the 2026-03-05 date must find nothing.
		assertTrue(call("qbSearch" + entity, "starttxndate", "2026-04-01", "referencenumber", ref,
				"connectionguid", ref).isEmpty());
		// a DELETE, then an UPDATE of a later line: the UPDATE finds its line where the DELETE left it
		if (expenses)
			call("qbUpdate" + entity, "id", id, "expensebehavior#", "ADD", "expenseaccount#", "Rent", "expenseamount#",
					"1.00", "expensebehavior#", "ADD", "expenseaccount#", "Fuel", "expenseamount#", "2.00");
		// Item ids come from the get made before the expense changes, when the lines were [Widget,
		// Gizmo]. Expense ids are read fresh, after Postage was deleted and Rent and Fuel were
		// added.
		List<String> itemIds = values(got, "qb:itemlineid");
		List<String> expenseIds = values(call("qbGet" + entity, "id", id).get(0), "qb:expenselineid");
		// The UPDATE is the second behavior entry, so its value carries index 2. Deleting the
		// first line leaves only the second, which the UPDATE finds: items end as [Gizmo 6] and
		// expenses as [Fuel 3.00].
		call("qbUpdate" + entity, join(new String[] { "id", id, "item_behavior#", "DELETE", "itemlineid#", itemIds.get(0),
				"item_behavior#", "UPDATE", "itemlineid#", itemIds.get(1), "itemquantity#2", "6" }, expenses ? new String[] {
				"expensebehavior#", "DELETE", "expenselineid#", expenseIds.get(0), "expensebehavior#", "UPDATE",
				"expenselineid#", expenseIds.get(1), "expenseamount#2", "3.00" } : new String[0]));
		got = call("qbGet" + entity, "id", id).get(0);
		assertEquals(List.of("Gizmo"), values(got, "qb:itemname"));
		assertEquals(List.of("6"), values(got, "qb:itemquantity"));
		assertEquals(expenses ? List.of("Fuel") : List.of(), values(got, "qb:expenseaccount"));
		assertEquals(expenses ? List.of("3.00") : List.of(), values(got, "qb:expenseamount"));

		assertEquals("true", call("qbDelete" + entity, "id", id).get(0).getAttr("qb:success"));
		assertTrue(call("qbSearch" + entity, "referencenumber", ref, "connectionguid", ref).isEmpty());
		RSBException e = assertThrows(RSBException.class, () -> call("qbGet" + entity));
		assertTrue(e.getMessage().contains(missingId), e.getMessage());
		// The add result is returned so that the caller can check its header outputs.
		return added;
	}

	@Test
	void bill() throws Exception {
		// Beyond the cycle itself, the due date and custom field set in the header must come back
		// in the add output.
		RSBItem added = cycle("Bill", "B-1", "BillExpenseItems", new String[] { "vendorname", "Acme", "duedate",
				"2026-04-05", "istaxincluded", "true", "customfield_name#", "Color", "customfield_value#", "Red" },
				"Please enter the ID of the Bill you want to retrieve.");
		assertEquals("2026-04-05", added.getAttr("qb:duedate"));
		assertEquals("Red", added.getAttr("qb:customfield_value"));
	}

	@Test
	void billWithItemGroup() throws Exception {
		ObjectRequest r = new ObjectRequest();
		r.setQBConnectionString("URL=\"" + DesktopOperationsTest.url + "\" User=u Password=p");
		r.setRawXml("<ItemGroupAddRq><ItemGroupAdd><Name>Kit</Name><ItemGroupLine><ItemRef><FullName>Cut</FullName>"
				+ "</ItemRef><Quantity>1</Quantity></ItemGroupLine></ItemGroupAdd></ItemGroupAddRq>");
		String id = call("qbAddBill", "vendorname", "Acme", "itemname#1", "Widget", "itemquantity#1", "2",
				"itemgroup#2", "Kit", "itemquantity#2", "1").get(0).getAttr("qb:id");
		// The last lineitem row carries every # value. Its first two entries hold the item line
		// and the group line, each with an empty string in the column the other one uses.
		List<RSBItem> rows = call("qbGetBill", "id", id, "outputitem", "lineitem");
		RSBItem last = rows.get(rows.size() - 1);
		// the item line, then the group line (its item lines follow)
		assertEquals(List.of("Widget", ""), values(last, "qb:itemname").subList(0, 2));
		assertEquals(List.of("", "Kit"), values(last, "qb:itemgroup").subList(0, 2));
		// an update keeps the group line
		call("qbUpdateBill", "id", id, "item_behavior#", "UPDATE", "itemlineid#", values(last, "qb:itemlineid").get(0),
				"itemquantity#", "4");
		// Updating the item line's quantity to 4 keeps the group line and its quantity of 1.
		RSBItem got = call("qbGetBill", "id", id).get(0);
		assertEquals(List.of("4", "1"), values(got, "qb:itemquantity").subList(0, 2));
		assertEquals(List.of("", "Kit"), values(got, "qb:itemgroup").subList(0, 2));
	}

	@Test
	void check() throws Exception {
		cycle("Check", "C-1", "CheckExpenseLines", new String[] { "account", "Checking", "payee", "Acme" },
				"Please enter the ID of the Check you want to retrieve.");
		// The check pays 5.00 toward an added bill through applychecktotxnid, and the test passes
		// if that update does not throw.
		String bill = call("qbAddBill", "vendorname", "Acme", "itemname#", "Widget").get(0).getAttr("qb:id");
		String id = call("qbAddCheck", "account", "Checking", "payee", "Acme", "itemname#", "Widget").get(0).getAttr("qb:id");
		call("qbUpdateCheck", "id", id, "applychecktotxnid", bill, "applychecktotxnamount", "5.00");
	}

	@Test
	void creditCardCharge() throws Exception {
		cycle("CreditCardCharge", "CC-1", "CreditCardChargeExpenseItems", new String[] { "accountname", "Visa",
				"payeename", "Acme" }, "Please enter the ID of the CreditCardCharge you want to retrieve.");
	}

	@Test
	void creditCardCredit() throws Exception {
		cycle("CreditCardCredit", "CR-1", "CreditCardCreditExpenseItems", new String[] { "accountname", "Visa",
				"payeename", "Acme" }, "Please enter the ID of the CreditCardCredit you want to retrieve.");
	}

	@Test
	void itemReceipt() throws Exception {
		cycle("ItemReceipt", "IR-1", "ItemReceiptExpenseItems", new String[] { "vendorname", "Acme", "istaxincluded",
				"true" },
				"Please enter the ID of the ItemReceipt you want to retrieve.");
	}

	@Test
	void vendorCredit() throws Exception {
		cycle("VendorCredit", "VC-1", "VendorCreditExpenseItems", new String[] { "vendorname", "Acme" },
				"Please enter the ID of the VendorCredit you want to retrieve.");
	}

	@Test
	void purchaseOrder() throws Exception {
		call("qbAdd", "objectname", "Vendor", "property#", "VendorRet_Name", "propertyvalue#", "Supplies Inc",
				"property#", "VendorRet_VendorAddress_City", "propertyvalue#", "Leeds");
		// the ship-to name is looked up among customers, then vendors
		RSBItem added = cycle("PurchaseOrder", "PO-1", null, new String[] { "vendorname", "Supplies Inc",
				"expecteddate", "2026-03-20", "shiptoname", "Supplies Inc" },
				"Please enter either referencenumber or ID of the Purchase Order");
		// Both addresses are the vendor's, whose city the generic add above set to Leeds.
		assertEquals("Leeds", added.getAttr("qb:shippingcity"));
		assertEquals("Leeds", added.getAttr("qb:vendorcity"));
		String id = call("qbAddPurchaseOrder", "vendorname", "Supplies Inc", "itemname#", "Widget").get(0).getAttr("qb:id");
		// ismanuallyclosed is sent as "true" and reads back as "True".
		call("qbUpdatePurchaseOrder", "id", id, "ismanuallyclosed", "true", "memo", "closed");
		assertEquals("True", call("qbGetPurchaseOrder", "id", id).get(0).getAttr("qb:ismanuallyclosed"));
	}

	/**
	 * Pays two bills, changes the amount paid on one, drops the other (absent) and adds a third.
	 */
	static void billPayment(String method, String[] account) throws Exception {
		// Adds three bills of 100.00 each. Their references carry the method as a suffix, so the
		// Check and CreditCard runs do not share reference numbers.
		List<String> bills = new ArrayList<>();
		for (String ref : List.of("P-1", "P-2", "P-3"))
			bills.add(call("qbAddBill", "vendorname", "Acme", "referencenumber", ref + method, "date", "2026-03-01",
					"expenseaccount#", "Rent", "expenseamount#", "100.00").get(0).getAttr("qb:id"));
		String entity = "BillPayment" + method, ref = "BP-" + method;
		// The payment applies 40.00 to the first bill and 60.00 to the second, and the get must
		// list both bill ids and their reference numbers.
		RSBItem added = call("qbAdd" + entity, join(account, new String[] { "payeename", "Acme", "referencenumber", ref,
				"date", "2026-03-10", "appliedtorefid#", bills.get(0), "appliedtoamount#", "40.00", "appliedtorefid#",
				bills.get(1), "appliedtoamount#", "60.00" })).get(0);
		String id = added.getAttr("qb:id");
		RSBItem got = call("qbGet" + entity, "id", id).get(0);
		assertEquals(bills.subList(0, 2), values(got, "qb:appliedtorefid"));
		assertEquals(List.of("P-1" + method, "P-2" + method), values(got, "qb:appliedtoreferencenumber"));

		// Applied lines are matched by bill id. The first bill goes to 50.00, the third is added
		// at 5.00, and deleteabsentlines drops the second, which the request leaves out. The same
		// table name is passed for both methods.
		call("qbUpdate" + entity, "id", id, "memo", "changed", "appliedto_behavior#", "UPDATE", "appliedtorefid#",
				bills.get(0), "appliedtoamount#", "50.00", "appliedto_behavior#", "ADD", "appliedtorefid#", bills.get(2),
				"appliedtoamount#", "5.00", "deleteabsentlines", "BillPaymentChecksAppliedTo");
		got = call("qbGet" + entity, "id", id, "outputitem", "transaction").get(0);
		assertEquals(List.of(bills.get(0), bills.get(2)), values(got, "qb:appliedtorefid"));
		assertEquals(List.of("50.00", "5.00"), values(got, "qb:appliedtoamount"));
		// a DELETE, then an UPDATE of a later line
		call("qbUpdate" + entity, "id", id, "appliedto_behavior#", "DELETE", "appliedtorefid#", bills.get(0),
				"appliedto_behavior#", "UPDATE", "appliedtorefid#", bills.get(2), "appliedtoamount#2", "6.00");
		// Deleting the first bill's line and updating the third with index 2 leaves one line of
		// 6.00.
		got = call("qbGet" + entity, "id", id).get(0);
		assertEquals(List.of(bills.get(2)), values(got, "qb:appliedtorefid"));
		assertEquals(List.of("6.00"), values(got, "qb:appliedtoamount"));

		// The search uses a one-day range on the payment date together with the reference number,
		// and the result also reports the payment method by name.
		List<RSBItem> found = call("qbSearch" + entity, "starttxndate", "2026-03-10", "endtxndate", "2026-03-10",
				"referencenumber", ref, "connectionguid", ref);
		assertEquals(List.of(id), found.stream().map(i -> i.getAttr("qb:id")).toList());
		assertEquals(method, found.get(0).getAttr("qb:paymentmethod"));
		assertEquals("true", call("qbDelete" + entity, "id", id).get(0).getAttr("qb:success"));
		assertTrue(call("qbGet" + entity, "id", id).isEmpty());
		RSBException e = assertThrows(RSBException.class, () -> call("qbGet" + entity));
		assertTrue(e.getMessage().contains("Please enter the ID of the BillPayment"), e.getMessage());
	}

	@Test
	void billPaymentCheck() throws Exception {
		billPayment("Check", new String[] { "bankaccountname", "Checking", "accountspayable", "Payables" });
	}

	@Test
	void billPaymentCreditCard() throws Exception {
		billPayment("CreditCard", new String[] { "creditcardname", "Visa" });
	}

	@Test
	void onlyACheckPaymentIsToBePrinted(@TempDir Path dir) throws Exception {
		// With writetofile nothing is sent, and only the check payment's written request contains
		// an IsToBePrinted element.
		for (String method : List.of("Check", "CreditCard")) {
			Path file = dir.resolve(method + ".xml");
			call("qbAddBillPayment" + method, "payeename", "Acme", "writetofile", file.toString());
			assertEquals(method.equals("Check"), Files.readString(file).contains("<IsToBePrinted>"), method);
		}
	}
}
