/*
 * Updates an existing bill payment made by credit card. exec sets the QBXML version, opens the
 * connection and requires an id. It then fills the record from the context inputs through the
 * inherited getData, logs and sends the update, writes custom fields and pushes the result. info
 * returns the matching description of inputs and outputs as one XML-style string. Any failure
 * inside exec is rethrown wrapped in a QbException, and the finally block closes the connection in
 * every case.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.BillPayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateBillPaymentCreditCard extends BillPaymentBase implements RSBOperation 
{
  /**
   * Reports job type 1, the same value that every update operation in these files returns.
   */
  @Override
  protected int getJobType()
  {
    return 1;
  }

  public String info()
  {
    // Pieces are appended in order, and the closing rsb:info tag must stay last so the description
    // ends closed.
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                   desc='Updates a BillPaymentCreditCard in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputSpec + logInputSpec);
    sb.append(
      "<input name=qbxmlversion    desc='The version of QBXML used. It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 6.0.'  def='6.0' />");
    // Id Key
    sb.append(
      "<input name='id'      \t\t desc='The BillPayment ID.' required='true' />");

    // Delete Absent Lines
    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: BillPaymentChecksAppliedTo, BillPaymentCreditCardsAppliedTo.' />");

    // Output Item.
    sb.append(
      "<input name='outputitem'           desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
    sb.append(getInBillPaymentInfo());

    // Custom field IO
    sb.append(customFieldInputSpec);

    // Regular output
    sb.append(outputInfo);

    sb.append("</rsb:info>");

    return sb.toString();
  }

  public void exec(RSBContext context) throws RSBException
  {
    BillPayment qb = new BillPayment();
    try {
      // Depending on the qbxmlversion, overwrite the qbxml version on the bill payment object before
      //  openQBConnection is called.
      // The default value is 6.0
      ensureQbXmlVer(context.getInput("qbxmlversion"), 6.0);

      // Fixed at 1 before the connection opens and before getData fills the record.
      qb.setPaymentMethodType(1);

      openQBConnection(context, qb);

      // The id check runs after the connection is already open; the finally block still closes it
      // when the id is missing.
      if (CommonUtils.isEmpty(context.getInput("id"))) {
        // prepare error message.
        throw new QbException("Please enter the ID of the BillPayment you want to update.");
      }

      qb.setId(context.getInput("id"));

      // Copies the request inputs into qb through the inherited getData, here given the
      // "creditcard" string; logging comes after so the logged request holds those inputs.
      getData(context, qb, "creditcard");
      logRequest(context, qb);

      // Send the update request
      qb.update();

      // Custom fields are written only after update returns, so an exception from update skips
      // them and the push.
      updateCustomFields(context, qb);
      pushBillPayment(context, qb, "Update BillPayment Success.");

    } catch (Exception e) {
      // Every exception, including the missing-id QbException above, is wrapped once more here
      // before reaching the caller.
      throw new QbException(e);
    }
    finally {
      closeQBConnection(context, qb);
    }

  }

}
