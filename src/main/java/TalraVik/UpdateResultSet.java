package TalraVik;

import java.util.List;

import belvomex.quickbooks.RSBItem;

/**
 * The result of an INSERT, UPDATE or DELETE: the items its operation returned (such as the new
 * record's id); the provider's update count tells how many rows changed.
 */
public class UpdateResultSet extends ResultSet2 {
	public UpdateResultSet(List<RSBItem> rows, DataProvider provider) {
		super(rows, null, provider);
	}
}
