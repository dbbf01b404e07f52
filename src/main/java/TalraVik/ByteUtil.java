package TalraVik;

/**
 * Numbers stored in byte arrays.
 */
class ByteUtil {
	/**
	 * The unsigned little-endian 16-bit value at off.
	 */
	static int readShort(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}
}
