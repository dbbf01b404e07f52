/*
 * Gets the language service once, then for each of three fixed names sets four outputs and calls
 * pushItem to emit that row: the name, the entityname input, the QBName of the service's _query
 * item and the _hashcode of its _connection item.
 */
package belvomex.quickbooksadoops;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

/**
 * A SELECT adapter for the test schema Echo: three rows with what the engine handed it.
 */
public class EchoSearch implements RSBOperation {
	public String info() {
		return "<rsb:info desc='Test rows.'><ns prefix=echo/></rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException {
		RSBLanguageService service = (RSBLanguageService) context.getService(RSBLanguageService.NAME);
		for (String name : new String[] { "apple", "banana", "blueberry" }) {
			context.setOutput("name", name);
			context.setOutput("entity", context.getInput("entityname"));
			context.setOutput("qbname", service.getItem("_query").getAttr("QBName"));
			context.setOutput("connection", service.getItem("_connection").getAttr("_hashcode"));
			context.pushItem();
		}
	}
}
