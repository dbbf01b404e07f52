/*
 * Maps vendor-credit requests between an RSB input/output context and a VendorCredit transaction
 * object. The static spec strings and getIn* methods describe the accepted inputs and the produced
 * outputs, with names ending in # carrying one value per line. For an add (job type 0) or an
 * update (job type 1), getData copies header inputs into the transaction and then builds lines
 * through getLineItems and getExpenseItems. Those two methods check getJobType() to choose between
 * appending fresh lines and editing existing lines by line id and behavior. After the call
 * returns, pushVendorCredit logs the response and writes the header, linked transactions, expense
 * lines and item lines either into one output row or as one row per line. logRequest, logResponse
 * and checkRecordToFile only act when the logfile or recordtofile input is present.
 */
package belvomex.qbops;

import quickbookscore.LineGroup;
import quickbookscore.BillableStatus;
import TalraVik.VendorCredit;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

public class VendorCreditBase extends QBBase
{
	
	
	/**
	 * Header output columns; every name here is written by pushTransaction under the same key, and
	 * the string ends with the shared custom-field columns taken from customFieldOutputSpec.
	 */
	public static final String transactionOutputSpec2 =
	
		"<output name=id           \t\t              desc='The refId of the record.'/>" +
		"<output name=referencenumber             desc='Reference number for the transaction.'/>" +
		"<output name=vendorname                  desc='Vendor for this transaction'/>" +
		"<output name=vendorid                    desc='Vendor for this transaction'/>" +
		"<output name=date                        desc='Date of transaction.'/>" +
		"<output name=accountspayable             desc='Reference to the Accounts Payable account.'/>" +
		"<output name=accountspayableid           desc='Reference to the Accounts Payable account.'/>" +
		"<output name=amount                      desc='Amount of the transaction.'/>" +
		"<output name=includelinkedtxns           desc='Indicates whether to include linked transactions in the response.'/>" +
		"<output name=memo                        desc='Memo for the transaction.'/>" +
		"<output name=istaxincluded               desc='Determines if tax is included in the transaction amount.'/>" +
		"<output name=taxcode                     desc='The type of sales tax that will be charged for this Vendor Credit.'/>" +
		"<output name=taxcodeid                   desc='The type of sales tax that will be charged for this Vendor Credit.'/>" +
		"<output name=exchangerate                desc='Indicates the exchange rate for the transaction.'/>" +
		"<output name=txnnumber                   desc='The transaction number.'/>" +
		"<output name=timecreated                 desc='The time the transaction was created.'/>" +
		"<output name=timemodified                desc='The time the transaction was modified.'/>" +
		"<output name=editsequence                desc='An identifier for this copy of the object.'/>" +
		customFieldOutputSpec;
		
		/**
		 * Item-line output columns written by pushItemLines; itemcount is a single value per
		 * transaction, while each #-suffixed name gets one value per emitted line, including each
		 * sub-item of a group.
		 */
		public static final String itemLineOutputSpec =
		"<output name=itemcount                        desc='The count of line items.'/>" +
		"<output name=itemname#                        desc='The item name.'/>" +
		"<output name=itemid#                          desc='The item id.'/>" +
		"<output name=itemgroup#                   desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemgroupid#                     desc='Item group id. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemdescription#                        desc='A description of the item.'/>" +
		"<output name=itemquantity#                         desc='The quantity of items or item group.'/>" +
		"<output name=itemtaxcode#                 desc='Sales tax information for this item.'/>" +
		"<output name=itemtaxcodeid#                   desc='Sales tax information for this item.'/>" +
		"<output name=itemamount#                      desc='Total amount for this item.'/>" +
		"<output name=itemunitofmeasure#               desc='Unit of measure describing the Quantity.'/>" +
		"<output name=itemoverrideaccount#     \t\t\t\tdesc='An account which will override the default account for the line item.' />" +
		"<output name=itemoverrideaccountid#     \t\t\tdesc='An account which will override the default account for the line item.' />" +
		"<output name=itemcost#                        desc='Unit cost for item.'/>" +
		"<output name=itemcustomer#                desc='The name of the customer who ordered the item.'/>" +
		"<output name=itemcustomerid#                  desc='The id of the customer who ordered the item.'/>" +
		"<output name=itemclass#                   desc='The class name of the item.'/>" +
		"<output name=itemclassid#                     desc='The class id of the item.'/>" +
		"<output name=itemlineid#                      desc='The line id of the item. This lineId can be used to update this item.'/>" +
		"<output name=itembillablestatus#              desc='Billing status of this item.'/>";
		
		/**
		 * Expense-line output columns written by pushExpenseLines; expenseitemcount is a single
		 * value, and the #-suffixed names repeat once per expense line.
		 */
		public static final String expenseLineOutputSpec =
		"<output name=expenseitemcount     \t            desc='The count of expense lines.'/>" +
		"<output name=expensememo#                      desc='A memo for this expense line.'/> " +
		"<output name=expenseaccount#                   desc='The account that this expense is being charged to.'/> " +
		"<output name=expenseaccountid#                 desc='The account that this expense is being charged to.'/> " +
		"<output name=expenseamount#                    desc='The total amount of this expense line.'/> " +
		"<output name=expensebillablestatus#            desc='The billing status of this expense line.'/> " +
		"<output name=expensecustomer#              desc='The customer associated with this expense line.'/> " +
		"<output name=expensecustomerid#                desc='The customer associated with this expense line.'/> " +
		"<output name=expenseclass#                 desc='The class name of this expense.'/> " +
		"<output name=expenseclassid#                   desc='The class id of this expense.'/> " +
		"<output name=expensetaxcode#               desc='Sales tax information for this item.'/> " +
		"<output name=expensetaxcodeid#                 desc='Sales tax information for this item.'/> " +
		"<output name=expenselineid#                    desc='The line id of this item. The lineId can be used to update this item.'/> ";
		
		
		/**
		 * Linked-transaction output columns, filled by pushTxnLines with one set of values per
		 * linked transaction.
		 */
		public static final String linkedTxnOutputSpec =

        "<output name=transactionid#                   desc='ID of a linked transaction.'/>" +
        "<output name=transactiontype#                 desc='Type of a linked transaction.'/>" +
        "<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>" +
        "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>" +
        "<output name=transactionamount#               desc='Amount of a linked transaction.'/>" +
        "<output name=transactiondate#                 desc='Date of a linked transaction.'/>";
	
	
	
	
	////////////////////////////////////////////////////////////////////////////
	// Common base methods
	////////////////////////////////////////////////////////////////////////////
	
	protected String getInVendorCreditInfo()
	{
		// Builds the header input spec; each name must match a key that getData reads, or the
		// declared input is never applied.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<input name=vendorname             desc='Reference to the vendor for this transaction.'/>");
		sb.append("<input name=vendorid               desc='Reference to the vendor for this transaction.'/>");		
		// The date input is marked required only when getJobType() is 0, the add case, so update
		// requests may leave it out.
		sb.append("<input name=date                   desc='Date of transaction.'  " + (getJobType() == 0 ? "req=true" : "") + "/>");
		sb.append("<input name=referencenumber        desc='Reference number for the transaction.'/>");
		sb.append("<input name=accountspayable        desc='Reference to the Accounts Payable account.'/>");
		sb.append("<input name=accountspayableid      desc='Reference to the Accounts Payable account.'/>");
		sb.append("<input name=includelinkedtxns      desc='Indicates whether to include linked transactions in the response.' />");		
		sb.append("<input name=memo                   desc='Memo of transaction.'/>");
		sb.append("<input name=istaxincluded          desc='Determines if tax is included in the transaction amount.'/>");
		sb.append("<input name=taxcode                desc='The type of sales tax that will be charged for this Vendor Credit.'/>");
		sb.append("<input name=taxcodeid              desc='The type of sales tax that will be charged for this Vendor Credit.'/>");
		sb.append("<input name=exchangerate           desc='Indicates the exchange rate for the transaction.'/>");
		sb.append("<input name=memo                   desc='Memo of transaction.'/>");
						
		return sb.toString();
	}
	
	/**
	 * Item-line input spec, read by index in getLineItems. itemlineid and item_behavior are
	 * declared only for updates (job type 1), where getLineItems requires a behavior for every
	 * line and uses the line id to find the existing line.
	 */
	protected String getInItemLineInfo()
	{
		// The behavior values ADD, DELETE and UPDATE are compared after toUpperCase in
		// getLineItems, so lower-case input is accepted too; any other value is treated like
		// UPDATE for lookup but skips the UPDATE fallbacks.
		return 
		
		"<input name=itemname#     \t\t\t\t      desc='The name of the kind of item.' />" +
		"<input name=itemid#     \t\t\t\t              desc='The id of the kind of item.' />" +
		"<input name=itemgroup#     \t\t\t\t          desc='The name of the group of line items.' />" +
		"<input name=itemgroupid#     \t\t\t\t        desc='The id of the group of line items.' />" +				
		"<input name=itemdescription#     \t\t\t\t    desc='A description of the item.' />" +
		"<input name=itemquantity#     \t\t\t\t        desc='The quantity of items or item group.' />" +				
		"<input name=itemtaxcode#     \t\t\t\t        desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />" +
		"<input name=itemtaxcodeid#      \t\t\t\t      desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />" +
		"<input name=itemamount#     \t\t\t\t          desc='The total amount of this item.' />" +
		"<input name=itemunitofmeasure#     \t\t\t\t  desc='Unit of measure describing the Quantity. This requires QBXML Version 7.0 or higher.' />" +
		"<input name=itemoverrideaccount#     \t\t\t\tdesc='An account which will override the default account for the line item.' />" +
		"<input name=itemcost#     \t\t\t\t            desc='Unit cost for an item.' />" +
		"<input name=itemcustomer#     \t\t\t\t        desc='The name of the customer who ordered the item. ' />" +
		"<input name=itemcustomerid#     \t\t\t\t      desc='The id of the customer who ordered the item. ' />" +		
		"<input name=itemclass#     \t\t\t\t          desc='The class of item.' />" +
		"<input name=itemclassid#     \t\t\t\t        desc='The class of item.' />" +
		(getJobType() == 1 ? "<input name=itemlineid#     desc='The line id of the item. This lineId used to update this item.' />" : "") +
		(getJobType() == 1 ? "<input name=item_behavior#   desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
		"<input name=itembillablestatus#     \t\t\t\t  desc='Billing status of this item.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />";
		
	}
	
	/**
	 * Expense-line input spec; the update-only behavior input is named expensebehavior, without
	 * the underscore used by item_behavior, and getExpenseItems reads exactly that name.
	 */
	protected String getInExpenseLineInfo()
	{
		return 	
		"<input name=expenseaccount#               desc='The account that this expense is being charged to.'/>" +
		"<input name=expenseaccountid#                  desc='The account that this expense is being charged to.'/>" +
		"<input name=expensememo#                       desc='A memo for this expense line.'/>" +
		"<input name=expenseamount#     \t              desc='The total amount of this expense line.' />" +
		"<input name=expensebillablestatus#     \t\t\t\tdesc='The billing status of this expense line. '  values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />" +
		"<input name=expensecustomer#     \t\t\t\t      desc='The customer associated with this expense line.' />" +
		"<input name=expensecustomerid#     \t\t\t\t    desc='The customer associated with this expense line.' />" +				
		"<input name=expenseclass#     \t\t\t\t          desc='The class name of this expense. ' />" +
		"<input name=expenseclassid#     \t\t\t\t        desc='The class id of this expense. ' />" +        				
		"<input name=expensetaxcode#     \t\t\t\t        desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />" +
		"<input name=expensetaxcodeid#      \t\t\t\t    desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />" +
    (getJobType() == 1 ? "<input name=expensebehavior#  desc='The behavior for the expense. This is required for updating expenses. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +		
		"<input name=expenselineid#                     desc='The line id of this item. The lineId can be used to update this item.'/> ";
	}
	
	/**
	 * Copies header inputs onto txn, then builds item and expense lines; an input is written only
	 * when check accepts it.
	 */
	protected void getData(RSBContext rsbContext, VendorCredit txn) throws RSBException 
	{
  	String s;

   	s = rsbContext.getInput("referencenumber");
    if(check(s)) txn.setRefNumber(s);
		
		s = rsbContext.getInput("vendorname");
    if(check(s)) txn.setVendorName(s);		
		
   	s = rsbContext.getInput("vendorid");
    if(check(s)) txn.setVendorId(s);		
				
   	s = rsbContext.getInput("date");
    // The date is passed through normalizeDate before it is stored on the transaction.
    if(check(s)) txn.setTxnDate(normalizeDate(s));				
    		
   	s = rsbContext.getInput("accountspayable");
    if(check(s)) txn.setAPAccountName(s);		
    
   	s = rsbContext.getInput("accountspayableid");
    if(check(s)) txn.setAPAccountId(s);		
		
   	s = rsbContext.getInput("memo");
    if(check(s)) txn.setMemo(s);		
		
  	s = rsbContext.getInput("includelinkedtxns");
    // The text input is converted to a boolean with RSBUtils.getAsBool before being set.
    if(check(s)) txn.setIncludeLinkedTxns(RSBUtils.getAsBool(s));		
    
   	s = rsbContext.getInput("istaxincluded");
    // These four values have no setters and go through config as Name=value strings, e.g. taxcode
    // Tax becomes SalesTaxCodeName=Tax; pushTransaction later reads the same keys back with
    // config(Name).
    if(check(s)) txn.config("IsTaxIncluded=" + s);
    
   	s = rsbContext.getInput("taxcode");
    if(check(s)) txn.config("SalesTaxCodeName=" + s);
    
   	s = rsbContext.getInput("taxcodeid");
    if(check(s)) txn.config("SalesTaxCodeId=" + s);

    s = rsbContext.getInput("exchangerate");
    if(check(s)) txn.config("ExchangeRate=" + s);
		
		// Item lines are built before expense lines, and both must finish before the check below,
		// which needs the final counts of both kinds.
		getLineItems(rsbContext, txn);
				
		getExpenseItems(rsbContext, txn);
		
		// job type 1 is an update, 0 an add
		if((getJobType() == 1) && (txn.getExpenseLineCount() == 0) && (txn.getItemLineCount() == 0))
			throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
		
	}
	
	/**
	 * Applies the request's item-line inputs to txn. On add it clears the lines and appends one
	 * per index. On update it edits existing lines located by id, appends ADD lines, removes
	 * DELETE lines and then writes back group lines collected in newLines.
	 */
	private void getLineItems(RSBContext rsbContext, VendorCredit txn) throws RSBException 
	{ 
		int itemNum;
		int i, j;
		// Snapshot of the line ids present before any edit; only filled on update, where the
		// deleteabsentlines step compares it with the ids the request named.
		String[] existingLineIds = null;
		String behavior;
		// Comma-terminated list of the line ids the request touched, e.g. "A,B,"; the trailing
		// comma lets the membership test below match whole ids only.
		String deletedItemLines = "";
		// Holds one LineGroup per existing group line, each built from that line's aggregate;
		// updateGroup receives this list, and the entries are written back to txn after the main
		// loop.
		Vector newLines = new Vector();
		LineGroup line;
 
		itemNum = 0;
		
		// Update path: records every current line id and wraps each line that has a group id in a
		// LineGroup before any line is changed.
		if(getJobType() == 1)
		{
		  existingLineIds = new String[txn.getItemLineCount()];
		  for(i = 0; i < txn.getItemLineCount(); i++)
		  {
		  	existingLineIds[i] = txn.getItemLineId(i);		  	
		  	
		  	if(!CommonUtils.isEmpty(txn.getItemGroupId(i)))
		  	{
		  		line = new LineGroup();		  		
	      	line.setCount(0);
	      	line.setQBXMLVersion(txn.getQBXMLVersion());
	      	line.setAggregate(txn.getItemAggregate(i));
	      	newLines.add(line);		  		
		  	}
		  }
		  
		  // On update, the number of lines processed equals the number of item_behavior values, so
		  // item inputs at indexes beyond that count are ignored.
		  itemNum = rsbContext.getInputCount("item_behavior");
		}
		else if(getJobType() == 0)
		{
		  RSBItem rsbItem = rsbContext.getInputItem();
		  // Add path: the line count is the largest value count among the item* inputs. For
		  // example, three itemname values and two itemquantity values give three lines, and index
		  // 2 simply has no quantity.
		  String[] names = rsbItem.listAttrs("item*");

		  itemNum = 0;
		  for(i = 0; i < names.length; i++)
		  {
		  	if(rsbItem.getAttrCount(names[i]) > itemNum)
		  		itemNum = rsbItem.getAttrCount(names[i]);
		  }
		
		  // Existing item lines are cleared so that the add builds exactly the lines given in the
		  // request.
		  txn.resetItemLines();
		}		
		
		for(i = 0; i < itemNum; i++)
		{
      String lineId = rsbContext.getInput ("itemlineid", i);
      String itemname = rsbContext.getInput ("itemname", i);
      String itemid = rsbContext.getInput ("itemid", i);
      String itemdescription = rsbContext.getInput ("itemdescription", i);
      String itemquantity = rsbContext.getInput ("itemquantity", i);
      String itemunitofmeasure = rsbContext.getInput ("itemunitofmeasure", i);
      String itemcost = rsbContext.getInput ("itemcost", i);
      String itemamount = rsbContext.getInput ("itemamount", i);
      String itemcustomer = rsbContext.getInput ("itemcustomer", i);
      String itemcustomerid = rsbContext.getInput ("itemcustomerid", i);
      String itemclass = rsbContext.getInput ("itemclass", i);
      String itemclassid = rsbContext.getInput ("itemclassid", i);
      String itemtaxcode = rsbContext.getInput ("itemtaxcode", i);
      String itemtaxcodeid = rsbContext.getInput ("itemtaxcodeid", i);
      String itembillablestatus = rsbContext.getInput ("itembillablestatus", i);
      String itemoverrideaccount = rsbContext.getInput ("itemoverrideaccount", i);				
      String itemoverrideaccountid = rsbContext.getInput ("itemoverrideaccountid", i);				
      String itemgroup = rsbContext.getInput ("itemgroup", i);				
      String itemgroupid = rsbContext.getInput ("itemgroupid", i);				
      
      behavior = rsbContext.getInput("item_behavior", i);
      
      // On add, index equals i because line i is appended at position i after the reset; on update
      // it is replaced below by the matched or appended position.
      int index = i;
      
  		if(getJobType() == 1)
  		{  				
  			// Every update line must state its behavior; a blank one fails the whole request.
  			if(CommonUtils.isEmpty(behavior))
  			  			  		
  				throw new QbException("The item_behavior must be specified for Update items.");
  			else	 	
  			  if (!CommonUtils.isEmpty(itemgroup) || !CommonUtils.isEmpty(itemgroupid) || !CommonUtils.isEmpty(lineId))
  			  {
  				  // Tried only when the line names a group or a line id; if updateGroup returns
  				  // true, the line is considered handled and none of the per-item steps below run
  				  // for it.
  				  if (updateGroup(newLines, 0, rsbContext,  i))
  					  continue;
  			  } 
  				
  			  // UPDATE and DELETE both need an existing line id; the id is added to
  			  // deletedItemLines so that deleteabsentlines will not remove the line as absent.
  			  if (!behavior.toUpperCase().equals("ADD"))
  			  {
	          if(CommonUtils.isEmpty(lineId))
	            throw new QbException("The itemlineid must be specified for update or delete line items.");
	          
	          deletedItemLines += lineId + ",";	  

						int k;
	        	// If k reaches the end of the current lines, no existing line has this id. In that case
	        	// the request fails rather than editing the wrong line.
	        	for(k = 0; k < txn.getItemLineCount(); k++)
	        	{
	        		// Lines are matched by id against the current lines of txn rather than by
	        		// position, so lines removed earlier in the same request do not shift the
	        		// lookup.
	        		if(lineId.equals(txn.getItemLineId(k)))
	        		{
	        			index = k;
	        			break;
	        		}
	        	}				        
		        if(k == txn.getItemLineCount())
		        	throw new QbException("The line item of lineid " + lineId + " can not be found.");	  	  
  			  }
  			  else
  			  {
  			  	// ADD marks the line id as -1 and appends a line; index is taken before
  			  	// addItemLine, so with 3 existing lines the new one is at index 3.
  			  	lineId = "-1";
  			  	index = txn.getItemLineCount();
  			  	txn.addItemLine();
	        }
  			  
   			  // A deleted line is removed and the loop moves on, so none of that line's other
   			  // inputs are written.
   			  if(behavior.toUpperCase().equals("DELETE"))  			  						
   			  {
   			  	txn.removeItemLine(index);
   			  	continue;
   			  }
   			  else if(behavior.toUpperCase().equals("UPDATE"))
   			  {  			  			   	
            // For UPDATE, a group or item input that is absent (null) falls back to the line's
            // stored value, so the group-or-item choice below follows the existing line. For
            // example, a request giving only itemquantity for a group line still takes the group
            // branch.
            if (itemgroup == null)
              itemgroup = txn.getItemGroupName(index);

            if (itemgroupid == null)
              itemgroupid = txn.getItemGroupId(index);

            if (itemname == null)
              itemname = txn.getItemName(index);

            if (itemid == null)
              itemid = txn.getItemId(index);      
   			  }

   			  // Writes the matched id back for UPDATE, or -1 for an appended ADD line.
   			  txn.setItemLineId(index, lineId);		  		
  		}
  		else if(getJobType() == 0)
  		{
  		  txn.addItemLine();
  		}		
  		
  	  // 1: the line refers to an item group, 0: to a single item
  	  int flag = 0;
      
      // A group name or id takes precedence over an item name or id; if none of the four is given,
      // flag stays 0 and the item branch runs with whatever fields are present.
      if (!CommonUtils.isEmpty(itemgroup) || !CommonUtils.isEmpty(itemgroupid))
      {
      	flag = 1;
      }  		
  		else if (!CommonUtils.isEmpty(itemname) || !CommonUtils.isEmpty(itemid))
  		{
  		  flag = 0;
  		}  	      		
  		
      
      // Quantity and unit of measure are written for both group and single-item lines.
      if (!CommonUtils.isEmpty(itemquantity))
      	txn.setItemQuantity(index, itemquantity);
      	
      if (check(itemunitofmeasure))
      	txn.setItemUnitOfMeasure(index, itemunitofmeasure);
      
           
      // For group lines only the group name and id are set, so item-level inputs such as cost,
      // amount or customer are not applied to a group line.
      if (flag == 1)
      {
        if(!CommonUtils.isEmpty(itemgroup))
          txn.setItemGroupName(index, itemgroup);

        if(!CommonUtils.isEmpty(itemgroupid))
          txn.setItemGroupId(index, itemgroupid);
      }
      else // item
      {
        if(!CommonUtils.isEmpty(itemname))
          txn.setItemName(index, itemname);

        if(!CommonUtils.isEmpty(itemid))
          txn.setItemId(index, itemid);

        if(check(itemdescription))
          txn.setItemDescription(index, itemdescription);

        if(!CommonUtils.isEmpty(itemcost))
          txn.setItemCost(index, itemcost);

        if(!CommonUtils.isEmpty(itemamount))
          txn.setItemAmount(index, itemamount);
        
        if(check(itemcustomer))
          txn.setItemCustomerName(index, itemcustomer);
        
        if(check(itemcustomerid))
          txn.setItemCustomerId(index, itemcustomerid);
        
        if(check(itemclass))
          txn.setItemClassName(index, itemclass);
        
        if(check(itemclassid))
          txn.setItemClassId(index, itemclassid);
        
        if (check(itemtaxcode))
        	txn.setItemTaxCodeName(index, itemtaxcode);

        if (check(itemtaxcodeid))
          txn.setItemTaxCodeId(index, itemtaxcodeid);
        
        // The billable-status text is turned into a BillableStatus value with
        // BillableStatus.parse.
        if (!CommonUtils.isEmpty(itembillablestatus))
          txn.setItemBillableStatus(index, BillableStatus.parse(itembillablestatus));

        if (check(itemoverrideaccount))
          txn.setItemOverrideAccountName(index, itemoverrideaccount);
        
        if (check(itemoverrideaccountid)) 
          txn.setItemOverrideAccountId(index, itemoverrideaccountid);
      }  
  		
  		// When an UPDATE gives no amount, the amount is recomputed from the line's cost and
  		// quantity as they stand after this pass, e.g. cost 2.5 and quantity 4 give an amount of
  		// 10.
  		if((getJobType() == 1) &&
  			behavior.toUpperCase().equals("UPDATE") &&
  		  CommonUtils.isEmpty(itemamount)
  		  )
  		{    			
  		  double quantity = 0, unitCost = 0;

  		  double oldUnitCost = toDouble(txn.getItemCost(index));
  		  double oldQuantity = toDouble(txn.getItemQuantity(index));

  		  // The product is written only when neither value reads as negative; otherwise the stored
  		  // amount is left as it was.
  		  if(oldUnitCost >= 0 && oldQuantity >= 0)
  		  {
  		    double val = oldUnitCost * oldQuantity;
  		    String s = toString(val);
  		    txn.setItemAmount(index, s);
  		  }
  		}	    			    			  
  		
		}
		
		// Update only: writes each collected group line back into txn after all per-line edits are
		// done.
		if((getJobType() == 1))
		{	
	    //now adding lines to the transaction
	    
	    for(i = 0; i < newLines.size(); i++)
	    {	    	
	      // Taken before any append, so j is the index that a newly added line will get.
	      j = txn.getItemLineCount();		
	      	
	      line = (LineGroup)newLines.get(i);
	      	
	      String lineId = line.getTxnLineId();
	      	
	      // A group with a real line id replaces the aggregate of the line carrying that id and
	      // counts as named; a group with id -1 is appended as a new line.
	      if(!lineId.equals("-1"))
	      {
	        deletedItemLines += lineId + ",";
	        
          for(int k = 0; k < j; k++)
          {
          	String existLineId = txn.getItemLineId(k);
          	if(lineId.equals(existLineId))
          	{
	            txn.setItemAggregate(k, line.getAggregate());
	            break;
          	}
          }
	      }
	      else
	      {	     						
					txn.addItemLine();
	        txn.setItemAggregate(j, line.getAggregate());
	      }
	    }
	    				
      if((getJobType() == 1) && !CommonUtils.isEmpty(rsbContext.getInput("deleteabsentlines")))
      {
        String s = rsbContext.getInput("deleteabsentlines");
        // The option is matched as a lower-cased substring, so a value naming both
        // vendorcreditlineitems and vendorcreditexpenseitems triggers removal in both this method
        // and getExpenseItems.
        if(s.toLowerCase().contains("vendorcreditlineitems"))
        {
        	for(i = 0; i < existingLineIds.length; i++)
        	{
        		String existLineId = existingLineIds[i];        		
        		// Whole-id membership test. With deletedItemLines "A,B," the text searched is
        		// ",A,B,", so id B (",B,") is kept, while id AB (",AB,") is not found and that
        		// line is removed.
        		if(("," + deletedItemLines).indexOf("," + existLineId + ",") == -1)
        		{
				    	// The line is searched by id in the current list because earlier removals
				    	// may have moved it from its original position.
				    	for(int k = 0; k < txn.getItemLineCount(); k++)
				    	{
				    		String lineId = txn.getItemLineId(k);
				    		if(existLineId.equals(lineId))
				    		{
				    			txn.removeItemLine(k);
				    			break;
				    		}
				    	}				        		
        		}
        	}
        }						    			
      }			
			
      // The flag is set only when the request had item inputs and txn.getItemLineCount() comes back zero. A
      // request without item inputs leaves the item lines alone.
      if(itemNum > 0 && txn.getItemLineCount() == 0)
        txn.config("ClearItemLinesFlag=True");			  		
		}		
	}
	
	/**
	 * Expense-line counterpart of getLineItems, without group handling: add mode clears and
	 * appends one line per index, and update mode finds lines by expenselineid, appends ADD lines
	 * and removes DELETE lines.
	 */
	private void getExpenseItems(RSBContext rsbContext, VendorCredit txn) throws RSBException 
	{
		int i;
		String behavior;		
		String[] existingLineIds = null;
		String deletedItemLines = "";
		int itemNum = 0;
 
		if(getJobType() == 1)
		{
	    existingLineIds = new String[txn.getExpenseLineCount()];
	    for(i = 0; i < txn.getExpenseLineCount(); i++)
	    	existingLineIds[i] = txn.getExpenseLineId(i);
	    
	    // On update, the number of lines processed is the number of expensebehavior values;
	    // expense inputs at higher indexes are ignored.
	    itemNum = rsbContext.getInputCount("expensebehavior");		    
		}
		else if(getJobType() == 0)
		{
      RSBItem rsbItem = rsbContext.getInputItem();
      // Add path: the line count is the largest value count among the expense* inputs, as for item
      // lines.
      String[] names = rsbItem.listAttrs("expense*");

      itemNum = 0;
      for(i = 0; i < names.length; i++)
      {
      	if(rsbItem.getAttrCount(names[i]) > itemNum)
      		itemNum = rsbItem.getAttrCount(names[i]);
      }

		  // Clears existing expense lines so that the add contains only the lines in the request.
		  txn.resetExpenseLines();
		}
	   
		for(i = 0; i < itemNum; i++)
		{      
      String expenseaccount = rsbContext.getInput ("expenseaccount", i);
      String expenseaccountid = rsbContext.getInput ("expenseaccountid", i);
      String expensememo = rsbContext.getInput ("expensememo", i);
      String expenseamount = rsbContext.getInput ("expenseamount", i);
      String expensebillablestatus = rsbContext.getInput ("expensebillablestatus", i);
      String expensecustomer = rsbContext.getInput ("expensecustomer", i);
      String expensecustomerid = rsbContext.getInput ("expensecustomerid", i);
      String expenseclass = rsbContext.getInput ("expenseclass", i);
      String expenseclassid = rsbContext.getInput ("expenseclassid", i);
      String expensetaxcode = rsbContext.getInput ("expensetaxcode", i);
      String expensetaxcodeid = rsbContext.getInput ("expensetaxcodeid", i);  				
      String expenselineid = rsbContext.getInput ("expenselineid", i);  
  		behavior = rsbContext.getInput("expensebehavior", i);  		
  		
  		// index starts as i, which is right for add mode; update mode replaces it with the matched
  		// or appended position.
  		int index = i;
  		
  		if(getJobType() == 1)
  		{  				
			  	if(CommonUtils.isEmpty(behavior))			  			  		
			  		throw new QbException("The expensebehavior must be specified for Update items.");
			  	else if(!behavior.toUpperCase().equals("ADD"))
			  	{
			      // UPDATE and DELETE need an existing line id, which is also recorded as named
			      // for the deleteabsentlines step.
			      if(CommonUtils.isEmpty(expenselineid))
			        throw new QbException("The expenselineid must be specified for update or delete line items.");

			      deletedItemLines += expenselineid + ",";			  	
						int k;			      
			    	for(k = 0; k < txn.getExpenseLineCount(); k++)
			    	{
			    		if(expenselineid.equals(txn.getExpenseLineId(k)))
			    		{
			    			index = k;
			    			break;
			    		}
			    	}				        
			      // k equal to the current line count means no existing expense line has this id.
			      if(k == txn.getExpenseLineCount())
			      	throw new QbException("The expense item of lineid " + expenselineid + " can not be found.");	  							    	
			  	}
				  else
				  {
				  	// ADD marks the id as -1 and appends a line; index is read before
				  	// addExpenseLine, so it points at the new line.
				  	expenselineid = "-1"; 					  	
				  	index = txn.getExpenseLineCount();
				  	txn.addExpenseLine();
			    }
			  	
			    // A deleted expense line is removed and its remaining inputs are skipped.
			    if(behavior.toUpperCase().equals("DELETE"))  			  						
					{
			    	txn.removeExpenseLine(index);
			    	continue;
					}				
	
				  // Stores the matched id, or -1 for an ADD line, on the line before its fields
				  // are written.
				  txn.setExpenseLineId(index, expenselineid);				  			  							  				
  		}
  		else if(getJobType() == 0)
  		{
			  txn.addExpenseLine();
			}  			
  			
      // Each field is written only when its input is present, so an UPDATE that omits a field
      // keeps the line's stored value.
      if(!CommonUtils.isEmpty(expenseaccount))
        txn.setExpenseAccountName(index, expenseaccount);
        
      if(!CommonUtils.isEmpty(expenseaccountid))
        txn.setExpenseAccountId(index, expenseaccountid);
      
      if(check(expensememo))
        txn.setExpenseMemo(index, expensememo);

      if(!CommonUtils.isEmpty(expenseamount))
        txn.setExpenseAmount(index, expenseamount);
      
      // The billable-status text is parsed into a BillableStatus value before it is set.
      if (!CommonUtils.isEmpty(expensebillablestatus))
        txn.setExpenseBillableStatus(index, BillableStatus.parse(expensebillablestatus));
      
      if(check(expensecustomer))
        txn.setExpenseCustomerName(index, expensecustomer);
      
      if(check(expensecustomerid))
        txn.setExpenseCustomerId(index, expensecustomerid);
      
      if(check(expenseclass))
        txn.setExpenseClassName(index, expenseclass);
      
      if(check(expenseclassid))
        txn.setExpenseClassId(index, expenseclassid);
    
      if(check(expensetaxcode))
        txn.setExpenseTaxCodeName(index, expensetaxcode);
      
      if(check(expensetaxcodeid))
        txn.setExpenseTaxCodeId(index, expensetaxcodeid);			
		}
		
    // Removes any expense line whose id was in the pre-edit snapshot but not named by the request,
    // using the same comma-delimited whole-id test as for item lines.
    if((getJobType() == 1) && !CommonUtils.isEmpty(rsbContext.getInput("deleteabsentlines")))
    {
      String s = rsbContext.getInput("deleteabsentlines");
      if(s.toLowerCase().contains("vendorcreditexpenseitems"))
      {
      	for(i = 0; i < existingLineIds.length; i++)
      	{
      		String existLineId = existingLineIds[i];        		
      		// With deletedItemLines "X," the search text is ",X,"; an existing id Y gives ",Y,",
      		// which is not found, so that line is removed.
      		if(("," + deletedItemLines).indexOf("," + existLineId + ",") == -1)
      		{
			    	for(int k = 0; k < txn.getExpenseLineCount(); k++)
			    	{
			    		String lineId = txn.getExpenseLineId(k);
			    		if(existLineId.equals(lineId))
			    		{
			    			txn.removeExpenseLine(k);
			    			break;
			    		}
			    	}				        		
      		}
      	}
      }
    }			
  
    // The flag is set only when the request had expense inputs and txn.getExpenseLineCount() comes back zero.
    if((getJobType() == 1) && itemNum > 0 && txn.getExpenseLineCount() == 0)
      txn.config("ClearExpenseLinesFlag=True");			  				
	}
	
	/**
	 * Applies customfield_name/customfield_value pairs to the transaction given by txn.getId(),
	 * fetching it with txn.get before setting fields and again after at least one field was set.
	 */
	protected void updateCustomFields(RSBContext rsbContext, VendorCredit txn) throws RSBException
	{
		int num = rsbContext.getInputCount("customfield_name");
		boolean flag = false;
		
		// The fetch happens only when there is at least one custom field name.
		if(num > 0)
			txn.get(txn.getId());
		
		for(int i = 0; i < num; i++)
		{
			String fieldName = rsbContext.getInput("customfield_name", i);
			// Blank names are skipped and do not count toward the second fetch.
			if(CommonUtils.isEmpty(fieldName))
				continue;
			
			String fieldValue = rsbContext.getInput("customfield_value", i);
			// A missing value is sent as an empty string.
			if(fieldValue == null)
				fieldValue = "";
			
			txn.setCustomField(fieldName, fieldValue);
			flag = true;
		}
		
		if(flag)
			txn.get(txn.getId());
	}
		
	
	/**
	 * Same as the three-argument form with an empty next-page token.
	 */
	protected void pushVendorCredit(RSBContext rsbContext, VendorCredit txn) throws RSBException
	{
		pushVendorCredit(rsbContext, txn, "");
	}
  /**
   * Logs the response, then chooses the output shape from the outputitem input.
   */
  protected void pushVendorCredit(RSBContext rsbContext, VendorCredit txn, String nexttoken) throws RSBException
  {
  	logResponse(rsbContext, txn);
		
 		String s = rsbContext.getInput("outputitem");
		
		// outputitem is compared exactly and case-sensitively; lineitem, expenseitem and linkedtxn
		// each give one row per line, while any other value, or none, gives one combined row.
		if(!CommonUtils.isEmpty(s) && s.equals("lineitem"))
			pushItemLines(rsbContext, txn, true, nexttoken);
		else if(!CommonUtils.isEmpty(s) && s.equals("expenseitem"))
      pushExpenseLines(rsbContext, txn, true, nexttoken);
		else if(!CommonUtils.isEmpty(s) && s.equals("linkedtxn"))        
      pushTxnLines(rsbContext, txn, true, nexttoken);
		else
		{		  				 			
      // Combined row: header fields plus every linked transaction, expense line and item line as
      // #-suffixed values, followed by a single pushItem.
      pushTransaction(rsbContext, txn);
      
      pushTxnLines(rsbContext, txn, false, nexttoken);
		
      pushExpenseLines(rsbContext, txn, false, nexttoken);

      pushItemLines(rsbContext, txn, false, nexttoken);
		  
      // The next-page token is attached to the row before it is pushed.
      rsbContext.setOutput("rows@next", nexttoken);
			rsbContext.pushItem();
		}
  }
  
  /**
   * Writes the header fields of txn to the current output row; it is called once per row in the
   * per-line modes, so every row repeats the header.
   */
  private void pushTransaction(RSBContext rsbContext, VendorCredit txn) throws RSBException
  {
		rsbContext.setOutput("id", txn.getId());
    rsbContext.setOutput("referencenumber", txn.getRefNumber());    
    rsbContext.setOutput("vendorname", txn.getVendorName());
    rsbContext.setOutput("vendorid", txn.getVendorId());    
    // The date, time created and time modified outputs are set only when non-empty; the other
    // header fields are always written.
    if(!CommonUtils.isEmpty(txn.getTxnDate()))rsbContext.setOutput("date", txn.getTxnDate());		
    rsbContext.setOutput("accountspayable", txn.getAPAccountName());		
    rsbContext.setOutput("accountspayableid", txn.getAPAccountId());		
    rsbContext.setOutput("amount", txn.getAmount());		
    rsbContext.setOutput("memo", txn.getMemo());		
    // These values are read with the same config keys that getData writes.
    rsbContext.setOutput("istaxincluded", txn.config("IsTaxIncluded"));
    rsbContext.setOutput("taxcode", txn.config("SalesTaxCodeName"));
    rsbContext.setOutput("taxcodeid", txn.config("SalesTaxCodeId"));
    rsbContext.setOutput("exchangerate", txn.config("ExchangeRate"));    
    rsbContext.setOutput("includelinkedtxns", txn.getIncludeLinkedTxns() + "");		
    if(!CommonUtils.isEmpty(txn.config("TimeCreated")))rsbContext.setOutput("timecreated", txn.config("TimeCreated"));
    if(!CommonUtils.isEmpty(txn.config("TimeModified")))rsbContext.setOutput("timemodified", txn.config("TimeModified"));
    rsbContext.setOutput("editsequence", txn.config("EditSequence"));
    rsbContext.setOutput("txnnumber", txn.config("TransactionNumber"));
    int count = txn.getLinkedTxnCount();
    rsbContext.setOutput("transactioncount", count + "");
    // Custom-field outputs are taken from the transaction's response XML through parseCustomField.
    parseCustomField(rsbContext, txn.getResponseXml());
  }

  /**
   * Emits one set of values per linked transaction; when isMulti is true, each set is completed
   * with the header and pushed as its own row carrying the next-page token.
   */
  private void pushTxnLines(RSBContext rsbContext, VendorCredit txn, boolean isMulti, String nexttoken) throws RSBException
  {
    for(int i = 0 ; i < txn.getLinkedTxnCount(); i++)
    {
      rsbContext.setOutput("transactionid#", txn.getLinkedTxnId(i));
      if(!CommonUtils.isEmpty(txn.getLinkedTxnDate(i))) rsbContext.setOutput("transactiondate#", txn.getLinkedTxnDate(i));
      rsbContext.setOutput("transactionlinktype#", txn.getLinkedTxnLinkType(i));
      rsbContext.setOutput("transactionreferencenumber#", txn.getLinkedTxnRefNumber(i));
      rsbContext.setOutput("transactiontype#", txn.getLinkedTxnType(i));
      rsbContext.setOutput("transactionamount#", txn.getLinkedTxnAmount(i));
			if(isMulti)
			{
				pushTransaction(rsbContext, txn);
				rsbContext.setOutput("rows@next", nexttoken);
			  rsbContext.pushItem();
			}      
    }					
  }

  /**
   * Writes the expense count, then one set of values per expense line; with isMulti each line
   * becomes its own row that also carries the header and next-page token.
   */
  private void pushExpenseLines(RSBContext rsbContext, VendorCredit txn, boolean isMulti, String nexttoken) throws RSBException
  {
    int count = txn.getExpenseLineCount();
    
    rsbContext.setOutput("expenseitemcount", count + "");
    
		for(int i = 0; i < count; i++)
		{
      rsbContext.setOutput("expensememo#", txn.getExpenseMemo(i));	
      rsbContext.setOutput("expenseaccount#", txn.getExpenseAccountName(i));
      rsbContext.setOutput("expenseaccountid#", txn.getExpenseAccountId(i));			
      rsbContext.setOutput("expenseamount#", txn.getExpenseAmount(i));
      // The stored billable status is turned back into its name with BillableStatus.toName.
      rsbContext.setOutput("expensebillablestatus#", BillableStatus.toName(txn.getExpenseBillableStatus(i)));
      rsbContext.setOutput("expensecustomer#", txn.getExpenseCustomerName(i));
      rsbContext.setOutput("expensecustomerid#", txn.getExpenseCustomerId(i));
      rsbContext.setOutput("expenseclass#", txn.getExpenseClassName(i));
      rsbContext.setOutput("expenseclassid#", txn.getExpenseClassId(i));
      rsbContext.setOutput("expensetaxcode#", txn.getExpenseTaxCodeName(i));
      rsbContext.setOutput("expensetaxcodeid#", txn.getExpenseTaxCodeId(i));
      rsbContext.setOutput("expenselineid#", txn.getExpenseLineId(i));

			if(isMulti)
			{
				pushTransaction(rsbContext, txn);
				rsbContext.setOutput("rows@next", nexttoken);
			  rsbContext.pushItem();
			}
		}
  }

  /**
   * Writes item lines; a line with a group name is expanded through a LineGroup into one group
   * entry followed by one entry per sub-item.
   */
  private void pushItemLines(RSBContext rsbContext, VendorCredit txn, boolean isMulti, String nexttoken) throws RSBException
  {
    int count = txn.getItemLineCount();
    
    // itemcount counts top-level lines only, so a group adds one to the count even though its
    // sub-items emit extra values or rows.
    rsbContext.setOutput("itemcount", count + "");
    
		for(int i = 0; i < count; i++)
		{
      rsbContext.setOutput("itemname#", txn.getItemName(i));
      rsbContext.setOutput("itemid#", txn.getItemId(i));						
			rsbContext.setOutput("itemlineid#", txn.getItemLineId(i));			
        //for group
      rsbContext.setOutput("itemgroup#", txn.getItemGroupName(i));
      rsbContext.setOutput("itemgroupid#", txn.getItemGroupId(i));
      
      rsbContext.setOutput("itemdescription#", txn.getItemDescription(i));
      rsbContext.setOutput("itemquantity#", txn.getItemQuantity(i));
      rsbContext.setOutput("itemtaxcode#", txn.getItemTaxCodeName(i));
      rsbContext.setOutput("itemtaxcodeid#", txn.getItemTaxCodeId(i));			
      rsbContext.setOutput("itemunitofmeasure#", txn.getItemUnitOfMeasure(i));
      rsbContext.setOutput("itemoverrideaccount#", txn.getItemOverrideAccountName(i));
      rsbContext.setOutput("itemoverrideaccountid#", txn.getItemOverrideAccountId(i));
      rsbContext.setOutput("itemcost#", txn.getItemCost(i));
      rsbContext.setOutput("itemcustomer#", txn.getItemCustomerName(i));
      rsbContext.setOutput("itemcustomerid#", txn.getItemCustomerId(i));
      rsbContext.setOutput("itemclass#", txn.getItemClassName(i));
      rsbContext.setOutput("itemclassid#", txn.getItemClassId(i));
      
      rsbContext.setOutput("itembillablestatus#", BillableStatus.toName(txn.getItemBillableStatus(i)));						
      
      
      // Group line: a LineGroup is rebuilt from the line's aggregate to read the group total and
      // its sub-items.
      if(!CommonUtils.isEmpty(txn.getItemGroupName(i)))
      {
	      LineGroup line = new LineGroup();      
	      line.setCount(0);
	      line.setQBXMLVersion(txn.getQBXMLVersion());
	      line.setAggregate(txn.getItemAggregate(i));      
	      
	      // The group entry's amount comes from the LineGroup rather than from txn.getItemAmount.
	      rsbContext.setOutput("itemamount#", line.getAmount());
	      if(isMulti)
	      {
					pushTransaction(rsbContext, txn);
					rsbContext.setOutput("rows@next", nexttoken);
			    rsbContext.pushItem();
	      }	      
	      
	      // Each sub-item overwrites the #-suffixed item fields with its own values, and in multi
	      // mode each one becomes a separate row.
	      for(int j = 0; j < line.getItemCount(); j++)
	      {
		      rsbContext.setOutput("itemamount#", line.getItemAmount(j));
		      rsbContext.setOutput("itemname#", line.getItemName(j));
		      rsbContext.setOutput("itemid#", line.getItemId(j));						
					rsbContext.setOutput("itemlineid#", line.getItemLineId(j));			
		        //for group
		      rsbContext.setOutput("itemgroup#", line.getGroupName());
		      rsbContext.setOutput("itemgroupid#", line.getGroupId());
		      
		      rsbContext.setOutput("itemdescription#", line.getItemDescription(j));
		      rsbContext.setOutput("itemquantity#", line.getItemQuantity(j));
		      rsbContext.setOutput("itemtaxcode#", line.getItemTaxCodeName(j));
		      rsbContext.setOutput("itemtaxcodeid#", line.getItemTaxCodeId(j));			
		      rsbContext.setOutput("itemunitofmeasure#", line.getItemUnitOfMeasure(j));
		      rsbContext.setOutput("itemoverrideaccount#", line.getItemOverrideAccountName(j));
		      rsbContext.setOutput("itemoverrideaccountid#", line.getItemOverrideAccountId(j));
		      rsbContext.setOutput("itemcost#", line.getItemCost(j));
		      rsbContext.setOutput("itemcustomer#", line.getItemCustomerName(j));
		      rsbContext.setOutput("itemcustomerid#", line.getItemCustomerId(j));
		      rsbContext.setOutput("itemclass#", line.getItemClassName(j));
		      rsbContext.setOutput("itemclassid#", line.getItemClassId(j));
		      
		      rsbContext.setOutput("itembillablestatus#", BillableStatus.toName(line.getItemBillableStatus(j)));
				  
		      if(isMulti)
		      {
						pushTransaction(rsbContext, txn);
						rsbContext.setOutput("rows@next", nexttoken);
				    rsbContext.pushItem();
		      }					  
	      }      
      }
      else
      {
        // A single-item line takes its amount directly from txn.
        rsbContext.setOutput("itemamount#", txn.getItemAmount(i));         
        if(isMulti)
        {
					pushTransaction(rsbContext, txn);
					rsbContext.setOutput("rows@next", nexttoken);
				  rsbContext.pushItem();
        }
      }			
		}
  }
  
  
  
	/**
	 * Appends the outgoing request to the file named by logfile; nothing is logged when that input
	 * is empty.
	 */
	protected void logRequest(RSBContext rsbContext, VendorCredit txn) throws RSBException
	{
		String logFile = rsbContext.getInput("logfile");
		if(CommonUtils.isEmpty(logFile))
			return;
		String verbosity = rsbContext.getInput("verbosity");
		// Verbosity is used only as a label in the log line and defaults to 2.
		if(CommonUtils.isEmpty(verbosity)) verbosity = "2";

    // The timestamp includes milliseconds and the zone offset.
    String datestr = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");  
		// Each entry starts on a new line as timestamp, tab, verbosity, tab, then the message.
		String linePrefix = "\r\n" + datestr + "\t" + verbosity + "\t"; 
						
		String logInfo = null;
		// Update and add requests log the request text from txn.getRequestXml(). Any other job type logs only
		// the operation name.
		if(getJobType() == 1)
			logInfo = linePrefix + "Update request:\r\n" + txn.getRequestXml() + "\r\n";
		else if(getJobType() == 0)
			logInfo = linePrefix + "Add request:\r\n" + txn.getRequestXml() + "\r\n";
		else
			logInfo = linePrefix + CommonUtils.getClassName(this) + " request sent\r\n";
		
		// The message is passed to CommonUtils.writeLog together with the context and the file
		// name.
		CommonUtils.writeLog(rsbContext, logInfo, logFile);		
	}

	/**
	 * This uses the same prefix format as logRequest and logs the response text from txn.getResponseXml(). It
	 * runs before any output is pushed.
	 */
	protected void logResponse(RSBContext rsbContext, VendorCredit txn) throws RSBException
	{
		String logFile = rsbContext.getInput("logfile");
		if(CommonUtils.isEmpty(logFile))
			return;
		
		String verbosity = rsbContext.getInput("verbosity");
		if(CommonUtils.isEmpty(verbosity)) verbosity = "2";

    String datestr = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");  
		String linePrefix = "\r\n" + datestr + "\t" + verbosity + "\t";

		// The full response XML is written after a Response: label, using the same prefix layout.
		String logInfo = linePrefix + "Response:\r\n" + txn.getResponseXml() + "\r\n"; 
		CommonUtils.writeLog (rsbContext, logInfo, logFile);
	}

	/**
	 * When recordtofile is given, its value is passed to the transaction through config; with no
	 * value the transaction is left unchanged.
	 */
	protected void checkRecordToFile(RSBContext rsbContext, VendorCredit txn) throws RSBException
	{
		String s = rsbContext.getInput("recordtofile");
		if(CommonUtils.isEmpty(s)) return;
		// The file name is wrapped in double quotes inside the config string, e.g. out.xml becomes
		// RecordToFile="out.xml".
		txn.config("RecordToFile=\"" + s + "\"");
	}  
  
}
