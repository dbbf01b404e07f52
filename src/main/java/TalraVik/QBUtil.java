package TalraVik;

public class QBUtil {
	public static boolean toBoolean(String value, boolean def) {
		return CommonUtils.parseBool(value, def);
	}
}
