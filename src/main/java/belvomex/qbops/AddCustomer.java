/*
 * Adds a QuickBooks customer named by the required name input, or writes the built request XML to
 * a file. exec opens a connection on a CustomerRecord and calls add. add validates the name and
 * fills the record from the general fields, ship-to address, notes, and billing and shipping
 * address inputs. It then logs the record and pushes or writes it. Exceptions from either method
 * are rethrown wrapped in QbException, and the connection is closed in exec's finally block.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddCustomer extends CustomerBase implements RSBOperation {

  private static String operationName ="addcustomer";

  public void exec(RSBContext context) throws RSBException {
    CustomerRecord customerRequest = new CustomerRecord();
    try{
      openQBConnection(context,customerRequest);
      add(context, customerRequest);
    }catch(Exception ex){
      throw new QbException(ex);
    }finally{
      closeQBConnection(context, customerRequest);
    }
  }

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                   desc='Adds a Customer in QuickBooks.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputs);
    sb.append(                              writeToFileInputSpec);
    sb.append("<input name=name            desc='The name of the customer.' required=true/>");
    sb.append("<input name='outputitem'    desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,shipto,note'/>");
    sb.append              (InCustInfo());
    sb.append              (customFieldInputSpec);
    sb.append              (outputColumns);
    sb.append("</rsb:info>");

    return sb.toString();
  }

  private void add(RSBContext context, CustomerRecord customerRequest) throws RSBException {
    try{
      // A blank name fails before any field is read, so nothing is logged, sent or written without
      // a name.
      if(CommonUtils.isBlank(context.getInput("name"))){
        throw new QbException("Customer name is missing.");
      }
           customerRequest.setName(context.getInput("name"));
      getData(context, customerRequest);      
      getShipToAddr(context, customerRequest);
      getNotesAggregate(context,customerRequest);
      // An empty string is the third inputAddress argument for both addresses, where the credit
      // memo and estimate operations pass the customer record's existing address.
      customerRequest.setBillingAddress(inputAddress(context, "billing", ""));
      customerRequest.setShippingAddress(inputAddress(context, "shipping", ""));

      logRequest(context, customerRequest);
      // Without a writetofile input the request goes to QuickBooks
      if (CommonUtils.isBlank(context.getInput("writetofile"))) {
        // The record is finalized before custom fields and the push; a writetofile value skips
        // both.
        customerRequest.finalizeRequest();
        updateCustomFields(context, customerRequest);
        pushCustomer(context, customerRequest); 
      } else {
        customerRequest.appendOption("FullRequest=True");
        writeToFile(context, customerRequest.getRequestXml());
      }
    }catch(Exception e) {
      throw new QbException(e);
    }
  }

  @Override
  protected int getJobType(){
    return 0;
  }

}
