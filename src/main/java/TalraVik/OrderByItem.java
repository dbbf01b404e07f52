/*
 * Pairs one ORDER BY column name with its sort order.
 */
package TalraVik;

public class OrderByItem {
	public String column;
	public SortOrder order;

	public OrderByItem(String column, SortOrder order) {
		this.column = column;
		this.order = order;
	}
}
