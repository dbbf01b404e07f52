package TalraVik;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers: comparison, text to bytes and back, Base64, and entry texts encrypted with a password.
 */
public class StringUtil {
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	public static byte[] toBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static String toText(byte[] value) {
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * Base64 of the text's bytes; mode 1, the only one callers use, is the basic alphabet.
	 */
	public static String encodeBase64(int mode, String value) {
		return Base64.getEncoder().encodeToString(toBytes(value));
	}

	/**
	 * The bytes of a Base64 text.
	 */
	public static byte[] decode(String value) throws DataException {
		try {
			return Base64.getMimeDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			throw new DataException("Invalid Base64 data: " + e.getMessage());
		}
	}

	/**
	 * Decodes the Base64 text and decrypts it with the password by the traditional ZIP encryption;
	 * the first 12 bytes are its encryption header.
	 */
	public static byte[] decrypt(String value, String password) throws DataException {
		byte[] data = decode(value);
		if (data.length < 12)
			throw new DataException("The encrypted data is too short.");
		ZipCipher cipher = new ZipCipher(toBytes(password));
		byte[] plain = new byte[data.length - 12];
		for (int i = 0; i < data.length; i++) {
			byte b = (byte) (data[i] ^ cipher.nextKeyByte());
			cipher.update(b);
			if (i >= 12)
				plain[i - 12] = b;
		}
		return plain;
	}
}
