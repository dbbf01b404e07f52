/*
 * Compresses bytes through a Compressor and writes the output to an OutputSink, XORing each output
 * byte with a StreamCipher key stream when a cipher is set. write feeds input in slices and drains
 * the compressor through one reused 4096-byte buffer. flush and finish then drain what remains and
 * flush the sink.
 */
package TalraVik;

import java.io.IOException;

class CompressingStream {
	protected StreamCipher cipher;
	private byte[] buffer;
	protected Compressor deflater;
	protected OutputSink output;

	public CompressingStream(OutputSink os, Compressor def) {
		super();
		this.cipher = null;
		this.buffer = null;
		this.deflater = null;
		this.output = null;
		this.output = os;
		// Reused by every deflate call, and encryptAndWrite overwrites it in place.
		this.buffer = new byte[4096];
		this.deflater = def;
	}

	public CompressingStream(OutputSink os) {
		this(os, new DeflaterCompressor());
	}

	public void setLevel(int level) {
		if ((this.deflater instanceof DeflaterCompressor)) {
			((DeflaterCompressor)this.deflater).setLevel(level);
		}
	}

	/**
	 * Returns the number of bytes produced; zero means this call made no output.
	 */
	private int deflateChunk() throws IOException {
		int count = this.deflater.deflate(this.buffer, 0, this.buffer.length);
		this.encryptAndWrite(this.buffer, count);
		return count;
	}

	/**
	 * When a cipher is set, data is encrypted in place, so the caller's array is overwritten.
	 * Nothing is written when length is zero.
	 */
	public void encryptAndWrite(byte[] data, int length) throws IOException {
		if (this.cipher != null) {
			int i;
			for (i = 0; i < length; ++i) {
				byte encrypted = (byte)(data[i] ^ this.cipher.nextKeyByte());
				// The cipher state advances with the plain byte
				this.cipher.update(data[i]);
				data[i] = encrypted;
			}
		}

		if (length > 0) {
			this.output.write(data, 0, length);
		}
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		while (length > 0) {
			// Input is fed in slices of at most 1000 bytes: 2500 bytes go in as 1000, 1000 and
			// 500.
			int chunk = length < 1000 ? length : 1000;
			this.deflater.setInput(data, offset, chunk);
			while (!this.deflater.needsInput()) {
				if (this.deflateChunk() <= 0) {
					// No output while input is still pending means no progress, so it throws
					// instead of looping forever.
					if (!this.deflater.needsInput()) {
						throw new IOException("Failed to deflate input.");
					}
				}
			}

			offset += chunk;
			length -= chunk;
		}
	}

	/**
	 * Signals the end of input and drains until the compressor reports it is finished, then
	 * flushes the sink.
	 */
	public void finish() throws IOException {
		this.deflater.finish();
		while (!this.deflater.finished()) {
			this.deflateChunk();
		}

		this.output.flush();
	}

	public void flush() throws IOException {
		this.deflater.startFlush();
		while (!this.deflater.isFlushed()) {
			if (this.deflateChunk() <= 0) {
				if (!this.deflater.isFlushed()) {
					throw new CompressionException(199, "Unable to deflate all input.");
				}
			}
		}

		// Bytes left after the flush loop are written straight to the sink, without going through
		// encryptAndWrite.
		int count = this.deflater.readRemaining(this.buffer, 0, this.buffer.length);
		if (count > 0) {
			this.output.write(this.buffer, 0, count);
		}

		this.output.flush();
	}
}
