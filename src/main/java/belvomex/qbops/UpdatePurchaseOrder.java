/*
 * Updates an existing QuickBooks purchase order. exec opens the order's connection, runs update
 * and closes the connection in finally. update loads the order by id, drops every line whose text
 * contains '%', and optionally switches vendor through a VendorRecord connection that is opened
 * only when a vendor input is given. It then applies the vendor address, ship-to address, header
 * data and line data, saves, writes custom fields and pushes the order.
 */
package belvomex.qbops;

import TalraVik.VendorRecord;
import TalraVik.PurchaseOrder;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * <p>The Update Purchase Order API will get Purchase Order information,
 *    set the values on a PurchaseOrder, and update it in QuickBooks.</p>
 */
public class UpdatePurchaseOrder extends PurchaseOrderBase implements RSBOperation {

	private static String operationName = "addpo";
	
	public void exec(RSBContext ctx) throws RSBException{
		PurchaseOrder po = new PurchaseOrder();
	    try {
	    	openQBConnection(ctx, po);
	    	
	    	update(ctx, po);
	    }catch(Exception e){
	    	throw new QbException(e);
	    }finally{
    		closeQBConnection(ctx, po);
	    }
	}
	
	public String info(){ 
	    StringBuffer op =new StringBuffer();
	    op.append("<rsb:info                 desc='Updates a Purchase Order in QuickBooks. Not supported when using QuickBooks Online Edition.'>") ;
	    op.append(namespaceHeader);
	    op.append(connectionInputs);
	    op.append("<input name=id            desc='The purchase order ID. The purchase order must exist in QuickBooks.' required=true/>") ;
	    op.append("<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: PurchaseOrderLineItems.' />") ;
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>") ;
	    op.append(getInPurchaseOrderInfo());
	    op.append(customFieldInputSpec);
	    op.append(outputSchema);
		op.append("</rsb:info>");
		return op.toString();
	}
	
    /**
     * Updates an Purchase Order in QuickBooks
     * 
     * @param ctx the context of the operation
     * @param po the purchase order to update
     * @throws QbException
     */
	private void update(RSBContext ctx, PurchaseOrder po) throws RSBException {
	    VendorRecord vst = new VendorRecord();
	    // vst is opened only inside the vendor branch, and the finally block at the end of this
	    // method closes it.
	    try{
	    	
		    // Mandatory fields
	    	if (CommonUtils.isNullOrEmpty(ctx.getInput("id")))
	    		throw new QbException( "Please enter the ID of the Purchase Order you want to update.");
	    	else 
	    		po.getById(ctx.getInput("id"));
	    	
		    // Removes the entries that contain '%'
		    for (int j = 0; j < po.getItemCount(); j++)
		    	if ((po.getItemText(j)).contains("%"))
		    	{
		    		po.removeItem(j);
		    		// removeItem shifts later lines down one place, so decrementing j makes the
		    		// loop examine the same index again. Example: with lines "A", "10%", "5%",
		    		// "B", removing index 1 brings "5%" to index 1, which is then removed too,
		    		// leaving "A", "B".
		    		j--;
		    	}
	    	
	    	// Vendor // Sets the vendor by vendorName or vendorId 
		    String vendbill = "";
	    	// The condition is true when at least one of vendor and vendorid is non-empty. If
	    	// vendor is set, it is used and vendorid is ignored.
	    	if (!(CommonUtils.isNullOrEmpty(ctx.getInput("vendor")) && CommonUtils.isNullOrEmpty(ctx.getInput("vendorid")))) {
	    		openQBConnection(ctx, vst);
	    		if (!CommonUtils.isNullOrEmpty(ctx.getInput("vendor"))){
	    			vst.getByName(ctx.getInput("vendor"));
	    			po.setVendorName(ctx.getInput("vendor"));
	    		} else
	    			if (!CommonUtils.isNullOrEmpty(ctx.getInput("vendorid"))){
	    				vst.getById(ctx.getInput("vendorid"));
	    				po.setVendorId(ctx.getInput("vendorid"));
	    			}
	    		// The new vendor's address becomes the default. Without vendor inputs, the order's
	    		// current vendor address is kept.
	    		vendbill = vst.getVendorAddress();	
	    	} else
	    		vendbill = po.getVendorAddress();
	    	// The default address is passed to inputAddress with the "vendor" prefix, and the
	    	// returned value is stored.
	    	po.setVendorAddress(inputAddress(ctx, "vendor", vendbill));
	    	
	    	// Ship to Address
	    	getShipAddress(ctx, po, "update");
	    	
		    getOtherData(ctx, po);
		    getItemData(ctx, po);
	    	
		    logRequest(ctx, po);
	    	po.update();
	    	
	    	updateCustomFields(ctx,po);
	    	pushPurchaseOrder(ctx, po);
	    }catch(Exception e){
	    	// exec catches this wrapped exception and wraps it again.
	    	throw new QbException(e);
	    }finally {
	    	closeQBConnection(ctx,vst);
	    }
	}
	
	/* (non-Javadoc)
	 * @see belvomex.qbops.PurchaseOrderBase#getJobType()
	 */
	@Override
	protected int getJobType() {
		return 1;
	}
}
