package TalraVik;

/**
 * The options of a table source.
 */
public interface Options {
	/**
	 * The filter that chose the source's rows, or null when it gives them all.
	 */
	public Object getRowFilter();
}
