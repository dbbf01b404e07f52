package TalraVik;

/**
 * A key stream that advances with each plain byte.
 */
interface StreamCipher {
	int nextKeyByte();

	void update(byte plain);
}
