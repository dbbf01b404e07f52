package TalraVik;

import java.io.ByteArrayOutputStream;

/**
 * Writes XDR data: big-endian 32-bit integers and opaque bytes padded to a multiple of four.
 */
class XdrWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	void writeInt(int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	void writeBytes(byte[] data) {
		out.write(data, 0, data.length);
		for (int i = data.length; (i & 3) != 0; i++)
			out.write(0);
	}

	byte[] toByteArray() {
		return out.toByteArray();
	}
}
