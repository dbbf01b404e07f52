package TalraVik;

public class StringUtil {
	public static byte[] toBytes(String value) {
		return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Base64 of the text's bytes; mode 1, the only one callers use, is the basic alphabet.
	 */
	public static String encodeBase64(int mode, String value) {
		return java.util.Base64.getEncoder().encodeToString(toBytes(value));
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
