/*
 * Holds the ORDER BY items of a query in a public list.
 */
package TalraVik;

import java.util.ArrayList;
import java.util.List;

public class OrderByClause {
	public List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
}
