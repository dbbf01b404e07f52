/*
 * Updates an existing statement charge. exec opens a connection for the charge request and calls
 * update, which requires an id, reads the remaining inputs with getData, logs and finishes the
 * request, applies custom fields and pushes the charge. Every exception from either method is
 * rethrown as a QbException, and exec's finally block closes the charge connection whatever
 * happens.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import quickbookscore.ObjSearch;
import TalraVik.QbException;
import TalraVik.StatementCharge;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Updates a StatementCharge in QuickBooks.
 */
public class UpdateStatementCharge extends StatementChargeBase implements RSBOperation {

   @Override
   public void exec( RSBContext context ) throws RSBException {
      StatementCharge request = new StatementCharge();
      try {
         // This is where the work is done.
         openQBConnection( context, request );
         update( context, request );
      } catch ( Exception e ) {
         throw new QbException( e );
      } finally {
         closeQBConnection( context, request );
      }
   }

   @Override
   public String info() {
      StringBuffer sb = new StringBuffer();
      sb.append( "<rsb:info                   desc='Updates a StatementCharge in QuickBooks.'>" );
      sb.append( namespaceHeader );
      sb.append( connectionInputs );

      sb.append( "<input name=id              desc='The StatementCharge ID. The StatementCharge must exist in QuickBooks StatementCharge list.' required=true/>" );
      sb.append( "<input name=editsequence    desc='Quickbooks assigned value used for versioning. If set, the request will only be accepted if the editsequence is current, preventing the op from overwriting data entered by another user since the editsequence was last obtained. If not set, changes entered here will overwrite any conflicting data.' required=false/>" );
      sb.append( "<input name=name            desc='The name of the StatementCharge.' />" );
      sb.append( InStatementChargeInfo() );
      sb.append( customFieldInputSpec );
      sb.append( statementChargeOutputInfo );

      sb.append( "</rsb:info>" );
      return sb.toString();
   }

   /**
    * Updates a StatementCharge in QuickBooks.
    * 
    * @throws RSBException
    */
   private void update( RSBContext context, StatementCharge request ) throws RSBException {
      ObjSearch conn = new ObjSearch();
      try {

         // The id must be non-empty before anything is copied into the request, because it selects
         // the existing charge to change.
         if ( CommonUtils.isEmpty( context.getInput( "id" ) ) )
            throw new QbException( "Please enter the ID of the StatementCharge you want to update." );

         request.setId( context.getInput( "id" ) );
         // getData fills the other fields once the id is set. The request is logged before
         // finishRequest, and custom fields are applied after it, just before the push.
         getData( context, request );

         logRequest( context, request );

         request.finishRequest();

         updateCustomFields( context, request );

         pushStatementCharge( context, request );
      } catch ( Exception e ) {
         throw new QbException( e );
      } finally {
         super.closeQBConnection( context, conn );
      }
   }

   @Override
   protected int getJobType() {
      return 1;
   }

}
