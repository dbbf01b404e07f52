package TalraVik;

/**
 * A select column with a fixed value, as in SELECT 'x' AS Kind.
 */
public class FixedMapping extends ColumnMapping {
	public String value;

	public FixedMapping(String source, String value) {
		super(source, null);
		this.value = value;
	}
}
