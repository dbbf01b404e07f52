package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.QbException;
import TalraVik.SalesOrder;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Updates an existing SalesOrder in QuickBooks.
 */
public class UpdateSalesOrder extends SalesOrderBase implements RSBOperation {

   private static String operationName = "updatesalesorder";

   @Override
   public void exec( RSBContext context ) throws RSBException {
      // This is where the work is done.
      SalesOrder salesOrderRequest = new SalesOrder();
      try {
         // The connection opened here is closed in the finally block, whether update succeeds or
         // throws.
         openQBConnection( context, salesOrderRequest );
         // This op handles updating sales orders. If update is
         // invoked without an id, we need to show an error because
         // we won't be doing an add.
         update( context, salesOrderRequest );
      } catch ( Exception e ) {
         // Every failure, including one raised inside update, is rewrapped in QbException before
         // leaving exec.
         throw new QbException( e );
      } finally {
         closeQBConnection( context, salesOrderRequest );
      }
   }

   @Override
   public String info() {
      // The description is built in append order, so inputs are listed as connection inputs, id,
      // customer fields, sales order fields, then custom fields.
      StringBuffer sb = new StringBuffer();
      sb.append( "<rsb:info                 desc='Updates a Sales Order in QuickBooks. Not supported when using QuickBooks Online Edition.'>" );
      sb.append( namespaceHeader );

      sb.append( connectionInputs );
      sb.append( "<input name=id            desc='The sales order ID. The sales order must exist in QuickBooks.' required=true/>" );
      sb.append( "<input name=customername  desc='New customer name this Sales Order is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>" );
      sb.append( "<input name=customerid    desc='New customer id this Sales Order is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>" );
      sb.append( "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>" );
      // Entries are comma separated; SalesOrderLineItems is the only collection named for this
      // operation.
      sb.append( "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: SalesOrderLineItems.' />" );
      sb.append( getInSalesOrderInfo() );
      sb.append( customFieldInputSpec );
      sb.append( outputColumns );

      sb.append( "</rsb:info>" );
      return sb.toString();
   }

   /**
    * Updates a SalesOrder in QuickBooks. The full SalesOrder to be implemented from input
    * columns.
    * 
    * @throws RSBException
    */
   private void update( RSBContext context,
                        SalesOrder salesOrderRequest )
      throws RSBException {

      // A separate customer request with its own connection; the finally block below closes it on
      // every path.
      CustomerRecord customerRequest = new CustomerRecord();
      try {
         openQBConnection( context, customerRequest );

         // This op handles updating sales orders. If update is
         // invoked without an id, we need to show an error because
         // we won't be doing an add.
         if ( CommonUtils.isEmpty( context.getInput( "id" ) ) )
            throw new QbException( "Please enter the ID of the Sales Order you want to update." );

         salesOrderRequest.setId( context.getInput( "id" ) );

         String billAddressData = null;
         String shipAddressData = null;
         String customerName = context.getInput( "customername" );
         String customerId = context.getInput( "customerid" );

         // Address sources, lowest precedence first: the existing sales order when no customer is
         // given, then the chosen customer, then explicit billing or shipping inputs.
         if ( CommonUtils.isEmpty( customerName ) && CommonUtils.isEmpty( customerId ) ) {
            billAddressData = salesOrderRequest.getExistingBillingAddress();
            shipAddressData = salesOrderRequest.getExistingShippingAddress();
         } else {
            // When both are given, customername wins and customerid is ignored.
            if ( !CommonUtils.isEmpty( customerName ) ) {
               customerRequest.setCustomerName( customerName );
               salesOrderRequest.setCustomerName( customerName );
            } else {
               customerRequest.setCustomerId( customerId );
               salesOrderRequest.setCustomerId( customerId );
            }

            billAddressData = customerRequest.getBillingAddress();
            shipAddressData = customerRequest.getShippingAddress();
         }

         // Check for billing address overrides - they take precedence.
         salesOrderRequest.setBillingAddress( inputAddress( context, "billing", billAddressData ) );

         // Check for shipping address overrides - they take precedence.
         salesOrderRequest.setShippingAddress( inputAddress( context, "shipping", shipAddressData ) );

         getOtherData( context, salesOrderRequest );

         getItemData( context, salesOrderRequest );

         // The request is logged, then finished; custom fields are applied only after
         // finishRequest, and the push comes last.
         logRequest( context, salesOrderRequest );

         salesOrderRequest.finishRequest();

         this.updateCustomFields( context, salesOrderRequest );

         pushSalesOrder( context, salesOrderRequest );

      } catch ( Exception e ) {
         throw new QbException( e );
      } finally {
         super.closeQBConnection( context, customerRequest );
      }
   }

   @Override
   protected int getJobType() {
      // All update operations shown here return job type 1.
      return 1;
   }

}
