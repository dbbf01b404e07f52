package TalraVik;

/**
 * HMAC over a SHA digest ("SHA1", "SHA224", "SHA256"...).
 */
public class ShaHmac extends Hmac {
	public ShaHmac(String shaName, byte[] key) throws ShaHmacException {
		super(shaName, key);
	}
}
