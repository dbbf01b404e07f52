/*
 * Adds a QuickBooks estimate for a customer given by name or id, or writes its request XML to a
 * file. exec opens a connection on an Estimate and calls add. add opens a second connection on a
 * CustomerRecord and sets the same customer name or id on both objects. It then fills addresses,
 * other fields and line items, logs the request, and pushes or writes it. Each method closes only
 * the connection it opened, and exec rethrows any exception wrapped in QbException.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.Estimate;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddEstimate extends EstimateBase implements RSBOperation {

  private static String operationName ="addestimate";

  public void exec(RSBContext context) throws RSBException {
    Estimate estimateRequest = new Estimate();
    try{
      openQBConnection(context,estimateRequest);
        add(context, estimateRequest);
    }catch(Exception e){
      throw new QbException(e);
    }finally{
      closeQBConnection(context, estimateRequest);
    }
  }
  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                 desc='Adds an Estimate in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputs);
    sb.append(                            writeToFileInputSpec);
    sb.append("<input name=customername  desc='Customer name this Estimate is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>");
    sb.append("<input name=customerid    desc='Customer id this Estimate is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>");
    sb.append("<input name=referencenumber     desc='Reference number.'/>");
    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
    sb.append              (getInEstimateInfo());
    sb.append              (customFieldInputSpec);
    sb.append              (estimateOutputInfo);
    sb.append("</rsb:info>");

    return sb.toString();
  }

  /**
   * A Customer connection is opened alongside the estimate one, and it is closed in this
   * method's finally block.
   */
  private void add(RSBContext context, Estimate estimateRequest) throws RSBException {
    CustomerRecord customerRequest= new CustomerRecord();
    try {
      openQBConnection(context,customerRequest);
      String customerName =context.getInput("customername");
      String customerId =context.getInput("customerid");
      if(CommonUtils.isBlank(customerName) && 
          CommonUtils.isBlank(customerId) ){
        throw new QbException("Customer name or id is missing.");
      }
      // The name wins when both are given: with customername "A1" and customerid "80", only "A1"
      // is set on the customer and the estimate, and the id is ignored.
      if(!CommonUtils.isBlank(customerName)){
        customerRequest.setCustomerName(customerName);
        estimateRequest.setCustomerName(customerName);
      }else {
        customerRequest.setCustomerId(customerId);
        estimateRequest.setCustomerId(customerId);
      }

      // The customer record's addresses are passed as the third inputAddress argument for both
      // billing and shipping.
      estimateRequest.setBillingAddress(inputAddress(context, "billing", customerRequest.getBillingAddress()));
      // Shipping is passed as a ShippingAddress= option string rather than through a setter,
      // unlike the billing address here and unlike the credit memo.
      estimateRequest.appendOption("ShippingAddress=" + inputAddress(context, "shipping", customerRequest.getShippingAddress()));
      getOtherData(context,estimateRequest);
      getItemData(context,estimateRequest);

      logRequest(context,estimateRequest);
      // Without a writetofile input the request goes to QuickBooks
      if (CommonUtils.isBlank(context.getInput("writetofile"))) {
      	// The order is finalize, then custom fields, then pushEstimate; none of these run in the
      	// file branch.
      	estimateRequest.finalizeRequest();
        updateCustomFields(context,estimateRequest);
        pushEstimate(context,estimateRequest);
      } else {
              estimateRequest.appendOption("FullRequest=True");
          writeToFile(context, estimateRequest.getRequestXml());
      }

    }finally{
      closeQBConnection(context,customerRequest);
    }
  }

  @Override
  protected int getJobType(){
    return 0;
  }


}
