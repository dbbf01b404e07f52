/*
 * Looks up one vendor credit by the required "id" input and publishes it, with its line items, as
 * output through the RSB context. exec opens a connection with the request and turns on line item
 * retrieval. It then checks and logs the request, sets the ID, and hands the request to
 * pushVendorCredit to fetch and emit the record. The connection is closed in a finally block
 * whatever happens. info returns the XML descriptor of the operation's inputs and outputs, built
 * from inherited fragments plus expense, item and linked transaction outputs.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.VendorCredit;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Connection helpers, logRequest, pushVendorCredit and the descriptor fragments are inherited
 * members; the class is run through the RSBOperation pair of exec and info.
 */
public class GetVendorCredit extends VendorCreditBase implements RSBOperation
{
    /**
     * Reads its input from the context and writes results back into it; any failure after the
     * request object is created still reaches closeQBConnection.
     */
    public void exec(RSBContext context) throws RSBException
    {
        // One request object carries the connection, the query settings and the ID, so the same
        // instance is passed to every step below.
        VendorCredit request = new VendorCredit();

        // The connection is opened before the ID is checked, so a missing ID still opens and then
        // closes a connection; the finally block covers both paths.
        try
        {
            // Connect to QuickBooks.
            openQBConnection(context, request);

            // Retrieve line items from QuickBooks.
            request.setIncludeLineItems(true);

            // Get input parameter.
            String id = context.getInput("id");

            // Check that the input is valid
            if ((id == null)||(id.equals("")))
                throw new QbException("Please enter the ID of the VendorCredit you want to retrieve.");

            // Log the request.
            logRequest(context, request);

            // Query the item
            request.setId(id);

            // Retrieve the request and push it.
            pushVendorCredit(context, request);

        }
        finally
        {
            // Runs on success and on every exception, including the QbException for a missing or
            // empty ID, so a connection opened above is not left open.
            closeQBConnection(context, request);
        }
    }

    /**
     * Names ending in # are per-line outputs, each paired with a count output such as
     * expenseitemcount or itemcount, and the outputitem input, defaulting to transaction, picks
     * among transaction, lineitem, expenseitem and linkedtxn rows.
     */
    public String info()
    {
        StringBuffer s = new StringBuffer();
        // Literal text is concatenated with namespaceHeader, connectionInputs and
        // transactionOutputSpec2, and the order of the fragments is the order in which the
        // descriptor lists them.
        s.append(
            "<rsb:info              desc='Searches VendorCredit in QuickBooks by id.'>" +
            namespaceHeader +

            connectionInputs +
            "<input name=id      \t\tdesc='The VendorCredit ID.' " +
            " req='true' />"    +
            "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>" +

            transactionOutputSpec2 +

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
            "<output name=expenselineid#                    desc='The line id of this item. The lineId can be used to update this item.'/> "+

            "<output name=itemcount                        desc='The count of line items.'/>"+
            "<output name=itemname#                        desc='The item name.'/>"+
            "<output name=itemid#                          desc='The item id.'/>"+
            "<output name=itemgroup#                   desc='Item group name. Reference to a group of line items this item is part of.'/>"+
            "<output name=itemgroupid#                     desc='Item group id. Reference to a group of line items this item is part of.'/>"+
            "<output name=itemdescription#                        desc='A description of the item.'/>"+
            "<output name=itemquantity#                         desc='The quantity of items or item group.'/>"+
            "<output name=itemtaxcode#                 desc='Sales tax information for this item.'/>"+
            "<output name=itemtaxcodeid#                   desc='Sales tax information for this item.'/>"+
            "<output name=itemamount#                      desc='Total amount for this item.'/>"+
            "<output name=itemunitofmeasure#               desc='Unit of measure describing the Quantity.'/>"+
            "<output name=itemoverrideaccount#     \t\t\t\tdesc='An account which will override the default account for the line item.' />" +
            "<output name=itemoverrideaccountid#     \t\t\tdesc='An account which will override the default account for the line item.' />" +
            "<output name=itemcost#                        desc='Unit cost for item.'/>"+
            "<output name=itemcustomer#                desc='The name of the customer who ordered the item.'/>"+
            "<output name=itemcustomerid#                  desc='The id of the customer who ordered the item.'/>"+
            "<output name=itemclass#                   desc='The class name of the item.'/>"+
            "<output name=itemclassid#                     desc='The class id of the item.'/>"+
            "<output name=itemlineid#                      desc='The line id of the item. This lineId can be used to update this item.'/>"+
            "<output name=itembillablestatus#              desc='Billing status of this item.'/>" +

            "<output name=transactionid#                   desc='ID of a linked transaction.'/>"+
            "<output name=transactiontype#                 desc='Type of a linked transaction.'/>"+
            "<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>"+
            "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>"+
            "<output name=transactionamount#               desc='Amount of a linked transaction.'/>"+
            "<output name=transactiondate#                 desc='Date of a linked transaction.'/>"+

            "</rsb:info>"
        );

        return (s.toString());
    }

}
