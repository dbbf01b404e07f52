package TalraVik;

/**
 * A select column: source is the name the statement shows (its alias), target the table's column.
 */
public class ColumnMapping {
	public String source;
	public String target;

	public ColumnMapping(String source, String target) {
		this.source = source;
		this.target = target;
	}
}
