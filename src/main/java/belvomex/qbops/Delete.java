/*
 * Generic delete through ObjectRequest. After the connection opens, doAction gets the request
 * first. Only when doAction returns false is the id input required; the request is then logged,
 * the object with that id is deleted, and a fixed success message goes to processResponse. The
 * finally block closes the connection whether the delete succeeds or throws. info lists the
 * objectname, objecttype, id and rawxml inputs.
 */
package belvomex.qbops;

import TalraVik.ObjectRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class Delete extends QBAction implements RSBOperation
{
	public void exec(RSBContext context) throws RSBException
	{
		setContext(context);
		ObjectRequest q = new ObjectRequest();

		try
		{			
			openQBConnection(context, q);
			if(!super.doAction(q))
			{
				String id = context.getInput("id");
				// Null and empty ids are both rejected before setId or any delete is attempted.
				if(id == null || id.equals(""))
				{
					throw new QbException("The id must be specified.");
				}
				
				
			    q.setId(id); 
			        
			    logAction(context, q);
			    
				q.delete();
				
				String output = "Object deleted successfully.";

				processResponse(output, q);
			}		
		} 
		finally
		{
			closeQBConnection(context, q);			
		}		
	}


	public String info() 
	{
		StringBuffer s = new StringBuffer();
		s.append("<rsb:info                         desc='Generic delete, applicable to all objects in your Quickbooks account.'>");
		s.append(namespaceHeader);
		s.append(connectionInputs);
	    
	    s.append("<rsb:input name=objectname    desc='The name of the object being added. It must be exactly as found in the QuickBooks SDK documentation. For instance: Customer, ItemService etc.'/>" 
				+	"<rsb:input name=objecttype    desc='The type of the object being added. List for list items, or Txn for transaction items. Note that the name of the Id property of the object determines the object type: List items have a ListID property, and transaction items have a TxnID property.' Values='List, Txn' def='List'/>" 
				+ 	"<rsb:input name=id                desc='The id of the object to delete.'/>"
				+ 	"<rsb:input name=rawxml            desc='The raw xml to send to Quickbooks processor. If the rawxml is set, the other properties will be ignored and the output will be the unparsed response xml. ' />");
	    s.append("</rsb:info>");
	    return s.toString();
	}	
}
