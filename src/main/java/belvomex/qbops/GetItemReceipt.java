/*
 * Retrieves one item receipt by id, with its line items, and pushes it to the output, and info()
 * describes the operation in detail. exec opens a connection on a new ItemReceipt request, sets
 * the line-item flag, validates the id, logs, sets the id and calls pushItemReceipt. It has try
 * and finally but no catch, so any exception leaves exec exactly as thrown, not-found errors
 * included, and the finally block closes the connection first.
 */
package belvomex.qbops;

import TalraVik.ItemReceipt;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetItemReceipt extends ItemReceiptBase implements RSBOperation {

	public void exec(RSBContext ctx) throws RSBException {
		ItemReceipt myItemReceiptRequest = new ItemReceipt();
		try {
			openQBConnection(ctx, myItemReceiptRequest);
			// The flag is set before the push so that the fetched receipt carries its item and
			// expense lines.
			myItemReceiptRequest.setIncludeLineItems(true);
			// The id is read once into a local and reused for setId, so both the check and the
			// request see the same value.
			String id = ctx.getInput("id");
			// Only null or an empty string are rejected here; an id made only of spaces passes
			// this check and goes to the lookup.
			if (id == null || id.equals("")) {
				// Because there is no catch block, this QbException reaches the caller as is
				// rather than wrapped, after the finally block closes the connection.
				throw new QbException("Please enter the ID of the ItemReceipt you want to retrieve.");
			}
			logRequest(ctx, myItemReceiptRequest);

			myItemReceiptRequest.setId(id);
			// A failure from the lookup or the push also propagates unchanged. Unlike the
			// operations that call notFound, an unknown id is not silenced here.
			pushItemReceipt(ctx, myItemReceiptRequest);
		}
		finally {
			// The connection was opened before validation, so this close runs even when the id
			// check throws.
			closeQBConnection(ctx, myItemReceiptRequest);
		}

	}

	@Override
	public String info() {
		// Assembles the descriptor from the shared header, connection inputs and
		// itemReceiptOutputFields, followed by three literal blocks of outputs written inline.
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info              desc='Searches ItemReceipt in QuickBooks by id.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id      \t\tdesc='The ItemReceipt ID.'  req='true' />");
		// The four outputitem values match the output groups that follow: transaction fields, item
		// lines, expense lines and linked transactions.
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>");
		// The three inline blocks after this line list expense-line outputs, item-line outputs and
		// linked-transaction outputs. Names ending in # are the per-line fields, and
		// expenseitemcount and itemcount give the number of expense and item lines.
		info.append(itemReceiptOutputFields);

		// These are for expense items
		info.append("<output name=expenseitemcount                 desc='The number of expense items'/><output name=expensememo#                   desc='A memo for this expense line.'/> <output name=expenseaccount#                desc='The account that this expense line is being charged to.'/> <output name=expenseaccountid#              desc='The account that this expense line is being charged to.'/> <output name=expenseamount#                 desc='The total amount of this expense line.'/> <output name=expensebillablestatus#         desc='The billing status of this expense line.'/> <output name=expensecustomer#               desc='The customer associated with this expense line.'/> <output name=expensecustomerid#             desc='The unique id of the customer associated with this expense line.'/> <output name=expenseclass#                  desc='The class name of this expense.'/> <output name=expenseclassid#                desc='The class name of this expense.'/> <output name=expensetaxcode#                desc='Sales tax information for this item.'/> <output name=expensetaxcodeid#              desc='Sales tax information for this item.'/> <output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> ");

		//These are for Items
		info.append("<output name=itemcount                        desc='The count of line items.'/><output name=itemname#                      desc='The item name.'/><output name=itemid#                        desc='The item id.'/><output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/><output name=itemgroupid#                   desc='Item group id. Reference to a group of line items this item is part of.'/><output name=itemdescription#               desc='A description of the item.'/><output name=itemquantity#                  desc='The quantity of items or item group.'/><output name=itemtaxcode#                   desc='Sales tax information for this item.'/><output name=itemtaxcodeid#                 desc='Sales tax information for this item.'/><output name=itemamount#                    desc='Total amount for this item.'/><output name=itemunitofmeasure#             desc='Unit of measure describing the Quantity.'/><output name=itemoverrideaccount#           desc='An account which will override the default account for the line item.' /><output name=itemoverrideaccountid#         desc='An account which will override the default account for the line item.' /><output name=itemcost#                      desc='Unit cost for item.'/><output name=itemcustomer#                  desc='The name of the customer who ordered the item.'/><output name=itemcustomerid#                desc='The unique id of the customer who ordered the item..'/><output name=itemclass#                     desc='The class name of this item.'/><output name=itemclassid#                   desc='The class id of this item.'/><output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/><output name=itembillablestatus#            desc='Billing status of this item.'/>");

		//These are for Linked Txns
		info.append("<output name=transactionid#                   desc='ID of a linked transaction.'/><output name=transactiontype#                 desc='Type of a linked transaction.'/><output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/><output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/><output name=transactionamount#               desc='Amount of a linked transaction.'/><output name=transactiondate#                 desc='Date of a linked transaction.'/>");

		// The closing tag must come after every input and output append so that all the outputs
		// sit inside rsb:info.
		info.append("</rsb:info>");
		return info.toString();
	}

}
