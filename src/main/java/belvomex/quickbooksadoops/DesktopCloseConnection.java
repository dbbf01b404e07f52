/*
 * Closes each QuickBooks connection registered under the hash code of the current ADO.NET
 * connection, passing their identifiers to qbCloseConnections in one request.
 */
package belvomex.quickbooksadoops;

import java.util.Enumeration;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

public class DesktopCloseConnection extends DesktopCore implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		requestItem = context.createItem();

		RSBItem connection = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
		DesktopConnection.setupConnection(context, requestItem);

		String hashcode = connection.getAttr("_hashcode");
		int index = 0;
		Enumeration e = connectionRegistry.keys();
		// Each registry key whose value equals the hash code is added as a connectionguid value at
		// the next index (0, 1 and so on). It is then removed from the registry so later closes no
		// longer find it.
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			if (hashcode.equals(connectionRegistry.get(key)))
			{
				requestItem.setAttr("connectionguid", key, index ++);
				connectionRegistry.remove(key);
			}
		}

		context.call("qbCloseConnections", requestItem);
	}

	public String info()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("<rsb:info                     desc='Close any open connections to QuickBooks as the ADO.NET connection is closed.'>");
		ret.append("<output name='success'        desc='Whether the test was successful or not.' />");
		ret.append("</rsb:info>");
		return ret.toString();
	}
}
