/*
 * Updates an existing QuickBooks item receipt. exec opens a connection on a new ItemReceipt, loads
 * it by the required id, and applies the remaining inputs through getData. It then logs the
 * request, saves, writes custom fields and pushes the updated receipt. No catch block is present,
 * so exceptions leave exec unchanged while finally still closes the connection. info describes the
 * inputs and spells out the per-line expense, item and linked-transaction outputs inline.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.ItemReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/*Updates an ItemReceipt in QuickBooks.*/
public class UpdateItemReceipt extends ItemReceiptBase implements RSBOperation {
	
	public void exec(RSBContext ctx) throws RSBException{
		ItemReceipt qb = new ItemReceipt();

		try {
	    	openQBConnection(ctx, qb); 

			String id = ctx.getInput("id");
			// A null id and an empty id produce the same message. The check runs after the
			// connection is opened, so finally also closes the connection on this path.
			if (id == null || id.equals("")) { throw new QbException("You must specify the id of the ItemReceipt to update."); }
			// The record must be loaded before getData, so the inputs change the stored receipt's
			// values instead of starting from empty fields.
			qb.getById(id);
			
			getData(ctx, qb);

		
			// The request is logged just before update, once all inputs have been applied to the
			// receipt.
			logRequest(ctx, qb);
			qb.update();
			
			// Custom fields are written only after update returns. If the save throws, this step
			// and the push are skipped.
			updateCustomFields(ctx, qb);
		    pushItemReceipt(ctx, qb);
		} finally {
			closeQBConnection(ctx, qb);
		}
	}//exec
	
	public String info(){
		StringBuffer op =new StringBuffer();
		// The info string is assembled in a fixed order: header, connection inputs, id and output
		// options, receipt, expense and item line inputs, then outputs.
		op.append("<rsb:info                   desc='Updates a ItemReceipt in QuickBooks.'>");
		op.append(namespaceHeader);
		op.append(connectionInputs);
		
	    op.append("<input name=id              desc='The ItemReceipt ID. The ItemReceipt must exist in QuickBooks.' required=true/>");
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>") ;
	    // Both ItemReceiptLineItems and ItemReceiptExpenseItems are listed, because a receipt
	    // carries item lines as well as expense lines.
	    op.append("<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: ItemReceiptLineItems, ItemReceiptExpenseItems.' />") ;
	    op.append(getInItemReceiptInfo());
	    op.append(customFieldInputSpec);
	    op.append(getInExpenseLineInfo());
	    op.append(getInItemLineInfo());
	    op.append(itemReceiptOutputFields);
	    // Names ending in '#' sit beside the count output expenseitemcount and describe values
	    // that repeat for each expense line.
	    op.append("<output name=expenseitemcount                 desc='The number of expense items'/><output name=expensememo#                   desc='A memo for this expense line.'/> <output name=expenseaccount#                desc='The account that this expense line is being charged to.'/> <output name=expenseaccountid#              desc='The account that this expense line is being charged to.'/> <output name=expenseamount#                 desc='The total amount of this expense line.'/> <output name=expensebillablestatus#         desc='The billing status of this expense line.'/> <output name=expensecustomer#               desc='The customer associated with this expense line.'/> <output name=expensecustomerid#             desc='The unique id of the customer associated with this expense line.'/> <output name=expenseclass#                  desc='The class name of this expense.'/> <output name=expenseclassid#                desc='The class name of this expense.'/> <output name=expensetaxcode#                desc='Sales tax information for this item.'/> <output name=expensetaxcodeid#              desc='Sales tax information for this item.'/> <output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> ");
	    // The same '#' pattern applies here. itemcount gives the number of item lines, and each
	    // itemname#, itemamount# and similar output belongs to one line.
	    op.append("<output name=itemcount                        desc='The count of line items.'/><output name=itemname#                      desc='The item name.'/><output name=itemid#                        desc='The item id.'/><output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/><output name=itemgroupid#                   desc='Item group id. Reference to a group of line items this item is part of.'/><output name=itemdescription#               desc='A description of the item.'/><output name=itemquantity#                  desc='The quantity of items or item group.'/><output name=itemtaxcode#                   desc='Sales tax information for this item.'/><output name=itemtaxcodeid#                 desc='Sales tax information for this item.'/><output name=itemamount#                    desc='Total amount for this item.'/><output name=itemunitofmeasure#             desc='Unit of measure describing the Quantity.'/><output name=itemoverrideaccount#           desc='An account which will override the default account for the line item.' /><output name=itemoverrideaccountid#         desc='An account which will override the default account for the line item.' /><output name=itemcost#                      desc='Unit cost for item.'/><output name=itemcustomer#                  desc='The name of the customer who ordered the item.'/><output name=itemcustomerid#                desc='The unique id of the customer who ordered the item..'/><output name=itemclass#                     desc='The class name of this item.'/><output name=itemclassid#                   desc='The class id of this item.'/><output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/><output name=itembillablestatus#            desc='Billing status of this item.'/>");
	    // These outputs describe each linked transaction and match the linkedtxn value of
	    // outputitem.
	    op.append("<output name=transactionid#                   desc='ID of a linked transaction.'/><output name=transactiontype#                 desc='Type of a linked transaction.'/><output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/><output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/><output name=transactionamount#               desc='Amount of a linked transaction.'/><output name=transactiondate#                 desc='Date of a linked transaction.'/>");
		op.append("</rsb:info>");
		return op.toString();
	}//info
	
	@Override
	protected int getJobType() {
		// Every update operation in these classes returns the same value, 1, from getJobType.
		return 1;
	}
}
