/*
 * Adds a QuickBooks Check from the inputs in an RSBContext, or writes the built request as XML to
 * a file instead. exec opens a connection on a new Check and fills it from the context through the
 * inherited getData, then logs it. It then either finalizes the Check, applies custom fields and
 * pushes it, or appends a full-request option and writes its request XML; the connection is closed
 * in every case. info returns the operation's XML description, built from inherited input and
 * output specs plus the expense-line and item-line output columns listed here.
 */
package belvomex.qbops;

import TalraVik.Check;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddCheck extends CheckBase implements RSBOperation {

	/**
	 * Exceptions are not caught here, so they propagate out of exec, but only after the finally
	 * block has closed the Check's connection.
	 */
	public void exec(RSBContext context) throws RSBException {
        Check request = new Check();		
		try{
            // The same Check object carries all state through the sequence: it is opened, filled,
            // logged, and then either pushed or written.
            openQBConnection(context,request);
            getData(context,request);
            // Logging happens before the branch, so the request is logged whether it is sent or
            // written to file.
            logRequest(context, request);
            // Without a writetofile input the request goes to QuickBooks
            if (CommonUtils.isBlank(context.getInput("writetofile"))) {
	            // In the send branch the request is finalized first, custom fields are applied
	            // next, and only then is the Check pushed; the file branch applies no custom
	            // fields.
	            request.finalizeRequest();
            	updateCustomFields(context, request);
            	pushCheck(context, request);
            } else {
                // The FullRequest=True option is appended before getRequestXml is read, so the
                // written XML is produced with that option set.
                request.appendOption("FullRequest=True");
            	writeToFile(context, request.getRequestXml());
            }
		} finally {
      		// Runs on success and on failure, including when openQBConnection itself throws.
      		closeQBConnection(context, request);		    		    			
        }		
	}

	/**
	 * Pieces are appended in a fixed order into a StringBuffer, and that order is the order they
	 * appear in the returned XML, which ends with the rsb:info end tag.
	 */
	public String info(){
	    StringBuffer sb = new StringBuffer();
	    sb.append("<rsb:info                   desc='Adds a Check in QuickBooks.'>");            
	    sb.append(namespaceHeader);
	    sb.append(connectionInputs);
	    sb.append(writeToFileInputSpec);
	    // outputitem defaults to transaction and also accepts lineitem and expenseitem, alongside
	    // the expense and item output groups declared below.
	    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");
	    sb.append(getInCheckInfo());
	    sb.append(customFieldInputSpec);
	    sb.append              (getInExpenseLineInfo());
	    sb.append              (getInItemLineInfo());
	    sb.append              (outputCheckInfo);	    
	    // Expense-line outputs: expenseitemcount plus names ending in #, each described as a
	    // property of one expense line.
	    sb.append("<output name=expenseitemcount                   desc='The number of expense items associated with the Check.'/>"
	        + "<output name=expensememo#                     desc='A memo for this expense line.'/> "
	        + "<output name=expenseaccount#                  desc='The account that this expense line is being charged to.'/> "
	        + "<output name=expenseaccountid#                desc='The account that this expense line is being charged to.'/> "
	        + "<output name=expenseamount#                   desc='The total amount of this expense line.'/> "
	        + "<output name=expensebillablestatus#           desc='The billing status of this expense line.'/> "
	        + "<output name=expensecustomer#                 desc='The customer associated with this expense line.'/> "
	        + "<output name=expensecustomerid#               desc='The customer associated with this expense line.'/> "
	        + "<output name=expenseclass#                    desc='The class name of this expense.'/> "
	        + "<output name=expenseclassid#                  desc='The class name of this expense.'/> "
	        + "<output name=expensetaxcode#                  desc='Sales tax information for this item.'/> "
	        + "<output name=expensetaxcodeid#                desc='Sales tax information for this item.'/> "
	        + "<output name=expenselineid#                   desc='The line id of this item. The lineId can be used to update this item.'/> ");
	    
	    // Item-line outputs follow the same pattern, with itemcount and per-line names ending in
	    // #.
	    sb.append("<output name=itemcount                         desc='The count of line items.'/>"
	        + "<output name=itemname#                       desc='The item name.'/>"
	        + "<output name=itemid#                         desc='The item id.'/>"
	        + "<output name=itemgroup#                      desc='Item group name. Reference to a group of line items this item is part of.'/>"
	        + "<output name=itemgroupid#                    desc='Item group id. Reference to a group of line items this item is part of.'/>"
	        + "<output name=itemdescription#                desc='A description of the item.'/>"
	        + "<output name=itemquantity#                   desc='The quantity of items or item group.'/>"
	        + "<output name=itemtaxcode#                    desc='Sales tax information for this item.'/>"
	        + "<output name=itemtaxcodeid#                  desc='Sales tax information for this item.'/>"
	        + "<output name=itemamount#                     desc='Total amount for this item.'/>"
	        + "<output name=itemunitofmeasure#              desc='Unit of measure describing the Quantity.'/>"
	        + "<output name=itemcost#                       desc='Unit cost for item.'/>"
	        + "<output name=itemcustomer#                   desc='The name of the customer who ordered the item.'/>"
	        + "<output name=itemcustomerid#                 desc='The id of the customer who ordered the item.'/>"
	        + "<output name=itemclass#                      desc='The class name of this item.'/>"
	        + "<output name=itemclassid#                    desc='The class id of this item.'/>"
	        + "<output name=itemoverrideaccount#            desc='An account which will override the default account for the line item.' />"
	        + "<output name=itemoverrideaccountid#          desc='An account which will override the default account for the line item.' />"
	        + "<output name=itemlineid#                     desc='The line id of the item. This lineId can be used to update this item.'/>"
	        + "<output name=itembillablestatus#             desc='Billing status of this item.'/>");
	    
		sb.append("</rsb:info>");		

		return sb.toString();		
	}

	/**
	 * Each add operation shown returns 0 from this override of the base class method.
	 */
	@Override
	protected int getJobType(){
		return 0;
	}
		
}
