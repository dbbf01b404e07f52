package TalraVik;

import java.util.zip.Deflater;

/**
 * Raw deflate, as ZIP entries hold it. A flush is a sync flush; it ends when deflate leaves room in
 * the buffer, and it holds nothing back.
 */
class DeflaterCompressor extends Deflater implements Compressor {
	private boolean flushing;

	DeflaterCompressor() {
		super(Deflater.DEFAULT_COMPRESSION, true);
	}

	@Override
	public int deflate(byte[] b, int off, int len) {
		if (!flushing)
			return super.deflate(b, off, len);
		int count = super.deflate(b, off, len, Deflater.SYNC_FLUSH);
		if (count < len)
			flushing = false;
		return count;
	}

	public void startFlush() {
		flushing = true;
	}

	public boolean isFlushed() {
		return !flushing;
	}

	public int readRemaining(byte[] b, int off, int len) {
		return 0;
	}
}
