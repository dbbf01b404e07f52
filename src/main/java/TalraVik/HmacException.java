package TalraVik;

/**
 * An HMAC that can't be made: unknown digest or unusable key.
 */
public class HmacException extends RuntimeException {
	public HmacException(String message) {
		super(message);
	}
}
