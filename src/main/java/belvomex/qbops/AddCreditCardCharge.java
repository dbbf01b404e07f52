/*
 * Adds a QuickBooks credit card charge from context inputs, or writes its request XML to a file
 * when writetofile is given. exec follows the open, fill, log, then push-or-write sequence on a
 * CreditCardCharge and closes the connection in a finally block. info describes the inputs and the
 * transaction outputs.
 */
package belvomex.qbops;

import TalraVik.CreditCardCharge;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddCreditCardCharge extends CCChargeBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
        CreditCardCharge request = new CreditCardCharge();		
		try{
            openQBConnection(context,request);
            getData(context,request); 

            logRequest(context, request);
            // Without a writetofile input the request goes to QuickBooks
            if (CommonUtils.isBlank(context.getInput("writetofile"))) {
            	// Finalizing comes before custom fields and pushCCCharge; the file branch skips
            	// both.
            	request.finalizeRequest();
            	updateCustomFields(context, request);
            	pushCCCharge(context, request);
            } else {
                request.appendOption("FullRequest=True");
            	writeToFile(context, request.getRequestXml());
            }
            
		} finally {
      		closeQBConnection(context, request);		    		    			
        }		
	}

	public String info(){
	    StringBuffer sb = new StringBuffer();
	    sb.append("<rsb:info             desc='Adds a Credit card charge in QuickBooks.'>"); 
	    // Unlike the sibling operations, outputitem is appended before the namespace header, so it
	    // comes first inside the info XML.
	    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");           
	    sb.append(namespaceHeader);
	    sb.append(connectionInputs);
	    sb.append(writeToFileInputSpec);
	    sb.append              (getInCCChargeInfo());	    
	    sb.append              (transactionOutputInfo);
	    sb.append("</rsb:info>");		

		return sb.toString();		
	}

	@Override
	protected int getJobType(){
		return 0;
	}
		
}
