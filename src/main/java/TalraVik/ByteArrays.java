package TalraVik;

/**
 * Shared byte arrays.
 */
class ByteArrays {
	static final byte[] EMPTY = new byte[0];
}
