package TalraVik;

// ObjectIdentifier class
//--------------------------------------------------------

class ObjectIdentifier extends AsnElement 
{
 String oid;


 // Constructor
 //-------------------------------------------------------
 public ObjectIdentifier() 
 {
   tag = 6;
 }


 // Methods
 //-------------------------------------------------------
 @Override
 public void encode(AsnEncoder oenc)
   throws AsnException
 {
   oenc.writeObjectId(oid, tag);
 }
 

 @Override
 protected void parseContent()
 {
   oid = toDotted(decodeSubIds());
 }


 /**
  * Subidentifiers are base-128, and a set high bit means more bytes follow. Slot 0 is left free
  * for splitting the first value into two arcs.
  */
 private int[] decodeSubIds()
   throws AsnException
 {
   int subidx = 1;
   int[] subids = new int[255];

   if (contentLength == 0)
     throw new AsnException(446, "Error decoding.");

   int oix = 0;
   int len = contentLength;
   while (len > 0) {
     int value = 0;
     int ch;
     do {
       if (len == 0)
         throw new AsnException(446, "Error decoding.");
       ch = content[oix++] & 0xff;
       // Any of the top seven bits set means the next 7-bit shift would overflow 32 bits.
       if ((value & 0xFE000000) != 0)
         throw new AsnException(446,
			     "Error decoding: subidentifier too loong.");
       value = (value << 7) + (ch & ~0x80);
       len--;
     } while ((ch & 0x80) != 0);

     // At most 254 encoded subidentifiers are accepted.
     if (subidx == 255)
       throw new AsnException(446,
			   "Error decoding: MaxObjID value ("
		       + 255 + ") has been reached.");

     subids[subidx++] = value;
   }

   int[] sids = new int[subidx];
   System.arraycopy(subids, 0, sids, 0, subidx);

   // the first subidentifier holds the first two arcs
   int first = sids[1];
   // Bytes 2A 86 48 decode to 42 and 840, and 42 splits into 1 and 2, giving "1.2.840". A first
   // value of 80 or more gets arc 2, so 100 gives "2.60".
   sids[0] = first < 80 ? first / 40 : 2;
   sids[1] = first - 40 * sids[0];
   return sids;
 }
 

 private static String toDotted(int[] sids) 
 {
   StringBuffer buf = new StringBuffer();
   for (int idx = 0, max = sids.length; idx < max; idx++) {
     buf.append(0xFFFFFFFFL & sids[idx]);
     if (idx < max - 1)
       buf.append('.');
   }
   return buf.toString();
 }
}
