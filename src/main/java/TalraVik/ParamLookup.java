package TalraVik;

import java.util.List;

public class ParamLookup {
	/**
	 * The parameter of that name, with or without its "@", ignoring case; null when absent.
	 */
	public static ParamValue find(List<ParamValue> params, String name) {
		if (params == null || name == null)
			return null;
		String key = name.startsWith("@") ? name.substring(1) : name;
		for (ParamValue p : params) {
			String n = p.name == null ? "" : p.name.startsWith("@") ? p.name.substring(1) : p.name;
			if (n.equalsIgnoreCase(key))
				return p;
		}
		return null;
	}
}
