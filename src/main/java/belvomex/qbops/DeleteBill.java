/*
 * Deletes one bill by the id input. It rejects a null or empty id, logs the request, deletes, then
 * pushes one record with the id and success true. Exceptions propagate unwrapped, and the finally
 * block closes the connection in every case.
 */
package belvomex.qbops;

import TalraVik.Bill;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteBill extends BillBase implements RSBOperation {

	public void exec( RSBContext context ) throws RSBException { 
	
		Bill qb = new Bill();		
		
		try {
			openQBConnection(context, qb);
			
			String id = context.getInput("id");
			
			if ( id == null || id.equals("")) {
				throw new QbException("Please enter the ID of the Bill you want to delete.");			
			}
			
			qb.setId(id);
				
			logRequest(context, qb);
	
			// Perform the delete request.
			qb.delete();
	
			// The id output is the caller's input, re-read from the context.
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
	
			context.pushItem();
		} finally {
			closeQBConnection(context, qb);
		}		
      
	} // exec


	public String info() {

		StringBuffer s = new StringBuffer();
		s.append("<rsb:info                   desc='Deletes a single Bill from QuickBooks.'>");
		s.append(namespaceHeader);

		s.append(connectionInputs);	
		s.append("<input name=id              desc='Bill ID. Bill must exist in QuickBooks.' required=true/>");

		s.append("<output name=id             desc='ID of the deleted Bill.' />");
		s.append("<output name=success        desc='Boolean indicating that the Bill has been successfully deleted from QuickBooks.'/>");
	

		s.append("</rsb:info>");
		return s.toString();
	} // info

} // DeleteBill
