package belvomex.quickbooks;

/**
 * Receives each item an operation pushes, while the operation runs.
 */
public interface RSBCallback {
	public void fireItem(RSBItem item) throws RSBException;
}
