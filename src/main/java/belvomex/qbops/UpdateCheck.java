/*
 * Updates an existing check. exec fixes the QBXML version from the input or 6.0, opens the
 * connection and requires a non-empty id. It then fills the check through the inherited getData,
 * logs and sends the update, writes custom fields and pushes the result. exec has no catch block,
 * so exceptions leave it as thrown while finally still closes the connection. info describes the
 * inputs, including expense line and item line inputs, and lists the indexed output columns for
 * both kinds of line.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.Check;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateCheck extends CheckBase implements RSBOperation
{
  @Override
  protected int getJobType()
  {
    // Same job type 1 as the other update operations.
    return 1;
  }

  public void exec(RSBContext context) throws RSBException
  {
    Check qb = new Check();

    try {
      // Must come before openQBConnection so the version applies to the connection about to open;
      // 6.0 is used when no qbxmlversion input is given, matching the def in info.
      ensureQbXmlVer(context.getInput("qbxmlversion"), 6.0);
      openQBConnection(context, qb);

      String id = context.getInput("id");

      // Both null and "" are rejected before setId; a whitespace-only id passes this test and goes
      // on to the update.
      if (id == null || id.equals("")) {
        throw new QbException("You must specify the id of the Check to update.");
      }
      qb.setId(id);

      // Runs after setId, so the inputs are applied to the record already pointing at the check
      // being changed.
      this.getData(context, qb);

      // We will now log the request
      logRequest(context, qb);

      // sends the Check update request.
      qb.update();

      // Reached only when update succeeds; any exception skips custom fields and the push and goes
      // straight to finally.
      updateCustomFields(context, qb);
      pushCheck(context, qb);
    } finally {
      closeQBConnection(context, qb);
    }

  }

  public String info()
  {
    // Fragments are appended in a fixed order and the closing rsb:info tag must remain the last
    // one.
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                    desc='Updates a Check in QuickBooks.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputSpec + logInputSpec);
    sb.append(
      "<input name=qbxmlversion     desc='The version of QBXML used.  It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 6.0.'  def='6.0' />");
    sb.append(
      "<input name=id               desc='The Check ID. The Check must exist in QuickBooks.' required=true/>");

    // The values transaction, lineitem and expenseitem match the three output groups declared
    // below: the check columns, the expense columns and the item columns.
    sb.append(
      "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");

    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: CheckLineItems, CheckExpenseItems.' />");
    sb.append(getInCheckInfo());

    sb.append(customFieldInputSpec);

    // Expense line and item line inputs come after the custom field inputs, so they appear in that
    // order in the description.
    sb.append(getInExpenseLineInfo());
    sb.append(getInItemLineInfo());

    // Output
    sb.append(outputCheckInfo);
    // Names ending in # stand for one column per expense line, with expenseitemcount giving how
    // many lines there are.
    sb.append(
      "<output name=expenseitemcount                   desc='The number of expense items associated with the Check.'/>" +
      "<output name=expensememo#                     desc='A memo for this expense line.'/> " +
      "<output name=expenseaccount#                  desc='The account that this expense line is being charged to.'/> " +
      "<output name=expenseaccountid#                desc='The account that this expense line is being charged to.'/> " +
      "<output name=expenseamount#                   desc='The total amount of this expense line.'/> " +
      "<output name=expensebillablestatus#           desc='The billing status of this expense line.'/> " +
      "<output name=expensecustomer#                 desc='The customer associated with this expense line.'/> " +
      "<output name=expensecustomerid#               desc='The customer associated with this expense line.'/> " +
      "<output name=expenseclass#                    desc='The class name of this expense.'/> " +
      "<output name=expenseclassid#                  desc='The class name of this expense.'/> " +
      "<output name=expensetaxcode#                  desc='Sales tax information for this item.'/> " +
      "<output name=expensetaxcodeid#                desc='Sales tax information for this item.'/> " +
      "<output name=expenselineid#                   desc='The line id of this item. The lineId can be used to update this item.'/> ");

    // The same numbering applies to item lines, counted by itemcount; itemlineid# is the value a
    // later update uses to address that line.
    sb.append(
      "<output name=itemcount                         desc='The count of line items.'/>" +
      "<output name=itemname#                       desc='The item name.'/>" +
      "<output name=itemid#                         desc='The item id.'/>" +
      "<output name=itemgroup#                      desc='Item group name. Reference to a group of line items this item is part of.'/>" +
      "<output name=itemgroupid#                    desc='Item group id. Reference to a group of line items this item is part of.'/>" +
      "<output name=itemdescription#                desc='A description of the item.'/>" +
      "<output name=itemquantity#                   desc='The quantity of items or item group.'/>" +
      "<output name=itemtaxcode#                    desc='Sales tax information for this item.'/>" +
      "<output name=itemtaxcodeid#                  desc='Sales tax information for this item.'/>" +
      "<output name=itemamount#                     desc='Total amount for this item.'/>" +
      "<output name=itemunitofmeasure#              desc='Unit of measure describing the Quantity.'/>" +
      "<output name=itemcost#                       desc='Unit cost for item.'/>" +
      "<output name=itemcustomer#                   desc='The name of the customer who ordered the item.'/>" +
      "<output name=itemcustomerid#                 desc='The id of the customer who ordered the item.'/>" +
      "<output name=itemclass#                      desc='The class name of this item.'/>" +
      "<output name=itemclassid#                    desc='The class id of this item.'/>" +
      "<output name=itemoverrideaccount#            desc='An account which will override the default account for the line item.' />" +
      "<output name=itemoverrideaccountid#          desc='An account which will override the default account for the line item.' />" +
      "<output name=itemlineid#                     desc='The line id of the item. This lineId can be used to update this item.'/>" +
      "<output name=itembillablestatus#             desc='Billing status of this item.'/>"
    );

    // Closes the rsb:info element opened at the start of the string.
    sb.append("</rsb:info>");

    return sb.toString();
  }

}
