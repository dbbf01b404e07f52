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
}
