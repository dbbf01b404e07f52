/*
 * Updates an existing credit card credit. exec opens the connection, requires a non-empty id,
 * fills the record via getData, logs and sends the update, then writes custom fields and pushes
 * the credit. Errors are wrapped in a QbException and the finally block closes the connection. No
 * QBXML version is set before opening. info describes the connection inputs, id, outputitem,
 * deleteabsentlines and the credit inputs, followed by the credit output schema.
 */
package belvomex.qbops;

import TalraVik.CreditCardCredit;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateCreditCardCredit extends CCCreditBase implements RSBOperation
{
  @Override
  protected int getJobType()
  {
    return 1;
  }

  public void exec(RSBContext context) throws RSBException
  {
    CreditCardCredit qb = new CreditCardCredit();

    try {
      openQBConnection(context, qb);

      String id = context.getInput("id");

      // Null and empty ids stop the update after the connection has opened; finally still closes
      // it.
      if (id == null || id.equals("")) {
        throw new QbException("You must specify the id of the CreditCardCredit to update.");
      }
      qb.setId(id);

      // Runs after setId and before logRequest, so the logged request carries both the id and the
      // inputs.
      this.getData(context, qb);

      // We will now log the request
      logRequest(context, qb);

      // sends the credit card credit update request.
      qb.update();

      updateCustomFields(context, qb);
      pushCCCredit(context, qb);
    } catch (Exception e) {
      // The missing-id QbException is also caught here and wrapped a second time.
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
      "<rsb:info                   desc='Updates a Credit card credit in QuickBooks.'>");

    sb.append(namespaceHeader);
    sb.append(connectionInputs);

    sb.append(
      "<input name=id              desc='The CCCredit ID. The CCCredit must exist in QuickBooks.' required=true/>");

    sb.append(
      "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");
    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: CreditCardCreditLineItems, CreditCardCreditExpenseItems.' />");

    sb.append(getInCCCreditInfo());
    sb.append(ccCreditOutputSchema);

    sb.append("</rsb:info>");

    return sb.toString();
  }

}
