package TalraVik;

import java.util.List;

import belvomex.quickbooks.RSBItem;

/**
 * A result with fixed columns, given as name and datatype pairs.
 */
public class ResultSetFactory extends ResultSet2 {
	public ResultSetFactory(List<RSBItem> rows, String[][] schema, DataProvider provider) {
		super(rows, null, provider);
		names.clear();
		types.clear();
		for (String[] column : schema)
			addColumn(column[0], column[1]);
	}
}
