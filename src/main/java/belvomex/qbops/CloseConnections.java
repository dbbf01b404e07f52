/*
 * Closes QuickBooks connections: for each connectionguid input, it looks the guid up in the shared
 * connections map and closes that connection through closeQBConnection. Guids not in the map are
 * skipped without an error, so several connections can be closed in one call. info describes the
 * connection inputs plus the repeating connectionguid# input.
 */
package belvomex.qbops;

import quickbookscore.ObjSearch;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

// Closes the specified connections
public class CloseConnections extends QBBase implements RSBOperation
{
	private static String operationName = "closeconnection";

	public void exec(RSBContext context) throws RSBException
	{
		int count = context.getInputCount("connectionguid");//allow the closing of multiple connections at once
		for(int i = 0; i < count; i++)
		{
			String guid = context.getInput("connectionguid", i);
			if(connections.containsKey(guid))
			{
				// Entries in the map are cast to ObjSearch before closing.
				ObjSearch conn = (ObjSearch) connections.get(guid);
				closeQBConnection(context, conn, guid);
			}
		}
	}


	public String info() {
		StringBuffer s = new StringBuffer();
		s.append("<rsb:info                        desc='Closes all specified connections in QuickBooks.'>");
		s.append(namespaceHeader);
		s.append(connectionInputs);
		
    	s.append("<input name='connectionguid#'    desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		s.append("</rsb:info>");
		return s.toString();
	}	
}
