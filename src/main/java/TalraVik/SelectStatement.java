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
	 * The select list as the statement gives it, comma-separated, or "*".
	 */
	public String getSelectColumns() {
		StringBuilder sb = new StringBuilder();
		for (ColumnMapping c : columns) {
			if (!(c instanceof FixedMapping))
				sb.append(sb.length() > 0 ? "," : "").append(c.target);
		}
		return columns.isEmpty() ? "*" : sb.toString();
	}
}
