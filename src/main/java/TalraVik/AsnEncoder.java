package TalraVik;

import java.io.ByteArrayOutputStream;

/**
 * Writes ASN.1 elements in DER.
 */
class AsnEncoder {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	void write(int tag, byte[] content, int length) {
		out.write(tag);
		if (length < 0x80) {
			out.write(length);
		} else {
			int n = 0;
			for (int l = length; l != 0; l >>>= 8)
				n++;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		out.write(content, 0, length);
	}

	/**
	 * The first two arcs share the first subidentifier (40 * first + second); each subidentifier is
	 * written in base 128, high bit set on all but its last byte.
	 */
	void writeObjectId(String oid, int tag) throws AsnException {
		String[] arcs = oid == null ? new String[0] : oid.split("\\.");
		if (arcs.length < 2)
			throw new AsnException(445, "Error encoding: invalid object identifier " + oid + ".");
		ByteArrayOutputStream ids = new ByteArrayOutputStream();
		try {
			writeSubId(ids, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
			for (int i = 2; i < arcs.length; i++)
				writeSubId(ids, Long.parseLong(arcs[i]));
		} catch (NumberFormatException e) {
			throw new AsnException(445, "Error encoding: invalid object identifier " + oid + ".");
		}
		write(tag, ids.toByteArray(), ids.size());
	}

	private static void writeSubId(ByteArrayOutputStream ids, long value) {
		int shift = 0;
		while ((value >>> (shift + 7)) != 0)
			shift += 7;
		for (; shift > 0; shift -= 7)
			ids.write((int) (value >>> shift) & 0x7f | 0x80);
		ids.write((int) value & 0x7f);
	}

	byte[] toByteArray() {
		return out.toByteArray();
	}
}
