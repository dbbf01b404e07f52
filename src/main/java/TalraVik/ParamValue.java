package TalraVik;

/**
 * A named statement parameter ("@name" or "name") and its value; or a value to bind by position,
 * with its SQL type (java.sql.Types).
 */
public class ParamValue {
	public String name;
	public Object value;
	public int type;

	public ParamValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public ParamValue(int type, Object value) {
		this.type = type;
		this.value = value;
	}
}
