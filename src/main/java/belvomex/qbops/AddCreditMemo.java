/*
 * Adds a QuickBooks credit memo for a customer given by name or id, or writes its request XML to a
 * file. exec opens a connection on a CreditMemo and hands it to add. add opens a second connection
 * on a CustomerRecord, checks that a customer name or id was given, sets billing and shipping
 * addresses, and reads the remaining fields and line items. It then pushes or writes the request.
 * Each method closes only the connection it opened, and any exception is rethrown wrapped in a
 * QbException.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CreditMemo;
import TalraVik.CustomerRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddCreditMemo extends CreditMemoBase implements RSBOperation {

  private static String operationName ="addcreditmemo";

  public void exec(RSBContext context) throws RSBException {
    CreditMemo creditMemoRequest = new CreditMemo();
    try{
      openQBConnection(context,creditMemoRequest);
      add(context, creditMemoRequest);
    }catch(Exception ex){
      // Every exception from opening or adding is wrapped in a QbException, and the credit memo
      // connection is still closed by finally.
      throw new QbException(ex);
    }finally{
      closeQBConnection(context, creditMemoRequest);
    }
  }

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                   desc='Adds a Credit Memo in QuickBooks.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputs);
    sb.append(                              writeToFileInputSpec);
    sb.append("<input name=customername    desc='Customer name this Credit Memo is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>");
    sb.append("<input name=customerid      desc='Customer id this Credit Memo is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>");
    sb.append("<input name=referencenumber       desc='Reference number.'/>");
    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
    sb.append              (getInCreditMemoInfo());
    sb.append              (customFieldInputSpec);
    sb.append              (extendedOutputSpec);
    sb.append("</rsb:info>");

    return sb.toString();
  }

  /**
   * A second connection, on a Customer, is opened next to the credit memo one. Only that
   * second connection is closed in this method's finally block.
   */
  private void add(RSBContext context, CreditMemo creditMemoRequest) throws RSBException {
    CustomerRecord customerRequest= new CustomerRecord();

    try {
      openQBConnection(context,customerRequest);
      // Only one of the two inputs is needed; the error is thrown only when both customername and
      // customerid are blank.
      if(CommonUtils.isBlank(context.getInput("customername")) && 
          CommonUtils.isBlank(context.getInput("customerid"))){
        throw new QbException("Customer name or id is missing.");
      }
      // The customer record's billing address is the third inputAddress argument, and its shipping
      // address fills that place on the next line; AddCustomer passes an empty string there
      // instead.
      creditMemoRequest.setBillingAddress(inputAddress(context, "billing", customerRequest.getBillingAddress()));
      creditMemoRequest.setShippingAddress(inputAddress(context, "shipping", customerRequest.getShippingAddress()));    
      getOtherData(context, creditMemoRequest);
      getItemData(context, creditMemoRequest);

      logRequest(context, creditMemoRequest);
      // Without a writetofile input the request goes to QuickBooks
      if (CommonUtils.isBlank(context.getInput("writetofile"))) {
        // The order is finalize, then custom fields, then pushCreditMemo; the file branch does
        // none of these.
        creditMemoRequest.finalizeRequest();
              updateCustomFields(context, creditMemoRequest);
              pushCreditMemo(context, creditMemoRequest);
      } else {
              creditMemoRequest.appendOption("FullRequest=True");
          writeToFile(context, creditMemoRequest.getRequestXml());
      }
    }catch(Exception e){
      throw new QbException(e);
    }finally{
      closeQBConnection(context,customerRequest);
    }
  }


  @Override
  protected int getJobType(){
    return 0;
  }

}
