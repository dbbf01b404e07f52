/*
 * Bundles a WHERE criteria with a list of column mappings in two public fields the constructor
 * sets.
 */
package TalraVik;

import java.util.List;

public class WhereClause {
	public Criteria criteria;
	public List<ColumnMapping> mappings;

	public WhereClause(Criteria criteria, List<ColumnMapping> mappings) {
		this.criteria = criteria;
		this.mappings = mappings;
	}
}
