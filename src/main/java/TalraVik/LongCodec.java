/*
 * Abstract pair for writing a long into a byte buffer at an index and reading it back, with an
 * extra int argument.
 */
package TalraVik;

// LongCodec class
//--------------------------------------------------------

abstract class LongCodec 
{

 // Abstract methods 
 //-------------------------------------------------------
 public abstract void writeLong(long value, byte[] buf, int bufidx, int ctx);

   
 public abstract long readLong(byte[] buf, int bufidx, int ctx);

}
