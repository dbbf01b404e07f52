/*
 * Updates an existing credit memo. exec only opens and closes the connection and wraps any
 * exception in a QbException; update does the work. update requires an id, fills the header data
 * and then the line item data, logs and sends the update, then writes custom fields and pushes the
 * memo. info describes the inputs, including an optional new customer name or id for the memo, and
 * the extended output columns.
 */
package belvomex.qbops;

import TalraVik.CreditMemo;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateCreditMemo extends CreditMemoBase implements RSBOperation
{
  @Override
  protected int getJobType()
  {
    // Same job type 1 as the other update operations.
    return 1;
  }

  private static String operationName = "updatecreditmemo";

  public void exec(RSBContext context) throws RSBException
  {
    CreditMemo qb = new CreditMemo();
    try {
      openQBConnection(context, qb);
      // update assumes qb already has an open connection, so it must follow openQBConnection.
      update(context, qb);
    } catch (Exception e) {
      throw new QbException(e);
    }
    finally {
      closeQBConnection(context, qb);
    }
  }

  public String info()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                 desc='Updates a Credit Memo from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputs);
    sb.append(
      "<input name=id            desc='The credit memo ID. The credit memo must exist in QuickBooks.' required=true/>");
    sb.append(
      "<input name=customername  desc='New customer name this Credit Memo is to be recorded under.'/>");
    sb.append(
      "<input name=customerid    desc='New customer id this Credit Memo is to be recorded under.'/>");
    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: CreditMemoLineItems.' />");
    sb.append(
      "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
    sb.append(getInCreditMemoInfo());

    sb.append(customFieldInputSpec);

    sb.append(extendedOutputSpec);

    sb.append("</rsb:info>");

    return sb.toString();
  }

  /**
   * Throws a QbException when the id input is empty, and exec then wraps it again. All work
   * happens only inside the non-empty branch.
   */
  void update(RSBContext context, CreditMemo qb) throws RSBException
  {
    if (!CommonUtils.isEmpty(context.getInput("id"))) {
      // set the id of the credit memo to update
      qb.setId(context.getInput("id"));

      // Header fields are read before line items, and both run before logRequest so the log shows
      // the complete request.
      getOtherData(context, qb);
      getItemData(context, qb);

      //Log and write to request
      logRequest(context, qb);

      qb.update();

      // Reached only after update returns; any failure skips the custom fields and the push.
      updateCustomFields(context, qb);

      pushCreditMemo(context, qb);
    }
    else {
      //prepare error message.
      throw new QbException("Please enter the ID of the Credit Memo you want to update.");
    }

  }

}
