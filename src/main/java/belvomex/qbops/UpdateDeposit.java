/*
 * Updates an existing deposit. exec sets the QBXML version from the input with a default of 7.0,
 * higher than the 6.0 used by the check and bill payment updates. It then opens the connection,
 * requires an id, fills the deposit through getData, logs and sends the update, writes custom
 * fields and pushes the deposit. exec has no catch block, so exceptions leave it as thrown while
 * finally closes the connection. info describes the deposit and item line inputs and the indexed
 * deposit line output columns.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.DepositRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateDeposit extends DepositBase implements RSBOperation
{
  public void exec(RSBContext context) throws RSBException
  {
    DepositRequest qb = new DepositRequest();

    try {
      // Depending on the qbxmlversion, overwrite the qbxml version on the deposit object before
      //  openQBConnection is called.
      // The default value is 7.0
      ensureQbXmlVer(context.getInput("qbxmlversion"), 7.0);

      openQBConnection(context, qb);

      String id = context.getInput("id");

      // Null and empty ids stop the update here after the connection has opened; a whitespace-only
      // id is not caught by this test.
      if (id == null || id.equals("")) {
        throw new QbException("You must specify the id of the Deposit to update.");
      }
      qb.setId(id);

      // Applies the inputs after setId and before logRequest, so the log records the request
      // exactly as sent.
      getData(context, qb);
      logRequest(context, qb);

      // Send the update request
      qb.update();

      // Runs only after update succeeds; an exception from update skips custom fields and the push
      // and goes to finally.
      updateCustomFields(context, qb);
      pushDeposit(context, qb);

    }
    finally {
      // Close the connection to QuickBooks
      closeQBConnection(context, qb);
    }

  }

  @Override
  protected int getJobType()
  {
    // Same job type 1 as the other update operations, declared here after exec.
    return 1;
  }

  public String info()
  {
    // Fragments are appended in a fixed order; the closing rsb:info tag must remain last.
    StringBuffer sb = new StringBuffer();

    sb.append("<rsb:info                   desc='Updates a Deposit in QuickBooks.'>");
    sb.append(namespaceHeader);

    sb.append(connectionInputSpec + logInputSpec);
    sb.append(
      "<input name=qbxmlversion    desc='The version of QBXML used.  It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 7.0.'  def='7.0' />");

    sb.append(
      "<input name=id              desc='The Deposit ID. The Deposit must exist in QuickBooks.' required=true/>");

    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: DepositLineItems.' />");
    sb.append(
      "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");

    sb.append(getInDepositInfo());
    // Item line inputs follow the deposit inputs and come before the custom field inputs.
    sb.append(getInItemLineInfo());

    // Custom field IO
    sb.append(customFieldInputSpec);

    sb.append(transactionOutputInfo);

    // Specific to item parsing.
    sb.append(
      "<output name=itemcount                     desc='The count of line items.'/>" +
      "<output name=itemaccount#                  desc='A reference to the account funds are being deposited to.'/>" +
      "<output name=itemaccountid#                desc='A reference to the account funds are being deposited to.'/>" +
      "<output name=itemamount#                   desc='The total amount of this deposit line item. This should be a positive number.'/>" +
      "<output name=itemchecknumber#              desc='The check number for this deposit line item.'/>" +
      "<output name=itemclass#                    desc='Specifies the class of the deposit line item.'/>" +
      "<output name=itemclassid#                  desc='Specifies the class of the deposit line item.'/>" +
      "<output name=itementityname#               desc='An entity name for this deposit line item.'/>" +
      "<output name=itementityid#                 desc='An entity name for this deposit line item.'/>" +
      "<output name=itemmemo#                     desc='A memo for this deposit line.'/>" +
      "<output name=itempaymentid#                desc='The PaymentTxnId for this deposit line item.'/>" +
      "<output name=itempaymentlineid#            desc='The PaymentTxnLineId for this deposit line item.'/>" +
      "<output name=itempaymentmethod#            desc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".'/>" +
      "<output name=itempaymentmethodid#          desc='The payment method (funding source) for this deposit line item.'/>" +
      "<output name=itemlineid#                   desc='The line id of the item. This lineId can be used to update this item.'/>" +
      "<output name=itemrefid#                    desc='Identification number of the transaction associated with this deposit line.'/>" +
      "<output name=itemtxntype#                  desc='Type of a linked transaction.'/>");

    // Closes the rsb:info element opened at the start.
    sb.append("</rsb:info>");

    return sb.toString();

  }

}
