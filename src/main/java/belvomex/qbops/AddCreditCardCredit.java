/*
 * Adds a QuickBooks credit card credit built from context inputs, or writes the request XML to a
 * file when writetofile is set. A CreditCardCredit request is opened, filled by getData and
 * logged. It is then either finalized, given custom fields and pushed with pushCCCredit, or marked
 * FullRequest=True and written; its connection is closed in finally.
 */
package belvomex.qbops;

import TalraVik.CreditCardCredit;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddCreditCardCredit extends CCCreditBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
    CreditCardCredit request = new CreditCardCredit();		
		try{
        openQBConnection(context,request);
        getData(context,request);
        logRequest(context, request); 
        
        // Without a writetofile input the request goes to QuickBooks
        if (CommonUtils.isBlank(context.getInput("writetofile"))) {
	        request.finalizeRequest();
	        updateCustomFields(context, request);
	        pushCCCredit(context, request);
        } else {
            request.appendOption("FullRequest=True");
        	writeToFile(context, request.getRequestXml());
        }

      } finally {
	          // Closes the connection on every path; exceptions from earlier steps pass through
	          // without being wrapped.
	          closeQBConnection(context, request);   		    		    			
        }		
	}

	public String info(){
	    StringBuffer sb = new StringBuffer();
	    sb.append("<rsb:info             desc='Adds a Credit card credit in QuickBooks.'>");
	    sb.append(namespaceHeader);
	    sb.append(connectionInputs);
	    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");         
        sb.append              (writeToFileInputSpec);
	    sb.append              (getInCCCreditInfo());
	    sb.append              (ccCreditOutputSchema);
	    sb.append("</rsb:info>");		

		return sb.toString();		
	}

	@Override
	protected int getJobType(){
		return 0;
	}
		
}
