/*
 * Copies request inputs into a Bill for adding (job type 0) or updating (job type 1) a bill, and
 * turns a Bill back into output rows. getData sets the header fields, then getLineItems and
 * getExpenseItems rebuild or edit the item and expense lines. On an update each line row carries
 * an ADD, UPDATE or DELETE behavior, and lines the request leaves out can be pruned on request.
 * The schema strings and getIn* methods declare the inputs and outputs; a name ending in '#' is a
 * repeated attribute read or written by index. pushBill logs the response and emits one row for
 * the whole bill, or one row per item line, expense line or linked transaction with the header
 * repeated on each.
 */
package belvomex.qbops;

import TalraVik.Bill;
import quickbookscore.BillableStatus;
import TalraVik.CommonUtils;
import quickbookscore.LineGroup;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/**
 * Methods that branch on getJobType() treat 1 as an update and 0 as an add. Any other value makes
 * getLineItems and getExpenseItems leave the lines alone, and skips the empty-lines check in
 * getData.
 */
public class BillBase extends QBBase 
{	
	/**
	 * Header output columns. The inherited customFieldOutputSpec is appended so custom fields
	 * appear in the same row as the header fields written by pushTransaction.
	 */
	public static final String billOutputSchema = 
		"<output name=id           \t\t              desc='The refId of the record.'/>" +
		"<output name=referencenumber               desc='Reference number for the transaction.'/>" +
		"<output name=vendorname                    desc='Vendor for this transaction.'/>" +
		"<output name=vendorid                      desc='Unique id for the vendor for this transaction.'/>" +
		"<output name=date                          desc='Date of transaction.'/>" +
		"<output name=duedate                       desc='Date when payment is due.'/>" +
		"<output name=terms                         desc='Reference to terms of payment.'/>" +
		"<output name=termsid                       desc='Reference to terms of payment.'/>" +
		"<output name=accountspayable               desc='Reference to the Accounts Payable account.'/>" +
		"<output name=accountspayableid             desc='Reference to the Accounts Payable account.'/>" +
		"<output name=amount                        desc='Amount of the transaction.'/>" +
		"<output name=includelinkedtxns             desc='Boolean indicating whether to include linked transactions in the response.'/>" +
		"<output name=linktotxnid                   desc='The LinkToTxnId property allows you to link to an entire transaction, pulling in all of its line items.'/>" +
		"<output name=memo                          desc='Memo for the transaction.'/>" +
		"<output name=txnnumber                     desc='The transaction number.'/>" +
		"<output name=timecreated                   desc='The time the transaction was created.'/>" +
		"<output name=timemodified                  desc='The time the transaction was modified.'/>" +
		"<output name=ispaid                        desc='Indicates whether this bill has been paid.'/>" +
		"<output name=istaxincluded                 desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
		customFieldOutputSpec;
	
	/**
	 * Item output columns, filled by pushItemLines. itemcount has no '#' because it is written
	 * once per bill, while every other column repeats once per line or group child.
	 */
	public static final String itemLineOutputSchema =
		"<output name=itemcount                        desc='The count of line items.'/>" +
		"<output name=itemname#                      desc='The item name.'/>" +			
		"<output name=itemid#                        desc='The item id.'/>" +
		"<output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemgroupid#                   desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemdescription#               desc='A description of the item.'/>" +
		"<output name=itemquantity#                  desc='The quantity of items or item group.'/>" +			
		"<output name=itemtaxcode#                   desc='Sales tax information for this item.'/>" +
		"<output name=itemtaxcodeid#                 desc='Sales tax information for this item.'/>" +
		"<output name=itemamount#                    desc='Total amount for this item.'/>" +			
		"<output name=itemunitofmeasure#             desc='Unit of measure describing the Quantity.'/>" +
		"<output name=itemoverrideaccount#     \t\t\t desc='An account which will override the default account for the line item.' />" +
		"<output name=itemoverrideaccountid#     \t\t desc='An account which will override the default account for the line item.' />" +
		"<output name=itemcost#                      desc='Unit cost for item.'/>" +
		"<output name=itemcustomer#                  desc='The name of the customer who ordered the item.'/>" +
		"<output name=itemcustomerid#                desc='The unique id of the customer who ordered the item..'/>" +
		"<output name=itemclass#                     desc='The class name of the item.'/>" +
		"<output name=itemclassid#                   desc='The class name of the item.'/>" +
		"<output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/>" +
		"<output name=itembillablestatus#            desc='Billing status of this item.'/>" ;

	/**
	 * Expense output columns, filled by pushExpenseLines. expenseitemcount is written once per
	 * bill and the rest repeat per expense line.
	 */
	public static final String expenseLineOutputSchema = 
		"<output name=expenseitemcount     \t           desc='The count of expense lines.'/>" +
		"<output name=expensememo#                   desc='A memo for this expense line.'/> " +
		"<output name=expenseaccount#                desc='The account that this expense is being charged to.'/> " +
		"<output name=expenseaccountid#              desc='The account that this expense is being charged to.'/> " +
		"<output name=expenseamount#                 desc='The total amount of this expense line.'/> " +
		"<output name=expensebillablestatus#         desc='The billing status of this expense line.'/> " +
		"<output name=expensecustomer#               desc='The customer associated with this expense line.'/> " +
		"<output name=expensecustomerid#             desc='The unique id of the customer associated with this expense line.'/> " +
		"<output name=expenseclass#                  desc='The class name of this expense.'/> " +
		"<output name=expenseclassid#                desc='The class name of this expense.'/> " +
		"<output name=expensetaxcode#                desc='Sales tax information for this item.'/> " +
		"<output name=expensetaxcodeid#              desc='Sales tax information for this item.'/> " +
		"<output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> ";

	/**
	 * Linked-transaction output columns, filled by pushTxnLines once per linked transaction on the
	 * bill.
	 */
	public static final String linkedTxnOutputSchema =
		"<output name=transactionid#                   desc='ID of a linked transaction.'/>" +			
		"<output name=transactiontype#               desc='Type of a linked transaction.'/>" +
		"<output name=transactionreferencenumber#    desc='Reference number of a linked transaction.'/>" +
		"<output name=transactionlinktype#           desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>" +
		"<output name=transactionamount#             desc='Amount of a linked transaction.'/>" +
		"<output name=transactiondate#               desc='Date of a linked transaction.'/>" ;	
	
	/**
	 * itemlineid and item_behavior are declared only for job type 1, because only an update must
	 * name an existing line and say whether to add, delete or update it. getLineItems hands
	 * quantity, cost and amount to the Bill as the strings given.
	 */
	protected String getInItemLineInfo()
	{
		return
		"<input name=itemname#     \t\t\t\t    desc='The name of the kind of item.' />" +
		"<input name=itemid#     \t\t\t\t            desc='The id of the kind of item.' />" +		
		"<input name=itemgroup#     \t\t\t\t        desc='The name of the group of line items.' />" +
		"<input name=itemgroupid#     \t\t\t\t      desc='The id of the group of line items.' />" +
		"<input name=itemdescription#     \t\t\t\t  desc='A description of the item.' />" +
		"<input name=itemquantity#     \t\t\t\t      desc='The quantity of items or item group.' />" +
		"<input name=itemtaxcode#     \t\t\t    \t  desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />" +	
		"<input name=itemtaxcodeid#     \t\t\t\t    desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />" +
		"<input name=itemamount#     \t\t\t\t        desc='The total amount of this item.' />" +		
		"<input name=itemunitofmeasure#     \t\t\t\tdesc='Unit of measure describing the Quantity. This requires QBXML Version 7.0 or higher.' />" +
		"<input name=itemoverrideaccount#     \t\t\tdesc='An account which will override the default account for the line item.' />" +
		"<input name=itemoverrideaccountid#     \t\tdesc='An account which will override the default account for the line item.' />" +
		"<input name=itemcost#     \t\t\t\t          desc='Unit cost for an item.' />" +
		"<input name=itemcustomer#     \t\t\t\t      desc='The name of the customer who ordered the item. ' />" +
		"<input name=itemcustomerid#     \t\t\t\t    desc='The unique id of the customer who ordered the item. ' />" +
		"<input name=itemclass#     \t\t\t\t        desc='The class of item.' />" +
		"<input name=itemclassid#     \t\t\t\t      desc='Unique id for the class of item.' />" +
		(getJobType() == 1 ? "<input name=itemlineid#     desc='The line id of the item. This lineId used to update this item.' />" : "") +
		(getJobType() == 1 ? "<input name=item_behavior#   desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
		"<input name=itembillablestatus#     \t\t\t\tdesc='Billing status of this item.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />"; 
	}

	/**
	 * expensebehavior is declared only for job type 1, where getExpenseItems requires one value
	 * per expense row. expenselineid is declared for both job types.
	 */
	protected String getInExpenseLineInfo()
	{	
		return
		"<input name=expenseaccount#            desc='The account that this expense is being charged to.'/>" +	
		"<input name=expenseaccountid#               desc='The account that this expense is being charged to.'/>" +
		"<input name=expensememo#                    desc='A memo for this expense line.'/>"  +
		"<input name=expenseamount#     \t           desc='The total amount of this expense line.' />" +
		"<input name=expensebillablestatus#     \t\t desc='The billing status of this expense line. ' "  + 
		" values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />" +	
		"<input name=expensecustomer#     \t\t\t\t   desc='The customer associated with this expense line.' />" +
		"<input name=expensecustomerid#     \t\t\t\t desc='The unique id of the customer associated with this expense line.' />" +
		"<input name=expenseclass#     \t\t\t\t       desc='The class name of this expense. ' />" +
		"<input name=expenseclassid#     \t\t\t\t     desc='The class name of this expense. ' />" +
		"<input name=expensetaxcode#     \t\t\t\t     desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />" +
		"<input name=expensetaxcodeid#     \t\t\t\t   desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />" +
		 (getJobType() == 1 ? "<input name=expensebehavior#  desc='The behavior for the expense. This is required for updating expenses. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +		
		"<input name=expenselineid#                  desc='The line id of this item. The lineId can be used to update this item.'/> "; 	
	}

	/**
	 * Header inputs that getData reads one by one and copies into the Bill when present.
	 */
	protected String getInBillInfo()
	{
		return
		"<input name=vendorname    desc='Reference to the vendor for this transaction.' />" +
		"<input name=vendorid           desc='Unique id of the vendor for this transaction.' />" +
		"<input name=date               desc='Date of transaction.' />" +
		"<input name=referencenumber    desc='Reference number for the transaction.'/>" +
		"<input name=duedate            desc='Date when payment is due.'/>" +
		"<input name=terms              desc='Reference to terms of payment.'/>" +
		"<input name=termsid            desc='Reference to terms of payment.'/>" +
		"<input name=accountspayable    desc='Reference to the Accounts Payable account.'/>" +
		"<input name=accountspayableid  desc='Reference to the Accounts Payable account.'/>" +
		"<input name=includelinkedtxns  desc='Boolean indicating whether to include linked transactions in the response.' />" +
		"<input name=linktotxnid        desc='The LinkToTxnId property allows you to link to an entire transaction, pulling in all of its line items.'/>" +
		"<input name=exchangerate       desc='Exchange Rate is the market price for which this currency can be exchanged for the currency used by the QuickBooks company file as the &apos;home&apos; currency.'/>" +
		"<input name=istaxincluded      desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
		"<input name=memo               desc='Memo of transaction.'/>" ;	
	}
	
	/**
	 * Each header input is copied only when check accepts it, so an absent input leaves the bill's
	 * current value in place on an update. The line passes run last, and the empty-lines check
	 * after them sees the final item and expense counts.
	 */
	protected void getData(RSBContext context, Bill bill) throws RSBException
	{
		String in = context.getInput("referencenumber");
		if(check(in))
			bill.setRefNumber(in);  
	
		in = context.getInput("vendorname");
		if(check(in))
		bill.setVendorName(in);
		 
		in = context.getInput("vendorid");
		if(check(in))
		bill.setVendorId(in);
		 
		in = context.getInput("date");
		// Both date inputs go through normalizeDate before they reach the bill.
		if(check(in))
		bill.setTxnDate(normalizeDate(in));
	
		in = context.getInput("duedate");
		if(check(in))
		bill.setDueDate(normalizeDate(in));
		 
		in = context.getInput("terms");
		if(check(in))
		bill.setTermsName(in);
		 
		in = context.getInput("termsid");
		if(check(in))
		bill.setTermsId(in);
		 
		in = context.getInput("accountspayable");
		if(check(in))
		bill.setAPAccountName(in);
		
		in = context.getInput("accountspayableid");
		if(check(in))
		bill.setAPAccountId(in);
		 
		in = context.getInput("memo");
		if(check(in))
		bill.setMemo(in);
		 
		in = context.getInput("includelinkedtxns");
		// The text is turned into a boolean by RSBUtils.getAsBool, not by the
		// CommonUtils.normalizeBoolean call used for istaxincluded.
		if(check(in)) 
			bill.setIncludeLinkedTxns(RSBUtils.getAsBool(in));
		 
		in = context.getInput("linktotxnid");
		if(check(in))
		bill.setLinkToTxnId(in);
		
		in = context.getInput("tax1total");
		// These values reach the bill as "Key=value" config strings. For example, tax1total
		// "12.50" becomes the config call "Tax1Total=12.50".
		if(check(in))
		bill.config("Tax1Total=" + in);
		
		in = context.getInput("tax2total");
		if(check(in))
		bill.config("Tax2Total=" + in);
		
		in = context.getInput("exchangerate");
		if(check(in))
		bill.config("ExchangeRate=" + in);
		 
		in = context.getInput("istaxincluded");
		// normalizeBoolean is given false as its second argument, and its result is appended after
		// "IsTaxIncluded=".
		if(check(in))
		bill.config("IsTaxIncluded=" 
			+ CommonUtils.normalizeBoolean(in, false));
	
		// Item lines are processed before expense lines. Both passes must finish before the
		// empty-lines check below.
		getLineItems(context, bill);
		
		getExpenseItems(context, bill);
		
		//if all the line items are deleted, we don't update the transaction
		if(getJobType() == 1 && bill.getExpenseLineCount() == 0 && bill.getItemLineCount() == 0)
			throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a " +
					"delete using the Transaction Id.");
	}
	
	/**
	 * Rows are indexed 0..maxGroups-1 across all item* inputs. On an add, the lines are reset and
	 * one line is appended per row. On an update, each row's item_behavior picks an existing line
	 * by itemlineid or appends a new one. Existing group lines are first copied into LineGroup
	 * objects so updateGroup can edit them, and they are written back after the row loop.
	 */
	private void getLineItems(RSBContext context, Bill bill)
		throws RSBException 
	{
		// Snapshot of line ids taken before any edit. The delete-absent pass compares against
		// these original ids, not against the lines left after this request's edits.
		String[] itemlineids = null;
		String in;
		String cmd;
		
		// Holds one LineGroup per existing group line, in line order. updateGroup edits these
		// during the row loop, and the block after the loop writes them back.
		Vector itemLineToAdd = new Vector();
		int maxGroups = 0;
		
		//If this is an update then we get the information we need about the
		//rows being updated so that we can preprocess groups.
		if(getJobType() == 1)
		{
			// Copies every line id first. Group lines are then also loaded into LineGroup objects;
			// lines without a group id are skipped.
			itemlineids = new String[bill.getItemLineCount()];
			for(int i = 0; i < bill.getItemLineCount(); i++)
			{
				itemlineids[i] = bill.getItemLineId(i);
			
				in = bill.getItemGroupId(i);
				
				//Only group rows are preprocessed.
				if(CommonUtils.isNullOrEmpty(in))
					continue;
				
				// Each LineGroup mirrors one existing group line. It is given line type 0 and the
				// bill's QBXML version, then loaded with that line's aggregate.
				LineGroup itemLine = new LineGroup();
				itemLine.setLineType(0);
				itemLine.setQBXMLVersion(bill.getQBXMLVersion());
				itemLine.setAggregate(bill.getItemAggregate(i));
				itemLineToAdd.add(itemLine);
			}
			// On an update the row count is the number of item_behavior values. A row therefore
			// has to carry a behavior, or the loop throws at its first check.
			maxGroups = context.getInputCount("item_behavior");
		}
		else if(getJobType() == 0)
		{
			//Get the maximum number of groups by finding the maximum
			//number of any attributes in the request
			RSBItem rsbItem = context.getInputItem();
			// The row count is the largest value count of any item* attribute. For example, three
			// itemname values and two itemamount values give three rows.
			String[] in_suffs = rsbItem.listAttrs("item*");
			maxGroups = 0;
			for(int i = 0; i < in_suffs.length; i++)
			{
				if(rsbItem.getAttrCount(in_suffs[i]) > maxGroups)
					maxGroups = rsbItem.getAttrCount(in_suffs[i]);	
			}
			
			// An add starts from no item lines. After this reset, row i always maps to line index
			// i.
			bill.resetItemLines();
		}
		// Comma-terminated list of the line ids this request touched, for example "12-A,15-B,".
		// The delete-absent pass searches this list.
		String processedLineIds = "";
		for(int i = 0; i < maxGroups; i++)
		{			
			// All item inputs for row i are read together, even those that end up unused for the
			// chosen line kind.
			String itemlineid = context.getInput("itemlineid", i); 
			String itemname = context.getInput("itemname", i); 
			String itemid = context.getInput("itemid", i); 
			String itemdescription = context.getInput("itemdescription", i); 
			String itemquantity = context.getInput("itemquantity", i); 
			String itemunitofmeasure = context.getInput("itemunitofmeasure", i);  
			String itemcost = context.getInput("itemcost", i);  
			String itemamount = context.getInput("itemamount", i);  
			String itemcustomer = context.getInput("itemcustomer", i);  
			String itemcustomerid = context.getInput("itemcustomerid", i);  
			String itemclass = context.getInput("itemclass", i);  
			String itemclassid = context.getInput("itemclassid", i);  
			String itemtaxcode = context.getInput("itemtaxcode", i); 
			String itemtaxcodeid = context.getInput("itemtaxcodeid", i);
			String itembillablestatus =  context.getInput("itembillablestatus", i);  
			String itemoverrideaccount = context.getInput("itemoverrideaccount", i);  
			String itemoverrideaccountid = context.getInput("itemoverrideaccountid", i);
			
			String itemgroup = context.getInput("itemgroup", i); 
			String itemgroupid = context.getInput("itemgroupid", i);
			
			boolean groupItem = false;	
			
			// Only job type 1 requires a behavior. The add path ignores this value apart from the
			// amount check after the field writes.
			cmd = context.getInput("item_behavior", i);
			
			//This is the number of the line being updated. This is different from i
			//The itemlineid identifies the row. But it can be in row 3 for example.
			int itemIndex = i;
				
			//If we are in an update
			if(getJobType() == 1)
			{
				if(CommonUtils.isNullOrEmpty(cmd))
					throw new QbException("The item_behavior must be specified for Update items.");
				
				//Rows that updateGroup handles are skipped here
				if(!CommonUtils.isNullOrEmpty(itemgroup) 
						|| !CommonUtils.isNullOrEmpty(itemgroupid) 
						|| !CommonUtils.isNullOrEmpty(itemlineid))
				{
					// updateGroup gets the LineGroup list, line type 0 and the row index. When it
					// returns true the row is finished and the plain-line handling below is
					// skipped; when it returns false the row is handled as an ordinary line.
					if(updateGroup(itemLineToAdd, 0, context, i))
						continue;
				}
				//The user wants to update or delete an existing line item
				if(!cmd.toUpperCase().equals("ADD"))
				{
					if(CommonUtils.isNullOrEmpty(itemlineid))
						throw new QbException("The itemlineid must be specified for update or delete line items.");
					
					// The id is recorded as touched for both UPDATE and DELETE rows, so the
					// delete-absent pass does not try to remove it again.
					processedLineIds += itemlineid + ",";
					boolean found = false;
					
					// The line is found by id, not by position, because DELETE rows earlier in
					// this loop shift positions. After one earlier delete, the line that was at
					// index 3 is still found, now at index 2.
					for(int j = 0; j < bill.getItemLineCount(); j++)
					{
						if(itemlineid.equals(bill.getItemLineId(j)))
						{
							itemIndex = j;
							found = true;
							break;
						}
					}
					if(!found)
						throw new QbException("The line item of lineid " + itemlineid + " can not be found.");
				}
				//The user is adding a new item
				else
				{
					// "-1" marks a line new in this request. itemIndex is taken before
					// addItemLine, so it points at the line being appended.
					itemlineid = "-1";
					itemIndex = bill.getItemLineCount();
					bill.addItemLine();			
				}
				
				// A delete removes the matched line and skips every field write and the amount
				// recompute for this row.
				if(cmd.toUpperCase().equals("DELETE"))
				{
					bill.removeItemLine(itemIndex);
					continue;
				}
				else if(cmd.toUpperCase().equals("UPDATE"))
				{
					//Group and item references that were not given keep their existing values
					if(itemgroup == null)
						itemgroup = bill.getItemGroupName(itemIndex);
					if(itemgroupid == null)
						itemgroupid = bill.getItemGroupId(itemIndex);
					// These fallbacks fire only on null, not on an empty string. Copying the
					// line's current group and item references means the group-or-item choice
					// below follows the line's existing kind when the row names neither.
					if(itemname == null)
						itemname = bill.getItemName(itemIndex);
					if(itemid == null)
						itemid = bill.getItemId(itemIndex);
				}
				
				// An existing line keeps its id. An appended line gets "-1".
				bill.setItemLineId(itemIndex, itemlineid);
			}
			else if(getJobType() == 0)
			{
				// The add path appends one line per row. itemIndex stays i, which matches because
				// the lines were reset above.
				bill.addItemLine();
			}
			
			// Group references take precedence over item references. If neither is given,
			// groupItem stays false and the regular-item fields apply.
			if(!CommonUtils.isNullOrEmpty(itemgroup) || !CommonUtils.isNullOrEmpty(itemgroupid))
				groupItem = true;
			else if(!CommonUtils.isNullOrEmpty(itemname) || !CommonUtils.isNullOrEmpty(itemid))
				groupItem = false;
					
			// Quantity and unit of measure are written for both group lines and regular lines,
			// before the branch on line kind.
			if(!CommonUtils.isNullOrEmpty(itemquantity))
				bill.setItemQuantity(itemIndex, itemquantity);
			
			if(check(itemunitofmeasure))
				bill.setItemUnitOfMeasure(itemIndex, itemunitofmeasure);
		
			//If we are creating a group line item or updating an existing one
			if(groupItem)
			{
				if(!CommonUtils.isNullOrEmpty(itemgroup))
					bill.setItemGroupName(itemIndex, itemgroup);	
				if(!CommonUtils.isNullOrEmpty(itemgroupid))
					bill.setItemGroupId(itemIndex, itemgroupid);
			}else//We are creating or updating a regular item
			{			
				if(!CommonUtils.isNullOrEmpty(itemname))
					bill.setItemName(itemIndex, itemname);	
				if(!CommonUtils.isNullOrEmpty(itemid))
					bill.setItemId(itemIndex, itemid);				
				if(check(itemdescription))
					bill.setItemDescription(itemIndex, itemdescription);
				if(!CommonUtils.isNullOrEmpty(itemcost))
					bill.setItemCost(itemIndex, itemcost);				
				if(!CommonUtils.isNullOrEmpty(itemamount))
					bill.setItemAmount(itemIndex, itemamount);
				if(check(itemcustomer))
					bill.setItemCustomerName(itemIndex, itemcustomer);
				if(check(itemcustomerid))
					bill.setItemCustomerId(itemIndex, itemcustomerid);
				if(check(itemclass))
					bill.setItemClassName(itemIndex, itemclass);
				if(check(itemclassid))
					bill.setItemClassId(itemIndex, itemclassid);
				if(check(itemtaxcode))
					bill.setItemTaxCodeName(itemIndex, itemtaxcode);
				if(check(itemtaxcodeid))
					bill.setItemTaxCodeId(itemIndex, itemtaxcodeid);
				// BillableStatus.fromName turns the input name, such as BILLABLE, into the value
				// the bill stores.
				if(!CommonUtils.isNullOrEmpty(itembillablestatus))
					bill.setItemBillableStatus(itemIndex, BillableStatus.fromName(itembillablestatus));
				if(check(itemoverrideaccount))
				{
					bill.setItemOverrideAccountName(itemIndex, itemoverrideaccount);
				}
				if(check(itemoverrideaccountid))
				{
					bill.setItemOverrideAccountId(itemIndex, itemoverrideaccountid);
				}
				
			}
			
			//On an update without an amount, the amount is set to cost * quantity
			if(getJobType() == 1 && cmd.toUpperCase().equals("UPDATE")
					&& CommonUtils.isNullOrEmpty(itemamount))
			{
				// The amount is computed from the values now stored on the line, including any
				// cost or quantity written by this row. For example, cost 2.5 and quantity 4 give
				// 10.0, passed through toString. If either value is negative, the amount is left
				// as it was.
				double amount = 0;
				double cost = 0;
				double quantity = 0;
				
				cost = toDouble(bill.getItemCost(itemIndex));
				quantity = toDouble(bill.getItemQuantity(itemIndex));
				if(cost >= 0 && quantity >= 0)
					bill.setItemAmount(itemIndex, toString(cost * quantity));
			}			
		}
		
		//Write the preprocessed group rows back into the request
		if(getJobType() == 1)
		{
			// itemIndex is read before any append in this loop. The search for an existing id
			// therefore covers only lines that existed before this write-back.
			for(int i = 0; i < itemLineToAdd.size(); i++)
			{
				int itemIndex = bill.getItemLineCount();
				
				LineGroup itemLine = (LineGroup) itemLineToAdd.get(i);
				// Any line id other than "-1" names an existing line. That line's aggregate is
				// replaced and its id is recorded as touched.
				String className = itemLine.getLineId();
				
				//An existing row: replace its contents.
				if (!className.equals("-1"))
				{
					processedLineIds += className + ",";
					for (int j = 0; j < itemIndex; j++)
					{
						if (className.equals(bill.getItemLineId(j)))
						{
							bill.setItemAggregate(j, itemLine.getAggregate());
							break;
						}
					}
					continue;
				}
				
				//A new row: append it
				bill.addItemLine();
				// A group with id "-1" is appended as a new line, and its aggregate is loaded at
				// the index the line count had before the append.
				bill.setItemAggregate(itemIndex, itemLine.getAggregate());
			}
			
			//Delete Absent lines
			if (getJobType() == 1 && !CommonUtils.isNullOrEmpty(context.getInput("deleteabsentlines")) && context.getInput("deleteabsentlines").toLowerCase().contains("billlineitems"))
			{
				// Each original id missing from processedLineIds is removed. The leading comma
				// makes the match exact: with "15-B," the searched text is ",15-B,", so id "5-B"
				// (looked up as ",5-B,") does not match.
				for (int i = 0; i < itemlineids.length; i++)
				{
					String id = itemlineids[i];
					if (("," + processedLineIds).indexOf("," + id + ",") == -1)
					{
						for (int j = 0; j < bill.getItemLineCount(); j++)
						{
							//Find the existing line
							if (id.equals(bill.getItemLineId(j)))
							{
								//Delete it
								bill.removeItemLine(j);
								break;
							}
						}
					}
				}
			}
			
			//If lines were given but none remain, the item lines are cleared
			if(maxGroups > 0 && bill.getItemLineCount() == 0)
				bill.config("ClearItemLinesFlag=True");
		}
	}

	/**
	 * Works like getLineItems but has no group handling and no UPDATE fallbacks. The behavior
	 * comes from expensebehavior, and the delete-absent keyword is billexpenseitems. On an update
	 * the existing expense lines are kept and edited in place.
	 */
	private void getExpenseItems(RSBContext context, Bill bill) throws RSBException 
	{
		String[] expenselineid = null;
		
		int maxGroups = 0;

		if(getJobType() == 1)
		{
			// Snapshot of the original expense line ids, which the delete-absent pass below
			// compares against.
			expenselineid = new String[bill.getExpenseLineCount()];
			for(int i = 0; i < bill.getExpenseLineCount(); i++)
			{
				expenselineid[i] = bill.getExpenseLineId(i);
			}
			// On an update the row count is the number of expensebehavior values, so each row must
			// carry one.
			maxGroups = context.getInputCount("expensebehavior");
		}
		else if(getJobType() == 0)
		{
			//Get the maximum number of groups by finding the maximum
			//number of any attributes in the request
			RSBItem rsbItem = context.getInputItem();
			// For example, two expenseaccount values and one expensememo value give two rows.
			String[] in_suffs = rsbItem.listAttrs("expense*");
			maxGroups = 0;
			for(int i = 0; i < in_suffs.length; i++)
			{
				if(rsbItem.getAttrCount(in_suffs[i]) > maxGroups)
					maxGroups = rsbItem.getAttrCount(in_suffs[i]);	
			}
			//Clear the expense lines of this bill in an add.
			bill.resetExpenseLines();
		}
		
		// Comma-terminated list of expense line ids touched in this request.
		String processedLineIds = "";
		
		for(int i = 0; i < maxGroups; i++)
		{			
			String account = context.getInput("expenseaccount", i); 
			String accountid = context.getInput("expenseaccountid", i); 
			String memo = context.getInput("expensememo", i); 
			String amount = context.getInput("expenseamount", i); 
			String billablestatus = context.getInput("expensebillablestatus", i); 
			String customer = context.getInput("expensecustomer", i);  
			String customerid = context.getInput("expensecustomerid", i);  
			String rclass = context.getInput("expenseclass", i);  
			String classid = context.getInput("expenseclassid", i);  
			String taxcode = context.getInput("expensetaxcode", i); 
			String taxcodeid = context.getInput("expensetaxcodeid", i); 		
			
			String lineid = context.getInput("expenselineid", i); 
			String behavior = context.getInput("expensebehavior", i); 

			//This is the number of the line being updated. This is different from i
			//The lineid identifies the row. But it can be in row 3 for example.
			int itemIndex = i;
			
			if(getJobType() == 1)
			{
				// The behavior is required before anything else is read, so a row with no behavior
				// stops the whole request.
				if(CommonUtils.isNullOrEmpty(behavior))
					throw new QbException("The expensebehavior must be specified for Update items.");
				
				//The user wants to update or delete an existing expense 
				if(!behavior.toUpperCase().equals("ADD"))
				{
					if(CommonUtils.isNullOrEmpty(lineid))
						throw new QbException("The expenselineid must be specified for update or delete line items.");
					
					// Recorded as touched for both UPDATE and DELETE, so the delete-absent pass
					// skips it.
					processedLineIds += lineid + ",";
					boolean found = false;
					
					// The line is matched by id because earlier DELETE rows may have shifted
					// positions.
					for(int j = 0; j < bill.getExpenseLineCount(); j++)
					{
						if(lineid.equals(bill.getExpenseLineId(j)))
						{
							itemIndex = j;
							found = true;
							break;
						}
					}
					if(!found)
						throw new QbException("The expense item of lineid " + lineid + " can not be found.");
				}
				//The user wants to add a new expense
				else
				{
					// "-1" marks a new line. itemIndex is the count before the append, so it
					// addresses the new line.
					lineid = "-1";
					itemIndex = bill.getExpenseLineCount();
					bill.addExpenseLine();
				}
				
				// The row ends here, so no field writes happen for a deleted line.
				if(behavior.toUpperCase().equals("DELETE"))
				{
					bill.removeExpenseLine(itemIndex);
					continue;
				}
				
				// An existing line keeps its id; an appended line is stamped "-1".
				bill.setExpenseLineId(itemIndex, lineid);
			}
			else if(getJobType() == 0)
			{
				// The add path appends one line per row. itemIndex stays i because the lines were
				// reset.
				bill.addExpenseLine();
			}
			
			// Only fields present in the row are written. On an update, any other field keeps its
			// value on the line, and the amount is never recomputed here.
			if(!CommonUtils.isNullOrEmpty(account))
				bill.setExpenseAccountName(itemIndex, account);
			if(!CommonUtils.isNullOrEmpty(accountid))
				bill.setExpenseAccountId(itemIndex, accountid);
			if(check(memo))
				bill.setExpenseMemo(itemIndex, memo);
			if(!CommonUtils.isNullOrEmpty(amount))
				bill.setExpenseAmount(itemIndex, amount);
			if(!CommonUtils.isNullOrEmpty(billablestatus))
				bill.setExpenseBillableStatus(itemIndex, BillableStatus.fromName(billablestatus));
			if(check(customer))
				bill.setExpenseCustomerName(itemIndex, customer);
			if(check(customerid))
				bill.setExpenseCustomerId(itemIndex, customerid);
			if(check(rclass))
				bill.setExpenseClassName(itemIndex, rclass);
			if(check(classid))
				bill.setExpenseClassId(itemIndex, classid);
			if(check(taxcode))
				bill.setExpenseTaxCodeName(itemIndex, taxcode);
			if(check(taxcodeid))
				bill.setExpenseTaxCodeId(itemIndex, taxcodeid);
		}
		
		//Delete absent lines
		if (getJobType() == 1 && !CommonUtils.isNullOrEmpty(context.getInput("deleteabsentlines")) && context.getInput("deleteabsentlines").toLowerCase().contains("billexpenseitems"))
		{
			// The pass uses the same exact comma match against the snapshot as the item pass.
			// deleteabsentlines is lower-cased and matched by substring, so one value containing
			// both billlineitems and billexpenseitems prunes both kinds of line.
			for (int i = 0; i < expenselineid.length; i++)
			{
				String id = expenselineid[i];
				if (("," + processedLineIds).indexOf("," + id + ",") == -1)
				{
					for (int j = 0; j < bill.getExpenseLineCount(); j++)
					{
						//Find the existing line
						if (id.equals(bill.getExpenseLineId(j)))
						{
							//Delete it
							bill.removeExpenseLine(j);
							break;
						}
					}
				}
			}
		}
		
		//If lines were given but none remain, the expense lines are cleared
		if(getJobType() == 1 && maxGroups > 0 && bill.getExpenseLineCount() == 0)
			bill.config("ClearExpenseLinesFlag=True");
	}

	/**
	 * Each non-blank customfield_name is paired with the customfield_value at the same index, with
	 * "" used when that value is null. Rows with a blank name are skipped without ending the loop.
	 * setRefId is called with the bill's own ref id when any names are given, and again when at
	 * least one field was added.
	 */
	protected void updateCustomFields(RSBContext context, Bill bill) throws RSBException
	{
		int maxGroups = context.getInputCount("customfield_name");
		
		boolean backfilled = false;
		
		if(maxGroups > 0)
			bill.setRefId(bill.getRefId());
		
		//Read custom fields
		for(int i = 0; i < maxGroups; i++)
		{
			String name = context.getInput("customfield_name", i);
			
			if(CommonUtils.isNullOrEmpty(name))
				continue;
			
			String value = context.getInput("customfield_value", i);
			bill.addCustomField(name, (value != null ? value : ""));
			backfilled = true;
		}
	
		if(backfilled)
			bill.setRefId(bill.getRefId());
	}
	
	/**
	 * Uses an empty moreInfo, so rows@next is written as "".
	 */
	protected void pushBill(RSBContext context, Bill bill) throws RSBException
	{
		pushBill(context, bill, "");
	}
	
	/**
	 * outputitem is compared exactly and is case-sensitive. The values lineitem, expenseitem and
	 * linkedtxn each emit one row per entry of that kind, with the header repeated on every row. A
	 * blank or unknown value falls through to the single-row mode. The response is logged first in
	 * every mode.
	 */
	protected void pushBill(RSBContext context, Bill bill, String moreInfo) throws RSBException
	{
		logResponse(context, bill);
		
		String outputitem = context.getInput("outputitem");
		
		if(!CommonUtils.isNullOrEmpty(outputitem) && outputitem.equals("lineitem"))
		{
			pushItemLines(context, bill, true, moreInfo);
		}
		else if(!CommonUtils.isNullOrEmpty(outputitem) && outputitem.equals("expenseitem"))
		{
			pushExpenseLines(context, bill, true, moreInfo);
		}
		else if(!CommonUtils.isNullOrEmpty(outputitem) && outputitem.equals("linkedtxn"))
		{
			pushTxnLines(context, bill, true, moreInfo);
		}
		else
		{
			// Single-row mode writes the header and every indexed line value with push false, then
			// pushes exactly one row.
			pushTransaction(context, bill);
			pushItemLines(context, bill, false, moreInfo);
			pushExpenseLines(context, bill, false, moreInfo);
			pushTxnLines(context, bill, false, moreInfo);
			
			// rows@next carries moreInfo on the single row. In the per-line modes it is written on
			// each row instead.
			context.setOutput("rows@next", moreInfo);
			context.pushItem();
		}
	}

	/**
	 * Writes the header outputs for the current row. date, duedate, timecreated and timemodified
	 * are written only when non-blank. Booleans are turned into text by string concatenation. The
	 * per-line modes call this again for every row.
	 */
	private void pushTransaction(RSBContext context, Bill bill)
			throws RSBException
	{
		context.setOutput("id", bill.getRefId());
		context.setOutput("referencenumber", bill.getRefNumber());
		context.setOutput("vendorname", bill.getVendorName());
		context.setOutput("vendorid", bill.getVendorId());  
		if(!CommonUtils.isNullOrEmpty(bill.getTxnDate()))
			context.setOutput("date", bill.getTxnDate());
		if(!CommonUtils.isNullOrEmpty(bill.getDueDate()))
			context.setOutput("duedate", bill.getDueDate());
		context.setOutput("terms", bill.getTermsName());
		context.setOutput("termsid", bill.getTermsId());
		context.setOutput("accountspayable", bill.getAPAccountName());
		context.setOutput("accountspayableid", bill.getAPAccountId());
		context.setOutput("amount", bill.getAmount()); 
		context.setOutput("memo", bill.getMemo()); 
		context.setOutput("includelinkedtxns", bill.getIncludeLinkedTxns() + "");
		context.setOutput("linktotxnid", bill.getLinkToTxnId());
		context.setOutput("exchangerate", bill.config("ExchangeRate"));
		context.setOutput("istaxincluded", bill.config("IsTaxIncluded"));
		context.setOutput("txnnumber", bill.config("TransactionNumber"));
		if(!CommonUtils.isNullOrEmpty(bill.config("TimeCreated")))
			context.setOutput("timecreated", bill.config("TimeCreated"));
		if(!CommonUtils.isNullOrEmpty(bill.config("TimeModified")))
			context.setOutput("timemodified", bill.config("TimeModified"));
		context.setOutput("ispaid", bill.isPaid() + "");
		
		//push custom fields
		parseCustomField(context, bill.getQBResponseAggregate());
	}	
	
	/**
	 * Writes transactioncount and then one set of '#' outputs per linked transaction;
	 * transactiondate is skipped when blank. With push true, each linked transaction becomes its
	 * own row, and rows@next is set before the header is written.
	 */
	private void pushTxnLines(RSBContext context, Bill bill, boolean push,
			String moreInfo) throws RSBException
	{
		int count = bill.getLinkedTxnCount();
		context.setOutput("transactioncount", count + "");
		for (int i = 0; i < bill.getLinkedTxnCount(); i++)
		{
			context.setOutput("transactionid#", bill.getLinkedTxnId(i));
			if (!CommonUtils.isNullOrEmpty(bill.getLinkedTxnDate(i)))
				context.setOutput("transactiondate#", bill.getLinkedTxnDate(i));
			context.setOutput("transactionlinktype#", bill.getLinkedTxnLinkType(i));
			context.setOutput("transactionreferencenumber#", bill.getLinkedTxnRefNumber(i));
			context.setOutput("transactiontype#", bill.getLinkedTxnType(i));
			context.setOutput("transactionamount#", bill.getLinkedTxnAmount(i));
			
			// The per-transaction values are written first, so each pushed row pairs one linked
			// transaction with the bill header.
			if(push)
			{
				context.setOutput("rows@next", moreInfo);
				pushTransaction(context, bill);  
				context.pushItem();
			}
		}
	}

	/**
	 * Writes the expense count and one set of '#' outputs per expense line, converting billable
	 * status with BillableStatus.toName. With push true, each expense line becomes a row that also
	 * carries the header.
	 */
	private void pushExpenseLines(RSBContext context, Bill bill, boolean push,
			String moreinfo) throws RSBException
	{
		int count = bill.getExpenseLineCount();
		context.setOutput("expenseitemcount", count + "");
		for (int i = 0; i < count; i++)
		{
			context.setOutput("expensememo#", bill.getExpenseMemo(i));
			context.setOutput("expenseaccount#", bill.getExpenseAccountName(i));
			context.setOutput("expenseaccountid#", bill.getExpenseAccountId(i));
			context.setOutput("expenseamount#", bill.getExpenseAmount(i));
			context.setOutput("expensebillablestatus#", BillableStatus.toName(bill.getExpenseBillableStatus(i)));
			context.setOutput("expensecustomer#", bill.getExpenseCustomerName(i));  
			context.setOutput("expensecustomerid#", bill.getExpenseCustomerId(i));  
			context.setOutput("expenseclass#", bill.getExpenseClassName(i));  
			context.setOutput("expenseclassid#", bill.getExpenseClassId(i));
			context.setOutput("expensetaxcode#", bill.getExpenseTaxCodeName(i));
			context.setOutput("expensetaxcodeid#", bill.getExpenseTaxCodeId(i));
			context.setOutput("expenselineid#", bill.getExpenseLineId(i));
			
			if(push)
			{
				pushTransaction(context, bill);  
				
				context.setOutput("rows@next", moreinfo);
				context.pushItem();
			}
		}
	}
	
	/**
	 * A regular line emits one row, using its own amount. A group line emits a row for the group,
	 * whose amount comes from the parsed LineGroup, followed by one row per child item; each child
	 * row repeats the group's name and id. With push false, all these values are written without
	 * pushing rows.
	 */
	private void pushItemLines(RSBContext context, Bill bill, boolean push, String moreInfo)
			throws RSBException
	{
		int count = bill.getItemLineCount();
		context.setOutput("itemcount", count + ""); 
		for(int i = 0; i < count; i++)  
		{   
			context.setOutput("itemname#", bill.getItemName(i));
			context.setOutput("itemid#", bill.getItemId(i));
			context.setOutput("itemlineid#", bill.getItemLineId(i)); 
	
			context.setOutput("itemgroup#", bill.getItemGroupName(i));
			context.setOutput("itemgroupid#", bill.getItemGroupId(i)); 
			context.setOutput("itemdescription#", bill.getItemDescription(i));
			context.setOutput("itemquantity#", bill.getItemQuantity(i));
			context.setOutput("itemtaxcode#", bill.getItemTaxCodeName(i));
			context.setOutput("itemtaxcodeid#", bill.getItemTaxCodeId(i));
			context.setOutput("itemunitofmeasure#", bill.getItemUnitOfMeasure(i));
			context.setOutput("itemoverrideaccount#", bill.getItemOverrideAccountName(i));
			context.setOutput("itemoverrideaccountid#", bill.getItemOverrideAccountId(i));
			context.setOutput("itemcost#", bill.getItemCost(i)); 
			context.setOutput("itemcustomer#", bill.getItemCustomerName(i));  
			context.setOutput("itemcustomerid#", bill.getItemCustomerId(i));  
			context.setOutput("itemclass#", bill.getItemClassName(i));  
			context.setOutput("itemclassid#", bill.getItemClassId(i));
			context.setOutput("itembillablestatus#", BillableStatus.toName(bill.getItemBillableStatus(i)));
			
			if(!CommonUtils.isNullOrEmpty(bill.getItemGroupName(i)))
			{
				//Pushing a group item and each of its rows
				LineGroup itemLine = new LineGroup();
				// The group line's aggregate is parsed into a LineGroup the same way getLineItems
				// does, so its children and total can be read.
				itemLine.setLineType(0);
				itemLine.setQBXMLVersion(bill.getQBXMLVersion());
				itemLine.setAggregate(bill.getItemAggregate(i));
				
				// The group row's amount is the group total parsed from the aggregate.
				// bill.getItemAmount is used only for regular lines.
				context.setOutput("itemamount#", itemLine.getAmount());
				if(push)
				{
					pushTransaction(context, bill);
					context.setOutput("rows@next", moreInfo);
					context.pushItem();
				}
				
				// Each child row overwrites the same '#' outputs that the group row set, so a
				// pushed child row shows only that child's values.
				for (int j = 0; j < itemLine.getItemCount(); j++) 
				{
					context.setOutput("itemamount#", itemLine.getItemAmount(j));
					context.setOutput("itemname#", itemLine.getItemName(j));
					context.setOutput("itemid#", itemLine.getItemId(j));
					context.setOutput("itemlineid#", itemLine.getItemLineId(j)); 
					context.setOutput("itemgroup#", itemLine.getGroupName());
					context.setOutput("itemgroupid#", itemLine.getGroupId());
					context.setOutput("itemdescription#", itemLine.getItemDescription(j));
					context.setOutput("itemquantity#", itemLine.getItemQuantity(j));
					context.setOutput("itemtaxcode#", itemLine.getItemTaxCodeName(j));
					context.setOutput("itemtaxcodeid#", itemLine.getItemTaxCodeId(j));
					context.setOutput("itemunitofmeasure#", itemLine.getItemUnitOfMeasure(j));
					context.setOutput("itemoverrideaccount#", itemLine.getItemOverrideAccountName(j));
					context.setOutput("itemoverrideaccountid#", itemLine.getItemOverrideAccountId(j));
					context.setOutput("itemcost#", itemLine.getItemCost(j)); 
					context.setOutput("itemcustomer#", itemLine.getItemCustomerName(j));  
					context.setOutput("itemcustomerid#", itemLine.getItemCustomerId(j));  
					context.setOutput("itemclass#", itemLine.getItemClassName(j));  
					context.setOutput("itemclassid#", itemLine.getItemClassId(j));   
					context.setOutput("itembillablestatus#", BillableStatus.toName(itemLine.getItemBillableStatus(j)));
					
					if(push)
					{
						pushTransaction(context, bill);
						context.setOutput("rows@next", moreInfo);
						context.pushItem();
					}
				}
			}
			else
			{
				//Pushing a regular item
				context.setOutput("itemamount#", bill.getItemAmount(i));
				if(push)
				{
					pushTransaction(context, bill);
					context.setOutput("rows@next", moreInfo);
					context.pushItem();
				}
			}
		}
	}
	
	/**
	 * Writes only when a logfile input is given, and defaults verbosity to "2". The entry has a
	 * newline, a timestamp with milliseconds and zone offset, a tab, the verbosity, a tab, then a
	 * label chosen by job type. Add and update entries include the request aggregate; any other
	 * job type writes only the class name.
	 */
	protected void logRequest(RSBContext context, Bill bill) throws RSBException
	{
		String logFile = context.getInput("logfile");
		
		if(!CommonUtils.isNullOrEmpty(logFile))
		{
			String verbosity = context.getInput("verbosity");
			if(CommonUtils.isNullOrEmpty(verbosity))
				verbosity = "2";
			
			String format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			
			String log = "\r\n" + CommonUtils.formatDate(CommonUtils.now(), format) + "\t" + verbosity + "\t"; 
			
			if(getJobType() == 1)
				log += "Update request:\r\n" + bill.getQBRequestAggregate() + "\r\n";
			else if(getJobType() == 0)
				log += "Add request:\r\n" + bill.getQBRequestAggregate() + "\r\n";
			else
				log += CommonUtils.getClassName(this) + " request sent\r\n";
			
			// The finished entry goes to the file named by the logfile input through
			// CommonUtils.writeLog.
			CommonUtils.writeLog(context, log, logFile);
		}
	}
	
	/**
	 * Uses the same entry layout as logRequest but always includes the response aggregate.
	 * pushBill calls it once before emitting any row.
	 */
	protected void logResponse(RSBContext context, Bill bill) throws RSBException
	{
		String logFile = context.getInput("logfile");
		
		if(!CommonUtils.isNullOrEmpty(logFile))
		{
			String verbosity = context.getInput("verbosity");
			if(CommonUtils.isNullOrEmpty(verbosity))
				verbosity = "2";
			
			String format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			
			String log = "\r\n" + CommonUtils.formatDate(CommonUtils.now(), format) + "\t" + verbosity + "\t"; 
			
			// Unlike logRequest, the response label does not depend on job type.
			log += "Response:\r\n" + bill.getQBResponseAggregate() + "\r\n";
			
			CommonUtils.writeLog(context, log, logFile);
		}
	}
}
