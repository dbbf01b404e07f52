/*
 * Transforms one 8-byte block in place with a three-stage encrypt, decrypt, encrypt sequence of
 * TeaRounds under three int-array keys. decryptBlock undoes encryptBlock by running the inverse
 * stages in reverse key order. Both methods read the first eight bytes as two little-endian ints
 * and write them back the same way.
 */
package TalraVik;

public class TeaCipher extends CipherBase {
	    
	    static void encryptBlock(byte[] data, int[] key, int key2[], int key3[]) {
	        int size = 2;
	        int tmp = 0;
	        int result[] =  new int[size];
	        int count = 0;
	        // init 
	    	for (int x = 0; x < size; x++ )
	    	{
		    	// Each byte is masked after shifting so that sign extension of a negative byte
		    	// cannot spill into higher bits; bytes 01 02 03 04 give 0x04030201.
		    	tmp	= 
		    		(data[count++] 		& 0xFF) | 
		    		(data[count++] << 8	& 0xFF00) |
		    		(data[count++] << 16	& 0xFF0000) |
		    		(data[count++] << 24	& 0xFF000000);

	    		result[x] =  tmp ;
	    	}
	    	
	    	// rounds
	    	TeaRounds.encrypt(result, key);
	    	TeaRounds.decrypt(result, key2);
	    	TeaRounds.encrypt(result, key3);
	    	
	    	// output
	        count =0;
	    	for (int x = 0; x < size; x++ )
	    	{
	    		data[count++] = (byte) ((result[x]) & 0xFF); 
	    		data[count++] = (byte) ((result[x] >>> 8) & 0xFF);
	    		data[count++] = (byte) ((result[x] >>> 16) & 0xFF);
	    		data[count++] = (byte) ((result[x] >>> 24) & 0xFF);
	    	}
	    }
	    
	    static void decryptBlock(byte[] data, int[] key1, int key2[], int key3[]) {
	        int size = 2;
	        int tmp = 0;
	        int result[] =  new int[size];
	        int count = 0;
	        // init 
	    	for (int x = 0; x < size; x++ )
	    	{
		    	tmp	= 
		    		(data[count++] 		& 0xFF) | 
		    		(data[count++] << 8	& 0xFF00) |
		    		(data[count++] << 16	& 0xFF0000) |
		    		(data[count++] << 24	& 0xFF000000);

	    		result[x] =  tmp ;
	    	}
	    	
	    	// rounds
	        TeaRounds.decrypt(result, key3);
	        TeaRounds.encrypt(result, key2);
	        TeaRounds.decrypt(result, key1);
	    	
	    	// output
	        count =0;
	    	for (int x = 0; x < size; x++ )
	    	{
	    		data[count++] = (byte) ((result[x]) & 0xFF); 
	    		data[count++] = (byte) ((result[x] >>> 8) & 0xFF);
	    		data[count++] = (byte) ((result[x] >>> 16) & 0xFF);
	    		data[count++] = (byte) ((result[x] >>> 24) & 0xFF);
	    	}
	    }
}
