/*
 * Updates an existing QuickBooks invoice from the operation's inputs. exec opens the invoice's
 * connection, runs update, and closes the connection in finally. It rewraps every failure except
 * one whose message names the unsupported IsTaxIncluded field; that failure ends the operation
 * quietly. update loads the invoice by id and chooses default addresses from the invoice or from a
 * new customer. It then applies the optional template, addresses, header data and line data,
 * saves, writes custom fields and pushes the invoice.
 */
package belvomex.qbops;

import TalraVik.CustomerRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.Invoice;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateInvoice  extends InvoiceBase implements RSBOperation {

	private static String operationName = "updateinvoice";
	public void exec(RSBContext ctx) throws RSBException{
		Invoice inv = new Invoice();
		
		try{
			openQBConnection(ctx,inv);
			update(ctx,inv);
		}catch(Exception e){
			// The null check runs first, so a message-less exception is rethrown rather than
			// causing contains to be called on null. Only a message that contains the exact
			// IsTaxIncluded text is swallowed. In that case exec returns normally, nothing after
			// the failing step runs, and finally still closes the connection.
			if (e.getMessage() == null || !(e.getMessage().contains("The field \"IsTaxIncluded\" is not supported by this implementation.")))
				throw new QbException(e);
			else
				return;
		}finally{
			closeQBConnection(ctx,inv);
		}
	}
	
	public String info(){
	    StringBuffer op =new StringBuffer();
	    op.append("<rsb:info               desc='Updates an Invoice in QuickBooks.'>") ;
	    op.append(namespaceHeader);
	    op.append(connectionInputs);
	    op.append("<input name=id          desc='The invoice ID. The invoice must exist in QuickBooks.' required=true/>") ;
	    op.append("<input name=customername  desc='New customer name this invoice is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>") ;
	    op.append("<input name=customerid  desc='New customer id this invoice is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>") ;
	    op.append("<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: InvoiceLineItems.' />") ;
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>") ;
	    op.append(getInItemLineInfo());
	    op.append(customFieldInputSpec);
	    op.append(outputColumns); 
		op.append("</rsb:info>");
		return op.toString();
	}
	
	/**
	 * Updates an Invoice in QuickBooks
	 * @param ctx the context of the operation
	 * @param inv the invoice to update
     * @throws QbException
	 */
	private void update(RSBContext ctx, Invoice inv) throws RSBException{
		CustomerRecord vst = new CustomerRecord();
		
		try{
			// The CustomerRecord opens its own connection for the customer lookup, and this
			// method's finally closes it.
			openQBConnection(ctx,vst);
			
		    if (CommonUtils.isNullOrEmpty(ctx.getInput("id")))	
		    	throw new QbException("Please enter the ID of the Invoice you want to update.");
		    else
		    	inv.getById(ctx.getInput("id"));
		    
		    String billAddr = "",shipAddr = "";
		    // For example, customerid "80000001" with an empty customername looks up that customer
		    // by id, calls setCustomerId, and takes both addresses from the customer. If both
		    // inputs are empty, the invoice's current addresses are kept.
		    if (CommonUtils.isNullOrEmpty(ctx.getInput("customername")) && CommonUtils.isNullOrEmpty(ctx.getInput("customerid"))) {
		    	billAddr = inv.getBillingAddress();
		    	shipAddr = inv.getShippingAddress();
		    } else {
		    	if (!CommonUtils.isNullOrEmpty(ctx.getInput("customername"))) {
			    	vst.getByName(ctx.getInput("customername"));
				    inv.setCustomerName(ctx.getInput("customername"));
		    	} else {
			    	vst.getById(ctx.getInput("customerid"));
				    inv.setCustomerId(ctx.getInput("customerid"));
		    	}
			    billAddr = vst.getBillingAddress();
			    shipAddr = vst.getShippingAddress();
		    }
		    
		    // The template is set only when the input is non-empty, so a missing input leaves the
		    // invoice's template unchanged.
		    if (!CommonUtils.isNullOrEmpty(ctx.getInput("template"))){
		    	inv.setTemplate(ctx.getInput("template"));
		    }
		    
		    inv.setBillingAddress(inputAddress(ctx, "billing", billAddr));
		    inv.setShippingAddress(inputAddress(ctx, "shipping", shipAddr));
		    
		    getOtherData(ctx, inv);
		    getItemData(ctx, inv);
		    
		    logRequest(ctx, inv);
		    inv.update();
		    
		    // Custom fields and the pushed output follow a successful update, and are skipped if
		    // it throws.
		    updateCustomFields(ctx, inv);
		    pushInvoice(ctx, inv);
		}finally{
    		closeQBConnection(ctx,vst);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see belvomex.qbops.InvoiceBase#getJobType()
	 */
	@Override
	protected int getJobType() {
		return 1;
	}
}
