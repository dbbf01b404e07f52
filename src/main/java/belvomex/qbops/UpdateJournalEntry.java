/*
 * Updates an existing QuickBooks journal entry. exec opens a connection, loads the entry by id,
 * and applies the header data and then the line data. It saves, writes custom fields, and pushes
 * the entry as output. Any exception is rewrapped as a QbException, and the connection is closed
 * in finally.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.JournalEntry;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * <p>The Update Journal Entry API will get Journal Entry information,
 *    set the values on a JournalEntry, and update it in QuickBooks.</p>
 *  
 */
public class UpdateJournalEntry extends JournalEntryBase implements RSBOperation {

	private static String operationName = "updatejournalentry";
	
	public void exec(RSBContext ctx) throws RSBException{
	    JournalEntry je = new JournalEntry();
	    
	    try {
	    	openQBConnection(ctx,je);
	    	
		    if (CommonUtils.isNullOrEmpty(ctx.getInput("id")))	
		    	throw new QbException( "Please enter the ID of the Journal Entry you want to update.");
		    else 
		    	je.getById(ctx.getInput("id"));

		    // Header data is applied before line data, and both are applied after the lookup so
		    // they modify the loaded entry.
		    getOtherData(ctx, je);
		    getLineData(ctx, je);
		    
		    logRequest(ctx, je);
	    	je.update();
		    
	    	// Custom fields and output follow a successful update only.
	    	updateCustomFields(ctx,je);
	    	pushJournalEntry(ctx, je);	    
	    }catch (Exception e){
	    	// This also wraps the missing-id QbException thrown above.
	    	throw new QbException(e);
	    }finally{
    		closeQBConnection(ctx,je);
	    }
	}
	
	public String info(){ 
	    StringBuffer op =new StringBuffer();
	    op.append("<rsb:info                     desc='Updates a Journal Entry in QuickBooks.'>") ;
	    op.append(namespaceHeader);
	    op.append(connectionInputs);
	    op.append("<input name=id                desc='The journal entry ID. The journal entry must exist in QuickBooks.' required=true/>") ;
	    op.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>") ;
	    op.append(getInJournalEntryInfo());
	    op.append(customFieldInputSpec);
	    op.append(outputSchema);
		op.append("</rsb:info>");
		return op.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see belvomex.qbops.JournalEntryBase#getJobType()
	 */
	@Override
	protected int getJobType() {
		return 1;
	}
}
