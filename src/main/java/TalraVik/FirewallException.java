package TalraVik;

/**
 * A firewall setting refused, with its error code.
 */
public class FirewallException extends RuntimeException {
	private final int code;

	public FirewallException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
