package TalraVik;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC over the named digest (javax.crypto.Mac "Hmac" + name). The key may be set later.
 */
public class Hmac {
	private final Mac mac;

	public Hmac(String digestName, byte[] key) throws HmacException {
		try {
			mac = Mac.getInstance("Hmac" + digestName);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new HmacException(e.getMessage());
		}
		if (key != null)
			setKey(key);
	}

	public void setKey(byte[] key) throws HmacException {
		try {
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		} catch (Exception e) {
			throw new HmacException(e.getMessage());
		}
	}

	public byte[] compute(byte[] data) {
		return mac.doFinal(data);
	}
}
