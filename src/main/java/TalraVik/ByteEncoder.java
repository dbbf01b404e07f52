package TalraVik;

import java.util.Base64;

/**
 * Encodes its input bytes in the set mode; mode 1 is Base64.
 */
class ByteEncoder {
	int mode;
	private byte[] input = new byte[0];
	private byte[] output = new byte[0];

	ByteEncoder(Object owner, Object lock) {
	}

	void setInput(byte[] input) {
		this.input = input;
	}

	/**
	 * Encodes the whole input; the argument, the caller's flags, does not change the result.
	 */
	void encode(int flags) {
		if (mode != 1)
			throw new FirewallException(703, "Unsupported encoding mode: " + mode + ".");
		output = Base64.getEncoder().encode(input);
	}

	byte[] getOutput() {
		return output;
	}
}
