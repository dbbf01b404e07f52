package belvomex.qbops;

import TalraVik.cdc;
import TalraVik.dx;
import TalraVik.jcb;
import TalraVik.nl;
import TalraVik.pg;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

public class VendorCreditBase extends QBBase
{
	
	
	/**
	 * Names ending in "#" repeat once per line. The custom field outputs from QBBase are appended
	 * at the end.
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
		StringBuffer sb = new StringBuffer();
		
		sb.append("<input name=vendorname             desc='Reference to the vendor for this transaction.'/>");
		sb.append("<input name=vendorid               desc='Reference to the vendor for this transaction.'/>");		
		// The date input is required only when getJobType() is 0. In update mode it may be
		// omitted.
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
	
	protected String getInItemLineInfo()
	{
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
	
	protected void getData(RSBContext rsbContext, jcb txn) throws RSBException 
	{
  	String s;

   	s = rsbContext.getInput("referencenumber");
    if(check(s)) txn.j(s);
		
		s = rsbContext.getInput("vendorname");
    if(check(s)) txn.m(s);		
		
   	s = rsbContext.getInput("vendorid");
    if(check(s)) txn.l(s);		
				
   	s = rsbContext.getInput("date");
    // The date is normalized before it is stored, so any accepted input format reaches txn in one
    // form.
    if(check(s)) txn.k(normalizeDate(s));				
    		
   	s = rsbContext.getInput("accountspayable");
    if(check(s)) txn.b(s);		
    
   	s = rsbContext.getInput("accountspayableid");
    if(check(s)) txn.a(s);		
		
   	s = rsbContext.getInput("memo");
    if(check(s)) txn.c(s);		
		
  	s = rsbContext.getInput("includelinkedtxns");
    // includelinkedtxns is converted to a boolean. The other header inputs are passed on as text.
    if(check(s)) txn.a(RSBUtils.getAsBool(s));		
    
   	s = rsbContext.getInput("istaxincluded");
    // These fields are passed as "Name=value" strings. pushTransaction reads them back under the
    // same names, so the two sets of keys must stay in step.
    if(check(s)) txn.o("IsTaxIncluded=" + s);
    
   	s = rsbContext.getInput("taxcode");
    if(check(s)) txn.o("SalesTaxCodeName=" + s);
    
   	s = rsbContext.getInput("taxcodeid");
    if(check(s)) txn.o("SalesTaxCodeId=" + s);

    s = rsbContext.getInput("exchangerate");
    if(check(s)) txn.o("ExchangeRate=" + s);
		
		getLineItems(rsbContext, txn);
				
		getExpenseItems(rsbContext, txn);
		
		// job type 1 is an update, 0 an add
		if((getJobType() == 1) && (txn.f() == 0) && (txn.j() == 0))
			throw new pg("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
		
	}
	
	private void getLineItems(RSBContext rsbContext, jcb txn) throws RSBException 
	{ 
		int itemNum;
		int i, j;
		String[] existingLineIds = null;
		String behavior;
		String deletedItemLines = "";
		Vector newLines = new Vector();
		cdc line;
 
		itemNum = 0;
		
		// Update mode snapshots the existing line ids before any edit. deleteabsentlines later
		// uses this list, so lines added by this request are never candidates for removal.
		if(getJobType() == 1)
		{
		  existingLineIds = new String[txn.j()];
		  for(i = 0; i < txn.j(); i++)
		  {
		  	existingLineIds[i] = txn.o(i);		  	
		  	
		  	// Each existing line with a value in txn.G is queued in newLines before the loop.
		  	// updateGroup may change these entries, and they are written back after the per-line
		  	// loop, so group edits land after single-line edits.
		  	if(!nl.r(txn.G(i)))
		  	{
		  		line = new cdc();		  		
	      	line.a(0);
	      	line.e(txn.s());
	      	line.i(txn.p(i));
	      	newLines.add(line);		  		
		  	}
		  }
		  
		  // In update mode only lines that carry an item_behavior are visited. The count of that
		  // input sets the loop bound.
		  itemNum = rsbContext.getInputCount("item_behavior");
		}
		else if(getJobType() == 0)
		{
		  RSBItem rsbItem = rsbContext.getInputItem();
		  // In add mode the line count is the largest count of any "item*" input. With itemname
		  // given 3 times and itemamount 2 times, 3 lines are built, and the third has no amount.
		  String[] names = rsbItem.listAttrs("item*");

		  itemNum = 0;
		  for(i = 0; i < names.length; i++)
		  {
		  	if(rsbItem.getAttrCount(names[i]) > itemNum)
		  		itemNum = rsbItem.getAttrCount(names[i]);
		  }
		
		  txn.h();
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
      
      int index = i;
      
  		if(getJobType() == 1)
  		{  				
  			if(nl.r(behavior))
  			  			  		
  				throw new pg("The item_behavior must be specified for Update items.");
  			else	 	
  			  if (!nl.r(itemgroup) || !nl.r(itemgroupid) || !nl.r(lineId))
  			  {
  				  if (updateGroup(newLines, 0, rsbContext,  i))
  					  continue;
  			  } 
  				
  			  if (!behavior.toUpperCase().equals("ADD"))
  			  {
	          if(nl.r(lineId))
	            throw new pg("The itemlineid must be specified for update or delete line items.");
	          
	          deletedItemLines += lineId + ",";	  

						int k;
	        	// If k reaches the end of the array, no existing line has this id. In that case
	        	// the request fails rather than editing the wrong line.
	        	for(k = 0; k < existingLineIds.length; k++)
	        	{
	        		if(existingLineIds[k].equals(lineId))
	        		{
	        			index = k;
	        			break;
	        		}
	        	}				        
		        if(k == existingLineIds.length)
		        	throw new pg("The line item of lineid " + lineId + " can not be found.");	  	  
  			  }
  			  else
  			  {
  			  	// "-1" marks a line to be added. The write-back loop below treats "-1" the same
  			  	// way, appending the line instead of matching it to an existing id.
  			  	lineId = "-1";
  			  	index = txn.j();
  			  	txn.i();
	        }
  			  
   			  // A DELETE line stops here, so none of its other inputs are applied.
   			  if(behavior.toUpperCase().equals("DELETE"))  			  						
   			  {
   			  	txn.n(index);
   			  	continue;
   			  }
   			  else if(behavior.toUpperCase().equals("UPDATE"))
   			  {  			  			   	
            // Only a null input falls back to the stored value. An input given as an empty string
            // is kept as given and does not fall back.
            if (itemgroup == null)
              itemgroup = txn.H(index);

            if (itemgroupid == null)
              itemgroupid = txn.G(index);

            if (itemname == null)
              itemname = txn.q(index);

            if (itemid == null)
              itemid = txn.r(index);      
   			  }

   			  txn.n(index, lineId);		  		
  		}
  		else if(getJobType() == 0)
  		{
  		  txn.i();
  		}		
  		
  	  // 1: the line refers to an item group, 0: to a single item
  	  int flag = 0;
      
      // A group name or group id takes precedence over an item name or id. A line with neither is
      // also treated as a single item, because flag keeps its default of 0.
      if (!nl.r(itemgroup) || !nl.r(itemgroupid))
      {
      	flag = 1;
      }  		
  		else if (!nl.r(itemname) || !nl.r(itemid))
  		{
  		  flag = 0;
  		}  	      		
  		
      
      if (!nl.r(itemquantity))
      	txn.s(index, itemquantity);
      	
      if (check(itemunitofmeasure))
      	txn.t(index, itemunitofmeasure);
      
           
      if (flag == 1)
      {
        if(!nl.r(itemgroup))
          txn.F(index, itemgroup);

        if(!nl.r(itemgroupid))
          txn.E(index, itemgroupid);
      }
      else // item
      {
        if(!nl.r(itemname))
          txn.p(index, itemname);

        if(!nl.r(itemid))
          txn.q(index, itemid);

        if(check(itemdescription))
          txn.r(index, itemdescription);

        if(!nl.r(itemcost))
          txn.u(index, itemcost);

        if(!nl.r(itemamount))
          txn.v(index, itemamount);
        
        if(check(itemcustomer))
          txn.w(index, itemcustomer);
        
        if(check(itemcustomerid))
          txn.x(index, itemcustomerid);
        
        if(check(itemclass))
          txn.y(index, itemclass);
        
        if(check(itemclassid))
          txn.z(index, itemclassid);
        
        if (check(itemtaxcode))
        	txn.A(index, itemtaxcode);

        if (check(itemtaxcodeid))
          txn.B(index, itemtaxcodeid);
        
        if (!nl.r(itembillablestatus))
          txn.b(index, dx.a(itembillablestatus));

        if (check(itemoverrideaccount))
          txn.C(index, itemoverrideaccount);
        
        if (check(itemoverrideaccountid)) 
          txn.D(index, itemoverrideaccountid);
      }  
  		
  		// The job-type test must stay first. In add mode behavior may be null, and the
  		// short-circuit is all that keeps toUpperCase from being called on it.
  		if((getJobType() == 1) &&
  			behavior.toUpperCase().equals("UPDATE") &&
  		  nl.r(itemamount)
  		  )
  		{    			
  		  // An UPDATE that leaves itemamount out gets its amount recomputed from the line's stored
  		  // cost and quantity, for example cost 2.50 and quantity 4 give 10. If either stored
  		  // value is below zero, the amount is left as it was.
  		  double quantity = 0, unitCost = 0;

  		  double oldUnitCost = toDouble(txn.v(index));
  		  double oldQuantity = toDouble(txn.t(index));

  		  if(oldUnitCost >= 0 && oldQuantity >= 0)
  		  {
  		    double val = oldUnitCost * oldQuantity;
  		    String s = toString(val);
  		    txn.v(index, s);
  		  }
  		}	    			    			  
  		
		}
		
		if((getJobType() == 1))
		{	
	    //now adding lines to the transaction
	    
	    for(i = 0; i < newLines.size(); i++)
	    {	    	
	      j = txn.j();		
	      	
	      line = (cdc)newLines.get(i);
	      	
	      String lineId = line.f();
	      	
	      // Group entries that keep a real line id replace the matching existing line, and their
	      // ids count as touched so deleteabsentlines spares them.
	      if(!lineId.equals("-1"))
	      {
	        deletedItemLines += lineId + ",";
	        
          for(int k = 0; k < j; k++)
          {
          	String existLineId = txn.o(k);
          	if(lineId.equals(existLineId))
          	{
	            txn.o(k, line.o());
	            break;
          	}
          }
	      }
	      else
	      {	     						
					txn.i();
	        txn.o(j, line.o());
	      }
	    }
	    				
      if((getJobType() == 1) && !nl.r(rsbContext.getInput("deleteabsentlines")))
      {
        // The match is a case-insensitive substring test, so one deleteabsentlines value can name
        // both "vendorcreditlineitems" and "vendorcreditexpenseitems".
        String s = rsbContext.getInput("deleteabsentlines");
        if(s.toLowerCase().contains("vendorcreditlineitems"))
        {
        	for(i = 0; i < existingLineIds.length; i++)
        	{
        		String existLineId = existingLineIds[i];        		
        		// deletedItemLines holds every lineId that a request line or a group write-back
        		// named, each followed by a comma, as in "A,B,". An existing line not listed there
        		// is removed.
        		if(deletedItemLines.indexOf(existLineId) == -1)
        		{
				    	for(int k = 0; k < txn.j(); k++)
				    	{
				    		String lineId = txn.o(k);
				    		if(existLineId.equals(lineId))
				    		{
				    			txn.n(k);
				    			break;
				    		}
				    	}				        		
        		}
        	}
        }						    			
      }			
			
      // The flag is set only when the request had item inputs and txn.j() comes back zero. A
      // request without item inputs leaves the item lines alone.
      if(itemNum > 0 && txn.j() == 0)
        txn.o("ClearItemLinesFlag=True");			  		
		}		
	}
	
	/**
	 * Expense lines follow the same rules as item lines, except that there is no group handling
	 * and no fallback to stored values on UPDATE.
	 */
	private void getExpenseItems(RSBContext rsbContext, jcb txn) throws RSBException 
	{
		int i;
		String behavior;		
		String[] existingLineIds = null;
		String deletedItemLines = "";
		int itemNum = 0;
 
		if(getJobType() == 1)
		{
	    existingLineIds = new String[txn.f()];
	    for(i = 0; i < txn.f(); i++)
	    	existingLineIds[i] = txn.j(i);
	    
	    // In update mode only expense lines that carry an expensebehavior are visited.
	    itemNum = rsbContext.getInputCount("expensebehavior");		    
		}
		else if(getJobType() == 0)
		{
      RSBItem rsbItem = rsbContext.getInputItem();
      String[] names = rsbItem.listAttrs("expense*");

      // In add mode the expense line count is the largest count of any "expense*" input.
      itemNum = 0;
      for(i = 0; i < names.length; i++)
      {
      	if(rsbItem.getAttrCount(names[i]) > itemNum)
      		itemNum = rsbItem.getAttrCount(names[i]);
      }

		  txn.d();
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
  		
  		int index = i;
  		
  		if(getJobType() == 1)
  		{  				
			  	if(nl.r(behavior))			  			  		
			  		throw new pg("The expensebehavior must be specified for Update items.");
			  	else if(!behavior.toUpperCase().equals("ADD"))
			  	{
			      // UPDATE and DELETE both need an expenselineid to find the existing line. Only
			      // ADD can do without one.
			      if(nl.r(expenselineid))
			        throw new pg("The expenselineid must be specified for update or delete line items.");

			      deletedItemLines += expenselineid + ",";			  	
						int k;			      
			    	for(k = 0; k < existingLineIds.length; k++)
			    	{
			    		if(existingLineIds[k].equals(expenselineid))
			    		{
			    			index = k;
			    			break;
			    		}
			    	}				        
			      // k equal to the array length means no existing expense line has this id.
			      if(k == existingLineIds.length)
			      	throw new pg("The expense item of lineid " + expenselineid + " can not be found.");	  							    	
			  	}
				  else
				  {
				  	// "-1" marks the expense line as new, so it cannot match any existing id.
				  	expenselineid = "-1"; 					  	
				  	index = txn.f();
				  	txn.e();
			    }
			  	
			    // A DELETE expense line stops here, so its other inputs are ignored.
			    if(behavior.toUpperCase().equals("DELETE"))  			  						
					{
			    	txn.a(index);
			    	continue;
					}				
	
				  txn.j(index, expenselineid);				  			  							  				
  		}
  		else if(getJobType() == 0)
  		{
			  txn.e();
			}  			
  			
      if(!nl.r(expenseaccount))
        txn.d(index, expenseaccount);
        
      if(!nl.r(expenseaccountid))
        txn.c(index, expenseaccountid);
      
      if(check(expensememo))
        txn.k(index, expensememo);

      if(!nl.r(expenseamount))
        txn.e(index, expenseamount);
      
      if (!nl.r(expensebillablestatus))
        txn.a(index, dx.a(expensebillablestatus));
      
      if(check(expensecustomer))
        txn.i(index, expensecustomer);
      
      if(check(expensecustomerid))
        txn.h(index, expensecustomerid);
      
      if(check(expenseclass))
        txn.g(index, expenseclass);
      
      if(check(expenseclassid))
        txn.f(index, expenseclassid);
    
      if(check(expensetaxcode))
        txn.m(index, expensetaxcode);
      
      if(check(expensetaxcodeid))
        txn.l(index, expensetaxcodeid);			
		}
		
    if((getJobType() == 1) && !nl.r(rsbContext.getInput("deleteabsentlines")))
    {
      String s = rsbContext.getInput("deleteabsentlines");
      if(s.toLowerCase().contains("vendorcreditexpenseitems"))
      {
      	for(i = 0; i < existingLineIds.length; i++)
      	{
      		String existLineId = existingLineIds[i];        		
      		// Existing expense lines not named by any expenselineid in this request are removed.
      		if(deletedItemLines.indexOf(existLineId) == -1)
      		{
			    	for(int k = 0; k < txn.f(); k++)
			    	{
			    		String lineId = txn.j(k);
			    		if(existLineId.equals(lineId))
			    		{
			    			txn.a(k);
			    			break;
			    		}
			    	}				        		
      		}
      	}
      }
    }			
  
    // The flag is set only when the request had expense inputs and txn.f() comes back zero.
    if((getJobType() == 1) && itemNum > 0 && txn.f() == 0)
      txn.o("ClearExpenseLinesFlag=True");			  				
	}
	
	/**
	 * Blank custom field names are skipped. A null value is sent as an empty string rather than
	 * dropped, and flag records whether any field was passed to txn.
	 */
	protected void updateCustomFields(RSBContext rsbContext, jcb txn) throws RSBException
	{
		int num = rsbContext.getInputCount("customfield_name");
		boolean flag = false;
		
		if(num > 0)
			txn.p(txn.t());
		
		for(int i = 0; i < num; i++)
		{
			String fieldName = rsbContext.getInput("customfield_name", i);
			if(nl.r(fieldName))
				continue;
			
			String fieldValue = rsbContext.getInput("customfield_value", i);
			// A missing value becomes "" so that a name given without a value is still sent.
			if(fieldValue == null)
				fieldValue = "";
			
			txn.a(fieldName, fieldValue);
			flag = true;
		}
		
		if(flag)
			txn.p(txn.t());
	}
		
	
	protected void pushVendorCredit(RSBContext rsbContext, jcb txn) throws RSBException
	{
		pushVendorCredit(rsbContext, txn, "");
	}
  /**
   * When outputitem is "lineitem", "expenseitem" or "linkedtxn", one row is pushed per line of
   * that kind, and each row repeats the transaction fields and the next token. Any other value
   * pushes one combined row.
   */
  protected void pushVendorCredit(RSBContext rsbContext, jcb txn, String nexttoken) throws RSBException
  {
  	logResponse(rsbContext, txn);
		
 		String s = rsbContext.getInput("outputitem");
		
		if(!nl.r(s) && s.equals("lineitem"))
			pushItemLines(rsbContext, txn, true, nexttoken);
		else if(!nl.r(s) && s.equals("expenseitem"))
      pushExpenseLines(rsbContext, txn, true, nexttoken);
		else if(!nl.r(s) && s.equals("linkedtxn"))        
      pushTxnLines(rsbContext, txn, true, nexttoken);
		else
		{		  				 			
      // In the combined row the header is written first, then all three line kinds without
      // pushing, and the row is pushed once after rows@next is set.
      pushTransaction(rsbContext, txn);
      
      pushTxnLines(rsbContext, txn, false, nexttoken);
		
      pushExpenseLines(rsbContext, txn, false, nexttoken);

      pushItemLines(rsbContext, txn, false, nexttoken);
		  
      rsbContext.setOutput("rows@next", nexttoken);
			rsbContext.pushItem();
		}
  }
  
  private void pushTransaction(RSBContext rsbContext, jcb txn) throws RSBException
  {
		rsbContext.setOutput("id", txn.t());
    rsbContext.setOutput("referencenumber", txn.u());    
    rsbContext.setOutput("vendorname", txn.x());
    rsbContext.setOutput("vendorid", txn.w());    
    if(!nl.r(txn.v()))rsbContext.setOutput("date", txn.v());		
    rsbContext.setOutput("accountspayable", txn.c());		
    rsbContext.setOutput("accountspayableid", txn.b());		
    rsbContext.setOutput("amount", txn.a());		
    rsbContext.setOutput("memo", txn.l());		
    rsbContext.setOutput("istaxincluded", txn.o("IsTaxIncluded"));
    rsbContext.setOutput("taxcode", txn.o("SalesTaxCodeName"));
    rsbContext.setOutput("taxcodeid", txn.o("SalesTaxCodeId"));
    rsbContext.setOutput("exchangerate", txn.o("ExchangeRate"));    
    rsbContext.setOutput("includelinkedtxns", txn.g() + "");		
    if(!nl.r(txn.o("TimeCreated")))rsbContext.setOutput("timecreated", txn.o("TimeCreated"));
    if(!nl.r(txn.o("TimeModified")))rsbContext.setOutput("timemodified", txn.o("TimeModified"));
    rsbContext.setOutput("editsequence", txn.o("EditSequence"));
    rsbContext.setOutput("txnnumber", txn.o("TransactionNumber"));
    int count = txn.k();
    rsbContext.setOutput("transactioncount", count + "");
    parseCustomField(rsbContext, txn.r());
  }

  private void pushTxnLines(RSBContext rsbContext, jcb txn, boolean isMulti, String nexttoken) throws RSBException
  {
    for(int i = 0 ; i < txn.k(); i++)
    {
      rsbContext.setOutput("transactionid#", txn.M(i));
      if(!nl.r(txn.J(i))) rsbContext.setOutput("transactiondate#", txn.J(i));
      rsbContext.setOutput("transactionlinktype#", txn.K(i));
      rsbContext.setOutput("transactionreferencenumber#", txn.L(i));
      rsbContext.setOutput("transactiontype#", txn.N(i));
      rsbContext.setOutput("transactionamount#", txn.I(i));
			// In per-line mode the transaction fields are written again before every push, so each
			// row is complete by itself.
			if(isMulti)
			{
				pushTransaction(rsbContext, txn);
				rsbContext.setOutput("rows@next", nexttoken);
			  rsbContext.pushItem();
			}      
    }					
  }

  private void pushExpenseLines(RSBContext rsbContext, jcb txn, boolean isMulti, String nexttoken) throws RSBException
  {
    int count = txn.f();
    
    rsbContext.setOutput("expenseitemcount", count + "");
    
		for(int i = 0; i < count; i++)
		{
      rsbContext.setOutput("expensememo#", txn.k(i));	
      rsbContext.setOutput("expenseaccount#", txn.c(i));
      rsbContext.setOutput("expenseaccountid#", txn.b(i));			
      rsbContext.setOutput("expenseamount#", txn.d(i));
      rsbContext.setOutput("expensebillablestatus#", dx.a(txn.e(i)));
      rsbContext.setOutput("expensecustomer#", txn.i(i));
      rsbContext.setOutput("expensecustomerid#", txn.h(i));
      rsbContext.setOutput("expenseclass#", txn.g(i));
      rsbContext.setOutput("expenseclassid#", txn.f(i));
      rsbContext.setOutput("expensetaxcode#", txn.m(i));
      rsbContext.setOutput("expensetaxcodeid#", txn.l(i));
      rsbContext.setOutput("expenselineid#", txn.j(i));

			if(isMulti)
			{
				pushTransaction(rsbContext, txn);
				rsbContext.setOutput("rows@next", nexttoken);
			  rsbContext.pushItem();
			}
		}
  }

  private void pushItemLines(RSBContext rsbContext, jcb txn, boolean isMulti, String nexttoken) throws RSBException
  {
    int count = txn.j();
    
    rsbContext.setOutput("itemcount", count + "");
    
		for(int i = 0; i < count; i++)
		{
      rsbContext.setOutput("itemname#", txn.q(i));
      rsbContext.setOutput("itemid#", txn.r(i));						
			rsbContext.setOutput("itemlineid#", txn.o(i));			
        //for group
      rsbContext.setOutput("itemgroup#", txn.H(i));
      rsbContext.setOutput("itemgroupid#", txn.G(i));
      
      rsbContext.setOutput("itemdescription#", txn.s(i));
      rsbContext.setOutput("itemquantity#", txn.t(i));
      rsbContext.setOutput("itemtaxcode#", txn.B(i));
      rsbContext.setOutput("itemtaxcodeid#", txn.C(i));			
      rsbContext.setOutput("itemunitofmeasure#", txn.u(i));
      rsbContext.setOutput("itemoverrideaccount#", txn.E(i));
      rsbContext.setOutput("itemoverrideaccountid#", txn.F(i));
      rsbContext.setOutput("itemcost#", txn.v(i));
      rsbContext.setOutput("itemcustomer#", txn.x(i));
      rsbContext.setOutput("itemcustomerid#", txn.y(i));
      rsbContext.setOutput("itemclass#", txn.z(i));
      rsbContext.setOutput("itemclassid#", txn.A(i));
      
      rsbContext.setOutput("itembillablestatus#", dx.a(txn.D(i)));						
      
      
      // A line whose txn.H value is set is output as a group: first one row with the group's own
      // amount, then one row per member line. Each member row repeats the group name and id.
      if(!nl.r(txn.H(i)))
      {
	      cdc line = new cdc();      
	      line.a(0);
	      line.e(txn.s());
	      line.i(txn.p(i));      
	      
	      rsbContext.setOutput("itemamount#", line.m());
	      if(isMulti)
	      {
					pushTransaction(rsbContext, txn);
					rsbContext.setOutput("rows@next", nexttoken);
			    rsbContext.pushItem();
	      }	      
	      
	      for(int j = 0; j < line.i(); j++)
	      {
		      rsbContext.setOutput("itemamount#", line.d(j));
		      rsbContext.setOutput("itemname#", line.m(j));
		      rsbContext.setOutput("itemid#", line.l(j));						
					rsbContext.setOutput("itemlineid#", line.n(j));			
		        //for group
		      rsbContext.setOutput("itemgroup#", line.c());
		      rsbContext.setOutput("itemgroupid#", line.b());
		      
		      rsbContext.setOutput("itemdescription#", line.k(j));
		      rsbContext.setOutput("itemquantity#", line.v(j));
		      rsbContext.setOutput("itemtaxcode#", line.A(j));
		      rsbContext.setOutput("itemtaxcodeid#", line.z(j));			
		      rsbContext.setOutput("itemunitofmeasure#", line.B(j));
		      rsbContext.setOutput("itemoverrideaccount#", line.s(j));
		      rsbContext.setOutput("itemoverrideaccountid#", line.r(j));
		      rsbContext.setOutput("itemcost#", line.h(j));
		      rsbContext.setOutput("itemcustomer#", line.j(j));
		      rsbContext.setOutput("itemcustomerid#", line.i(j));
		      rsbContext.setOutput("itemclass#", line.g(j));
		      rsbContext.setOutput("itemclassid#", line.f(j));
		      
		      rsbContext.setOutput("itembillablestatus#", dx.a(line.e(j)));
				  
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
        // A line that is not a group takes its amount from txn.w, not from the member loop.
        rsbContext.setOutput("itemamount#", txn.w(i));         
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
	 * Nothing is logged when logfile is blank. Verbosity defaults to "2", and each entry starts
	 * with a new line, a timestamp in the pattern shown, then the verbosity, separated by tabs.
	 */
	protected void logRequest(RSBContext rsbContext, jcb txn) throws RSBException
	{
		String logFile = rsbContext.getInput("logfile");
		if(nl.r(logFile))
			return;
		String verbosity = rsbContext.getInput("verbosity");
		if(nl.r(verbosity)) verbosity = "2";

    String datestr = nl.a(nl.b(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");  
		String linePrefix = "\r\n" + datestr + "\t" + verbosity + "\t"; 
						
		String logInfo = null;
		// Update and add requests log the request text from txn.n(). Any other job type logs only
		// the operation name.
		if(getJobType() == 1)
			logInfo = linePrefix + "Update request:\r\n" + txn.n() + "\r\n";
		else if(getJobType() == 0)
			logInfo = linePrefix + "Add request:\r\n" + txn.n() + "\r\n";
		else
			logInfo = linePrefix + nl.c(this) + " request sent\r\n";
		
		nl.a(rsbContext, logInfo, logFile);		
	}

	/**
	 * This uses the same prefix format as logRequest and logs the response text from txn.r(). It
	 * runs before any output is pushed.
	 */
	protected void logResponse(RSBContext rsbContext, jcb txn) throws RSBException
	{
		String logFile = rsbContext.getInput("logfile");
		if(nl.r(logFile))
			return;
		
		String verbosity = rsbContext.getInput("verbosity");
		if(nl.r(verbosity)) verbosity = "2";

    String datestr = nl.a(nl.b(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");  
		String linePrefix = "\r\n" + datestr + "\t" + verbosity + "\t";

		String logInfo = linePrefix + "Response:\r\n" + txn.r() + "\r\n"; 
		nl.a (rsbContext, logInfo, logFile);
	}

	@Override
	protected void checkRecordToFile(RSBContext rsbContext, jcb txn) throws RSBException
	{
		// A blank recordtofile leaves txn unchanged. Otherwise the value is passed wrapped in
		// double quotes.
		String s = rsbContext.getInput("recordtofile");
		if(nl.r(s)) return;
		txn.o("RecordToFile=\"" + s + "\"");
	}  
  
}
