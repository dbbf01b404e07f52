package TalraVik;

/**
 * A compressor fed with input and drained of output, chunk by chunk.
 */
interface Compressor {
	void setInput(byte[] b, int off, int len);

	boolean needsInput();

	int deflate(byte[] b, int off, int len);

	void finish();

	boolean finished();

	/**
	 * The next deflate calls drain all input given so far, until isFlushed().
	 */
	void startFlush();

	boolean isFlushed();

	/**
	 * Output still held back after a flush.
	 */
	int readRemaining(byte[] b, int off, int len);
}
