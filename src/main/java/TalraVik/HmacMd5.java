/*
 * MD5-based HMAC; the no-argument constructor passes a null key.
 */
package TalraVik;

public class HmacMd5 extends Hmac
{

public HmacMd5() 
   throws HmacException
 {
   this(null);
 }

   
public HmacMd5(byte[] key)
   throws HmacException
 {
   super("MD5", key);
 }

}
