package TalraVik;

import java.util.List;

import belvomex.quickbooks.RSBItem;

/**
 * A result whose columns come from column-metadata items, or from the rows when there are none.
 */
public class ResultSetWrapper extends ResultSet2 {
	public ResultSetWrapper(List<RSBItem> rows, List<RSBItem> columns, DataProvider provider) {
		super(rows, columns, provider);
	}
}
