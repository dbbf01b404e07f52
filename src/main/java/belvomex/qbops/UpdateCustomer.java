/*
 * Updates an existing customer. exec opens the connection on its record, hands off to update,
 * wraps any failure in a QbException and closes the connection. update requires an id and reads
 * the record's billing and shipping address values. It then applies the main inputs, ship-to
 * addresses and notes, rebuilds both addresses with inputAddress, and finally logs, sends the
 * update, writes custom fields and pushes the customer.
 */
package belvomex.qbops;

import TalraVik.CustomerRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateCustomer extends CustomerBase implements RSBOperation
{
  @Override
  protected int getJobType()
  {
    return 1;
  }

  public void exec(RSBContext context) throws RSBException
  {
    CustomerRecord qb = new CustomerRecord();

    try {
      openQBConnection(context, qb);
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
    sb.append("<rsb:info                   desc='Updates a Customer in QuickBooks.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputs);
    sb.append(
      "<input name=id              desc='The customer ID. The customer must exist in QuickBooks Customer list.' required=true/>");
    sb.append(
      "<input name='includejobs'   desc='Whether or not to include jobs among the results.' values='FALSE,TRUE' />");
    sb.append(
      "<input name=editsequence    desc='Quickbooks assigned value used for versioning. If set, the request will only be accepted if the editsequence is current, preventing the op from overwriting data entered by another user since the editsequence was last obtained. If not set, changes entered here will overwrite any conflicting data.' required=false/>");
    sb.append("<input name=name            desc='The name of the customer.' />");
    sb.append(
      "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: CustomerShippingAddresses.' />");
    // The values entity, shipto and note select whether the output holds the customer, its ship-to
    // addresses or its notes.
    sb.append(
      "<input name='outputitem'    desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,shipto,note'/>");

    sb.append(InCustInfo());
    sb.append(customFieldInputSpec);
    sb.append(outputColumns);

    sb.append("</rsb:info>");

    return sb.toString();
  }

  private void update(RSBContext context, CustomerRecord qb) throws RSBException
  {
    CustomerRecord connector = new CustomerRecord();
    try {
      //prepare error message.
      if (CommonUtils.isEmpty(context.getInput("id"))) {
        // Thrown inside update's own try, so this message is wrapped twice: once by update and
        // once by exec.
        throw new QbException("Please enter the ID of the Customer you want to update.");
      }

      // Set Customer Id
      qb.setId(context.getInput("id"));

      // Read right after setId and before getData, so they hold the address values as they stand
      // then; they go to inputAddress below along with the billing or shipping prefix.
      String billId = qb.getBillAddress();
      String shipId = qb.getShipAddress();

      // Main Data
      getData(context, qb);

      getShipToAddr(context, qb);
      getNotesAggregate(context, qb);

      // Set after getData and getShipToAddr, so these values replace any bill or ship address
      // those calls may have put on qb.
      qb.setBillAddress(inputAddress(context, "billing", billId));
      qb.setShipAddress(inputAddress(context, "shipping", shipId));

      // Logged only after every input step, so the log holds the final request.
      logRequest(context, qb);
      qb.update();

      updateCustomFields(context, qb);
      pushCustomer(context, qb);

    } catch (Exception e) {
      throw new QbException(e);
    }
    finally {
      closeQBConnection(context, connector);
    }

  }

}
