package TalraVik;

/**
 * A named statement parameter ("@name" or "name") and its value.
 */
public class ParamValue {
	public String name;
	public Object value;

	public ParamValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
