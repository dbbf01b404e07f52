package belvomex.quickbooks;

/**
 * The error of a script operation: a code, a message and an optional detail.
 */
public class RSBException extends Exception {
	private final String code;
	private final String detail;

	public RSBException(String code, String message) {
		this(code, message, null);
	}

	public RSBException(String code, String message, String detail) {
		super(message);
		this.code = code;
		this.detail = detail;
	}

	public String getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}
}
