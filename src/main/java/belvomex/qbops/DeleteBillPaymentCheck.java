/*
 * Deletes one bill payment by id, with the payment method fixed at 0 before anything else is set.
 * An empty id stops the call before logging or deleting. On success, one record with the id and
 * success true is pushed. Exceptions, including the missing-id error, are rewrapped in
 * QbException, and the connection is always closed in finally.
 */
package belvomex.qbops;

import TalraVik.BillPayment;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteBillPaymentCheck extends BillPaymentBase implements RSBOperation
{

	public String info() {
		StringBuffer s = new StringBuffer();
		s.append("<rsb:info                  desc='Deletes a single BillPayment from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		s.append(namespaceHeader);

		s.append(connectionInputs);	
		s.append("<input name=id              desc='BillPayment ID. BillPayment must exist in QuickBooks.' required=true/>");
		s.append("<output name=id             desc='ID of the deleted BillPayment.' />");
		s.append("<output name=success        desc='Boolean indicating that the BillPayment has been successfully deleted from QuickBooks.'/>");
		
		s.append("</rsb:info>");
		return s.toString();
	} // info
	
	public void exec( RSBContext context ) throws RSBException { 
		
		BillPayment billPayment = new BillPayment();

		try 
		{			
			openQBConnection(context, billPayment);
			
			// delete bill payment of type check (payment method 0):
			billPayment.setPaymentMethod(0);
			
			if(CommonUtils.isEmpty(context.getInput("id")))
			{
				throw new QbException("Please enter the ID of the BillPayment you want to delete.");	
			}
			
			// The id is read from the context again here; the check above only tested it for
			// emptiness.
			billPayment.setId(context.getInput("id"));				

			logRequest(context, billPayment);
	
			// Perform the delete request.
			billPayment.delete();
	
			context.setOutput("id", context.getInput("id"));
			context.setOutput("success", "true");
	
			context.pushItem();			
		} 
		catch(Exception e)
		{
			throw new QbException(e);
		}
		finally 
		{
			closeQBConnection(context, billPayment);
		}		
	} // exec



}
