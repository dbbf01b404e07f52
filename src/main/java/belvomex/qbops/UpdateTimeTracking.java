/*
 * Updates an existing time-tracking entry in one pass inside exec. It opens the connection,
 * requires an id, copies the inputs with getData, logs and finishes the request, applies custom
 * fields and pushes it. Any exception is rethrown as a QbException, and the finally block closes
 * the connection.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.TimeTrackingRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Updates a TimeTracking in QuickBooks.
 */
public class UpdateTimeTracking extends TimeTrackingBase implements RSBOperation {

   private static String operationName = "updatetimetracking";

   @Override
   public void exec( RSBContext context ) throws RSBException {
      // This is where the work is done.
      TimeTrackingRecord request = new TimeTrackingRecord();
      try {
         openQBConnection( context, request );
         // The check comes after openQBConnection, so a missing id still reaches the finally block
         // that closes the connection.
         if ( CommonUtils.isEmpty( context.getInput( "id" ) ) )
            throw new QbException( "Please enter the ID of the TimeTracking you want to update." );
         
         request.setId( context.getInput( "id" ) );

         getData( context, request );

         logRequest( context, request );

         request.finishRequest();

         this.updateCustomFields( context, request );

         pushTimeTracking( context, request );
      } catch ( Exception e ) {
         throw new QbException( e );
      } finally {
         closeQBConnection( context, request );
      }
   }

   @Override
   public String info() {
      StringBuffer sb = new StringBuffer();
      sb.append( "<rsb:info                      desc='Updates a TimeTracking in QuickBooks.'>" );
      sb.append( namespaceHeader );
      sb.append( connectionInputs );

      sb.append( "<input name=id                 desc='The TimeTracking ID. The TimeTracking must exist in QuickBooks TimeTracking list.' required=true/>" );
      // Duration is given as hours and minutes separated by a colon, so two and a half hours is
      // 2:30; the date input uses YYYY-MM-DD.
      sb.append( "<input name='duration'         desc='The duration of time being tracked.Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\".' />" );
      sb.append( "<input name='date'             desc='The date of the transaction. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02. When getting the value of a date property, the date will always be in this format.' />" );
      sb.append( inputSpec );
      sb.append( customFieldInputSpec );
      sb.append( outputSpec );

      sb.append( "</rsb:info>" );
      return sb.toString();
   }

   @Override
   protected int getJobType() {
      // Returns 1, the same job type the other update operations here return.
      return 1;
   }

}
