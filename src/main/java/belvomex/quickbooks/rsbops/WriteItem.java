/*
 * Serializes the current item from the operation context to a file as UTF-8 text. exec checks the
 * path and refuses to replace an existing file unless overwrite is true. It then streams the
 * serializer output through a writer and closes both streams.
 */
package belvomex.quickbooks.rsbops;

import TalraVik.FileUtils;
import TalraVik.RsbItemSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class WriteItem 	implements RSBOperation {
	/**
	 * Script info function.
	 * This function is called when the operation is asked for its signature
	 */
	public String info()
	{
		return "<rsb:info desc='Reads an rsb item from a file.'>"
				+ "<ns prefix='rsb' name='http://www.ops.example/ns?RsbOps/v2/'/>"
				+ "<input name=file desc='The path of the file to write the item to.' required='true'/>"
				+ "<input name=overwrite desc='Determines whether to overwrite the file if exists.' def='true' />"
				+ "<input name=format desc='The format of the file to output.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>"
				+ "<input name=prefix desc='The prefix used to filter the attributes.' def='*'/>"
				+ "<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>"
				+ "<output name=file desc='The path of the file.'/>"
				+ "</rsb:info>";
	}
	
	public void exec(RSBContext context) throws RSBException
	{
		String file = context.getInput("file");
		if (FileUtils.isEmpty(file))
		{
			throw new RSBException("rsb:read", "The file name cannot be null.");
		}
		
		// overwrite is parsed from its string input; the descriptor declares a default of true.
		boolean overwrite = RSBUtils.getAsBool(context.getInput("overwrite"));
		
		// If the file exists, and overwrite is false:
		if (new File(file).exists() && !overwrite)
		{
			throw new RSBException("rsb:write", "File exists and overwrite is set to false.");
		}
		
		RsbItemSerializer serializer = RsbItemSerializer.forContext(context);
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		
		try
		{
			// The stream is opened with append set to false, so an existing file is truncated
			// before the new content is written.
			fos = new FileOutputStream(file, false);
			writer = new OutputStreamWriter(fos, "UTF-8");
			// Any failure while opening, serializing or flushing is rethrown as an RSBException
			// with a fixed message.
			serializer.write(writer);
	    	writer.flush();
		}
		catch (Exception e)
		{
			throw new RSBException("rsb:read", "Unable to open the file.");
		}
		finally
		{
			// The writer is closed before the underlying stream. Errors on close are swallowed so
			// they cannot replace an exception already propagating from the try block.
			try {
				if (writer != null)
					writer.close();
				
				if (fos != null)
					fos.close();
			}
			catch (Exception ne) {}
		}
	}
}
