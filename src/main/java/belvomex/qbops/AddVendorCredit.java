/*
 * Adds one vendor credit to QuickBooks. exec follows the same sequence as the other add
 * operations: open the connection, fill and log the record, then either add it and pass it to the
 * custom field update and push, or write the full request to the writetofile target. There is no
 * catch block, so any exception from these steps propagates unchanged, and finally still closes
 * the connection. info builds a long description. It first lists the vendor credit, custom field,
 * expense line and item line inputs, then the transaction outputs. After those come the indexed
 * outputs for expense lines, item lines and linked transactions.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.VendorCredit;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddVendorCredit extends VendorCreditBase implements RSBOperation {

    public void exec(RSBContext p) throws RSBException {
        VendorCredit vct = new VendorCredit();
        try {
            // Opening happens inside the try so that the finally block below runs even when
            // opening itself throws.
            openQBConnection(p, vct);

            getData(p, vct);
            logRequest(p, vct);

            // without a target file the credit is sent to QuickBooks
            String q = p.getInput("writetofile");
            // An empty writetofile input selects the live path; any non-empty value is treated as
            // a file target.
            if (CommonUtils.isEmpty(q)) {
                // The credit is added before the custom fields are updated and the record is
                // pushed, and all three steps use the same vct object.
                vct.add();
                updateCustomFields(p, vct);
                pushVendorCredit(p, vct);
            } else {
                // The setting is applied before getRequest is called, so the text written reflects
                // the full request form and nothing is sent to QuickBooks.
                vct.config("FullRequest=True");
                writeToFile(p, vct.getRequest());
            }

        } finally {
            // Runs whether the add, the file write or an earlier step fails, so this method never
            // leaves the connection open.
            closeQBConnection(p, vct);
        }
    }

    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                   desc='Adds a VendorCredit in QuickBooks.'>");
        sb.append(namespaceHeader);
        sb.append(connectionInputs);
        sb.append(writeToFileInputSpec);
        // Input specs come from helper methods in this order: vendor credit fields, then custom
        // fields, then expense line fields, then item line fields. The order here is the order in
        // which they appear in the returned description.
        sb.append(getInVendorCreditInfo());
        sb.append(customFieldInputSpec);
        sb.append(getInExpenseLineInfo());
        sb.append(getInItemLineInfo());
        // Shared transaction outputs come from transactionOutputSpec2, and the per-line outputs
        // are listed inline after them.
        sb.append(transactionOutputSpec2);
        // Names ending in # describe values repeated for each expense line. Their descriptions
        // give expenseitemcount as the count of those lines.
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

        // Item line outputs follow the same pattern, and itemcount holds the count of line items.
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
        sb.append("<output name=itemoverrideaccount#     \t\t\t\tdesc='An account which will override the default account for the line item.' />");
        sb.append("<output name=itemoverrideaccountid#     \t\t\tdesc='An account which will override the default account for the line item.' />");
        sb.append("<output name=itemcost#                        desc='Unit cost for item.'/>");
        sb.append("<output name=itemcustomer#                desc='The name of the customer who ordered the item.'/>");
        sb.append("<output name=itemcustomerid#                  desc='The id of the customer who ordered the item.'/>");
        sb.append("<output name=itemclass#                   desc='The class name of the item.'/>");
        sb.append("<output name=itemclassid#                     desc='The class id of the item.'/>");
        sb.append("<output name=itemlineid#                      desc='The line id of the item. This lineId can be used to update this item.'/>");
        sb.append("<output name=itembillablestatus#              desc='Billing status of this item.'/>");

        // Outputs for transactions linked to the credit, each indexed with # like the line
        // outputs.
        sb.append("<output name=transactionid#                   desc='ID of a linked transaction.'/>");
        sb.append("<output name=transactiontype#                 desc='Type of a linked transaction.'/>");
        sb.append("<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>");
        sb.append("<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>");
        sb.append("<output name=transactionamount#               desc='Amount of a linked transaction.'/>");
        sb.append("<output name=transactiondate#                 desc='Date of a linked transaction.'/>");
        // Closes the rsb:info element opened by the first append, so every fragment appended in
        // between sits inside it.
        sb.append("</rsb:info>");
        return sb.toString();
    }

    @Override
    protected int getJobType() {
        // Returns 0, as the other add operations in this package do.
        return 0;
    }
}
