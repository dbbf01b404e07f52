/*
 * Updates an existing sales receipt. exec opens a connection for the receipt request and hands it
 * to update. update opens a second connection for a customer lookup, chooses the billing and
 * shipping addresses, fills the receipt from the inputs and pushes it. Both connections are closed
 * in finally blocks, the customer one first, so neither stays open when a step fails. info returns
 * the markup that describes the accepted inputs and the output columns.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.QbException;
import TalraVik.SalesReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Updates a SalesReceipt in QuickBooks.
 */
public class UpdateSalesReceipt extends SalesReceiptBase implements RSBOperation {

   private static String operationName = "updatesalesreceipt";

   @Override
   public void exec( RSBContext context ) throws RSBException {
      // This is where the work is done.
      SalesReceipt salesReceiptRequest = new SalesReceipt();
      try {
         openQBConnection( context, salesReceiptRequest );

         // The id is checked only after the receipt connection is open, so an empty id still
         // passes through the finally block that closes it.
         if ( CommonUtils.isEmpty( context.getInput( "id" ) ) )
            throw new QbException( "Please enter the ID of the Sales Receipt you want to retrieve." );

         update( context, salesReceiptRequest );
      } catch ( Exception e ) {
         // Any failure, including the missing-id QbException just above, leaves as a new
         // QbException that wraps the original.
         throw new QbException( e );
      } finally {
         closeQBConnection( context, salesReceiptRequest );
      }
   }

   @Override
   public String info() {
      StringBuffer sb = new StringBuffer();
      // The descriptor is one string. It appends fixed input descriptions and shared schema pieces
      // from the base class, and ends with the matching rsb:info end tag.
      sb.append( "<rsb:info                       desc='Updates a Sales Receipt in QuickBooks.'>" );
      sb.append( namespaceHeader );
      sb.append( connectionInputs );

      sb.append( "<input name=id              desc='The sales receipt ID. The sales receipt must exist in QuickBooks.' required=true/>" );
      sb.append( "<input name=customername    desc='New customer name this Sales Receipt is to be recorded under.'/>" );
      sb.append( "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>" );
      sb.append( "<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: SalesReceiptLineItems.' />" );
      sb.append( getInSalesReceiptInfo() );
      sb.append( customFieldInputSpec );
      sb.append( outputSchema );
      sb.append( "</rsb:info>" );
      return sb.toString();
   }

   /**
    * Updates an SalesReceipt in QuickBooks.
    * 
    * @throws RSBException
    */
   private void update( RSBContext context,
                        SalesReceipt salesReceiptRequest )
      throws RSBException {

      CustomerRecord customerRequest = new CustomerRecord();
      try {
         openQBConnection( context, customerRequest );

         // This op handles updating sales receipts. If update is
         // invoked without an id, we need to show an error because
         // we won't be doing an add.
         if ( CommonUtils.isEmpty( context.getInput( "id" ) ) )
            throw new QbException( "Please enter the ID of the Sales Receipt you want to update." );

         salesReceiptRequest.setId( context.getInput( "id" ) );

         String billAddressData = null;
         String shipAddressData = null;
         String customerName = context.getInput( "customername" );
         String customerId = context.getInput( "customerid" );

         // With neither customer input, the receipt keeps its current customer and its existing
         // addresses become the defaults. Otherwise a non-empty name wins over the id:
         // customername=Acme with customerid=42 sets and looks up Acme only, and the default
         // addresses come from that customer record.
         if ( CommonUtils.isEmpty( customerName ) && CommonUtils.isEmpty( customerId ) ) {
            billAddressData = salesReceiptRequest.getExistingBillingAddress();
            shipAddressData = salesReceiptRequest.getExistingShippingAddress();
         } else {
            if ( !CommonUtils.isEmpty( customerName ) ) {
               customerRequest.setCustomerName( customerName );
               salesReceiptRequest.setCustomerName( customerName );
            } else {
               customerRequest.setCustomerId( customerId );
               salesReceiptRequest.setCustomerId( customerId );
            }

            billAddressData = customerRequest.getBillingAddress();
            shipAddressData = customerRequest.getShippingAddress();
         }

         // Check for billing address overrides - they take precedence.
         salesReceiptRequest.setBillingAddress( inputAddress( context, "billing", billAddressData ) );

         // Check for shipping address overrides - they take precedence.
         salesReceiptRequest.setShippingAddress( inputAddress( context, "shipping", shipAddressData ) );

         // Other fields and line items are read only after the id, customer and addresses are set.
         // The request is then logged and finished, custom fields are applied, and the receipt is
         // pushed last.
         getOtherData( context, salesReceiptRequest );

         getItemData( context, salesReceiptRequest );

         logRequest( context, salesReceiptRequest );

         salesReceiptRequest.finishRequest();

         this.updateCustomFields( context, salesReceiptRequest );

         pushSalesReceipt( context, salesReceiptRequest );

      } catch ( Exception e ) {
         throw new QbException( e );
      } finally {
         // Closes only the customer connection; exec closes the receipt connection it opened.
         super.closeQBConnection( context, customerRequest );
      }
   }

   @Override
   protected int getJobType() {
      return 1;
   }
}
