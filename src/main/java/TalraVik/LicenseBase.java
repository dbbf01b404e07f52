package TalraVik;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The licence key scheme. A key text reads, once its '-' separators are dropped, as five
 * characters of product, a class letter, a two-digit control number and, for expiring keys, the
 * expiry date (yyyyMMdd). The class letter is 'A' plus the bits 1 expiring, 2 no activation,
 * 4 single control, 8 embeddable. Signatures and runtime keys are HMAC-SHA256 values in hex.
 */
public class LicenseBase {
	private static final int EXPIRING = 1, NOACTIVATION = 2, SINGLECONTROL = 4, EMBEDDABLE = 8;

	/**
	 * Masks the first 16 bytes of a key in place.
	 */
	static void protectKey(byte[] b, byte x, byte y) {
		for (int i = 0; i < 16; i++)
			b[i] = (byte) (b[i] ^ (x + i * y));
	}

	static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The characters of b from off, up to len or the first NUL.
	 */
	static String getString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len && b[i] != 0; i++)
			sb.append((char) (b[i] & 0xff));
		return sb.toString();
	}

	/**
	 * Drops the separators of the NUL-terminated key text in place; a text that is not a key
	 * leaves lic[off] zero.
	 */
	static void decodeLicenseKey(byte[] lic, int off) {
		int w = off;
		for (int r = off; r < lic.length && lic[r] != 0; r++) {
			if (lic[r] != '-' && lic[r] != ' ')
				lic[w++] = (byte) Character.toUpperCase((char) lic[r]);
		}
		for (int i = w; i < lic.length; i++)
			lic[i] = 0;
		int len = w - off;
		boolean valid = len >= 8 && Character.isDigit(lic[off + 6]) && Character.isDigit(lic[off + 7]);
		if (valid && LIC_CLASS_VALID(lic[off + 5]) && (classBits(lic[off + 5]) & EXPIRING) != 0)
			valid = len >= 16 && expiry(lic) != null;
		if (!valid)
			lic[off] = 0;
	}

	private static int classBits(byte c) {
		return c - 'A';
	}

	static boolean LIC_CLASS_VALID(byte c) {
		return c >= 'A' && c <= 'P';
	}

	static boolean LIC_CLASS_EXPIRING(byte c) {
		return LIC_CLASS_VALID(c) && (classBits(c) & EXPIRING) != 0;
	}

	static boolean LIC_CLASS_NOACTIVATION(byte c) {
		return LIC_CLASS_VALID(c) && (classBits(c) & NOACTIVATION) != 0;
	}

	static boolean LIC_CLASS_SINGLECONTROL(byte c) {
		return LIC_CLASS_VALID(c) && (classBits(c) & SINGLECONTROL) != 0;
	}

	static boolean LIC_CLASS_EMBEDDABLE(byte c) {
		return LIC_CLASS_VALID(c) && (classBits(c) & EMBEDDABLE) != 0;
	}

	/**
	 * This machine's id: eight or more hex digits of a CRC32 of the host name and hardware
	 * addresses.
	 */
	static String LIC_GETNODEID() {
		CRC32 crc = new CRC32();
		try {
			crc.update(getBytes(InetAddress.getLocalHost().getHostName()));
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics != null && nics.hasMoreElements()) {
				byte[] mac = nics.nextElement().getHardwareAddress();
				if (mac != null)
					crc.update(mac);
			}
		} catch (Exception e) {
		}
		return String.format("%08X", crc.getValue());
	}

	private static String sign(byte[] key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, 16, "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(getBytes(text)))
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 0 when sig is the signature of the decoded key, and of the node id when given, under k.
	 */
	static int LIC_VERSIG(byte[] lic, byte[] nodeId, byte[] sig, byte[] k) {
		String text = getString(lic, 0, lic.length) + (nodeId == null ? "" : getString(nodeId, 0, nodeId.length));
		String expected = sign(k, text);
		return expected != null && expected.equalsIgnoreCase(getString(sig, 0, sig.length).trim()) ? 0 : 1;
	}

	private static Date expiry(byte[] lic) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			f.setLenient(false);
			return f.parse(getString(lic, 8, 8));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 0 while the key is in force, 9 for an expired trial.
	 */
	static int LIC_CHECK_EXPIRATION(byte[] lic) {
		return LIC_DAYS_TO_EXPIRATION(lic) == 0 ? 9 : 0;
	}

	/**
	 * Days left on an expiring key, 0 once expired; -1 for a key that does not expire.
	 */
	static int LIC_DAYS_TO_EXPIRATION(byte[] lic) {
		if (!LIC_CLASS_EXPIRING(lic[5]))
			return -1;
		Date end = expiry(lic);
		long days = end == null ? 0 : (end.getTime() - System.currentTimeMillis()) / 86400000L + 1;
		return (int) Math.max(0, days);
	}

	/**
	 * Writes into out the NUL-terminated runtime key for the key text: the text, ':' and its
	 * signature under k.
	 */
	static void LIC_MAKE_RTKEY(byte[] out, byte[] licText, byte[] k) {
		String text = getString(licText, 0, licText.length).trim();
		byte[] rtk = getBytes(text + ":" + sign(k, text));
		int n = Math.min(rtk.length, out.length - 1);
		System.arraycopy(rtk, 0, out, 0, n);
		out[n] = 0;
	}

	/**
	 * 0 when the runtime key was made under k from an embeddable key that does not expire and
	 * serves the control.
	 */
	static int LIC_VERIFY_RTKEY(byte[] rtk, byte[] k, int control) {
		String s = getString(rtk, 0, rtk.length);
		int colon = s.lastIndexOf(':');
		if (colon <= 0 || !s.substring(colon + 1).equalsIgnoreCase(sign(k, s.substring(0, colon))))
			return 1;
		byte[] lic = getBytes(s.substring(0, colon) + "\0");
		decodeLicenseKey(lic, 0);
		if (lic[0] == 0 || !LIC_CLASS_EMBEDDABLE(lic[5]) || LIC_CLASS_EXPIRING(lic[5]))
			return 1;
		return 10 * (lic[6] - '0') + lic[7] - '0' == control ? 0 : 1;
	}
}
