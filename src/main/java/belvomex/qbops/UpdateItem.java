/*
 * Updates an existing QuickBooks item in one pass through exec. The method opens a connection,
 * loads the item by id, renames it only when newname is given, and applies the other inputs
 * through getData. It then saves, writes custom fields and pushes the item as output. Every
 * exception, including the one for a missing id, is rewrapped as a QbException, and the connection
 * is closed in finally.
 */
package belvomex.qbops;

import TalraVik.ItemRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * <p>The Update Item API will get Item information,
 *    set the values on an Item, and update it in QuickBooks.</p>
 *  
 */
public class UpdateItem extends ItemBase implements RSBOperation {

	private static String operationName = "updateitem";
	
	public void exec(RSBContext ctx) throws RSBException{
	    ItemRecord item = new ItemRecord();
	    
	    try {
	    	openQBConnection(ctx,item);
	    	
	    	// A null id and an empty id both stop the operation here, before any field is changed.
	    	if (CommonUtils.isNullOrEmpty(ctx.getInput("id")))	
	    		throw new QbException( "Please enter the ID of the Item you want to update.");
	    	else
	    		item.getById(ctx.getInput("id"));
	    	
	    	// Only a non-empty newname is applied as the name.
	    	if (!CommonUtils.isNullOrEmpty(ctx.getInput("newname"))) item.setName(ctx.getInput("newname"));
	    	
	    	// getData runs after the lookup and the rename, so its inputs modify the loaded
	    	// record, not a blank one.
	    	getData(ctx, item);
	    	
	    	logRequest(ctx, item);
		    item.update();
	    	
  		    updateCustomFields(ctx, item);
  		    pushItem(ctx, item);
	    }catch (Exception e){
	    	// This also wraps the QbException thrown above for a missing id, so callers always
	    	// receive it wrapped.
	    	throw new QbException(e);
	    }finally{
    		closeQBConnection(ctx,item);
	    }
	}
	
	public String info(){ 
	    // The string combines the shared header, connection inputs, item inputs, custom fields,
	    // type and account inputs, and the output schema.
	    StringBuffer op =new StringBuffer();
	    op.append("<rsb:info                      desc='Updates an Item in QuickBooks.'>") ;
	    op.append(namespaceHeader);
	    op.append(connectionInputs);
	    op.append("<input name=id                 desc='The item ID. The item must exist in QuickBooks Item list.' required=true/>") ;
	    op.append("<input name=newname            desc='The new item new name if you want to change this as well.'/>");
	    op.append("<input name=account            desc='Account name this item is associated with.'/>");
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,lineitem,salestaxitem'/>") ;
	    op.append(inputSchema);
	    op.append(customFieldInputSpec);
	    op.append("<input name=type               desc='Item type to update.' />") ;
	    op.append("<input name=cogsaccount        desc='Cost of Goods Sold account for this item.' />") ;
	    op.append("<input name=assetaccount       desc='Inventory asset account for this item (if this is an inventory item).'/>");
	    op.append(outputSchema);
		op.append("</rsb:info>");
		return op.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see belvomex.qbops.ItemBase#getJobType()
	 */
	@Override
	protected int getJobType() {
		return 1;
	}
}
