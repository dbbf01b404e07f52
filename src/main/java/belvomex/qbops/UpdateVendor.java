/*
 * Updates an existing vendor. exec opens the connection, requires a non-empty id, copies the
 * remaining inputs into the request, logs and finishes it, applies custom fields and pushes it,
 * then closes the connection in finally. Every failure is rethrown as a QbException.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.VendorRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Updates a Vendor in QuickBooks.
 */
public class UpdateVendor extends VendorBase implements RSBOperation {

   private static String operationName = "updatevendor";

   @Override
   public void exec( RSBContext context ) throws RSBException {
      // This is where the work is done.
      VendorRecord vendorRequest = new VendorRecord();
      try {
         openQBConnection( context, vendorRequest );
         // Without an id the method throws before any input is copied, and the finally block still
         // closes the connection.
         if ( CommonUtils.isEmpty( context.getInput( "id" ) ) )
            throw new QbException( "Please enter the ID of the Vendor you want to update." );
         vendorRequest.setId( context.getInput( "id" ) );
         getData( context, vendorRequest );

         logRequest( context, vendorRequest );

         // finishRequest comes after logging, and custom fields are applied after it, before the
         // push.
         vendorRequest.finishRequest();

         this.updateCustomFields( context, vendorRequest );

         pushVendor( context, vendorRequest );
      } catch ( Exception e ) {
         throw new QbException( e );
      } finally {
         super.closeQBConnection( context, vendorRequest );
      }
   }

   @Override
   public String info() {
      StringBuffer sb = new StringBuffer();
      sb.append( "<rsb:info            desc='Updates a Vendor in QuickBooks.'>" );
      sb.append( namespaceHeader );

      sb.append( connectionInputs );
      // Only id is marked required; name and the shared input schema entries are optional.
      sb.append( "<input name=id       desc='The vendor ID. The vendor must exist in QuickBooks Vendor list.' required=true/>" );
      sb.append( "<input name=name     desc='The name of the vendor.'/>" );
      sb.append( inputSchema );
      sb.append( customFieldInputSpec );
      sb.append( outputSchema );

      sb.append( "</rsb:info>" );
      return sb.toString();
   }

   @Override
   protected int getJobType() {
      return 1;
   }

}
