/*
 * Adds a single Bill. exec opens a connection, fills the bill from inputs with getData and logs
 * the request. In normal mode it sends the bill, applies custom fields and pushes the outputs.
 * When writetofile is set, it writes the full request XML instead and sends nothing. info combines
 * the shared bill input spec, custom fields, and expense and item line inputs with the output
 * names, grouped as expense lines, item lines and linked transactions. The connection is closed in
 * a finally block on every path.
 */
package belvomex.qbops;

import TalraVik.Bill;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddBill extends BillBase implements RSBOperation {

	/**
	 * 0 marks this as an add job for the shared request logging.
	 */
	@Override
	protected int getJobType() { return 0; }

	public void exec(RSBContext context) throws RSBException {

		Bill bill = new Bill();
		try {
			// connect to Quickbooks data
			openQBConnection(context, bill);

			// The request must be fully mapped here, because logRequest and the file branch both
			// read it afterwards.
			getData(context, bill);

			// save the xml payload, if set.
			logRequest(context, bill);

			// generate request only?
			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				bill.send();
				// Custom fields are updated only after send has returned, and before the outputs
				// are pushed.
				updateCustomFields(context, bill);

				// generate output
				pushBill(context, bill);
			} else {
				// The flag is set before getRequestXml is read, and this branch writes the request
				// to a file without sending it.
				bill.extra("FullRequest=True");
				writeToFile(context, bill.getRequestXml());
			}

		} finally {
			// Closes the connection even when send or the custom-field update throws.
			closeQBConnection(context, bill);
		}
	}

	/**
	 * The outputitem values choose which of the groups below each output item represents, with
	 * transaction as the default.
	 */
	public String info() {

		StringBuffer info = new StringBuffer();

		info.append("<rsb:info             desc='Adds a Bill in QuickBooks.'>"); 
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append(writeToFileInputSpec);
		info.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>");
		info.append(getInBillInfo());
		info.append(customFieldInputSpec);
		info.append(getInExpenseLineInfo());
		info.append(getInItemLineInfo());
		info.append(billOutputSchema);
		// Names ending in # form a numbered series, one per expense line, with expenseitemcount
		// giving how many there are.
		info
				.append("<output name=expenseitemcount     \t           desc='The count of expense lines.'/>")
				.append(
						"<output name=expensememo#                   desc='A memo for this expense line.'/> ")
				.append(
						"<output name=expenseaccount#                desc='The account that this expense is being charged to.'/> ")
				.append(
						"<output name=expenseaccountid#              desc='The account that this expense is being charged to.'/> ")
				.append(
						"<output name=expenseamount#                 desc='The total amount of this expense line.'/> ")
				.append(
						"<output name=expensebillablestatus#         desc='The billing status of this expense line.'/> ")
				.append(
						"<output name=expensecustomer#               desc='The customer associated with this expense line.'/> ")
				.append(
						"<output name=expensecustomerid#             desc='The unique id of the customer associated with this expense line.'/> ")
				.append(
						"<output name=expenseclass#                  desc='The class name of this expense.'/> ")
				.append(
						"<output name=expenseclassid#                desc='The class name of this expense.'/> ")
				.append(
						"<output name=expensetaxcode#                desc='Sales tax information for this item.'/> ")
				.append(
						"<output name=expensetaxcodeid#              desc='Sales tax information for this item.'/> ")
				.append(
						"<output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> ");

		// line item
		info
				.append("<output name=itemcount                        desc='The count of line items.'/>")
				.append(
						"<output name=itemname#                      desc='The item name.'/>")
				.append(
						"<output name=itemid#                        desc='The item id.'/>")
				.append(
						"<output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/>")
				.append(
						"<output name=itemgroupid#                   desc='Item group name. Reference to a group of line items this item is part of.'/>")
				.append(
						"<output name=itemdescription#               desc='A description of the item.'/>")
				.append(
						"<output name=itemquantity#                  desc='The quantity of items or item group.'/>")
				.append(
						"<output name=itemtaxcode#                   desc='Sales tax information for this item.'/>")
				.append(
						"<output name=itemtaxcodeid#                 desc='Sales tax information for this item.'/>")
				.append(
						"<output name=itemamount#                    desc='Total amount for this item.'/>")
				.append(
						"<output name=itemunitofmeasure#             desc='Unit of measure describing the Quantity.'/>")
				.append(
						"<output name=itemoverrideaccount#     \t\t\t desc='An account which will override the default account for the line item.' />")
				.append(
						"<output name=itemoverrideaccountid#     \t\t desc='An account which will override the default account for the line item.' />")
				.append(
						"<output name=itemcost#                      desc='Unit cost for item.'/>")
				.append(
						"<output name=itemcustomer#                  desc='The name of the customer who ordered the item.'/>")
				.append(
						"<output name=itemcustomerid#                desc='The unique id of the customer who ordered the item..'/>")
				.append(
						"<output name=itemclass#                     desc='The class name of the item.'/>")
				.append(
						"<output name=itemclassid#                   desc='The class name of the item.'/>")
				.append(
						"<output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/>")
				.append(
						"<output name=itembillablestatus#            desc='Billing status of this item.'/>");

		// linked transactions
		info.append(
				"<output name=transactionid#                   desc='ID of a linked transaction.'/>")
				.append(
						"<output name=transactiontype#               desc='Type of a linked transaction.'/>")
				.append(
						"<output name=transactionreferencenumber#    desc='Reference number of a linked transaction.'/>")
				.append(
						"<output name=transactionlinktype#           desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>")
				.append(
						"<output name=transactionamount#             desc='Amount of a linked transaction.'/>")
				.append(
						"<output name=transactiondate#               desc='Date of a linked transaction.'/>");

		// Closes the info element opened at the start, so it must stay the last tag appended.
		info.append("</rsb:info>");

		return info.toString();
	}
}
