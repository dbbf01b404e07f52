/*
 * Adds an item receipt using a single connection opened on the ItemReceipt itself. getData fills
 * it from the inputs and logRequest records it, then the writetofile input decides between two
 * paths: finish, apply custom fields and push, or write the full request text to a file. Unlike
 * the other add operations in these files, exec has no catch block, so exceptions leave it as
 * thrown, while the finally still closes the connection. info assembles the descriptor from shared
 * input specs plus three blocks of output names: expense lines, item lines and linked
 * transactions.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.ItemReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddItemReceipt extends ItemReceiptBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {

		ItemReceipt rhItemReceipt = new ItemReceipt();
		try {

			openQBConnection(context, rhItemReceipt);

			// No separate customer or vendor record is looked up here; the receipt is filled only
			// through getData from the context inputs.
			getData(context, rhItemReceipt);

			logRequest(context, rhItemReceipt);

			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				// finish runs before updateCustomFields and pushItemReceipt, which is the same
				// order every add operation in these files uses before a push.
				rhItemReceipt.finish();
				updateCustomFields(context, rhItemReceipt);
				pushItemReceipt(context, rhItemReceipt);

			} else {
				// write the full request to a file instead of sending it
				rhItemReceipt.addOption("FullRequest=True");
				// FullRequest=True is set just before toRequestString, and finish and the
				// custom-field update are skipped. The file therefore gets the request as getData
				// and logRequest left it.
				this.writeToFile(context, rhItemReceipt.toRequestString());

			}

		} finally {
			closeQBConnection(context, rhItemReceipt);
		}

	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                   desc='Adds a ItemReceipt in QuickBooks.'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);

		// Input specs are appended in this order: receipt header fields, custom fields, expense
		// lines, then item lines. The descriptor lists them in that same order.
		buf.append(getInItemReceiptInfo());
		buf.append(customFieldInputSpec);

		buf.append(getInExpenseLineInfo());

		buf.append(getInItemLineInfo());

		buf.append(itemReceiptOutputFields);

		// Names ending in # are per-line outputs. expenseitemcount gives the number of expense
		// lines, so expenseamount# and the other names here repeat once per line.
		buf.append("<output name=expenseitemcount                 desc='The number of expense items'/>"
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
				+ "<output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> ");

		// Item lines follow the same pattern, counted by itemcount. itemlineid# is the value the
		// descriptor says can be used to update that line later.
		buf.append("<output name=itemcount                        desc='The count of line items.'/>"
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
				+ "<output name=itembillablestatus#            desc='Billing status of this item.'/>");
		// This block has no count output of its own; each transaction name ending in # describes
		// one linked transaction.
		buf.append("<output name=transactionid#                   desc='ID of a linked transaction.'/>"
				+ "<output name=transactiontype#                 desc='Type of a linked transaction.'/>"
				+ "<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>"
				+ "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>"
				+ "<output name=transactionamount#               desc='Amount of a linked transaction.'/>"
				+ "<output name=transactiondate#                 desc='Date of a linked transaction.'/>");

		buf.append("</rsb:info>");
		return buf.toString();
	}

	@Override
	protected int getJobType() {
		return 0;
	}

}
