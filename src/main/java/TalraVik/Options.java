package TalraVik;

/**
 * The options of a table source.
 */
public interface Options {
	/**
	 * The filter that limits the source's rows, or null for all rows.
	 */
	String getRowFilter();
}
