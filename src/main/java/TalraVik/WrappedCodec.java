/*
 * Forwards encoding and decoding to an inner element; once decoded, decode returns the index
 * unchanged, otherwise it copies the inner element's decoded flag.
 */
package TalraVik;

// WrappedCodec class
//--------------------------------------------------------

class WrappedCodec extends AsnElement 
{

 InnerElement delegate = new InnerElement();


 @Override
 public void encode(AsnEncoder oenc)
   throws AsnException
 {
   delegate.encode(oenc);
 }


 @Override
 public int decode(byte[] buf, int bufidx)
   throws AsnException 
 {
   if (decoded)
     return bufidx;

   bufidx = delegate.decode(buf, bufidx);
   decoded = delegate.decoded;

   return bufidx;
 }

}
