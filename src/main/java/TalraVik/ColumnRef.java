package TalraVik;

/**
 * A column name, literal or parameter reference in a statement. A string literal holds its text
 * without the quotes; a parameter holds its name with the "@".
 */
public class ColumnRef {
	public String value;
	public ValueType type;

	public ColumnRef(String value, ValueType type) {
		this.value = value;
		this.type = type;
	}

	public boolean isParam() {
		return type == ValueType.Param;
	}

	public String toString() {
		return value;
	}
}
