/*
 * Builds random strings of the requested length, each character drawn independently from the
 * uppercase, lowercase and digit set with SecureRandom; length zero gives an empty string.
 */
package TalraVik;

import java.security.SecureRandom;

/**
 * Random texts, such as a generated password.
 */
public class RandomUtil {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String generate(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return sb.toString();
	}
}
