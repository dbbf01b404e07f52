/*
 * SHA224-based HMAC; the no-argument constructor passes a null key.
 */
package TalraVik;

public class HmacSha224 extends ShaHmac
{

public HmacSha224() 
   throws ShaHmacException
 {
   this(null);
 }

   
public HmacSha224(byte[] key) 
   throws ShaHmacException
 {
   super("SHA224", key);
 }

}
