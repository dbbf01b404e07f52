/*
 * Maps a credit-card credit transaction between the request's named inputs and a CreditCardCredit
 * object, and pushes the object's fields back out as result rows. getData copies header inputs,
 * then hands off to getLineItems and getExpenseItems. Those either rebuild the line lists from
 * scratch (job type 0, logged as an add) or edit the existing lists row by row under an ADD,
 * UPDATE or DELETE behavior (job type 1, logged as an update). pushCCCredit later reads the same
 * object to emit either one row per transaction or one row per item or expense line. The schema
 * strings and input-info methods describe the names these methods read and write, so a renamed
 * input must change in both places.
 */
package belvomex.qbops;

import quickbookscore.BillableStatus;
import TalraVik.CreditCardCredit;
import TalraVik.CommonUtils;
import quickbookscore.LineGroup;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

public class CCCreditBase extends QBBase {

	/**
	 * Output names ending in # are per-line values with one entry per item line, and itemcount
	 * tells how many there are; the names match the keys pushItemLines sets, so a new item output
	 * needs an entry here and a setOutput call there.
	 */
	public static final String itemOutputSchema = "<output name=itemcount                      desc='The count of line items.'/>"
			+ "<output name=itemname#                      desc='The item name.'/>"
			+ "<output name=itemid#                        desc='The item id.'/>"
			+ "<output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/>"
			+ "<output name=itemgroupid#                   desc='Item group name. Reference to a group of line items this item is part of.'/>"
			+ "<output name=itemdescription#               desc='A description of the item.'/>"
			+ "<output name=itemquantity#                  desc='The quantity of items or item group.'/>"
			+ "<output name=itemtaxcode#                   desc='Sales tax information for this item.'/>"
			+ "<output name=itemtaxcodeid#                 desc='Sales tax information for this item.'/>"
			+ "<output name=itemamount#                    desc='Total amount for this item.'/>"
			+ "<output name=itemunitofmeasure#             desc='Unit of measure describing the Quantity.'/>"
			+ "<output name=itemoverrideaccount#           desc='An account which will override the default account for the line item.' />"
			+ "<output name=itemoverrideaccountid#         desc='An account which will override the default account for the line item.' />"
			+ "<output name=itemcost#                      desc='Unit cost for item.'/>"
			+ "<output name=itemcustomer#                  desc='The name of the customer who ordered the item.'/>"
			+ "<output name=itemcustomerid#                desc='The unique id of the customer who ordered the item..'/>"
			+ "<output name=itemclass#                     desc='The class name of the item.'/>"
			+ "<output name=itemclassid#                   desc='The class name of the item.'/>"
			+ "<output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/>"
			+ "<output name=itembillablestatus#            desc='Billing status of this item.'/>";

	/**
	 * Same pattern for expense lines, matched by the keys pushExpenseLines sets and by the
	 * expenseitemcount that pushTransaction sets.
	 */
	public static final String expenseOutputSchema = "<output name=expenseitemcount     \t         desc='The count of expense lines.'/>"
			+ "<output name=expensememo#                   desc='A memo for this expense line.'/> "
			+ "<output name=expenseaccount#                desc='The account that this expense is being charged to.'/> "
			+ "<output name=expenseaccountid#              desc='The account that this expense is being charged to.'/> "
			+ "<output name=expenseamount#                 desc='The total amount of this expense line.'/> "
			+ "<output name=expensebillablestatus#         desc='The billing status of this expense line.'/> "
			+ "<output name=expensecustomer#               desc='The customer associated with this expense line.'/> "
			+ "<output name=expensecustomerid#             desc='The unique id of the customer associated with this expense line.'/> "
			+ "<output name=expenseclass#                  desc='The class name of this expense.'/> "
			+ "<output name=expenseclassid#                desc='The class name of this expense.'/> "
			+ "<output name=expensetaxcode#                desc='Sales tax information for this item.'/> "
			+ "<output name=expensetaxcodeid#              desc='Sales tax information for this item.'/> "
			+ "<output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> ";

	/**
	 * Full output description: the header fields set by pushTransaction, then the custom field
	 * spec and both line schemas, so one string covers every output shape pushCCCredit can
	 * produce.
	 */
	public static final String ccCreditOutputSchema = "<output name=id           \t\t            desc='The refId of the record.'/>"
			+ "<output name=accountid                   desc='The account id, reference to the bank or credit card company.'/>"
			+ "<output name=accountname                 desc='The account name, reference to the bank or credit card company.'/>"
			+ "<output name=memo                        desc='Memo to appear on internal reports only.'/>"
			+ "<output name=payeeid                     desc='The payee id, reference to entity from whom merchandise was purchased.'/>"
			+ "<output name=payeename                   desc='The payee name, reference to entity from whom merchandise was purchased.'/>"
			+ "<output name=referencenumber             desc='Reference number for the transaction.'/>"
			+ "<output name=date                        desc='Date of transaction.'/>"
			+ "<output name=amount                      desc='The amount of transaction.'/>"
			+ "<output name=istaxincluded               desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
			+ "<output name=exchangerate                desc='Exchange Rate is the market price for which this currency can be exchanged for the currency used by the QuickBooks company file as the &apos;home&apos; currency.'/>"
			+ "<output name=timemodified                desc='When the transaction was modified.'/>"
			+ "<output name=timecreated                 desc='When the transaction was created.'/>"
			+ customFieldOutputSpec
			+ expenseOutputSchema 
			+ itemOutputSchema;			

	/**
	 * Item inputs, indexed by row through the # suffix; itemlineid# and item_behavior# are listed
	 * only when getJobType() is 1, matching getLineItems, which takes its update row count from
	 * item_behavior and requires a behavior on every row in that mode.
	 */
	protected String getInItemLineInfo() {
		return "<input name=itemname#     \t\t\t\t    desc='The name of the kind of item.' />"
				+ "<input name=itemid#     \t\t\t\t            desc='The id of the kind of item.' />"
				+ "<input name=itemgroup#     \t\t\t\t        desc='The name of the group of line items.' />"
				+ "<input name=itemgroupid#     \t\t\t\t      desc='The id of the group of line items.' />"
				+ "<input name=itemdescription#     \t\t\t\t  desc='A description of the item.' />"								
				+ "<input name=itemquantity#     \t\t\t\t      desc='The quantity of items or item group.' />"				
				+ "<input name=itemtaxcode#     \t\t\t    \t  desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />"
				+ "<input name=itemtaxcodeid#     \t\t\t\t    desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />"
				+ "<input name=itemamount#     \t\t\t\t        desc='The total amount of this item.' />"
				+ "<input name=itemunitofmeasure#     \t\t\t\tdesc='Unit of measure describing the Quantity. This requires QBXML Version 7.0 or higher.' />"
				+ "<input name=itemoverrideaccount#     \t\t\tdesc='An account which will override the default account for the line item.' />"
				+ "<input name=itemoverrideaccountid#     \t\tdesc='An account which will override the default account for the line item.' />"
				+ "<input name=itemcost#     \t\t\t\t          desc='Unit cost for an item.' />"
				+ "<input name=itemcustomer#     \t\t\t\t      desc='The name of the customer who ordered the item. ' />"
				+ "<input name=itemcustomerid#     \t\t\t\t    desc='The unique id of the customer who ordered the item. ' />"
				+ "<input name=itemclass#     \t\t\t\t        desc='The class of item.' />"
				+ "<input name=itemclassid#     \t\t\t\t      desc='Unique id for the class of item.' />"				
				+ (getJobType() == 1 ? "<input name=itemlineid#     desc='The line id of the item. This lineId used to update this item.' />" : "")
				+ (getJobType() == 1 ? "<input name=item_behavior#   desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "")
				+ "<input name=itembillablestatus#     \t\t\t\tdesc='Billing status of this item.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />";
	}
	
	/**
	 * Expense inputs; expensebehavior# appears only when getJobType() is 1, because
	 * getExpenseItems counts update rows by that input and rejects rows without it.
	 */
	protected String getInExpenseLineInfo() {
		return "<input name=expenseaccount#            desc='The account that this expense is being charged to.'/>"
				+ "<input name=expenseaccountid#               desc='The account that this expense is being charged to.'/>"
				+ "<input name=expensememo#                    desc='A memo for this expense line.'/>"				
				+ "<input name=expenseamount#     \t           desc='The total amount of this expense line.' />"
				+ "<input name=expensebillablestatus#     \t\t desc='The billing status of this expense line. '  values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />"
				+ "<input name=expensecustomer#     \t\t\t\t   desc='The customer associated with this expense line.' />"
				+ "<input name=expensecustomerid#     \t\t\t\t desc='The unique id of the customer associated with this expense line.' />"
				+ "<input name=expenseclass#     \t\t\t\t       desc='The class name of this expense. ' />"
				+ "<input name=expenseclassid#     \t\t\t\t     desc='The class name of this expense. ' />"
				+ "<input name=expensetaxcode#     \t\t\t\t     desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />"
				+ "<input name=expensetaxcodeid#     \t\t\t\t   desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />"
				+ (getJobType() == 1 ? "<input name=expensebehavior#  desc='The behavior for the expense. This is required for updating expenses. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "")
				+ "<input name=expenselineid#                  desc='The line id of this item. The lineId can be used to update this item.'/> ";
	
	}

	/**
	 * Header inputs followed by the custom field, expense and item specs; the line specs come from
	 * method calls, so they reflect the job type at the time this is called.
	 */
	protected String getInCCCreditInfo() {
		return "<input name=accountid             desc='The account id, reference to the bank or credit card company.'/>"
				+ "<input name=accountname                desc='The account name, reference to the bank or credit card company.'/>"
				+ "<input name=memo                       desc='Memo to appear on internal reports only.'/>"
				+ "<input name=payeeid                    desc='The payee id, reference to entity from whom merchandise was purchased.'/>"
				+ "<input name=payeename                  desc='The payee name, reference to entity from whom merchandise was purchased.'/>"
				+ "<input name=referencenumber            desc='Reference number for the transaction.'/>"
				+ "<input name=date                       desc='The date of the transaction. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.' />"
				+ "<input name=exchangerate               desc='Exchange Rate is the market price for which this currency can be exchanged for the currency used by the QuickBooks company file as the &apos;home&apos; currency.'/>"
				+ "<input name=istaxincluded              desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
				+ customFieldInputSpec + getInExpenseLineInfo() + getInItemLineInfo(); 
	}
	
	/**
	 * Fills ccCredit from the request. Each header input is copied only when check accepts it, so
	 * an absent value leaves whatever the object already holds, which matters in update mode where
	 * ccCredit starts out as the existing transaction.
	 */
	protected void getData(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		String accountId = context.getInput("accountid");
		if (check(accountId)) {
			ccCredit.setAccountId(accountId);
		}

		String accountName = context.getInput("accountname");
		if (check(accountName)) {
			ccCredit.setAccountName(accountName);
		}

		String memo = context.getInput("memo");
		if (check(memo)) {
			ccCredit.setMemo(memo);
		}

		String payeeId = context.getInput("payeeid");
		if (check(payeeId)) {
			ccCredit.setPayeeId(payeeId);
		}

		String payeeName = context.getInput("payeename");
		if (check(payeeName)) {
			ccCredit.setPayeeName(payeeName);
		}

		String referenceNumber = context.getInput("referencenumber");
		if (check(referenceNumber)) {
			ccCredit.setReferenceNumber(referenceNumber);
		}

		String date = context.getInput("date");
		if (check(date)) {
			ccCredit.setDate(normalizeDate(date));
		}
		
		// Tax totals, exchange rate and the tax-included flag have no typed setters here and are
		// passed through extra as Name=value pairs.
		String tax1Total = context.getInput("tax1total");
		if (check(tax1Total)) {
			ccCredit.extra("Tax1Total=" + tax1Total);
		}
		
		String tax2Total = context.getInput("tax2total");
		if (check(tax2Total)) {
			ccCredit.extra("Tax2Total=" + tax2Total);
		}
		
		String exchangeRate = context.getInput("exchangerate");
		if (check(exchangeRate)) {
			ccCredit.extra("ExchangeRate=" + exchangeRate);
		}

		// The raw input is turned into boolean text by CommonUtils, with false as the default.
		String isTaxIncluded = context.getInput("istaxincluded");
		if (check(isTaxIncluded)) {
			ccCredit.extra("IsTaxIncluded=" + CommonUtils.toBooleanText(isTaxIncluded, false));
		}						

		// Items are applied before expenses, and both must run before the empty-transaction check
		// below, which reads the final counts.
		getLineItems(context, ccCredit);
		getExpenseItems(context, ccCredit);

		// In update mode a transaction left with no items and no expenses after all behaviors are
		// applied is refused, so removing every line must be done by deleting the transaction
		// itself; for example one item, no expenses and a single DELETE item row ends in this
		// exception.
		if (getJobType() == 1) {
			if (ccCredit.getExpenseCount() == 0 && ccCredit.getItemCount() == 0) {
				throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete "
						+ "the transaction, perform a delete using the Transaction Id.");
			}
		}
	}	

	/**
	 * Applies item rows to ccCredit. In add mode the item list is cleared and every row appends a
	 * new line. In update mode each row names a behavior: ADD appends, while UPDATE and DELETE
	 * locate an existing line by itemlineid. A row is skipped entirely when updateGroup returns
	 * true for it, and groups collected in newLineItems get their aggregates written back after
	 * the loop.
	 */
	private void getLineItems(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		String[] oldRows = null;
		// Raw Vector holding LineGroup objects; entries are cast back to LineGroup when read after
		// the row loop.
		Vector newLineItems = new Vector();
		int rows = 0;
		if (getJobType() == 1) {
			// oldRows holds the line ids as they were before any input row is applied. A named line
			// must be found in it, its index is then looked up in the live list, and the
			// deleteabsentlines step compares against it.
			oldRows = new String[ccCredit.getItemCount()];

			for (int i = 0; i < ccCredit.getItemCount(); i++) {
				oldRows[i] = ccCredit.getItemLineId(i);
				// Existing item groups are tracked separately so their lines can be updated afterwards.
				if (!CommonUtils.isBlank(ccCredit.getItemGroupId(i))) {
					LineGroup il = new LineGroup();
					il.setLineType(0);
					il.setOwnerId(ccCredit.getOwnerId());
					il.setKey(ccCredit.getItemKey(i));
					newLineItems.add(il);
				}
			}
			// The update row count is the number of item_behavior values, so values of other item
			// inputs beyond that count are not read.
			rows = context.getInputCount("item_behavior");
		} else if (getJobType() == 0) {
			// Add mode takes the row count as the largest value count across all item* inputs; for
			// example three itemname values and two itemamount values give rows = 3, so a row is
			// built for every index any item input reaches.
			RSBItem inputItem = context.getInputItem();
			String[] inputs = inputItem.listAttrs("item*");
			rows = 0;
			for (int j = 0; j < inputs.length; j++) {
				if (inputItem.getAttrCount(inputs[j]) > rows) {
					rows = inputItem.getAttrCount(inputs[j]);
				}
			}
			// Clearing first makes index i of the loop equal the position of the line that addItem
			// appends for row i.
			ccCredit.clearItems();
		}

		// Comma-terminated list of every line id this call names, read by the deleteabsentlines
		// step; existing group keys are appended to it after the loop.
		String lineIds = "";
		for (int i = 0; i < rows; i++) {
			String itemLineId = context.getInput("itemlineid", i);			
			String itemName = context.getInput("itemname", i);
			String itemId = context.getInput("itemid", i);
			String itemDescription = context.getInput("itemdescription", i);
			String itemQuantity = context.getInput("itemquantity", i);
			String itemUnitOfMeasure = context.getInput("itemunitofmeasure", i);
			String itemCost = context.getInput("itemcost", i);
			String itemAmount = context.getInput("itemamount", i);
			String itemCustomer = context.getInput("itemcustomer", i);
			String itemCustomerId = context.getInput("itemcustomerid", i);
			String itemClass = context.getInput("itemclass", i);
			String itemClassId = context.getInput("itemclassid", i);
			String itemTaxCode = context.getInput("itemtaxcode", i);
			String itemTaxCodeId = context.getInput("itemtaxcodeid", i);			
			String itemBillableStatus = context.getInput("itembillablestatus", i);
			String itemOverrideAccount = context.getInput("itemoverrideaccount", i);
			String itemOverrideAccountId = context.getInput("itemoverrideaccountid", i);
			String itemGroup = context.getInput("itemgroup", i);
			String itemGroupId = context.getInput("itemgroupid", i);
			String indexValue = context.getInput("item_behavior", i);
			
			// index starts as the row number, which is right in add mode; update mode overwrites
			// it with the located or appended position.
			int index = i;
			if (getJobType() == 1) {
				if (CommonUtils.isBlank(indexValue)) {
					throw new QbException("The item_behavior must be specified for Update items.");
				}

				// Any row naming a group or a line id is first offered to updateGroup with line
				// type 0; if that returns true, none of the code below runs for the row.
				if (!CommonUtils.isBlank(itemGroup) || !CommonUtils.isBlank(itemGroupId) || !CommonUtils.isBlank(itemLineId)) {
					if (updateGroup(newLineItems, 0, context, i)) {
						continue;
					}
				}
			
				// Anything other than ADD needs an existing line id; the behavior is upper-cased
				// before comparing, so "update" and "Update" are treated alike.
				if (!indexValue.toUpperCase().equals("ADD")) {
					if (CommonUtils.isBlank(itemLineId)) {
						throw new QbException("The itemlineid must be specified " + "for update or delete line items.");
					}
					// Recorded before the lookup, so a line that an earlier row in this call
					// removed still counts as named and is not looked for again by
					// deleteabsentlines.
					lineIds += itemLineId + ","; 

					int j;
					// Two lookups are needed: oldRows proves the id existed before this call, and
					// the live list gives its current index, which earlier DELETE rows may have
					// shifted. Example: old ids A, B, C; row 0 deletes A; row 1 updates C, found
					// in oldRows at 2 but now at live index 1.
					for (j = 0; j < oldRows.length; j++) {
						if (oldRows[j].equals(itemLineId)) {
							index = -1;
							for (int k = 0; k < ccCredit.getItemCount(); k++) {
								if (itemLineId.equals(ccCredit.getItemLineId(k))) {
									index = k;
									break;
								}
							}
							break;
						}
					}

					// j reaching the end means the id was never a line; index -1 means it was, but
					// an earlier row in this call already removed it.
					if (j == oldRows.length || index < 0) {
						throw new QbException("The line item of lineid " + itemLineId + " can not be found.");
					}
				} else {
					// A new line gets -1 as its row id and is appended at the current end, so
					// index is the count read before addItem.
					itemLineId = "-1";
					index = ccCredit.getItemCount();
					ccCredit.addItem();					
				}

				// DELETE removes the located line and skips every field update; it also shifts the
				// live positions of later lines, which is why the lookup above runs per row.
				if (indexValue.toUpperCase().equals("DELETE")) {
					ccCredit.removeItem(index);
					continue;
				} else if (indexValue.toUpperCase().equals("UPDATE")) {
					// For UPDATE, group and item references missing from the input (null, not
					// blank) are taken from the existing line, so the group-or-item choice below
					// sees the current kind of line; a blank string is kept as given.
					if (itemGroup == null) {
						itemGroup = ccCredit.getItemGroup(index);
					}

					if (itemGroupId == null) {
						itemGroupId = ccCredit.getItemGroupId(index);
					}

					if (itemName == null) {
						itemName = ccCredit.getItemName(index);
					}
					
					if (itemId == null) {
						itemId = ccCredit.getItemId(index);
					}
				}
				// Stamps the row id on the line: the original id for an existing line, -1 for one
				// just added.
				ccCredit.setItemRowId(index, itemLineId);
			} else if (getJobType() == 0) {
				// Add mode appends a line, whose position equals i because the list was cleared
				// first.
				ccCredit.addItem();
			}
			
			// A group reference, by name or id, takes precedence over an item reference; when
			// neither is given isGroup stays false and the row is treated as a plain item.
			boolean isGroup = false;
			if (!CommonUtils.isBlank(itemGroup) || !CommonUtils.isBlank(itemGroupId)) {
				isGroup = true;
			} else if (!CommonUtils.isBlank(itemName) || !CommonUtils.isBlank(itemId)) {
				isGroup = false;
			}
			
			// Quantity and unit of measure apply to groups and plain items alike; the remaining
			// fields are split by kind below.
			if (!CommonUtils.isBlank(itemQuantity)) {
				ccCredit.setItemQuantity(index, itemQuantity);
			}

			if (check(itemUnitOfMeasure)) {
				ccCredit.setItemUnitOfMeasure(index, itemUnitOfMeasure);
			}

			// A group row sets only its group reference; description, cost, amount, customer,
			// class, tax, billable status and override account inputs on that row are not applied.
			if (isGroup) {
				if (!CommonUtils.isBlank(itemGroup)) {
					ccCredit.setItemGroup(index, itemGroup);
				}
				if (!CommonUtils.isBlank(itemGroupId)) {
					ccCredit.setItemGroupId(index, itemGroupId);
				}
			} else {

				if (!CommonUtils.isBlank(itemName)) {
					ccCredit.setItemName(index, itemName);
				}

				if (!CommonUtils.isBlank(itemId)) {
					ccCredit.setItemId(index, itemId);
				}

				if (check(itemDescription)) {
					ccCredit.setItemDescription(index, itemDescription);
				}													

				if (!CommonUtils.isBlank(itemCost)) {
					ccCredit.setItemCost(index, itemCost);
				}

				if (!CommonUtils.isBlank(itemAmount)) {
					ccCredit.setItemAmount(index, itemAmount);
				}

				if (check(itemCustomer)) {
					ccCredit.setItemCustomer(index, itemCustomer);
				}

				if (check(itemCustomerId)) {
					ccCredit.setItemCustomerId(index, itemCustomerId);
				}

				if (check(itemClass)) {
					ccCredit.setItemClass(index, itemClass);
				}

				if (check(itemClassId)) {
					ccCredit.setItemClassId(index, itemClassId);
				}

				if (check(itemTaxCode)) {
					ccCredit.setItemTaxCode(index, itemTaxCode);
				}

				if (check(itemTaxCodeId)) {
					ccCredit.setItemTaxCodeId(index, itemTaxCodeId);
				}
				
				// Billable status text goes through BillableStatus.convert before it is stored;
				// the input spec lists EMPTY, BILLABLE, NOTBILLABLE and HASBEENBILLED as its
				// values.
				if (!CommonUtils.isBlank(itemBillableStatus)) {
					ccCredit.setItemBillableStatus(index, BillableStatus.convert(itemBillableStatus));
				}					

				if (check(itemOverrideAccount)) {
					ccCredit.setItemOverrideAccount(index, itemOverrideAccount);
				}

				if (check(itemOverrideAccountId)) {
					ccCredit.setItemOverrideAccountId(index, itemOverrideAccountId);
				}
			}

			// Recalculate the amount from cost and quantity when an update gives no amount.
			if (getJobType() == 1 && indexValue.toUpperCase().equals("UPDATE") && CommonUtils.isBlank(itemAmount)) {
				// Uses the stored cost and quantity, which already include any values this row
				// set; for example cost 2.5 and quantity 4 give an amount of 10. The amount is
				// written only when both parsed values are zero or more.
				double curItemAmount = 0;
				double itemCostd = 0;
				itemCostd = toDouble(ccCredit.getItemCost(index));
				double itemQuantityd = toDouble(ccCredit.getItemQuantity(index));
				if (itemCostd >= 0 && itemQuantityd >= 0) {
					ccCredit.setItemAmount(index, toString(itemCostd * itemQuantityd));
				}
			}
		}

		// Writes back the aggregates of groups gathered in newLineItems; count is read before any
		// addItem in the same pass, so for a key of -1 the appended line sits exactly at index
		// count.
		if (getJobType() == 1) {
			for (int j = 0; j < newLineItems.size(); j++) {
				int count = ccCredit.getItemCount();
				LineGroup il = (LineGroup) newLineItems.get(j);
				String key = il.getKey();

				// An existing group key is added to lineIds so deleteabsentlines keeps that line,
				// then its aggregate is set on the live line with that id, if one is still there.
				if (!key.equals("-1")) {
					lineIds += key + ",";
					for (int i = 0; i < count; i++) {
						if (key.equals(ccCredit.getItemLineId(i))) {
							ccCredit.setItemAggregate(i, il.getAggregate());
							break;
						}
					}
				} else {
					ccCredit.addItem();
					ccCredit.setItemAggregate(count, il.getAggregate());
				}
			}
			
			// Original lines named by no row are removed only when the deleteabsentlines input,
			// lower-cased, contains creditcardcreditlineitems.
			if (getJobType() == 1 && !CommonUtils.isBlank(context.getInput("deleteabsentlines")) 
					&& (context.getInput("deleteabsentlines").toLowerCase().contains("creditcardcreditlineitems"))) {
				for (int i = 0; i < oldRows.length; i++) { 
					String oldLineId = oldRows[i];
					
					if (("," + lineIds).indexOf("," + oldLineId + ",") == -1) {
						// The removal looks the id up in the live list, since earlier removals
						// shift positions; an id no longer present is passed over.
						for (int j = 0; j < ccCredit.getItemCount(); j++) {
							if (oldLineId.equals(ccCredit.getItemLineId(j))) {
								ccCredit.removeItem(j);
								break;
							}
						}						
					}
				}				
			}	
			
			// When rows were given but no item lines remain, the object is told through extra to
			// clear its item lines.
			if (rows > 0 && ccCredit.getItemCount() == 0) {
				ccCredit.extra("ClearItemLinesFlag=True");
			}
		}
	}

	/**
	 * Same shape as getLineItems for expense lines, without group handling: add mode clears the
	 * list and appends one expense per row, while update mode applies ADD, UPDATE or DELETE per
	 * row keyed by expenselineid. Unlike items, nothing is copied from the existing line and no
	 * amount is recalculated.
	 */
	private void getExpenseItems(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		String[] oldRows = null;
		int rows = 0;
		if (getJobType() == 1) {
			// Snapshot of expense line ids taken before any row is applied, used to prove a named
			// id existed and by the deleteabsentlines step.
			oldRows = new String[ccCredit.getExpenseCount()];

			for (int i = 0; i < ccCredit.getExpenseCount(); i++) {
				oldRows[i] = ccCredit.getExpenseLineId(i);
			}
			// The update row count equals the number of expensebehavior values.
			rows = context.getInputCount("expensebehavior");
		} else if (getJobType() == 0) {
			// Add mode takes the row count as the largest value count across all expense* inputs,
			// as for items.
			RSBItem inputItem = context.getInputItem();
			String[] inputs = inputItem.listAttrs("expense*");
			rows = 0;
			for (int j = 0; j < inputs.length; j++) {
				if (inputItem.getAttrCount(inputs[j]) > rows) {
					rows = inputItem.getAttrCount(inputs[j]);
				}
			}
			ccCredit.clearExpenses();
		}

		String lineIds = "";
		for (int i = 0; i < rows; i++) {
			String expenseAccount = context.getInput("expenseaccount", i);
			String expenseAccountId = context.getInput("expenseaccountid", i);
			String expenseMemo = context.getInput("expensememo", i);			
			String expenseAmount = context.getInput("expenseamount", i);
			String expenseBillableStatus = context.getInput("expensebillablestatus", i);
			String expenseCustomer = context.getInput("expensecustomer", i);
			String expenseCustomerId = context.getInput("expensecustomerid", i);
			String expenseClass = context.getInput("expenseclass", i);
			String expenseClassId = context.getInput("expenseclassid", i);
			String expenseTaxCode = context.getInput("expensetaxcode", i);
			String expenseTaxCodeId = context.getInput("expensetaxcodeid", i);
			String expenseLineId = context.getInput("expenselineid", i);
			String indexValue = context.getInput("expensebehavior", i);
			int index = i;

			if (getJobType() == 1) {
				if (CommonUtils.isBlank(indexValue)) {
					throw new QbException("The expensebehavior must be specified for Update items.");
				}

				if (!indexValue.toUpperCase().equals("ADD")) {
					if (CommonUtils.isBlank(expenseLineId)) {
						throw new QbException("The expenselineid must be specified " + "for update or delete line items.");
					}
					// Recorded before the lookup, so every named line is kept out of the
					// deleteabsentlines removal.
					lineIds += expenseLineId + ",";

					int j;
					// Same two-step lookup as for items: existence in the snapshot, then the
					// current index in the live list, which earlier DELETE rows may have shifted.
					for (j = 0; j < oldRows.length; j++) {
						if (oldRows[j].equals(expenseLineId)) {
							index = -1;
							for (int k = 0; k < ccCredit.getExpenseCount(); k++) {
								if (expenseLineId.equals(ccCredit.getExpenseLineId(k))) {
									index = k;
									break;
								}
							}
							break;
						}
					}

					// Raised when the id was never an expense line or was removed by an earlier
					// row in this call.
					if (j == oldRows.length || index < 0) {
						throw new QbException("The expense item of lineid " + expenseLineId + " can not be found.");
					}
				} else {
					// ADD appends an expense at the current end and marks it with -1.
					expenseLineId = "-1";
					index = ccCredit.getExpenseCount();
					ccCredit.addExpense();
				}
				// Any behavior other than DELETE goes on to the field updates; a value other than
				// ADD, UPDATE or DELETE is handled like UPDATE, since it has already passed the
				// line id lookup.
				if (indexValue.toUpperCase().equals("DELETE")) {
					ccCredit.removeExpense(index);
					continue;
				} else {
					// Sets the line id: unchanged for an existing line, -1 for one just added.
					ccCredit.setExpenseLineId(index, expenseLineId);
				}
			} else if (getJobType() == 0) {
				// Add mode appends an expense, whose position equals i because the list was
				// cleared first.
				ccCredit.addExpense();
			}

			// Account and amount are applied when not blank; memo, customer, class and tax fields
			// go through check instead.
			if (!CommonUtils.isBlank(expenseAccount)) {
				ccCredit.setExpenseAccount(index, expenseAccount);
			}

			if (!CommonUtils.isBlank(expenseAccountId)) {
				ccCredit.setExpenseAccountId(index, expenseAccountId);
			}

			if (check(expenseMemo)) {
				ccCredit.setExpenseMemo(index, expenseMemo);
			}
			
			if (!CommonUtils.isBlank(expenseAmount)) {
				ccCredit.setExpenseAmount(index, expenseAmount);
			}

			if (!CommonUtils.isBlank(expenseBillableStatus)) {
				ccCredit.setExpenseBillableStatus(index, BillableStatus.convert(expenseBillableStatus));
			}

			if (check(expenseCustomer)) {
				ccCredit.setExpenseCustomer(index, expenseCustomer);
			}

			if (check(expenseCustomerId)) {
				ccCredit.setExpenseCustomerId(index, expenseCustomerId);
			}

			if (check(expenseClass)) {
				ccCredit.setExpenseClass(index, expenseClass);
			}
			
			if (check(expenseClassId)) {
				ccCredit.setExpenseClassId(index, expenseClassId);
			}

			if (check(expenseTaxCode)) {
				ccCredit.setExpenseTaxCode(index, expenseTaxCode);
			}

			if (check(expenseTaxCodeId)) {
				ccCredit.setExpenseTaxCodeId(index, expenseTaxCodeId);
			}
		}

		// Removes original expense lines named by no row, only when deleteabsentlines mentions
		// creditcardcreditexpenseitems; the comma-wrapped match works as for items, so ",5,7,"
		// does not contain ",57,".
		if (getJobType() == 1 && !CommonUtils.isBlank(context.getInput("deleteabsentlines")) 
				&& (context.getInput("deleteabsentlines").toLowerCase().contains("creditcardcreditexpenseitems"))) {
			for (int i = 0; i < oldRows.length; i++) {
				String oldLineId = oldRows[i];
				
				if (("," + lineIds).indexOf("," + oldLineId + ",") == -1) {
					for (int j = 0; j < ccCredit.getExpenseCount(); j++) {
						if (oldLineId.equals(ccCredit.getExpenseLineId(j))) {
							ccCredit.removeExpense(j);
							break;
						}
					}						
				}
			}				
		}	
		
		// Rows were given but no expense lines remain, so the object is told through extra to
		// clear its expense lines.
		if (getJobType() == 1 && rows > 0 && ccCredit.getExpenseCount() == 0) {
			ccCredit.extra("ClearExpenseLinesFlag=True");
		}
	}
	
	/**
	 * Reads customfield_name and customfield_value as pairs by row, with the row count taken from
	 * the names. Rows with a blank name are skipped, and a missing value is sent as an empty
	 * string.
	 */
	protected void updateCustomFields(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		int rows = context.getInputCount("customfield_name");
		boolean customFieldChange = false;

		// The custom field target is the transaction id; it is set when any name rows exist and
		// set again once at least one field has been added.
		if (rows > 0) {
			ccCredit.setCustomFieldTarget(ccCredit.getId());					
		}
		
		for (int i = 0; i < rows; i++) {
			String customFieldName = context.getInput("customfield_name", i);

			if (!CommonUtils.isBlank(customFieldName)) {
				String customFieldValue = context.getInput("customfield_value", i);
				ccCredit.addCustomField(customFieldName, customFieldValue != null ? customFieldValue : "");
				customFieldChange = true;
			}
		}

		if (customFieldChange) {
			ccCredit.setCustomFieldTarget(ccCredit.getId());
		}		
	}	
		
	/**
	 * Default entry point with an empty next condition, so rows@next is output as an empty string.
	 */
	protected void pushCCCredit(RSBContext context, CreditCardCredit ccCredit) throws RSBException {	
		pushCCCredit(context, ccCredit, "");
	}
	
	/**
	 * Logs the raw response, then picks the row shape from outputitem: lineitem pushes one row per
	 * item line and expenseitem one row per expense line, each repeating the header fields, while
	 * any other value pushes a single row with every line's fields set under the # names.
	 */
	protected void pushCCCredit(RSBContext context, CreditCardCredit ccCredit, String nextCondition) throws RSBException {
		logResponse(context, ccCredit);

		String outputItem = context.getInput("outputitem");
		if (!CommonUtils.isBlank(outputItem) && outputItem.equals("lineitem")) {
			pushItemLines(context, ccCredit, true, nextCondition);
		} else if (!CommonUtils.isBlank(outputItem) && outputItem.equals("expenseitem")) {
			pushExpenseLines(context, ccCredit, true, nextCondition);
		} else {
			// In the single-row shape the header and both line lists are set first, and pushItem
			// runs once at the end, after rows@next.
			pushTransaction(context, ccCredit);
			pushExpenseLines(context, ccCredit, false, nextCondition);
			pushItemLines(context, ccCredit, false, nextCondition);
			context.setOutput("rows@next", nextCondition);
			context.pushItem();
		}						
	}

	/**
	 * Sets the header outputs, both line counts and the custom fields, but does not push, so
	 * callers decide when the row is emitted. Date, time modified and time created are set only
	 * when not blank.
	 */
	private void pushTransaction(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		context.setOutput("id", ccCredit.getId());
		context.setOutput("accountid", ccCredit.getAccountId());
		context.setOutput("accountname", ccCredit.getAccountName());
		context.setOutput("memo", ccCredit.getMemo());
		context.setOutput("payeeid", ccCredit.getPayeeId());
		context.setOutput("payeename", ccCredit.getPayeeName());
		context.setOutput("referencenumber", ccCredit.getReferenceNumber());

		if (!CommonUtils.isBlank(ccCredit.getDate())) {
			context.setOutput("date", ccCredit.getDate());		
		}
		context.setOutput("amount", ccCredit.getAmount());
		// Read from extra by name, the same keys getData writes as Name=value pairs.
		context.setOutput("exchangerate", ccCredit.extra("ExchangeRate"));
		context.setOutput("istaxincluded", ccCredit.extra("IsTaxIncluded"));

		if (!CommonUtils.isBlank(ccCredit.extra("TimeModified"))) {
			context.setOutput("timemodified", ccCredit.extra("TimeModified"));
		}
		
		if (!CommonUtils.isBlank(ccCredit.extra("TimeCreated"))) {
			context.setOutput("timecreated", ccCredit.extra("TimeCreated"));
		}

		// These counts are of lines on the object; a group counts as one item even though
		// pushItemLines expands it into several rows.
		int count = ccCredit.getItemCount();
		context.setOutput("itemcount", "" + count);

		count = ccCredit.getExpenseCount();
		context.setOutput("expenseitemcount", "" + count);

		// Custom fields are parsed from the raw response text, not from fields of ccCredit.
		parseCustomField(context, ccCredit.getRawResponse());
	}

	/**
	 * Sets the expense outputs for each line. With alwaysTransaction each line becomes its own
	 * pushed row carrying the header fields; without it the values are only set, and the caller
	 * pushes once.
	 */
	private void pushExpenseLines(RSBContext context, CreditCardCredit ccCredit, boolean alwaysTransaction, String nextCondition) throws RSBException {
		for (int i = 0; i < ccCredit.getExpenseCount(); i++) {
			context.setOutput("expensememo#", ccCredit.getExpenseMemo(i));
			context.setOutput("expenseaccount#", ccCredit.getExpenseAccount(i));
			context.setOutput("expenseaccountid#", ccCredit.getExpenseAccountId(i));
			context.setOutput("expenseamount#", ccCredit.getExpenseAmount(i));
			context.setOutput("expensebillablestatus#", BillableStatus.convert(ccCredit.getExpenseBillableStatus(i)));
			context.setOutput("expensecustomer#", ccCredit.getExpenseCustomer(i));
			context.setOutput("expensecustomerid#", ccCredit.getExpenseCustomerId(i));
			context.setOutput("expenseclass#", ccCredit.getExpenseClass(i));
			context.setOutput("expenseclassid#", ccCredit.getExpenseClassId(i));
			context.setOutput("expensetaxcode#", ccCredit.getExpenseTaxCode(i));
			context.setOutput("expensetaxcodeid#", ccCredit.getExpenseTaxCodeId(i));
			context.setOutput("expenselineid#", ccCredit.getExpenseLineId(i));

			// pushTransaction runs after the line values are set, so each pushed row holds this
			// line plus the header.
			if (alwaysTransaction) {
				pushTransaction(context, ccCredit);				
				context.setOutput("rows@next", nextCondition);
				context.pushItem();
			}
		}		
	}

	/**
	 * Sets the item outputs for each line. A line with a group name gets the group's amount, and
	 * each member line then overwrites the item outputs while keeping the group's name and id.
	 */
	private void pushItemLines(RSBContext context, CreditCardCredit ccCredit, boolean alwaysTransaction, String nextCondition) throws RSBException {
		for (int i = 0; i < ccCredit.getItemCount(); i++) {
			context.setOutput("itemname#", ccCredit.getItemName(i));
			context.setOutput("itemid#", ccCredit.getItemId(i));
			context.setOutput("itemlineid#", ccCredit.getItemLineId(i));
			context.setOutput("itemgroup#", ccCredit.getItemGroup(i));
			context.setOutput("itemgroupid#", ccCredit.getItemGroupId(i));
			context.setOutput("itemdescription#", ccCredit.getItemDescription(i));
			context.setOutput("itemquantity#", ccCredit.getItemQuantity(i));
			context.setOutput("itemtaxcode#", ccCredit.getItemTaxCode(i));
			context.setOutput("itemtaxcodeid#", ccCredit.getItemTaxCodeId(i));
			context.setOutput("itemunitofmeasure#", ccCredit.getItemUnitOfMeasure(i));
			context.setOutput("itemoverrideaccount#", ccCredit.getItemOverrideAccount(i));
			context.setOutput("itemoverrideaccountid#", ccCredit.getItemOverrideAccountId(i));
			context.setOutput("itemcost#", ccCredit.getItemCost(i));
			context.setOutput("itemcustomer#", ccCredit.getItemCustomer(i));
			context.setOutput("itemcustomerid#", ccCredit.getItemCustomerId(i));
			context.setOutput("itemclass#", ccCredit.getItemClass(i));
			context.setOutput("itemclassid#", ccCredit.getItemClassId(i));
			context.setOutput("itembillablestatus#", BillableStatus.convert(ccCredit.getItemBillableStatus(i)));

			// An item group is expanded into its own lines after the group row.
			if (!CommonUtils.isBlank(ccCredit.getItemGroup(i))) {
				// Member lines are read through a LineGroup of line type 0 built from the
				// transaction's owner id and this line's item key, the same setup getLineItems
				// uses for existing groups.
				LineGroup il = new LineGroup();
				il.setLineType(0);
				il.setOwnerId(ccCredit.getOwnerId());
				il.setKey(ccCredit.getItemKey(i));
				// A group row takes its amount from the LineGroup rather than from ccCredit.
				context.setOutput("itemamount#", il.getAmount());
				// In per-line mode the group row itself is pushed before its members, so a group
				// with two lines yields three rows.
				if (alwaysTransaction) {
					pushTransaction(context, ccCredit);	
					context.setOutput("rows@next", nextCondition);
					context.pushItem();
				}				
				for (int j = 0; j < il.getItemCount(); j++) {
					context.setOutput("itemamount#", il.getItemAmount(j));					
					context.setOutput("itemname#", il.getItemName(j));
					context.setOutput("itemid#", il.getItemId(j));
					context.setOutput("itemlineid#", il.getItemLineId(j));
					context.setOutput("itemgroup#", il.getItemGroup());
					context.setOutput("itemgroupid#", il.getItemGroupId());
					context.setOutput("itemdescription#", il.getItemDescription(j));
					context.setOutput("itemquantity#", il.getItemQuantity(j));
					context.setOutput("itemtaxcode#", il.getItemTaxCode(j));
					context.setOutput("itemtaxcodeid#", il.getItemTaxCodeId(j));
					context.setOutput("itemunitofmeasure#", il.getItemUnitOfMeasure(j));
					context.setOutput("itemoverrideaccount#", il.getItemOverrideAccount(j));
					context.setOutput("itemoverrideaccountid#", il.getItemOverrideAccountId(j));
					context.setOutput("itemcost#", il.getItemCost(j));
					context.setOutput("itemcustomer#", il.getItemCustomer(j));
					context.setOutput("itemcustomerid#", il.getItemCustomerId(j));
					context.setOutput("itemclass#", il.getItemClass(j));
					context.setOutput("itemclassid#", il.getItemClassId(j));
					context.setOutput("itembillablestatus#", BillableStatus.convert(il.getItemBillableStatus(j)));
					
					if (alwaysTransaction) {
						pushTransaction(context, ccCredit);
						context.setOutput("rows@next", nextCondition);
						context.pushItem();
					}
				}
			} else {
				// A plain item row takes its amount straight from ccCredit.
				context.setOutput("itemamount#", ccCredit.getItemAmount(i));

				if (alwaysTransaction) {
					pushTransaction(context, ccCredit);
					context.setOutput("rows@next", nextCondition);
					context.pushItem();
				}
			}
		}		
	}

	/**
	 * Appends the outgoing request to the file named by the logfile input; with no logfile nothing
	 * is written. Each entry starts with a timestamp and a verbosity, separated by tabs, with
	 * verbosity "2" when none is given.
	 */
	protected void logRequest(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		String logFile = context.getInput("logfile");

		if (!CommonUtils.isBlank(logFile)) {
			String verbosity = context.getInput("verbosity");
			if (CommonUtils.isBlank(verbosity)) {
				verbosity = "2";
			}
			
			// Date and time with milliseconds and a numeric zone offset.
			String timestamp = CommonUtils.format(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String logStr = "\r\n" + timestamp + "\t" + verbosity + "\t";
			// Update and add jobs log the full request XML; any other job type logs only the
			// operation name.
			if (getJobType() == 1) {
				logStr += "Update request:\r\n" + ccCredit.getRequestXml() + "\r\n";
			} else if (getJobType() == 0) {
				logStr += "Add request\r\n" + ccCredit.getRequestXml() + "\r\n";
			} else {
				logStr += CommonUtils.getOperationName(this) + " request sent\r\n";
			}
			CommonUtils.writeLog(context, logStr, logFile);
		}
	}
	
	/**
	 * Same entry format, holding the raw response text; pushCCCredit calls this before it sets any
	 * output.
	 */
	protected void logResponse(RSBContext context, CreditCardCredit ccCredit) throws RSBException {
		String logFile = context.getInput("logfile");

		if (!CommonUtils.isBlank(logFile)) {
			String verbosity = context.getInput("verbosity");
			if (CommonUtils.isBlank(verbosity)) {
				verbosity = "2";
			}
			
			String timestamp = CommonUtils.format(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String logStr = "\r\n" + timestamp + "\t" + verbosity + "\t" + "Response:\r\n" + ccCredit.getRawResponse() + "\r\n";
			CommonUtils.writeLog(context, logStr, logFile); 
		}
	}	
}
