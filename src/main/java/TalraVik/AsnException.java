package TalraVik;

/**
 * An ASN.1 element that could not be encoded or decoded, with its error code.
 */
class AsnException extends RuntimeException {
	private final int code;

	AsnException(int code, String message) {
		super(message);
		this.code = code;
	}

	int getCode() {
		return code;
	}
}
