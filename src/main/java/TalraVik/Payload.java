/*
 * Tagged byte payload that serializes as an XDR int tag, an int length and then the bytes, and
 * reads back in that same order. Null data is written as length zero with no bytes.
 */
package TalraVik;

class Payload
{
	public int tag = 0;
	public byte[] data = ByteArrays.EMPTY;
	
	Payload(XdrReader xdr)
	{
		tag = xdr.readInt();
		data = xdr.readBytes(xdr.readInt());
	}

	public Payload ()
	{
		tag = 0;
	}
	
	public Payload(int tag, byte[] data)
	{
		this.tag = tag;
		this.data = data;
	}
	
	public byte[] serialize()
	{
		XdrWriter xdr = new XdrWriter();
		xdr.writeInt(tag);
		int len_data = (data == null) ? 0: data.length;
		xdr.writeInt(len_data);
		if (len_data > 0)
			xdr.writeBytes(data);
		return xdr.toByteArray();
	}
}
