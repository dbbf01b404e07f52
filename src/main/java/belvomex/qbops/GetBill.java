/*
 * Retrieves one bill by id, with line items requested, and writes it out through the inherited
 * pushBill. The connection is opened first and closed in finally, so a missing id still releases
 * it. info builds the operation description in a fixed order: header, connection inputs, the id
 * and outputitem inputs, then the output descriptors for header fields, expense lines, item lines
 * and linked transactions.
 */
package belvomex.qbops;

import TalraVik.Bill;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetBill extends BillBase implements RSBOperation {
	public void exec(RSBContext context) throws RSBException {
		Bill request = new Bill();
		try {
			openQBConnection(context, request);
			// Set before retrieve so the line items are part of the retrieval that pushBill then
			// outputs.
			request.setIncludeLineItems(true);

			String id = context.getInput("id");
			// An absent or empty id fails before anything is logged or retrieved, and the finally
			// block still closes the connection.
			if (id == null || id.equals(""))
				throw new QbException("Please enter the ID of the Bill you want "
						+ "to retrieve.");

			// The request is logged only after the id passes validation, so a rejected call leaves
			// no log entry.
			logRequest(context, request);
			request.retrieve(id);
			pushBill(context, request);
		} finally {
			closeQBConnection(context, request);
		}
	}

	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info              desc='Searches Bills in "
				+ "QuickBooks by id.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id      \t\tdesc='The bill ID.'  req='true' />");
		// outputitem accepts transaction, lineitem, expenseitem or linkedtxn, with transaction as
		// the default.
		info.append("<input name='outputitem'         "
				+ "desc='The type of item to output. Unless otherwise "
				+ "specified, each output item will be a transaction.' "
				+ "default='transaction' "
				+ "values='transaction,lineitem,expenseitem,linkedtxn'/>");
		// The shared bill header outputs come before the line descriptors appended below.
		info.append(billOutputSchema);
		// Expense line descriptors, where '#' marks values repeated once per expense line;
		// expenseitemcount gives how many there are.
		info.append("<output name=expenseitemcount     \t           desc='The "
				+ "count of expense lines.'/>"
				+ "<output name=expensememo#                   desc='A memo "
				+ "for this expense line.'/> "
				+ "<output name=expenseaccount#                desc='The "
				+ "account that this expense is being charged "
				+ "to.'/> "
				+ "<output name=expenseaccountid#              desc='The "
				+ "account that this expense is being charged "
				+ "to.'/> "
				+ "<output name=expenseamount#                 desc='The "
				+ "total amount of this expense line.'/> "
				+ "<output name=expensebillablestatus#         desc='The "
				+ "billing status of this expense line.'/> "
				+ "<output name=expensecustomer#               desc='The "
				+ "customer associated with this expense line.'/> "
				+ "<output name=expensecustomerid#             desc='The "
				+ "unique id of the customer associated with this "
				+ "expense line.'/> "
				+ "<output name=expenseclass#                  desc='The "
				+ "class name of this expense.'/> "
				+ "<output name=expenseclassid#                desc='The "
				+ "class name of this expense.'/> "
				+ "<output name=expensetaxcode#                desc='Sales tax "
				+ "information for this item.'/> "
				+ "<output name=expensetaxcodeid#              desc='Sales tax "
				+ "information for this item.'/> "
				+ "<output name=expenselineid#                 desc='The line "
				+ "id of this item. The lineId can be used to "
				+ "update this item.'/> ");
		// Item line descriptors, also repeated per line with '#', and counted by itemcount.
		info.append("<output name=itemcount                        "
				+ "desc='The count of line items.'/>"
				+ "<output name=itemname#                      "
				+ "desc='The item name.'/>"
				+ "<output name=itemid#                        "
				+ "desc='The item id.'/>"
				+ "<output name=itemgroup#                     "
				+ "desc='Item group name. Reference to a group of line items "
				+ "this item is part of.'/>"
				+ "<output name=itemgroupid#                   "
				+ "desc='Item group name. Reference to a group of line items "
				+ "this item is part of.'/>"
				+ "<output name=itemdescription#               "
				+ "desc='A description of the item.'/>"
				+ "<output name=itemquantity#                  "
				+ "desc='The quantity of items or item group.'/>"
				+ "<output name=itemtaxcode#                   "
				+ "desc='Sales tax information for this item.'/>"
				+ "<output name=itemtaxcodeid#                 "
				+ "desc='Sales tax information for this item.'/>"
				+ "<output name=itemamount#                    "
				+ "desc='Total amount for this item.'/>"
				+ "<output name=itemunitofmeasure#             "
				+ "desc='Unit of measure describing the Quantity.'/>"
				+ "<output name=itemoverrideaccount#     \t\t\t "
				+ "desc='An account which will override the default account "
				+ "for the line item.' />"
				+ "<output name=itemoverrideaccountid#     \t\t "
				+ "desc='An account which will override the default account "
				+ "for the line item.' />"
				+ "<output name=itemcost#                      "
				+ "desc='Unit cost for item.'/>"
				+ "<output name=itemcustomer#                  "
				+ "desc='The name of the customer who ordered the item.'/>"
				+ "<output name=itemcustomerid#                "
				+ "desc='The unique id of the customer who ordered the "
				+ "item..'/>"
				+ "<output name=itemclass#                     "
				+ "desc='The class name of the item.'/>"
				+ "<output name=itemclassid#                   "
				+ "desc='The class name of the item.'/>"
				+ "<output name=itemlineid#                    "
				+ "desc='The line id of the item. This lineId can be used to "
				+ "update this item.'/>"
				+ "<output name=itembillablestatus#            "
				+ "desc='Billing status of this item.'/>");
		// Descriptors for linked transactions, repeated per link with '#'.
		info.append("<output name=transactionid#                   "
				+ "desc='ID of a linked transaction.'/>"
				+ "<output name=transactiontype#               "
				+ "desc='Type of a linked transaction.'/>"
				+ "<output name=transactionreferencenumber#    "
				+ "desc='Reference number of a linked transaction.'/>"
				+ "<output name=transactionlinktype#           "
				+ "desc='Indicates the nature of a link between the "
				+ "transactions (based on amount value or quantity).'/>"
				+ "<output name=transactionamount#             "
				+ "desc='Amount of a linked transaction.'/>"
				+ "<output name=transactiondate#               "
				+ "desc='Date of a linked transaction.'/>");
		// The closing tag must be appended last so it encloses every input and output added above.
		info.append("</rsb:info>");
		return info.toString();
	}
}
