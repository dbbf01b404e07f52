package TalraVik;

/**
 * File helpers of the script operations.
 */
public class FileUtils {
	public static boolean isEmpty(String value) {
		return CommonUtils.isBlank(value);
	}
}
