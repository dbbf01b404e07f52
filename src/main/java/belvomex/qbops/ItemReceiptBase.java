/*
 * Maps named request inputs onto an ItemReceipt record, and maps a record back out as output rows,
 * for both adding (job type 0) and updating (job type 1). getData sets the header fields, then
 * getLineItems and getExpenseItems build or edit the item and expense line lists. On update, each
 * line is matched by its line id and driven by a per-line behavior of ADD, UPDATE or DELETE, and
 * original lines the request never touched can be removed when deleteabsentlines asks for it.
 * pushItemReceipt writes the record through pushTransaction and the three line pushers, either as
 * one row per receipt or as one row per line. The spec strings describe the fields those methods
 * read and write, with names ending in '#' being the ones handled once per line.
 */
package belvomex.qbops;

import quickbookscore.BillableStatus;
import TalraVik.CommonUtils;
import quickbookscore.LineGroup;
import TalraVik.ItemReceipt;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/***********************************************************
	base class for read, create and update ItemReceipt
***********************************************************/
public class ItemReceiptBase extends QBBase {
	/**
	 * Builds the header input spec, whose content depends on the job type. Only job type 0 gets
	 * the required flag on date and the linktotxnid entry, so the add spec and the update spec
	 * differ. Any other job type gets neither.
	 */
	protected String getInItemReceiptInfo() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<input name=vendorname             desc='Reference to the vendor for this transaction.'/>");
		stringbuffer.append("<input name=vendorid               desc='Reference to the vendor for this transaction.'/>");
		stringbuffer.append("<input name=date                   desc='Date of transaction.'  " + (this.getJobType() == 0 ? "req=true" : "") + "/>");
		stringbuffer.append("<input name=referencenumber        desc='Reference number for the transaction.'/>");
		stringbuffer.append("<input name=accountspayable        desc='Reference to the Accounts Payable account.'/>");
		stringbuffer.append("<input name=accountspayableid      desc='Reference to the Accounts Payable account.'/>");
		stringbuffer.append("<input name=includelinkedtxns      desc='Indicates whether to include linked transactions in the response.' />");
		stringbuffer.append("<input name=memo                   desc='Memo of transaction.'/>");
		stringbuffer.append("<input name=exchangerate           desc='Indicates the exchange rate for the transaction.'/>");
		stringbuffer.append("<input name=istaxincluded           desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>");
		// linktotxnid is only advertised for job type 0, but getData reads it whenever it is
		// supplied, whatever the job type.
		stringbuffer.append(this.getJobType() == 0 ? "<input name=linktotxnid  desc='An id for the purchase order that is being linked to this item receipt.' />" : "");
		return stringbuffer.toString();
	}

	/**
	 * Per-line item input spec. itemlineid and item_behavior are listed only for job type 1, which
	 * matches getLineItems: on update it counts lines by item_behavior inputs and rejects a line
	 * that has none.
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
			+ (this.getJobType() == 1 ? "<input name=itemlineid#     desc='The line id of the item. This lineId used to update this item.' />" : "")
			+ (this.getJobType() == 1 ? "<input name=item_behavior#   desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "")
			+ "<input name=itembillablestatus#     \t\t\t\tdesc='Billing status of this item.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />";
	}

	/**
	 * Expense line input spec. expensebehavior is listed only for job type 1, where
	 * getExpenseItems takes its line count from it. expenselineid is listed for every job type,
	 * although only the job type 1 path uses the value it reads.
	 */
	protected String getInExpenseLineInfo() {
		return "<input name=expenseaccount#            desc='The account that this expense line is being charged to.'/>"
			+ "<input name=expenseaccountid#               desc='The account that this expense line is being charged to.'/>"
			+ "<input name=expensememo#                    desc='A memo for this expense line.'/>"
			+ "<input name=expenseamount#     \t           desc='The total amount of this expense line.' />"
			+ "<input name=expensebillablestatus#     \t\t desc='The billing status of this expense line. '  values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />"
			+ "<input name=expensecustomer#     \t\t\t\t   desc='The customer associated with this expense line.' />"
			+ "<input name=expensecustomerid#     \t\t\t\t desc='The unique id of the customer associated with this expense line.' />"
			+ "<input name=expenseclass#     \t\t\t\t       desc='The class name of this expense. ' />"
			+ "<input name=expenseclassid#     \t\t\t\t     desc='The class name of this expense. ' />"
			+ "<input name=expensetaxcode#     \t\t\t\t     desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />"
			+ "<input name=expensetaxcodeid#     \t\t\t\t   desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />"
			+ (this.getJobType() == 1 ? "<input name=expensebehavior#  desc='The behavior for the expense. This is required for updating expenses. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "")
			+ "<input name=expenselineid#                  desc='The line id of this item. The lineId can be used to update this item.'/> ";
	}

	/**
	 * Header output spec for the fields pushTransaction writes. It ends with
	 * customFieldOutputSpec, which describes the custom fields that parseCustomField extracts from
	 * the response XML.
	 */
	public static final String itemReceiptOutputFields = "<output name=id           \t\t              desc='The refId of the record.'/>"
		+ "<output name=referencenumber             desc='Reference number for the transaction.'/>"
		+ "<output name=vendorname                  desc='Vendor for this transaction'/>"
		+ "<output name=vendorid                    desc='Vendor for this transaction'/>"
		+ "<output name=date                        desc='Date of transaction.'/>"
		+ "<output name=accountspayable             desc='Reference to the Accounts Payable account.'/>"
		+ "<output name=accountspayableid           desc='Reference to the Accounts Payable account.'/>"
		+ "<output name=amount                      desc='Amount of the transaction.'/>"
		+ "<output name=includelinkedtxns           desc='Indicates whether to include linked transactions in the response.'/>"
		+ "<output name=memo                        desc='Memo for the transaction.'/>"
		+ "<output name=exchangerate                desc='Indicates the exchange rate for the transaction.'/>"
		+ "<output name=txnnumber                   desc='The transaction number.'/>"
		+ "<output name=timecreated                 desc='The time the transaction was created.'/>"
		+ "<output name=timemodified                desc='The time the transaction was modified.'/>"
		+ "<output name=editsequence                desc='An identifier for this copy of the object.'/>"
		+ "<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
		+ customFieldOutputSpec;

	/**
	 * Expense line output spec, kept in step with pushExpenseLines. expenseitemcount is written
	 * once and the '#' fields are written once per expense line.
	 */
	public static final String expenseLineOutputFields = "<output name=expenseitemcount                 desc='The number of expense items'/>"
		+ "<output name=expensememo#                   desc='A memo for this expense line.'/> "
		+ "<output name=expenseaccount#                desc='The account that this expense line is being charged to.'/> "
		+ "<output name=expenseaccountid#              desc='The account that this expense line is being charged to.'/> "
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
	 * Item line output spec, kept in step with pushItemLines. For group lines the same '#' fields
	 * are reused, both for the group row and for each item inside the group.
	 */
	public static final String itemLineOutputFields = "<output name=itemcount                        desc='The count of line items.'/>"
		+ "<output name=itemname#                      desc='The item name.'/>"
		+ "<output name=itemid#                        desc='The item id.'/>"
		+ "<output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/>"
		+ "<output name=itemgroupid#                   desc='Item group id. Reference to a group of line items this item is part of.'/>"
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
		+ "<output name=itemclass#                     desc='The class name of this item.'/>"
		+ "<output name=itemclassid#                   desc='The class id of this item.'/>"
		+ "<output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/>"
		+ "<output name=itembillablestatus#            desc='Billing status of this item.'/>";

	/**
	 * Linked transaction output spec, kept in step with pushTxnLines.
	 */
	public static final String linkedTxnOutputFields = "<output name=transactionid#                   desc='ID of a linked transaction.'/>"
		+ "<output name=transactiontype#                 desc='Type of a linked transaction.'/>"
		+ "<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>"
		+ "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>"
		+ "<output name=transactionamount#               desc='Amount of a linked transaction.'/>"
		+ "<output name=transactiondate#                 desc='Date of a linked transaction.'/>";

	/**
	 * Copies each header input onto the record only when it passes check, so an absent input
	 * leaves the record's current value alone. Item lines are processed before expense lines, and
	 * the update-only guard comes last. The guard has to follow both line passes because only
	 * after them are the final line counts known.
	 */
	protected void getData(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		String referencenumber = rsbcontext.getInput("referencenumber");
		if (check(referencenumber)) {
			itemreceiptrecord.setReferenceNumber(referencenumber);
		}

		String vendorname = rsbcontext.getInput("vendorname");
		if (check(vendorname)) {
			itemreceiptrecord.setVendorName(vendorname);
		}

		String vendorid = rsbcontext.getInput("vendorid");
		if (check(vendorid)) {
			itemreceiptrecord.setVendorId(vendorid);
		}

		String date = rsbcontext.getInput("date");
		if (check(date)) {
			// The date input is passed through normalizeDate before it is stored; it is not used
			// as given.
			itemreceiptrecord.setTxnDate(normalizeDate(date));
		}

		String accountspayable = rsbcontext.getInput("accountspayable");
		if (check(accountspayable)) {
			itemreceiptrecord.setAccountsPayableName(accountspayable);
		}

		String accountspayableid = rsbcontext.getInput("accountspayableid");
		if (check(accountspayableid)) {
			itemreceiptrecord.setAccountsPayableId(accountspayableid);
		}

		String memo = rsbcontext.getInput("memo");
		if (check(memo)) {
			itemreceiptrecord.setMemo(memo);
		}

		String includelinkedtxns = rsbcontext.getInput("includelinkedtxns");
		if (check(includelinkedtxns)) {
			itemreceiptrecord.setIncludeLinkedTxns(RSBUtils.getAsBool(includelinkedtxns));
		}

		String exchangerate = rsbcontext.getInput("exchangerate");
		if (check(exchangerate)) {
			// Exchange rate and tax-included are set through "Key=value" config strings rather
			// than setters. pushTransaction reads them back with config("ExchangeRate") and
			// config("IsTaxIncluded").
			itemreceiptrecord.config("ExchangeRate=" + exchangerate);
		}

		String linktotxnid = rsbcontext.getInput("linktotxnid");
		if (check(linktotxnid)) {
			itemreceiptrecord.setLinkToTxnId(linktotxnid);
		}

		String istaxincluded = rsbcontext.getInput("istaxincluded");
		if (check(istaxincluded)) {
			// The input is turned into a boolean by CommonUtils.parseBool, with false passed as
			// its second argument, before it goes into the config string.
			itemreceiptrecord.config("IsTaxIncluded=" + CommonUtils.parseBool(istaxincluded, false));
		}

		// On update, each of these calls first snapshots the record's current lines and then edits
		// them in place. On add, each clears the existing list and rebuilds it from the inputs.
		getLineItems(rsbcontext, itemreceiptrecord);
		getExpenseItems(rsbcontext, itemreceiptrecord);

		if (getJobType() == 1) {
			// DELETE behaviors or deleteabsentlines can empty both lists. For example, a receipt
			// with one item line and one expense line, both sent with DELETE, ends with counts 0
			// and 0, and the update is refused here.
			if (itemreceiptrecord.getExpenseLineCount() == 0 && itemreceiptrecord.getItemLineCount() == 0) {
				throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
			}
		}
	}

	/**
	 * Applies item line inputs to the record. processedLineIds is a comma-terminated list, such as
	 * "12,15,", of the original line ids this request touched; the deleteabsentlines pass uses it
	 * later. vector holds LineGroup wrappers of the existing group lines, which updateGroup edits
	 * and the group pass writes back.
	 */
	private void getLineItems(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		String processedLineIds = "";
		int lineCount = 0;
		String[] originalLineIds = null;

		Vector vector = new Vector();

		if (getJobType() == 1) {
			//save the original item line Id for item lines
			originalLineIds = new String[itemreceiptrecord.getItemLineCount()];
			for (int i1 = 0; i1 < itemreceiptrecord.getItemLineCount(); i1++) {
				originalLineIds[i1] = itemreceiptrecord.getItemLineId(i1);
				//collect group lines
				if (!CommonUtils.isEmpty(itemreceiptrecord.getItemGroupId(i1))) {
					LineGroup itemlinerecord = new LineGroup();
					itemlinerecord.setLinkTxnFlag(0);
					itemlinerecord.setTxnId(itemreceiptrecord.getTxnId());
					itemlinerecord.setAggregate(itemreceiptrecord.getItemLineAggregate(i1));
					vector.add(itemlinerecord);
				}
			}

			// On update, the number of lines processed equals the number of item_behavior inputs.
			// Inputs at higher indexes are ignored, and a line inside that range with an empty
			// behavior throws.
			lineCount = rsbcontext.getInputCount("item_behavior");
		} else if (getJobType() == 0) {
			//calculate the number of line items
			RSBItem rsbitem = rsbcontext.getInputItem();
			// On add, the line count is the largest repetition count among input names starting
			// with "item". For example, itemname given 3 times and itemquantity twice gives 3
			// lines. Inputs that are missing at a given index are simply not set.
			String attrNames[] = rsbitem.listAttrs("item*");
			lineCount = 0;
			for (int i1 = 0; i1 < attrNames.length; i1++) {
				if (rsbitem.getAttrCount(attrNames[i1]) > lineCount) {
					lineCount = rsbitem.getAttrCount(attrNames[i1]);
				}
			}
			// Clears the record's item lines so that, on add, record line i corresponds exactly to
			// input position i.
			itemreceiptrecord.clearItemLines();
		}

		for (int i = 0; i < lineCount; i++) {

			String itemlineid = rsbcontext.getInput("itemlineid", i);
			String itemname = rsbcontext.getInput("itemname", i);
			String itemid = rsbcontext.getInput("itemid", i);
			String itemdescription = rsbcontext.getInput("itemdescription", i);
			String itemquantity = rsbcontext.getInput("itemquantity", i);
			String itemunitofmeasure = rsbcontext.getInput("itemunitofmeasure", i);
			String itemcost = rsbcontext.getInput("itemcost", i);
			String itemamount = rsbcontext.getInput("itemamount", i);
			String itemcustomer = rsbcontext.getInput("itemcustomer", i);
			String itemcustomerid = rsbcontext.getInput("itemcustomerid", i);
			String itemclass = rsbcontext.getInput("itemclass", i);
			String itemclassid = rsbcontext.getInput("itemclassid", i);
			String itemtaxcode = rsbcontext.getInput("itemtaxcode", i);
			String itemtaxcodeid = rsbcontext.getInput("itemtaxcodeid", i);
			String itembillablestatus = rsbcontext.getInput("itembillablestatus", i);
			String itemoverrideaccount = rsbcontext.getInput("itemoverrideaccount", i);
			String itemoverrideaccountid = rsbcontext.getInput("itemoverrideaccountid", i);
			String itemgroup = rsbcontext.getInput("itemgroup", i);
			String itemgroupid = rsbcontext.getInput("itemgroupid", i);
			String item_behavior = rsbcontext.getInput("item_behavior", i);

			// count is the record index this input line writes to. It starts as the input position
			// and, on update, is remapped to the matched line or to the newly appended one.
			int count = i;
			if (getJobType() == 1) {

				if (CommonUtils.isEmpty(item_behavior)) {
					throw new QbException("The item_behavior must be specified for Update items.");
				}

				//update group items and items within it
				if (CommonUtils.isEmpty(itemgroup) && CommonUtils.isEmpty(itemgroupid) && CommonUtils.isEmpty(itemlineid)
					|| !updateGroup(vector, 0, rsbcontext, i)) {
					// The behavior is upper-cased, so "update" and "Update" compare equal. Every
					// value other than ADD needs an existing line id. Values other than DELETE and
					// UPDATE still set the line id and the given fields, but do not fill in blanks
					// from the current line.
					String bahavior = item_behavior.toUpperCase();
					if (!bahavior.equals("ADD")) {

						if (CommonUtils.isEmpty(itemlineid)) {
							throw new QbException("The itemlineid must be specified for update or delete line items.");
						}

						// The id is recorded before it is looked up, including for DELETE, so that
						// deleteabsentlines will not target the same line again.
						processedLineIds += itemlineid + ",";

						//validate line id and get line item order number
						int j = 0;
						// Searches the lines by id, not by position, because earlier DELETEs in
						// the same request shift later lines down. If j reaches the line count,
						// nothing matched.
						for (; j < itemreceiptrecord.getItemLineCount(); j++) {
							if (itemlineid.equals(itemreceiptrecord.getItemLineId(j))) {
								count = j;
								break;
							}
						}
						if (j == itemreceiptrecord.getItemLineCount()) {
							throw new QbException("The line item of lineid " + itemlineid + " can not be found.");
						}

					} else {
						// An ADD line gets the id "-1", and count becomes the index of the line
						// about to be appended. For example, with 4 existing lines, count is 4,
						// and addItemLine makes 5.
						itemlineid = "-1";
						count = itemreceiptrecord.getItemLineCount();
						itemreceiptrecord.addItemLine();
					}

					//modify line items
					//delete
					if (bahavior.equals("DELETE")) {
						// Removes the line at count and skips all field handling for this input.
						itemreceiptrecord.deleteItemLine(count);
						continue;
					}
					//update
					else if (bahavior.equals("UPDATE")) {
						//keep the original values for fields that were not given
						if (itemgroup == null) {
							itemgroup = itemreceiptrecord.getItemGroupName(count);
						}
						if (itemgroupid == null) {
							itemgroupid = itemreceiptrecord.getItemGroupId(count);
						}
						if (itemname == null) {
							itemname = itemreceiptrecord.getItemName(count);
						}
						if (itemid == null) {
							itemid = itemreceiptrecord.getItemId(count);
						}
					}
					// Writes back either the matched original id or "-1" for a line added in this
					// pass.
					itemreceiptrecord.setItemLineId(count, itemlineid);
				} else {
					continue;
				}

			} //add -- just add it
			else if (getJobType() == 0) {
				// On add, count stays equal to i, which lines up with the newly appended line
				// because the list was cleared before the loop.
				itemreceiptrecord.addItemLine();
			}

			boolean isGroup = false;

			// isGroup ends up true exactly when a group name or group id is present. Neither the
			// name nor the id alone changes that.
			if (CommonUtils.isEmpty(itemgroup) && CommonUtils.isEmpty(itemgroupid)) { //not group item
				if (!CommonUtils.isEmpty(itemname) || !CommonUtils.isEmpty(itemid)) {
					isGroup = false;
				}
			} else { //group item
				isGroup = true;
			}

			// Quantity and unit of measure apply to group lines and plain lines alike. Group lines
			// get nothing else except their group name and id.
			if (!CommonUtils.isEmpty(itemquantity)) {
				itemreceiptrecord.setItemQuantity(count, itemquantity);
			}

			if (check(itemunitofmeasure)) {
				itemreceiptrecord.setItemUnitOfMeasure(count, itemunitofmeasure);
			}

			if (isGroup) { //group item
				if (!CommonUtils.isEmpty(itemgroup)) {
					itemreceiptrecord.setItemGroupName(count, itemgroup);
				}
				if (!CommonUtils.isEmpty(itemgroupid)) {
					itemreceiptrecord.setItemGroupId(count, itemgroupid);
				}
			} else { //not group item
				if (!CommonUtils.isEmpty(itemname)) {
					itemreceiptrecord.setItemName(count, itemname);
				}
				if (!CommonUtils.isEmpty(itemid)) {
					itemreceiptrecord.setItemId(count, itemid);
				}

				if (check(itemdescription)) {
					itemreceiptrecord.setItemDescription(count, itemdescription);
				}
				if (!CommonUtils.isEmpty(itemcost)) {
					itemreceiptrecord.setItemCost(count, itemcost);
				}

				if (!CommonUtils.isEmpty(itemamount)) {
					itemreceiptrecord.setItemAmount(count, itemamount);
				}

				if (check(itemcustomer)) {
					itemreceiptrecord.setItemCustomer(count, itemcustomer);
				}

				if (check(itemcustomerid)) {
					itemreceiptrecord.setItemCustomerId(count, itemcustomerid);
				}

				if (check(itemclass)) {
					itemreceiptrecord.setItemClass(count, itemclass);
				}

				if (check(itemclassid)) {
					itemreceiptrecord.setItemClassId(count, itemclassid);
				}

				if (check(itemtaxcode)) {
					itemreceiptrecord.setItemTaxCode(count, itemtaxcode);
				}

				if (check(itemtaxcodeid)) {
					itemreceiptrecord.setItemTaxCodeId(count, itemtaxcodeid);
				}

				if (!CommonUtils.isEmpty(itembillablestatus)) {
					// The billable status text goes through BillableStatus.parse. The spec lists
					// EMPTY, BILLABLE, NOTBILLABLE and HASBEENBILLED as the values.
					itemreceiptrecord.setItemBillableStatus(count, BillableStatus.parse(itembillablestatus));
				}

				if (check(itemoverrideaccount)) {
					itemreceiptrecord.setItemOverrideAccount(count, itemoverrideaccount);
				}

				if (check(itemoverrideaccountid)) {
					itemreceiptrecord.setItemOverrideAccountId(count, itemoverrideaccountid);
				}
			}

			//on update without an amount, set amount = cost * quantity
			if (getJobType() == 1) {
				// item_behavior is non-empty here, because an empty value threw earlier. The cost
				// and quantity read back are the ones just set, or else the line's existing
				// values. For example, cost 2.5 and quantity 4 give an amount of 10. Nothing is
				// set when either value is negative.
				if (item_behavior.toUpperCase().equals("UPDATE") && CommonUtils.isEmpty(itemamount)) {
					double quantity = 0;
					double amount = 0;

					double cost = toDouble(itemreceiptrecord.getItemCost(count));
					quantity = toDouble(itemreceiptrecord.getItemQuantity(count));
					if (cost >= 0 && quantity >= 0) {
						itemreceiptrecord.setItemAmount(count, toString(cost * quantity));
					}
				}
			}
		}

		if (getJobType() == 1) {

			//deal with group lines
			for (int i = 0; i < vector.size(); i++) {
				// num is taken before any append, so in the else branch it is the index of the
				// line that addItemLine creates.
				int num = itemreceiptrecord.getItemLineCount();
				LineGroup itemlinerecord1 = (LineGroup) vector.get(i);
				//update group line items
				String groupLineId = itemlinerecord1.getLineId();
				// A group line whose id is not "-1" is an existing line. Its edited aggregate
				// replaces the first record line that has the same id, and nothing is written if
				// no line matches.
				if (!groupLineId.equals("-1")) {
					//mark this line id as processed
					processedLineIds += groupLineId + ",";
					//update the matching line
					for (int l1 = 0; l1 < num; l1++) {
						if (groupLineId.equals(itemreceiptrecord.getItemLineId(l1))) {
							itemreceiptrecord.setItemLineAggregate(l1, itemlinerecord1.getAggregate());
							break;
						}
					}

				} else { //add as a new line
					// A LineGroup with the line id "-1" is appended as a new record line that
					// carries its aggregate.
					itemreceiptrecord.addItemLine();
					itemreceiptrecord.setItemLineAggregate(num, itemlinerecord1.getAggregate());
				}
			}

			//deal with delete absent case if needed
			if (getJobType() == 1 && !CommonUtils.isEmpty(rsbcontext.getInput("deleteabsentlines"))
				&& rsbcontext.getInput("deleteabsentlines").toLowerCase().contains("itemreceiptlineitems")) {
				for (int j = 0; j < originalLineIds.length; j++) {
					String tempid = originalLineIds[j];
					// Wrapping both sides in commas avoids partial matches. For example, the
					// processed list "12,15," becomes ",12,15,", and a search for ",1," finds
					// nothing, so id 1 is not mistaken for 12.
					if (("," + processedLineIds).indexOf("," + tempid + ",") == -1) {
						for (int l1 = 0; l1 < itemreceiptrecord.getItemLineCount(); l1++) {
							if (tempid.equals(itemreceiptrecord.getItemLineId(l1))) {
								itemreceiptrecord.deleteItemLine(l1);
								break;
							}
						}
					}
				}
			}
			//deal with clear items flag
			if (lineCount > 0 && itemreceiptrecord.getItemLineCount() == 0) {
				itemreceiptrecord.config("ClearItemLinesFlag=True");
			}
		}

	}

	/**
	 * Applies expense line inputs with the same scheme as getLineItems: snapshot of originals,
	 * per-line behavior, deleteabsentlines and a clear flag. Group handling is left out. Line ids
	 * go into processedLineIds as a comma-terminated list.
	 */
	private void getExpenseItems(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {

		String[] originalLineIds = null;
		int lineCount = 0;
		String processedLineIds = "";

		if (getJobType() == 1) {
			// Snapshots the original expense line ids before any edit, for the deleteabsentlines
			// pass at the end.
			originalLineIds = new String[itemreceiptrecord.getExpenseLineCount()];
			for (int i = 0; i < itemreceiptrecord.getExpenseLineCount(); i++) {
				originalLineIds[i] = itemreceiptrecord.getExpenseLineId(i);
			}
			// On update, the number of expensebehavior inputs sets how many expense inputs are
			// processed.
			lineCount = rsbcontext.getInputCount("expensebehavior");
		} else if (getJobType() == 0) {
			//calculate the number of expense items
			RSBItem rsbitem = rsbcontext.getInputItem();

			// On add, the count is the largest repetition count among input names starting with
			// "expense". For example, expenseaccount given twice and expenseamount 3 times gives 3
			// lines.
			String attrNames[] = rsbitem.listAttrs("expense*");
			lineCount = 0;
			for (int i = 0; i < attrNames.length; i++) {
				if (rsbitem.getAttrCount(attrNames[i]) > lineCount) {
					lineCount = rsbitem.getAttrCount(attrNames[i]);
				}
			}
			// Clears the record's expense lines so that, on add, record line i is input position
			// i.
			itemreceiptrecord.clearExpenseLines();
		}

		for (int i = 0; i < lineCount; i++) {
			String expenseaccount = rsbcontext.getInput("expenseaccount", i);
			String expenseaccountid = rsbcontext.getInput("expenseaccountid", i);
			String expensememo = rsbcontext.getInput("expensememo", i);
			String expenseamount = rsbcontext.getInput("expenseamount", i);
			String expensebillablestatus = rsbcontext.getInput("expensebillablestatus", i);
			String expensecustomer = rsbcontext.getInput("expensecustomer", i);
			String expensecustomerid = rsbcontext.getInput("expensecustomerid", i);
			String expenseclass = rsbcontext.getInput("expenseclass", i);
			String expenseclassid = rsbcontext.getInput("expenseclassid", i);
			String expensetaxcode = rsbcontext.getInput("expensetaxcode", i);
			String expensetaxcodeid = rsbcontext.getInput("expensetaxcodeid", i);
			String expenseLineId = rsbcontext.getInput("expenselineid", i);
			String expense_behavior = rsbcontext.getInput("expensebehavior", i);

			// count is the expense line index this input writes to. It is remapped on update in
			// the same way as for item lines.
			int count = i;

			if (getJobType() == 1) {
				if (CommonUtils.isEmpty(expense_behavior)) {
					throw new QbException("The expensebehavior must be specified for Update items.");
				}

				String bahavior = expense_behavior.toUpperCase();
				// Any behavior other than ADD, compared after upper-casing, must name an existing
				// expense line id. The id is recorded as processed before the lookup.
				if (!bahavior.equals("ADD")) {

					if (CommonUtils.isEmpty(expenseLineId)) {
						throw new QbException("The expenselineid must be specified for update or delete line items.");
					}

					processedLineIds += expenseLineId + ",";

					//validate line id and get line item order number
					int j = 0;
					// Searches by id, because earlier DELETEs in the same pass shift positions. If
					// j reaches the line count, nothing matched and the request fails.
					for (; j < itemreceiptrecord.getExpenseLineCount(); j++) {
						if (expenseLineId.equals(itemreceiptrecord.getExpenseLineId(j))) {
							count = j;
							break;
						}
					}
					if (j == itemreceiptrecord.getExpenseLineCount()) {
						throw new QbException("The expense item of lineid " + expenseLineId + " can not be found.");
					}

				} else {
					// An ADD line gets the id "-1" and is appended at the current end. For
					// example, with 2 existing lines, count is 2.
					expenseLineId = "-1";
					count = itemreceiptrecord.getExpenseLineCount();
					itemreceiptrecord.addExpenseLine();
				}

				//modify line items
				//delete
				if (bahavior.equals("DELETE")) {
					// Deletes by position and skips field handling, which is why count had to be
					// found by id first.
					itemreceiptrecord.deleteExpenseLine(count);
					continue;
				}
				//set the line id
				itemreceiptrecord.setExpenseLineId(count, expenseLineId);

			} //add -- just add it
			else if (getJobType() == 0) {
				// On add, count stays equal to i, which is valid because the list was cleared
				// before the loop.
				itemreceiptrecord.addExpenseLine();
			}

			if (!CommonUtils.isEmpty(expenseaccount)) {
				itemreceiptrecord.setExpenseAccount(count, expenseaccount);
			}
			if (!CommonUtils.isEmpty(expenseaccountid)) {
				itemreceiptrecord.setExpenseAccountId(count, expenseaccountid);
			}
			if (check(expensememo)) {
				itemreceiptrecord.setExpenseMemo(count, expensememo);
			}
			if (!CommonUtils.isEmpty(expenseamount)) {
				itemreceiptrecord.setExpenseAmount(count, expenseamount);
			}

			if (!CommonUtils.isEmpty(expensebillablestatus)) {
				itemreceiptrecord.setExpenseBillableStatus(count, BillableStatus.parse(expensebillablestatus));
			}

			if (check(expensecustomer)) {
				itemreceiptrecord.setExpenseCustomer(count, expensecustomer);
			}

			if (check(expensecustomerid)) {
				itemreceiptrecord.setExpenseCustomerId(count, expensecustomerid);
			}

			if (check(expenseclass)) {
				itemreceiptrecord.setExpenseClass(count, expenseclass);
			}

			if (check(expenseclassid)) {
				itemreceiptrecord.setExpenseClassId(count, expenseclassid);
			}

			if (check(expensetaxcode)) {
				itemreceiptrecord.setExpenseTaxCode(count, expensetaxcode);
			}

			if (check(expensetaxcodeid)) {
				itemreceiptrecord.setExpenseTaxCodeId(count, expensetaxcodeid);
			}
		}

		// Runs only when deleteabsentlines contains "itemreceiptexpenseitems", in any letter case.
		// Original expense lines whose ids were never processed are deleted. The comma-wrapped
		// search works as in the item pass.
		if (getJobType() == 1 && !CommonUtils.isEmpty(rsbcontext.getInput("deleteabsentlines"))
			&& rsbcontext.getInput("deleteabsentlines").toLowerCase().contains("itemreceiptexpenseitems")) {
			for (int j = 0; j < originalLineIds.length; j++) {
				String tempid = originalLineIds[j];
				if (("," + processedLineIds).indexOf("," + tempid + ",") == -1) {
					for (int l1 = 0; l1 < itemreceiptrecord.getExpenseLineCount(); l1++) {
						if (tempid.equals(itemreceiptrecord.getExpenseLineId(l1))) {
							itemreceiptrecord.deleteExpenseLine(l1);
							break;
						}
					}
				}
			}
		}

		//deal with clear items flag
		if (getJobType() == 1 && lineCount > 0 && itemreceiptrecord.getExpenseLineCount() == 0) {
			itemreceiptrecord.config("ClearExpenseLinesFlag=True");
		}

	}

	/**
	 * Pairs customfield_name and customfield_value inputs by index. refreshCustomFields is called
	 * once before adding when any names were given, and again after at least one field was added.
	 * Blank names are skipped, and a null value is sent as an empty string. With no name inputs,
	 * the record is not touched.
	 */
	protected void updateCustomFields(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		int fieldCount = rsbcontext.getInputCount("customfield_name");
		boolean bDirty = false;
		if (fieldCount > 0) {
			itemreceiptrecord.refreshCustomFields(itemreceiptrecord.getRefId());
		}

		for (int i = 0; i < fieldCount; i++) {
			String name = rsbcontext.getInput("customfield_name", i);
			if (!CommonUtils.isEmpty(name)) {
				String value = rsbcontext.getInput("customfield_value", i);
				itemreceiptrecord.addCustomField(name, value == null ? "" : value);
				bDirty = true;
			}
		}
		if (bDirty) {
			itemreceiptrecord.refreshCustomFields(itemreceiptrecord.getRefId());
		}
	}

	/**
	 * Same as the three-argument form, with an empty nextrows value.
	 */
	protected void pushItemReceipt(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		pushItemReceipt(rsbcontext, itemreceiptrecord, "");
	}

	/**
	 * Logs the response before anything is output. outputitem is compared case-sensitively:
	 * "lineitem", "expenseitem" and "linkedtxn" push one row per line of that kind, each repeating
	 * the header fields. Any other value, including none, pushes a single row holding the header
	 * and every line's '#' outputs. In a per-line mode, a receipt with no lines of that kind
	 * pushes no row.
	 */
	protected void pushItemReceipt(RSBContext rsbcontext, ItemReceipt itemreceiptrecord, String nextrows) throws RSBException {
		logResponse(rsbcontext, itemreceiptrecord);

		// collapsing mode for lineitem, expenseitem or linkedtxn
		String outputItem = rsbcontext.getInput("outputitem");
		if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("lineitem")) {
			pushItemLines(rsbcontext, itemreceiptrecord, true, nextrows);
		} else if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("expenseitem")) {
			pushExpenseLines(rsbcontext, itemreceiptrecord, true, nextrows);
		} else if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("linkedtxn")) {
			pushTxnLines(rsbcontext, itemreceiptrecord, true, nextrows);
		} else {
			pushTransaction(rsbcontext, itemreceiptrecord);
			pushTxnLines(rsbcontext, itemreceiptrecord, false, nextrows);
			pushExpenseLines(rsbcontext, itemreceiptrecord, false, nextrows);
			pushItemLines(rsbcontext, itemreceiptrecord, false, nextrows);
			// rows@next is set before pushItem so that the pushed row carries the paging value.
			rsbcontext.setOutput("rows@next", nextrows);
			rsbcontext.pushItem();
		}
	}

	/**
	 * Writes the header outputs for the current record. In the per-line modes it is called again
	 * before each row, so every row repeats the header. Date, created time and modified time are
	 * written only when non-empty.
	 */
	private void pushTransaction(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {

		rsbcontext.setOutput("id", itemreceiptrecord.getRefId());

		rsbcontext.setOutput("referencenumber", itemreceiptrecord.getReferenceNumber());

		rsbcontext.setOutput("vendorname", itemreceiptrecord.getVendorName());

		rsbcontext.setOutput("vendorid", itemreceiptrecord.getVendorId());

		if (!CommonUtils.isEmpty(itemreceiptrecord.getTxnDate())) {
			rsbcontext.setOutput("date", itemreceiptrecord.getTxnDate());
		}

		rsbcontext.setOutput("accountspayable", itemreceiptrecord.getAccountsPayableName());

		rsbcontext.setOutput("accountspayableid", itemreceiptrecord.getAccountsPayableId());

		rsbcontext.setOutput("amount", itemreceiptrecord.getAmount());

		rsbcontext.setOutput("memo", itemreceiptrecord.getMemo());

		rsbcontext.setOutput("exchangerate", itemreceiptrecord.config("ExchangeRate"));

		// String concatenation turns the boolean into "true" or "false".
		rsbcontext.setOutput("includelinkedtxns", "" + itemreceiptrecord.getIncludeLinkedTxns());

		if (!CommonUtils.isEmpty(itemreceiptrecord.config("TimeCreated"))) {
			rsbcontext.setOutput("timecreated", itemreceiptrecord.config("TimeCreated"));
		}
		if (!CommonUtils.isEmpty(itemreceiptrecord.config("TimeModified"))) {
			rsbcontext.setOutput("timemodified", itemreceiptrecord.config("TimeModified"));
		}

		rsbcontext.setOutput("editsequence", itemreceiptrecord.config("EditSequence"));
		rsbcontext.setOutput("istaxincluded", itemreceiptrecord.config("IsTaxIncluded"));
		rsbcontext.setOutput("txnnumber", itemreceiptrecord.config("TransactionNumber"));

		int i = itemreceiptrecord.getLinkedTxnCount();
		// transactioncount comes from the linked transaction count; pushTxnLines loops over the
		// same count.
		rsbcontext.setOutput("transactioncount", "" + i);

		// Custom fields are read out of the raw response XML, not through getters.
		parseCustomField(rsbcontext, itemreceiptrecord.getResponseXml());
	}

	/**
	 * Writes each linked transaction's '#' outputs. When pushrows is true, each transaction also
	 * gets the header outputs and is pushed as its own row; otherwise the outputs stay on the
	 * caller's single row.
	 */
	private void pushTxnLines(RSBContext rsbcontext, ItemReceipt itemreceiptrecord, boolean pushrows, String nextrows)
		throws RSBException {

		for (int i = 0; i < itemreceiptrecord.getLinkedTxnCount(); i++) {
			rsbcontext.setOutput("transactionid#", itemreceiptrecord.getLinkedTxnId(i));
			if (!CommonUtils.isEmpty(itemreceiptrecord.getLinkedTxnDate(i))) {
				rsbcontext.setOutput("transactiondate#", itemreceiptrecord.getLinkedTxnDate(i));
			}
			rsbcontext.setOutput("transactionlinktype#", itemreceiptrecord.getLinkedTxnLinkType(i));
			rsbcontext.setOutput("transactionreferencenumber#", itemreceiptrecord.getLinkedTxnRefNumber(i));
			rsbcontext.setOutput("transactiontype#", itemreceiptrecord.getLinkedTxnType(i));
			rsbcontext.setOutput("transactionamount#", itemreceiptrecord.getLinkedTxnAmount(i));

			if (pushrows) {
				pushTransaction(rsbcontext, itemreceiptrecord);
				rsbcontext.setOutput("rows@next", nextrows);
				rsbcontext.pushItem();
			}
		}
	}

	/**
	 * Writes expenseitemcount, then each expense line's '#' outputs, with the billable status
	 * formatted by BillableStatus.format. When pushrows is true, each line becomes a separate row
	 * that carries the header.
	 */
	private void pushExpenseLines(RSBContext rsbcontext, ItemReceipt itemreceiptrecord, boolean pushrows, String nextrows)
		throws RSBException {

		int i = itemreceiptrecord.getExpenseLineCount();
		rsbcontext.setOutput("expenseitemcount", "" + i);
		for (int k = 0; k < i; k++) {
			rsbcontext.setOutput("expensememo#", itemreceiptrecord.getExpenseMemo(k));
			rsbcontext.setOutput("expenseaccount#", itemreceiptrecord.getExpenseAccount(k));
			rsbcontext.setOutput("expenseaccountid#", itemreceiptrecord.getExpenseAccountId(k));
			rsbcontext.setOutput("expenseamount#", itemreceiptrecord.getExpenseAmount(k));
			rsbcontext.setOutput("expensebillablestatus#", BillableStatus.format(itemreceiptrecord.getExpenseBillableStatus(k)));
			rsbcontext.setOutput("expensecustomer#", itemreceiptrecord.getExpenseCustomer(k));
			rsbcontext.setOutput("expensecustomerid#", itemreceiptrecord.getExpenseCustomerId(k));
			rsbcontext.setOutput("expenseclass#", itemreceiptrecord.getExpenseClass(k));
			rsbcontext.setOutput("expenseclassid#", itemreceiptrecord.getExpenseClassId(k));
			rsbcontext.setOutput("expensetaxcode#", itemreceiptrecord.getExpenseTaxCode(k));
			rsbcontext.setOutput("expensetaxcodeid#", itemreceiptrecord.getExpenseTaxCodeId(k));
			rsbcontext.setOutput("expenselineid#", itemreceiptrecord.getExpenseLineId(k));

			if (pushrows) {
				pushTransaction(rsbcontext, itemreceiptrecord);
				rsbcontext.setOutput("rows@next", nextrows);
				rsbcontext.pushItem();
			}
		}
	}

	/**
	 * Writes itemcount and each item line's '#' outputs. A line with a non-empty group name is
	 * expanded through a LineGroup built from its aggregate. The group's own amount is written
	 * first, then one set of outputs per item inside the group, each repeating the group name and
	 * id. For example, a group holding 2 items gives 3 rows when pushrows is true.
	 */
	private void pushItemLines(RSBContext rsbcontext, ItemReceipt itemreceiptrecord, boolean pushrows, String nextrows)
		throws RSBException {

		int i = itemreceiptrecord.getItemLineCount();
		rsbcontext.setOutput("itemcount", "" + i);
		for (int j = 0; j < i; j++) {
			rsbcontext.setOutput("itemname#", itemreceiptrecord.getItemName(j));
			rsbcontext.setOutput("itemid#", itemreceiptrecord.getItemId(j));
			rsbcontext.setOutput("itemlineid#", itemreceiptrecord.getItemLineId(j));
			rsbcontext.setOutput("itemgroup#", itemreceiptrecord.getItemGroupName(j));
			rsbcontext.setOutput("itemgroupid#", itemreceiptrecord.getItemGroupId(j));
			rsbcontext.setOutput("itemdescription#", itemreceiptrecord.getItemDescription(j));
			rsbcontext.setOutput("itemquantity#", itemreceiptrecord.getItemQuantity(j));
			rsbcontext.setOutput("itemtaxcode#", itemreceiptrecord.getItemTaxCode(j));
			rsbcontext.setOutput("itemtaxcodeid#", itemreceiptrecord.getItemTaxCodeId(j));
			rsbcontext.setOutput("itemunitofmeasure#", itemreceiptrecord.getItemUnitOfMeasure(j));
			rsbcontext.setOutput("itemoverrideaccount#", itemreceiptrecord.getItemOverrideAccount(j));
			rsbcontext.setOutput("itemoverrideaccountid#", itemreceiptrecord.getItemOverrideAccountId(j));
			rsbcontext.setOutput("itemcost#", itemreceiptrecord.getItemCost(j));
			rsbcontext.setOutput("itemcustomer#", itemreceiptrecord.getItemCustomer(j));
			rsbcontext.setOutput("itemcustomerid#", itemreceiptrecord.getItemCustomerId(j));
			rsbcontext.setOutput("itemclass#", itemreceiptrecord.getItemClass(j));
			rsbcontext.setOutput("itemclassid#", itemreceiptrecord.getItemClassId(j));
			rsbcontext.setOutput("itembillablestatus#", BillableStatus.format(itemreceiptrecord.getItemBillableStatus(j)));

			//process group line items
			if (!CommonUtils.isEmpty(itemreceiptrecord.getItemGroupName(j))) {
				LineGroup itemlinerecord = new LineGroup();
				itemlinerecord.setLinkTxnFlag(0);
				itemlinerecord.setTxnId(itemreceiptrecord.getTxnId());
				itemlinerecord.setAggregate(itemreceiptrecord.getItemLineAggregate(j));
				// For group lines, itemamount comes from the LineGroup, not from getItemAmount,
				// and the sub-item loop below overwrites it.
				rsbcontext.setOutput("itemamount#", itemlinerecord.getAmount());

				if (pushrows) {
					pushTransaction(rsbcontext, itemreceiptrecord);
					rsbcontext.setOutput("rows@next", nextrows);
					rsbcontext.pushItem();
				}

				for (int k1 = 0; k1 < itemlinerecord.getItemCount(); k1++) {
					rsbcontext.setOutput("itemamount#", itemlinerecord.getItemAmount(k1));
					rsbcontext.setOutput("itemname#", itemlinerecord.getItemName(k1));
					rsbcontext.setOutput("itemid#", itemlinerecord.getItemId(k1));
					rsbcontext.setOutput("itemlineid#", itemlinerecord.getItemLineId(k1));
					rsbcontext.setOutput("itemgroup#", itemlinerecord.getGroupName());
					rsbcontext.setOutput("itemgroupid#", itemlinerecord.getGroupId());
					rsbcontext.setOutput("itemdescription#", itemlinerecord.getItemDescription(k1));
					rsbcontext.setOutput("itemquantity#", itemlinerecord.getItemQuantity(k1));
					rsbcontext.setOutput("itemtaxcode#", itemlinerecord.getItemTaxCode(k1));
					rsbcontext.setOutput("itemtaxcodeid#", itemlinerecord.getItemTaxCodeId(k1));
					rsbcontext.setOutput("itemunitofmeasure#", itemlinerecord.getItemUnitOfMeasure(k1));
					rsbcontext.setOutput("itemoverrideaccount#", itemlinerecord.getItemOverrideAccount(k1));
					rsbcontext.setOutput("itemoverrideaccountid#", itemlinerecord.getItemOverrideAccountId(k1));
					rsbcontext.setOutput("itemcost#", itemlinerecord.getItemCost(k1));
					rsbcontext.setOutput("itemcustomer#", itemlinerecord.getItemCustomer(k1));
					rsbcontext.setOutput("itemcustomerid#", itemlinerecord.getItemCustomerId(k1));
					rsbcontext.setOutput("itemclass#", itemlinerecord.getItemClass(k1));
					rsbcontext.setOutput("itemclassid#", itemlinerecord.getItemClassId(k1));
					rsbcontext.setOutput("itembillablestatus#", BillableStatus.format(itemlinerecord.getItemBillableStatus(k1)));

					if (pushrows) {
						pushTransaction(rsbcontext, itemreceiptrecord);
						rsbcontext.setOutput("rows@next", nextrows);
						rsbcontext.pushItem();
					}
				}
			} else {
				// Plain lines take their amount directly from the record.
				rsbcontext.setOutput("itemamount#", itemreceiptrecord.getItemAmount(j));
				if (pushrows) {
					pushTransaction(rsbcontext, itemreceiptrecord);
					rsbcontext.setOutput("rows@next", nextrows);
					rsbcontext.pushItem();
				}
			}
		}
	}

	/**
	 * Writes only when a logfile input is given. Verbosity defaults to "2". Each entry starts with
	 * a CRLF, a timestamp, a tab and the verbosity. Job type 1 logs as an update and job type 0 as
	 * an add, both with the request XML. Any other job type logs only the class name.
	 */
	protected void logRequest(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		String logFile = rsbcontext.getInput("logfile");
		if (!CommonUtils.isEmpty(logFile)) {
			String verbosity = rsbcontext.getInput("verbosity");
			if (CommonUtils.isEmpty(verbosity)) {
				verbosity = "2";
			}
			String date = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String strlog = "\r\n" + date + "\t" + verbosity + "\t";
			if (getJobType() == 1) {
				strlog += "Update request:\r\n" + itemreceiptrecord.getRequestXml() + "\r\n";
			} else if (getJobType() == 0) {
				strlog += "Add request:\r\n" + itemreceiptrecord.getRequestXml() + "\r\n";
			} else {
				strlog += CommonUtils.getClassName(this) + " request sent\r\n";
			}
			CommonUtils.writeLog(rsbcontext, strlog, logFile);
		}
	}

	/**
	 * Writes only when a logfile input is given. It uses the same timestamp and verbosity prefix
	 * as logRequest, followed by the record's response XML.
	 */
	protected void logResponse(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		String logFile = rsbcontext.getInput("logfile");
		if (!CommonUtils.isEmpty(logFile)) {
			String verbosity = rsbcontext.getInput("verbosity");
			if (CommonUtils.isEmpty(verbosity)) {
				verbosity = "2";
			}
			String date = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String strlog = "\r\n" + date + "\t" + verbosity + "\tResponse:\r\n" + itemreceiptrecord.getResponseXml() + "\r\n";
			CommonUtils.writeLog(rsbcontext, strlog, logFile);
		}
	}

	/**
	 * When recordtofile is given, the path is wrapped in double quotes inside the RecordToFile
	 * config string, so a path that contains spaces stays one value.
	 */
	protected void checkRecordToFile(RSBContext rsbcontext, ItemReceipt itemreceiptrecord) throws RSBException {
		String strFile = rsbcontext.getInput("recordtofile");
		if (!CommonUtils.isEmpty(strFile)) {
			itemreceiptrecord.config("RecordToFile=\"" + strFile + "\"");
		}
	}

}
