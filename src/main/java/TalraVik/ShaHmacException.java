/*
 * The HmacException type that the ShaHmac constructor declares; it carries a message.
 */
package TalraVik;

public class ShaHmacException extends HmacException {
	public ShaHmacException(String message) {
		super(message);
	}
}
