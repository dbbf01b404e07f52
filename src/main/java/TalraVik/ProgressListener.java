/*
 * Callback receiving status strings, and data chunks with content metadata and a boolean array.
 */
package TalraVik;

public interface ProgressListener 
{	
 public void onStatus(String status);
 
 public void onData(byte[] data, String contentID, String contentType, String contentKind,
   boolean[] cancel);
}
