package belvomex.quickbooks;

/**
 * What a running operation sees: its input item, the output item it builds and pushes, the
 * request's services, and the other operations, called by name.
 */
public interface RSBContext {
	public String getInput(String name);

	public String getInput(String name, int index);

	public int getInputCount(String name);

	public RSBItem getInputItem();

	public RSBItem createItem();

	public RSBItem getOutputItem();

	public void setOutput(String name, String value);

	public void setOutput(String name, String value, int index);

	/**
	 * Hands a copy of the output item to the caller. The output item is not cleared.
	 */
	public void pushItem() throws RSBException;

	public void pushItem(String name, String value) throws RSBException;

	/**
	 * Removes the output attributes matching the pattern; null removes them all.
	 */
	public void clear(String pattern);

	public void call(String operation, RSBItem input) throws RSBException;

	public void call(String operation, RSBItem input, RSBCallback callback) throws RSBException;

	public void call(String operation, RSBItem input, RSBCallback callback, Object output, Object error)
			throws RSBException;

	public RSBItem[] getFeed(String operation, RSBItem input) throws RSBException;

	public Object getService(String name);
}
