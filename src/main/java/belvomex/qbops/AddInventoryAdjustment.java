/*
 * Adds a QuickBooks inventory adjustment against an account given by name or id, or writes its
 * request XML to a file. exec opens a connection on an InventoryAdjustmentRequest and calls add.
 * add opens a second connection on an ObjSearch, sets the account on both objects, reads the other
 * fields and line items, logs the request, and pushes or writes it. Each method closes the
 * connection it opened, and exec wraps any exception in QbException.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.InventoryAdjustmentRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import quickbookscore.ObjSearch;

public class AddInventoryAdjustment   extends InventoryAdjustmentBase implements RSBOperation {

    public void exec(RSBContext context) throws RSBException {
        InventoryAdjustmentRequest request = new InventoryAdjustmentRequest();		
        try{            
            openQBConnection(context,request);
            add(context, request);
        }catch(Exception e){
            throw new QbException(e);
        }finally{
            closeQBConnection(context, request);		    
        }
    }

	public String info(){
	    StringBuffer sb = new StringBuffer();
	    sb.append("<rsb:info               desc='Adds an inventory adjustment in QuickBooks.'>");            
	    sb.append(namespaceHeader);
	    sb.append(connectionInputs);
	    sb.append(writeToFileInputSpec);
	    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");	    
	    sb.append(inventoryAdjustmentInputSpec);
	    sb.append(inventoryAdjustmentOutputSpec);
	    sb.append("</rsb:info>");		
		return sb.toString();		
	}

	private void add (RSBContext context, InventoryAdjustmentRequest request) throws RSBException{
	    ObjSearch accountQuery = new ObjSearch();	             
	    try{
	        openQBConnection(context, accountQuery);
	        String AccountName =context.getInput("account");
	        String AccountID=context.getInput("accountid");
	        // A true result from check is read as a value being present. The error is thrown only
	        // when neither account nor accountid passes, and when both pass, the name is used.
	        if(!check(AccountName) && !check(AccountID)){
	            throw new QbException("Account name or id is missing.");
	        }
	        if(check(AccountName)){
	            accountQuery.setAccountName(AccountName);
	            request.setAccountName(AccountName);
	        }else    {
	            accountQuery.setAccountId(AccountID);
	            request.setAccountId(AccountID);
	        }
	 
	        getOtherData(context, request);
		    getItemData(context, request);
		    
			logRequest(context,request);
		    // Without a writetofile input the request goes to QuickBooks
		    if (CommonUtils.isBlank(context.getInput("writetofile"))) {
		    	// No custom fields are applied here, unlike the other add operations; the request
		    	// is finalized and pushed directly.
		    	request.finalizeRequest();		        
	        	pushInventoryAdjustment(context, request);
	        } else {
	        	request.appendOption("FullRequest=True");
	        	writeToFile(context, request.getRequestXml());
	        } 

	    } finally{
	        closeQBConnection (context, accountQuery);
	    }
	}
	
	@Override
	protected int getJobType(){
		return 0;
	}

}
