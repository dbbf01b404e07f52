package TalraVik;

import java.util.Arrays;

/**
 * An ASN.1 element in BER: a one-byte tag, a definite length and the content.
 */
abstract class AsnElement {
	protected int tag;
	protected byte[] content = ByteArrays.EMPTY;
	protected int contentLength;
	protected boolean decoded;

	public abstract void encode(AsnEncoder oenc) throws AsnException;

	/**
	 * Reads the element that starts at bufidx, then its content through parseContent(), and returns
	 * the index after it.
	 */
	public int decode(byte[] buf, int bufidx) throws AsnException {
		int len;
		try {
			tag = buf[bufidx++] & 0xff;
			len = buf[bufidx++] & 0xff;
			if (len > 0x7f) {
				int n = len & 0x7f;
				if (n == 0 || n > 3)
					throw new AsnException(446, "Error decoding: unsupported length.");
				for (len = 0; n > 0; n--)
					len = (len << 8) | (buf[bufidx++] & 0xff);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new AsnException(446, "Error decoding: the data ends early.");
		}
		if (bufidx + len > buf.length)
			throw new AsnException(446, "Error decoding: the data ends early.");
		content = Arrays.copyOfRange(buf, bufidx, bufidx + len);
		contentLength = len;
		parseContent();
		decoded = true;
		return bufidx + len;
	}

	protected void parseContent() {
	}
}
