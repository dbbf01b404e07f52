/*
 * Adds a QuickBooks deposit from context inputs, or writes the request XML to a file when
 * writetofile is set. exec opens a connection on a DepositRequest, lets the inherited getData read
 * the inputs, and logs the request. It then either finalizes the request, applies custom fields
 * and pushes it with pushDeposit, or appends FullRequest=True and writes its XML. The connection
 * is closed in a finally block, and exceptions pass through unwrapped. info returns the XML
 * description of the inputs and outputs, including the deposit line columns.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.DepositRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddDeposit extends DepositBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
        DepositRequest request = new DepositRequest();
		try{			            
            openQBConnection(context,request);
            getData(context,request);
            // Logged before the branch, so both the send path and the file path record the
            // request.
            logRequest(context, request);
            // Without a writetofile input the request goes to QuickBooks
            if (CommonUtils.isBlank(context.getInput("writetofile"))) {
            	// Custom fields are applied only after finalizing, and only when the request is
            	// sent.
            	request.finalizeRequest();
            	updateCustomFields(context, request);
            	pushDeposit(context, request);
            } else {
                request.appendOption("FullRequest=True");
            	writeToFile(context, request.getRequestXml());
            }
		} finally {
      		closeQBConnection(context, request);		    		    			
        }		
	}

	public String info() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("<rsb:info                   desc='Adds a Deposit in QuickBooks.'>");            
	    sb.append(namespaceHeader);
	    sb.append(connectionInputs);
	    sb.append(writeToFileInputSpec);
	    // Here outputitem accepts only transaction and lineitem; there is no expense-line group as
	    // there is for a check.
	    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
	    sb.append             (getInDepositInfo());
	    sb.append             (getInItemLineInfo());	    
	    sb.append             (transactionOutputInfo);
	    // The custom field input spec is appended after the transaction outputs, so it follows
	    // them in the info XML.
	    sb.append             (customFieldInputSpec);

	    // Deposit line outputs: itemcount followed by per-line names ending in #, covering
	    // account, amount, check number, class, entity, memo, payment and linked transaction
	    // fields.
	    sb.append             ("<output name=itemcount                     desc='The count of line items.'/>"
	        + "<output name=itemaccount#                  desc='A reference to the account funds are being deposited to.'/>"
	        + "<output name=itemaccountid#                desc='A reference to the account funds are being deposited to.'/>"
	        + "<output name=itemamount#                   desc='The total amount of this deposit line item. This should be a positive number.'/>"
	        + "<output name=itemchecknumber#              desc='The check number for this deposit line item.'/>"
	        + "<output name=itemclass#                    desc='Specifies the class of the deposit line item.'/>"
	        + "<output name=itemclassid#                  desc='Specifies the class of the deposit line item.'/>"
	        + "<output name=itementityname#               desc='An entity name for this deposit line item.'/>"
	        + "<output name=itementityid#                 desc='An entity name for this deposit line item.'/>"
	        + "<output name=itemmemo#                     desc='A memo for this deposit line.'/>"
	        + "<output name=itempaymentid#                desc='The PaymentTxnId for this deposit line item.'/>"
	        + "<output name=itempaymentlineid#            desc='The PaymentTxnLineId for this deposit line item.'/>"
	        + "<output name=itempaymentmethod#            desc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".'/>"
	        + "<output name=itempaymentmethodid#          desc='The payment method (funding source) for this deposit line item.'/>"
	        + "<output name=itemlineid#                   desc='The line id of the item. This lineId can be used to update this item.'/>"
	        + "<output name=itemrefid#                    desc='Identification number of the transaction associated with this deposit line.'/>"
	        + "<output name=itemtxntype#                  desc='Type of a linked transaction.'/>");
	    sb.append             ("</rsb:info>");		

		return sb.toString();		
	}

	@Override
	protected int getJobType() {
		return 0;
	}
	
}
