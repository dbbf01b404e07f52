package TalraVik;

import java.nio.ByteBuffer;

/**
 * Reads XDR data: big-endian 32-bit integers and opaque bytes padded to a multiple of four.
 * Reading past the end throws BufferUnderflowException.
 */
class XdrReader {
	private final ByteBuffer buffer;

	XdrReader(byte[] data) {
		buffer = ByteBuffer.wrap(data);
	}

	int readInt() {
		return buffer.getInt();
	}

	byte[] readBytes(int length) {
		byte[] b = new byte[length];
		buffer.get(b);
		buffer.position(buffer.position() + (-length & 3));
		return b;
	}
}
