/*
 * Deletes one QuickBooks account by the id input and pushes a single record with that id and
 * success set to true. The connection is opened first and closed in the finally block. An empty id
 * stops the call before any request is logged or sent. Every exception raised inside, including
 * the missing-id error, is rethrown wrapped in a QbException.
 */
package belvomex.qbops;

import TalraVik.QbAccount;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
* BelvoMex operation class that deletes an Account from QuickBooks. 
*/
public class DeleteAccount extends AccountBase implements RSBOperation {

	private static String operationName = "deleteaccount";

	public void exec( RSBContext context ) throws RSBException { 
	
		QbAccount qb = new QbAccount();		
		
		try {
			openQBConnection(context, qb);
	
			
			if ( CommonUtils.isEmpty(context.getInput("id"))) {
				throw new QbException("Please enter the ID of the Account you want to delete.");			
			}
						
			qb.setId(context.getInput("id"));
				
			logRequest(context, qb);
	
			// Perform the delete request.
			qb.delete();
	
			// Echoes the input id rather than a value read back from the account.
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
	
			context.pushItem();
		} catch (Exception e) {
			throw new QbException(e);

		} finally {
			closeQBConnection(context, qb);
		}		
      
	} // exec


	public String info() {

		StringBuffer s = new StringBuffer();
		s.append("<rsb:info                     desc='Deletes a single Account from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		s.append(namespaceHeader);

		s.append(connectionInputs);	
		s.append("<input name=id              desc='Account ID. Account must exist in the QuickBooks Account list.' required=true/>");

		s.append("<output name=id             desc='ID of the deleted Account.' />");
		s.append("<output name=success        desc='Boolean indicating that the Account has been successfully deleted from QuickBooks.'/>");

		s.append("</rsb:info>");
		return s.toString();
	} // info

		
	
} // DeleteAccount
