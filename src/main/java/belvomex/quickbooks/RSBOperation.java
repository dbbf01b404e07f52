package belvomex.quickbooks;

/**
 * A script operation. info() describes its inputs and outputs; exec() runs it in a context.
 */
public interface RSBOperation {
	public String info();

	public void exec(RSBContext context) throws RSBException;
}
