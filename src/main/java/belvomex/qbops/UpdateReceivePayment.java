/*
 * Updates an existing QuickBooks received payment. This operation requires QBXML version 6.0 or
 * higher. exec checks the requested qbxmlversion before opening a connection, then loads the
 * payment by id and applies the inputs through getData. It logs the request, saves, writes custom
 * fields, and pushes the payment together with a success message. Failures are rewrapped, and
 * finally closes the connection.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.ReceivePayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/*Updates a ReceivePayment in QuickBooks.  Only works with versions which support QB XML 6.0 or higher.*/
public class UpdateReceivePayment extends ReceivePaymentBase implements RSBOperation {
	
	public String info(){
		StringBuffer op =new StringBuffer();
		op.append("<rsb:info                   desc='Updates a ReceivePayment in QuickBooks. Only works with versions which support QB XML 6.0 or higher. Not supported when using QuickBooks Online Edition.'>");
		op.append(namespaceHeader);

		// Connection and log input specs are appended here in place of the connectionInputs block
		// that the other operations use.
		op.append(connectionInputSpec + logInputSpec);
	    // The def attribute states 6.0, the same minimum that exec checks.
	    op.append("<input name=qbxmlversion    desc='The version of QBXML used. It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 6.0.'  def='6.0' />");
		
		op.append("<input name='id'      \t\t   desc='The ReceivePayment ID.' required='true' />");
		op.append("<input name='amount'        desc='The amount of the payment received from the Customer. This property is required.' />");
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>") ;
	    op.append("<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: ReceivePaymentsAppliedTo.' />") ;
	    op.append(getInRecPaymentInfo());
	    op.append(customFieldInputSpec);
	    op.append(outputSpec);
		op.append("</rsb:info>");
		return op.toString();
	}//info
	
	public void exec(RSBContext ctx) throws RSBException{
		ReceivePayment qb = new ReceivePayment();
		try {
			// The version check runs before openQBConnection. If it throws, no connection has been
			// opened, and finally is the only cleanup.
			ensureQbXmlVer(ctx.getInput("qbxmlversion"), 6.0);
			
	    	openQBConnection(ctx, qb); 
			
			if (CommonUtils.isNullOrEmpty(ctx.getInput("id"))) 
				throw (new QbException("Please enter the ID of the ReceivePayment you want to update.")); 
			else 
				qb.getById(ctx.getInput("id"));

			// getData runs after getById, so the inputs update the loaded payment.
			getData(ctx, qb);
			logRequest(ctx, qb);
			qb.update();
			
		    updateCustomFields(ctx, qb);
		    // The message "Update ReceivePayment Success." is passed along with the payment for
		    // output.
		    pushReceivePayment(ctx, qb, "Update ReceivePayment Success.");
		} catch (Exception e){
			throw new QbException(e);
		} finally {
			closeQBConnection(ctx, qb);
		}
	}//exec
	
	@Override
	protected int getJobType() {
		return 1;
	}
}
