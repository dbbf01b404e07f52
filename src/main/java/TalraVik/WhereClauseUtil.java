package TalraVik;

public class WhereClauseUtil {
	/**
	 * The value compared with the column in the first comparison on it, or null.
	 */
	public static ColumnRef findColumn(Criteria where, String column) {
		if (where instanceof CompoundCriteria) {
			ColumnRef found = findColumn(((CompoundCriteria) where).left, column);
			return found != null ? found : findColumn(((CompoundCriteria) where).right, column);
		}
		if (where instanceof ComparisonCriteria && StringUtil.equalsIgnoreCase(((ComparisonCriteria) where).column.value, column))
			return ((ComparisonCriteria) where).value;
		return null;
	}

	/**
	 * The value the column equals in a WHERE of = comparisons joined by AND, or null.
	 */
	public static ColumnRef findEquals(Criteria where, String column) {
		if (where instanceof CompoundCriteria) {
			CompoundCriteria c = (CompoundCriteria) where;
			if (c.operator != CompoundCriteria.Operator.And)
				return null;
			ColumnRef found = findEquals(c.left, column);
			return found != null ? found : findEquals(c.right, column);
		}
		return where instanceof ComparisonCriteria && ((ComparisonCriteria) where).operator.equals("=") ? findColumn(where, column) : null;
	}

	public static int countComparisons(Criteria where) {
		if (where instanceof CompoundCriteria)
			return countComparisons(((CompoundCriteria) where).left) + countComparisons(((CompoundCriteria) where).right);
		return where == null ? 0 : 1;
	}
}
