package TalraVik;

public class WhereClauseUtil {
	/**
	 * The value the column equals in a WHERE of = comparisons joined by AND, or null: the one value
	 * a table, procedure or key can be picked by before the WHERE filters the rows.
	 */
	public static ColumnRef findColumn(Criteria where, String column) {
		if (where instanceof CompoundCriteria) {
			CompoundCriteria c = (CompoundCriteria) where;
			if (c.operator != CompoundCriteria.Operator.And)
				return null;
			ColumnRef found = findColumn(c.left, column);
			return found != null ? found : findColumn(c.right, column);
		}
		if (where instanceof ComparisonCriteria && ((ComparisonCriteria) where).operator.equals("=")
				&& StringUtil.equalsIgnoreCase(((ComparisonCriteria) where).column.value, column))
			return ((ComparisonCriteria) where).value;
		return null;
	}

	public static int countComparisons(Criteria where) {
		if (where instanceof CompoundCriteria)
			return countComparisons(((CompoundCriteria) where).left) + countComparisons(((CompoundCriteria) where).right);
		return where == null ? 0 : 1;
	}
}
