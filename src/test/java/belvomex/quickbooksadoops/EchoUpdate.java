package belvomex.quickbooksadoops;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * An UPDATE adapter for the test schema Echo: gives back its input.
 */
public class EchoUpdate implements RSBOperation {
	public String info() {
		return "<rsb:info desc='Test update.'/>";
	}

	public void exec(RSBContext context) throws RSBException {
		context.getOutputItem().copyFrom(context.getInputItem());
		context.pushItem();
	}
}
