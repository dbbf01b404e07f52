/*
 * ORDER BY direction; the parser gives Asc unless DESC follows.
 */
package TalraVik;

public enum SortOrder {
	Asc, Desc
}
