/*
 * Passes a string and its fallback value to CommonUtils.parseBool under the name toBoolean.
 */
package TalraVik;

public class QBUtil extends CommonUtils {
	public static boolean toBoolean(String value, boolean def) {
		return CommonUtils.parseBool(value, def);
	}
}
