/*
 * Runs the Account, Customer, Employee, Vendor and Item operations by name against the server
 * process started for this class. Each test adds records and reads them by id and by name. It then
 * updates single fields and repeated lines, searches by name prefix or exact name and deletes, and
 * finally checks the message an operation gives when its id or name is missing. Repeated lines are
 * changed with one behavior# entry of ADD, UPDATE or DELETE per line, and deleteabsentlines drops
 * any line of the named table that the request leaves out.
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

/**
 * The Desktop list entity operations (Account, Customer, Employee, Vendor, Item), called by name,
 * against the QuickBooks Desktop stand-in.
 */
class DesktopListEntitiesTest {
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

	/**
	 * Collects every occurrence of a repeated attribute in order, for example both ship-to names
	 * of a customer. When the count is zero, the list is empty.
	 */
	static List<String> values(RSBItem item, String name) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < item.getAttrCount(name); i++)
			list.add(item.getAttr(name, i));
		return list;
	}

	@Test
	void customer() throws Exception {
		// Repeated inputs pair by occurrence: the first shiptoname# and shiptocity# make one
		// address, and the second pair makes the next.
		RSBItem added = call("qbAddCustomer", "name", "Ada", "company", "Acme", "phone", "555", "billingcity", "Leeds",
				"jobtype", "Retail", "shiptoname#", "Home", "shiptocity#", "York", "shiptoname#", "Work", "shiptocity#",
				"Hull", "note#", "first", "note#", "second", "customfield_name#", "Color", "customfield_value#", "Red")
				.get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Acme", added.getAttr("qb:company"));
		assertEquals(List.of("Home", "Work"), values(added, "qb:shiptoname"));
		assertEquals(List.of("first", "second"), values(added, "qb:note"));

		RSBItem got = call("qbGetCustomer", "id", id, "includejobs", "true").get(0);
		assertEquals("Leeds", got.getAttr("qb:billingcity"));
		assertEquals("Retail", got.getAttr("qb:jobtype"));
		assertEquals("Red", got.getAttr("qb:customfield_value"));
		assertEquals(id, call("qbGetCustomer", "name", "Ada").get(0).getAttr("qb:id"));

		// Ship-to lines are matched by name, and notes by noteid, which is a 0-based position.
		// noteid 1 replaces "second", and the UPDATE of Home sets its city to Bath. The added Shop
		// is sent with no city, so its city reads back empty.
		RSBItem updated = call("qbUpdateCustomer", "id", id, "phone", "777", "shiptobehavior#", "UPDATE", "shiptoname#",
				"Home", "shiptocity#", "Bath", "shiptobehavior#", "ADD", "shiptoname#", "Shop", "notebehavior#", "UPDATE",
				"noteid#", "1", "note#", "changed", "notebehavior#", "ADD", "note#", "third", "notebehavior#", "ADD",
				"note#", "fourth").get(0);
		assertEquals("777", updated.getAttr("qb:phone"));
		assertEquals(List.of("Home", "Work", "Shop"), values(updated, "qb:shiptoname"));
		assertEquals(List.of("Bath", "Hull", ""), values(updated, "qb:shiptocity"));
		assertEquals(List.of("first", "changed", "third", "fourth"), values(updated, "qb:note"));
		// A DELETE by name removes only that address and leaves the other two in order.
		updated = call("qbUpdateCustomer", "id", id, "shiptobehavior#", "DELETE", "shiptoname#", "Work").get(0);
		assertEquals(List.of("Home", "Shop"), values(updated, "qb:shiptoname"));
		// With deleteabsentlines set to the shipping address table, the mentioned Shop address
		// stays, and Home goes because the request leaves it out.
		updated = call("qbUpdateCustomer", "id", id, "shiptobehavior#", "UPDATE", "shiptoname#", "Shop",
				"deleteabsentlines", "CustomerShippingAddresses").get(0);
		assertEquals(List.of("Shop"), values(updated, "qb:shiptoname"));
		// an UPDATE of an unknown name inserts it; delete-absent-lines then drops Shop, not the new one
		updated = call("qbUpdateCustomer", "id", id, "shiptobehavior#", "UPDATE", "shiptoname#", "Shopfront",
				"deleteabsentlines", "CustomerShippingAddresses").get(0);
		assertEquals(List.of("Shopfront"), values(updated, "qb:shiptoname"));

		// A second customer is added so that the STARTSWITH search has a name it must leave out.
		call("qbAddCustomer", "name", "Bob");
		List<RSBItem> found = call("qbSearchCustomer", "name", "Ad", "namematchtype", "STARTSWITH", "connectionguid", "c1");
		assertEquals(List.of("Ada"), found.stream().map(i -> i.getAttr("qb:name")).toList());

		assertEquals("true", call("qbDeleteCustomer", "id", id).get(0).getAttr("qb:success"));
		// A get by the id of a deleted customer returns no rows instead of throwing.
		assertTrue(call("qbGetCustomer", "id", id).isEmpty());
		RSBException e = assertThrows(RSBException.class, () -> call("qbGetCustomer"));
		assertTrue(e.getMessage().contains("Either id or name must be provided."), e.getMessage());
		e = assertThrows(RSBException.class, () -> call("qbDeleteCustomer"));
		assertTrue(e.getMessage().contains("Please enter the ID of the Customer"), e.getMessage());
	}

	@Test
	void account() throws Exception {
		// The type is sent as "Bank" and comes back in upper case.
		RSBItem added = call("qbAddAccount", "name", "Cash", "type", "Bank", "number", "1000", "description", "Till")
				.get(0);
		String id = added.getAttr("qb:id");
		assertEquals("BANK", added.getAttr("qb:type"));
		call("qbAddAccount", "name", "Sales", "type", "Income");
		// A parent name makes the new account a child, and its full name joins both names with a
		// colon.
		call("qbAddAccount", "name", "Drawer", "type", "Bank", "parentname", "Cash");

		RSBItem got = call("qbGetAccount", "id", id).get(0);
		assertEquals("1000", got.getAttr("qb:number"));
		assertEquals("Till", got.getAttr("qb:description"));
		assertEquals("Cash:Drawer", call("qbGetAccount", "name", "Cash:Drawer").get(0).getAttr("qb:fullname"));

		assertEquals("Safe", call("qbUpdateAccount", "id", id, "description", "Safe").get(0).getAttr("qb:description"));
		// The prefix is matched against the full name. The child's own name does not start with C,
		// but Cash:Drawer does, while Sales is left out by its type.
		List<RSBItem> found = call("qbSearchAccount", "type", "Bank", "name", "C", "namematchtype", "STARTSWITH");
		assertEquals(List.of("Cash", "Cash:Drawer"), found.stream().map(i -> i.getAttr("qb:fullname")).toList());

		assertEquals("true", call("qbDeleteAccount", "id", id).get(0).getAttr("qb:success"));
		assertTrue(call("qbGetAccount", "id", id).isEmpty());
		RSBException e = assertThrows(RSBException.class, () -> call("qbGetAccount"));
		assertTrue(e.getMessage().contains("You must specify either 'id' or 'name'."), e.getMessage());
	}

	@Test
	void employee() throws Exception {
		// Enumerated inputs are given in lower case and come back capitalised, as with gender here
		// and the pay period in the get below.
		RSBItem added = call("qbAddEmployee", "name", "Eve Smith", "firstname", "Eve", "lastname", "Smith", "gender",
				"female", "payperiod", "weekly", "earningswagename#", "Salary", "earningsrate#", "100",
				"earningswagename#", "Bonus", "earningsrate#", "5", "customfield_name#", "Badge", "customfield_value#",
				"7").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Female", added.getAttr("qb:gender"));
		assertEquals(List.of("Salary", "Bonus"), values(added, "qb:earningswagename"));

		RSBItem got = call("qbGetEmployee", "id", id).get(0);
		assertEquals("Weekly", got.getAttr("qb:payperiod"));
		assertEquals("7", got.getAttr("qb:customfield_value"));
		assertEquals(id, call("qbGetEmployee", "name", "Eve Smith").get(0).getAttr("qb:id"));

		// the inputs of one earnings line share an index
		RSBItem updated = call("qbUpdateEmployee", "id", id, "lastname", "Jones", "earningsbehavior#", "UPDATE",
				"earningsid#", "0", "earningswagename#", "", "earningsrate#", "120", "earningsbehavior#", "DELETE",
				"earningsid#", "1", "earningswagename#", "", "earningsrate#", "", "earningsbehavior#", "ADD",
				"earningswagename#", "Tips", "earningsrate#", "1").get(0);
		// The empty wage name leaves Salary as it was while its rate becomes 120. Bonus at id 1 is
		// deleted and Tips is appended, so [Salary 100, Bonus 5] becomes [Salary 120, Tips 1].
		assertEquals("Jones", updated.getAttr("qb:lastname"));
		// Fields that the update leaves out keep their values.
		assertEquals("Weekly", updated.getAttr("qb:payperiod"));
		assertEquals(List.of("Salary", "Tips"), values(updated, "qb:earningswagename"));
		assertEquals(List.of("120", "1"), values(updated, "qb:earningsrate"));
		// ids are the positions of the previous output, also after a DELETE in the same request
		updated = call("qbUpdateEmployee", "id", id, "earningsbehavior#", "DELETE", "earningsid#", "0", "earningsrate#",
				"", "earningsbehavior#", "UPDATE", "earningsid#", "1", "earningsrate#", "2").get(0);
		// Starting from [Salary 120, Tips 1], id 0 deletes Salary and id 1 still reaches Tips,
		// leaving one line at rate 2.
		assertEquals(List.of("Tips"), values(updated, "qb:earningswagename"));
		assertEquals(List.of("2"), values(updated, "qb:earningsrate"));

		List<RSBItem> found = call("qbSearchEmployee", "name", "Eve", "namematchtype", "STARTSWITH");
		assertEquals(List.of(id), found.stream().map(i -> i.getAttr("qb:id")).toList());
		assertEquals("true", call("qbDeleteEmployee", "id", id).get(0).getAttr("qb:success"));
		// An EXACT search without a name is refused with a message that asks for the employee's
		// full name.
		RSBException e = assertThrows(RSBException.class, () -> call("qbSearchEmployee", "namematchtype", "EXACT"));
		assertTrue(e.getMessage().contains("the employee's fullname"), e.getMessage());
	}

	@Test
	void vendor() throws Exception {
		RSBItem added = call("qbAddVendor", "name", "Vic", "company", "Vic Ltd", "city", "Derby", "shippingcity",
				"Leek", "eligiblefor1099", "true", "customfield_name#", "Rating", "customfield_value#", "A").get(0);
		String id = added.getAttr("qb:id");
		assertEquals("Leek", added.getAttr("qb:shippingcity"));

		RSBItem got = call("qbGetVendor", "id", id).get(0);
		assertEquals("Derby", got.getAttr("qb:city"));
		// The boolean is sent as "true" and reads back as "True".
		assertEquals("True", got.getAttr("qb:eligiblefor1099"));
		assertEquals("A", got.getAttr("qb:customfield_value"));
		assertEquals(id, call("qbGetVendor", "name", "Vic").get(0).getAttr("qb:id"));

		RSBItem updated = call("qbUpdateVendor", "id", id, "phone", "999").get(0);
		assertEquals("999", updated.getAttr("qb:phone"));
		assertEquals("Derby", updated.getAttr("qb:city"));
		List<RSBItem> found = call("qbSearchVendor", "name", "Vi", "namematchtype", "STARTSWITH", "connectionguid", "v1");
		assertEquals(List.of(id), found.stream().map(i -> i.getAttr("qb:id")).toList());
		// The exact match on the full name finds the same vendor as the prefix search.
		assertEquals(id, call("qbSearchVendor", "name", "Vic", "namematchtype", "EXACT").get(0).getAttr("qb:id"));

		assertEquals("true", call("qbDeleteVendor", "id", id).get(0).getAttr("qb:success"));
		RSBException e = assertThrows(RSBException.class, () -> call("qbDeleteVendor"));
		assertTrue(e.getMessage().contains("Please enter the ID of the Vendor"), e.getMessage());
	}

	@Test
	void item() throws Exception {
		// The account is added first so that the account input of the items below names an
		// existing account.
		call("qbAddAccount", "name", "Fees", "type", "Income");
		RSBItem labor = call("qbAddItem", "name", "Labor", "type", "service", "description", "Work", "price", "50",
				"account", "Fees", "customfield_name#", "Code", "customfield_value#", "L1").get(0);
		// The item type is given in lower case and returned capitalised.
		assertEquals("Service", labor.getAttr("qb:type"));
		call("qbAddItem", "name", "Parts", "type", "noninventory", "price", "9", "purchasecost", "4", "account",
				"Fees");
		// Group lines pair lineitemname# and lineitemquantity# by occurrence, which gives Labor
		// times 2 and Parts times 3.
		RSBItem kit = call("qbAddItem", "name", "Kit", "type", "group", "description", "A kit", "unitofmeasure", "Each",
				"lineitemname#", "Labor", "lineitemquantity#", "2", "lineitemname#", "Parts", "lineitemquantity#", "3")
				.get(0);
		String id = kit.getAttr("qb:id");
		assertEquals(List.of("Labor", "Parts"), values(kit, "qb:lineitemname"));

		RSBItem got = call("qbGetItem", "id", labor.getAttr("qb:id")).get(0);
		assertEquals("Work", got.getAttr("qb:description"));
		assertEquals("Fees", got.getAttr("qb:account"));
		assertEquals("L1", got.getAttr("qb:customfield_value"));
		got = call("qbGetItem", "name", "Parts").get(0);
		assertEquals("9", got.getAttr("qb:price"));
		assertEquals("4", got.getAttr("qb:purchasecost"));

		String partsId = got.getAttr("qb:id");
		// A group line is addressed by the id of the item it holds. The UPDATE with the Parts
		// item's id turns the quantities [2, 3] into [2, 5].
		RSBItem updated = call("qbUpdateItem", "id", id, "description", "Big kit", "item_behavior#", "UPDATE",
				"lineitemid#", partsId, "lineitemquantity#", "5").get(0);
		assertEquals("Big kit", updated.getAttr("qb:description"));
		assertEquals(List.of("2", "5"), values(updated, "qb:lineitemquantity"));
		updated = call("qbUpdateItem", "id", id, "item_behavior#", "DELETE", "lineitemid#", labor.getAttr("qb:id"))
				.get(0);
		assertEquals(List.of("Parts"), values(updated, "qb:lineitemname"));
		// The ADD has an empty id and takes its item from the name. In the same request the DELETE
		// removes Parts, which leaves Labor alone.
		updated = call("qbUpdateItem", "id", id, "item_behavior#", "ADD", "lineitemid#", "", "lineitemname#", "Labor",
				"item_behavior#", "DELETE", "lineitemid#", partsId).get(0);
		assertEquals(List.of("Labor"), values(updated, "qb:lineitemname"));

		List<RSBItem> found = call("qbSearchItem", "name", "Ki", "namematchtype", "STARTSWITH", "type", "group",
				"connectionguid", "i1");
		assertEquals(List.of(id), found.stream().map(i -> i.getAttr("qb:id")).toList());
		assertEquals("true", call("qbDeleteItem", "id", id).get(0).getAttr("qb:success"));
		assertTrue(call("qbGetItem", "id", id).isEmpty());
	}

	@Test
	void discountAndFixedAssetItems() throws Exception {
		RSBItem discount = call("qbAddItem", "name", "Promo", "type", "discount", "description", "Ten off", "price", "2.00",
				"account", "Fees").get(0);
		assertEquals("2.00", discount.getAttr("qb:price"));
		// A fixed asset item takes its purchase fields on add. The update below sets its sale
		// fields, and each value must read back as it was sent.
		String van = call("qbAddItem", "name", "Van", "type", "fixedasset", "assetacquiredas", "New", "purchasedescription",
				"A van", "purchasedate", "2026-01-02", "purchasecost", "9000", "vendororpayeename", "Acme", "assetaccount",
				"Vehicles").get(0).getAttr("qb:id");
		RSBItem sold = call("qbUpdateItem", "id", van, "description", "Sold", "price", "5000", "datesold", "2026-12-01",
				"salesexpense", "100").get(0);
		assertEquals(List.of("Sold", "5000", "2026-12-01", "100"), List.of(sold.getAttr("qb:description"),
				sold.getAttr("qb:price"), sold.getAttr("qb:datesold"), sold.getAttr("qb:salesexpense")));
	}

	@Test
	void newPriceAloneKeepsTheOtherSalesFields() throws Exception {
		String service = call("qbAddItem", "name", "Advice", "type", "service", "description", "Talk", "price", "20",
				"account", "Fees").get(0).getAttr("qb:id");
		String bolt = call("qbAddItem", "name", "Bolt", "type", "noninventory", "description", "Steel", "price", "2",
				"purchasecost", "1", "account", "Fees").get(0).getAttr("qb:id");
		// For both a service item and a non-inventory item, sending the price alone must keep the
		// account and a non-empty description. The get after the loop checks that the purchase
		// cost was kept too.
		for (String id : List.of(service, bolt)) {
			RSBItem updated = call("qbUpdateItem", "id", id, "price", "30").get(0);
			assertEquals(List.of("30", "Fees"), List.of(updated.getAttr("qb:price"), updated.getAttr("qb:account")));
			assertNotEquals("", updated.getAttr("qb:description"));
		}
		assertEquals("1", call("qbGetItem", "id", bolt).get(0).getAttr("qb:purchasecost"));
	}

	@Test
	void totalBalanceSearchGivesThatBalanceAlone() throws Exception {
		// The customers are added with the generic qbAdd, whose property# names select the fields,
		// so each gets an open balance. The search for 40 must not return the customer owing 25.
		for (String[] customer : new String[][] { { "Owes", "40" }, { "Owes less", "25" } })
			call("qbAdd", "objectname", "Customer", "property#", "CustomerRet_Name", "propertyvalue#", customer[0],
					"property#", "CustomerRet_OpenBalance", "propertyvalue#", customer[1]);
		List<RSBItem> found = call("qbSearchCustomer", "totalbalance", "40", "connectionguid", "b1");
		assertEquals(List.of("Owes"), found.stream().map(i -> i.getAttr("qb:name")).toList());
	}

	@Test
	void writeToFileSendsNothing(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("rq.xml");
		// With writetofile, the request XML goes to the file. The following get finds no such
		// customer, so nothing reached the server.
		call("qbAddCustomer", "name", "Filed", "writetofile", file.toString());
		assertTrue(Files.readString(file).contains("<CustomerAdd><Name>Filed</Name>"), Files.readString(file));
		assertTrue(call("qbGetCustomer", "name", "Filed").isEmpty());
	}
}
