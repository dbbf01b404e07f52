package TalraVik;

import java.io.IOException;

/**
 * A compression that could not complete, with its error code.
 */
class CompressionException extends IOException {
	private final int code;

	CompressionException(int code, String message) {
		super(message);
		this.code = code;
	}

	int getCode() {
		return code;
	}
}
