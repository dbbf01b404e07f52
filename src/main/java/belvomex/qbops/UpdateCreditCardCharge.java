/*
 * Updates an existing credit card charge. exec opens the connection, requires a non-empty id,
 * fills the record from the inputs via getData, logs and sends the update, then writes custom
 * fields and pushes the charge. Errors are wrapped in a QbException and the finally block closes
 * the connection. No QBXML version is set before the connection opens. info lists only the shared
 * connection inputs, id, outputitem, deleteabsentlines, the charge inputs and the transaction
 * outputs.
 */
package belvomex.qbops;

import TalraVik.CreditCardCharge;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateCreditCardCharge extends CCChargeBase implements RSBOperation
{
  @Override
  protected int getJobType()
  {
    return 1;
  }

  public void exec(RSBContext context) throws RSBException
  {
    CreditCardCharge qb = new CreditCardCharge();

    try {
      openQBConnection(context, qb);

      String id = context.getInput("id");

      // Null and empty ids are rejected after the connection is open; the finally block still
      // closes it.
      if (id == null || id.equals("")) {
        throw new QbException("You must specify the id of the CreditCardCharge to update.");
      }
      qb.setId(id);

      // Inputs are applied after setId and before logRequest, so the log shows the full request.
      this.getData(context, qb);

      // We will now log the request
      logRequest(context, qb);

      // sends the credit card charge update request.
      qb.update();

      updateCustomFields(context, qb);
      pushCCCharge(context, qb);
    } catch (Exception e) {
      // Every failure, including the missing-id message, reaches the caller wrapped in one more
      // QbException.
      throw new QbException(e);
    }
    finally {
      closeQBConnection(context, qb);
    }

  }

  public String info()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(
      "<rsb:info                   desc='Updates a Credit card charge in QuickBooks.'>");

    sb.append(namespaceHeader);
    sb.append(connectionInputs);

    sb.append(
      "<input name=id              desc='The CCCharge ID. The CCCharge must exist in QuickBooks.' required=true/>");

    sb.append(
      "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");
    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: CreditCardChargeLineItems, CreditCardChargeExpenseItems.' />");

    sb.append(getInCCChargeInfo());
    sb.append(transactionOutputInfo);

    sb.append("</rsb:info>");

    return sb.toString();
  }

}
