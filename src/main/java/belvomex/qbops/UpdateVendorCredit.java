/*
 * Updates an existing vendor credit, which may carry both expense lines and item lines. exec opens
 * the connection, requires an id, copies the inputs with getData, logs and finishes the request,
 * applies custom fields and pushes it; the connection is closed in finally. exec has no catch
 * block, so exceptions reach the caller as thrown rather than wrapped in a QbException. info
 * describes the inputs, including which line collections deleteabsentlines accepts, and lists
 * output columns for the credit, its expense lines, item lines and linked transactions.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.VendorCredit;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Updates a VendorCredit in QuickBooks.
 *
 */
public class UpdateVendorCredit extends VendorCreditBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		VendorCredit request = new VendorCredit();
		try {
			openQBConnection(context, request);
			String id = context.getInput("id");
			// Both null and the empty string count as missing. A value of only spaces passes the
			// check and goes to setId as it is.
			if (id == null || id.equals(""))
				throw new QbException("You must specify the id of the VendorCredit to update.");
			
			request.setId(id);
			getData(context, request);

			logRequest( context, request );
			// The request is logged before finishRequest, custom fields are set after it, and
			// pushVendorCredit runs last.
			request.finishRequest();
			
			// Set the custom field values for update.
			this.updateCustomFields(context, request);

			pushVendorCredit(context, request);
		} finally {
			// Runs on success and on failure, so the connection opened at the start does not stay
			// open, even when the id check throws.
			closeQBConnection(context, request);
		}
	}

   public String info() {
      StringBuffer sb = new StringBuffer();
      sb.append( "<rsb:info                   desc='Updates a VendorCredit in QuickBooks.'>" );
      sb.append( namespaceHeader );

      sb.append( connectionInputs );
      sb.append( "<input name=id              desc='The VendorCredit ID. The VendorCredit must exist in QuickBooks.' required=true/>" );
      sb.append( "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>" );
      // deleteabsentlines names the line collections, VendorCreditLineItems and
      // VendorCreditExpenseItems, whose lines should be deleted when the update leaves them out.
      sb.append( "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: VendorCreditLineItems, VendorCreditExpenseItems.' />" );
      sb.append( getInVendorCreditInfo() );
      sb.append( customFieldInputSpec );
      sb.append( getInExpenseLineInfo() );
      sb.append( getInItemLineInfo() );
      // After the shared transaction outputs come three groups of columns: expense lines, item
      // lines and linked transactions.
      sb.append( transactionOutputSpec2 );

      // expenseitemcount and itemcount give the number of expense and item lines. Names ending in
      // # stand for per-line columns that pair with those counts.
      sb.append("<output name=expenseitemcount     \t            desc='The count of expense lines.'/>");
      
      sb.append("<output name=expensememo#                      desc='A memo for this expense line.'/> ");
      sb.append("<output name=expenseaccount#                   desc='The account that this expense is being charged to.'/> ");
      sb.append("<output name=expenseaccountid#                 desc='The account that this expense is being charged to.'/> ");
      sb.append("<output name=expenseamount#                    desc='The total amount of this expense line.'/> ");
      sb.append("<output name=expensebillablestatus#            desc='The billing status of this expense line.'/> ");
      sb.append("<output name=expensecustomer#              desc='The customer associated with this expense line.'/> ");
      sb.append("<output name=expensecustomerid#                desc='The customer associated with this expense line.'/> ");
      sb.append("<output name=expenseclass#                 desc='The class name of this expense.'/> ");
      sb.append("<output name=expenseclassid#                   desc='The class id of this expense.'/> ");
      sb.append("<output name=expensetaxcode#               desc='Sales tax information for this item.'/> ");
      sb.append("<output name=expensetaxcodeid#                 desc='Sales tax information for this item.'/> ");
      sb.append("<output name=expenselineid#                    desc='The line id of this item. The lineId can be used to update this item.'/> ");
		
      sb.append("<output name=itemcount                        desc='The count of line items.'/>");
      sb.append("<output name=itemname#                        desc='The item name.'/>");
      sb.append("<output name=itemid#                          desc='The item id.'/>");
      sb.append("<output name=itemgroup#                   desc='Item group name. Reference to a group of line items this item is part of.'/>");
      sb.append("<output name=itemgroupid#                     desc='Item group id. Reference to a group of line items this item is part of.'/>");
      sb.append("<output name=itemdescription#                        desc='A description of the item.'/>");
      sb.append("<output name=itemquantity#                         desc='The quantity of items or item group.'/>");
      sb.append("<output name=itemtaxcode#                 desc='Sales tax information for this item.'/>");
      sb.append("<output name=itemtaxcodeid#                   desc='Sales tax information for this item.'/>");
      sb.append("<output name=itemamount#                      desc='Total amount for this item.'/>");
      sb.append("<output name=itemunitofmeasure#               desc='Unit of measure describing the Quantity.'/>");
		// Each itemoverrideaccount entry is split over two appends; StringBuffer joins them, so
		// each still forms a single output tag.
		sb.append( "<output name=itemoverrideaccount#     " );
		sb.append( "\t\t\t\tdesc='An account which will override the default account for the line item.' />" );
		sb.append( "<output name=itemoverrideaccountid#     " );
		sb.append( "\t\t\tdesc='An account which will override the default account for the line item.' />" );
      sb.append("<output name=itemcost#                        desc='Unit cost for item.'/>");
      sb.append("<output name=itemcustomer#                desc='The name of the customer who ordered the item.'/>");
      sb.append("<output name=itemcustomerid#                  desc='The id of the customer who ordered the item.'/>");
      sb.append("<output name=itemclass#                   desc='The class name of the item.'/>");
      sb.append("<output name=itemclassid#                     desc='The class id of the item.'/>");
      sb.append("<output name=itemlineid#                      desc='The line id of the item. This lineId can be used to update this item.'/>");
      sb.append("<output name=itembillablestatus#              desc='Billing status of this item.'/>");
      
      // These transaction columns describe linked transactions, matching the linkedtxn value
      // offered for outputitem.
      sb.append("<output name=transactionid#                   desc='ID of a linked transaction.'/>");
      sb.append("<output name=transactiontype#                 desc='Type of a linked transaction.'/>");
      sb.append("<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>");
      sb.append("<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>");
      sb.append("<output name=transactionamount#               desc='Amount of a linked transaction.'/>");
      sb.append("<output name=transactiondate#                 desc='Date of a linked transaction.'/>");

      // Closes the rsb:info element opened at the top of the method.
      sb.append( "</rsb:info>" );
      return sb.toString();
   }

   @Override
   protected int getJobType() {
      // Returns 1, the same value the other update operations here return.
      return 1;
   }

}
