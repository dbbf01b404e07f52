/*
 * Updates an existing QuickBooks estimate from the operation's inputs. exec opens a connection for
 * a new Estimate, passes it to update, and closes it in a finally block, rewrapping any failure as
 * a QbException. update loads the estimate by id and takes default addresses either from the
 * estimate or from a newly named customer. It then applies the addresses, header data and line
 * data, saves, and only after that writes custom fields and pushes the result. info returns the
 * accepted inputs and outputs as one rsb:info markup string.
 */
package belvomex.qbops;

import TalraVik.CustomerRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.Estimate;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * <p>The Update Estimate API will get Estimate information,
 *    set the values on an Estimate, and update it in QuickBooks.</p>
 *  
 */
public class UpdateEstimate extends EstimateBase implements RSBOperation {

	private static String operationName = "updateestimate";
	
	public void exec(RSBContext ctx) throws RSBException{

		Estimate est = new Estimate();

		try{
			// The estimate's connection must be open before update reads the estimate by id. The
			// finally block closes it whether update returns or throws.
			openQBConnection(ctx, est);
			update(ctx, est);
		}catch(Exception e){
			throw new QbException(e);
		}finally{
			closeQBConnection(ctx, est);
		}
	}
	
	public String info(){ 
	    StringBuffer op =new StringBuffer();
	    // Parts are appended in a fixed order: the header, shared connection inputs, this
	    // operation's inputs, estimate fields, custom fields, the outputs, and then the closing
	    // tag.
	    op.append("<rsb:info                 desc='Updates an Estimate in QuickBooks. Not supported when using QuickBooks Online Edition.'>") ;
	    op.append(namespaceHeader);
	    op.append(connectionInputs);
	    op.append("<input name=id            desc='The estimate ID. The estimate must exist in QuickBooks.' required=true/>") ;
	    op.append("<input name=customername  desc='New customer name this invoice is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>") ;
	    op.append("<input name=customerid    desc='New customer id this invoice is to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>") ;
	    op.append("<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: EstimateLineItems.' />") ;
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>") ;
	    op.append(getInEstimateInfo());
	    op.append(customFieldInputSpec);
	    op.append(estimateOutputInfo);
		op.append("</rsb:info>");
		return op.toString();
	}
	
    /**
     * Updates an Estimate in QuickBooks
     * 
     * @param ctx the context of the operation
     * @param est the estimate to update
     * @throws QbException
     */
	void update(RSBContext ctx, Estimate est) throws RSBException{
	    CustomerRecord vst = new CustomerRecord();
	    
	    try {
	    	// This second connection belongs to the customer lookup and is closed by this method's
	    	// finally. exec keeps ownership of the estimate's connection.
	    	openQBConnection(ctx,vst);

		    if (CommonUtils.isNullOrEmpty(ctx.getInput("id")))
		    	throw new QbException( "Please enter Estimate ID.");
		    else
		    	est.getById(ctx.getInput("id"));
		    
		    String billAddr = "", shipAddr = "";
		    String customerName = ctx.getInput("customername");
		    String customerId = ctx.getInput("customerid");
		    
		    // When both customer inputs are empty, the estimate's own addresses become the
		    // defaults. Otherwise the new customer's addresses replace them, and a non-empty
		    // customername takes precedence over customerid.
		    if (CommonUtils.isNullOrEmpty(customerName) && CommonUtils.isNullOrEmpty(customerId)){
			    billAddr = est.getBillingAddress();
			    // The shipping address is read here, and written at the config call below, as
			    // config strings rather than through a getter and setter.
			    shipAddr = est.config("ShippingAddress");
		    }else { // Looks up the new customer, takes its addresses and sets it on the estimate
		    	if (!CommonUtils.isNullOrEmpty(customerName)) {
		    		vst.getByName(customerName);
			    	est.setCustomerName(customerName);
		    	}else {
		    		vst.getById(customerId);
		    		est.setCustomerId(customerId);
		    	}
			    billAddr = vst.getBillingAddress();
			    shipAddr = vst.getShippingAddress();
		    }
		    est.setBillingAddress(inputAddress(ctx, "billing", billAddr));
		    est.config("ShippingAddress=" + inputAddress(ctx, "shipping", shipAddr));
		    
		    getOtherData(ctx, est);
		    getItemData(ctx, est);
		    
		    logRequest(ctx, est);
		    // updateCustomFields and pushEstimate run only if update returns, so a failed save
		    // skips both of them.
		    est.update();
		    
		    updateCustomFields(ctx, est);
		    pushEstimate(ctx, est);
	    } finally {
    		closeQBConnection(ctx,vst);
	    }
	}

	/*
	 * (non-Javadoc)
	 * @see belvomex.qbops.EstimateBase#getJobType()
	 */
	@Override
	protected int getJobType() {
		return 1;
	}
}
