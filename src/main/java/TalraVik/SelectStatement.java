package TalraVik;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT columns FROM table [WHERE ...] [ORDER BY ...] [LIMIT n [OFFSET m]].
 */
public class SelectStatement {
	/**
	 * The statement's own text.
	 */
	public String text;
	public String from;
	/**
	 * The select list; empty for "*".
	 */
	public List<ColumnMapping> columns = new ArrayList<ColumnMapping>();
	public Criteria where;
	/**
	 * Conditions the rows must meet besides the WHERE, set where the engine derives a query.
	 */
	public Criteria filter;
	public OrderByClause ordering = new OrderByClause();
	public int limit = -1;
	public int offset = -1;

	public WhereClause getWhere() {
		return new WhereClause(where, columns);
	}

	public WhereClause getFilter() {
		return filter == null ? null : new WhereClause(filter, columns);
	}

	/**
	 * The select list as the statement gives it, comma-separated, or "*"; then the columns the WHERE
	 * and ORDER BY name besides, which the engine applies to the rows.
	 */
	public String getSelectColumns() {
		List<String> names = new ArrayList<String>();
		for (ColumnMapping c : columns) {
			if (!(c instanceof FixedMapping))
				names.add(c.target);
		}
		if (columns.isEmpty())
			return "*";
		List<String> more = new ArrayList<String>();
		addColumns(where, more);
		for (OrderByItem o : ordering.orderBy)
			more.add(o.column);
		for (String name : more) {
			for (ColumnMapping c : columns)
				name = !(c instanceof FixedMapping) && name.equalsIgnoreCase(c.source) ? c.target : name;
			boolean known = false;
			for (String n : names)
				known |= n.equalsIgnoreCase(name);
			if (!known)
				names.add(name);
		}
		return String.join(",", names);
	}

	private static void addColumns(Criteria criteria, List<String> names) {
		if (criteria instanceof CompoundCriteria) {
			addColumns(((CompoundCriteria) criteria).left, names);
			addColumns(((CompoundCriteria) criteria).right, names);
		} else if (criteria instanceof ComparisonCriteria && ((ComparisonCriteria) criteria).column.type == ValueType.Column) {
			names.add(((ComparisonCriteria) criteria).column.value);
		}
	}
}
