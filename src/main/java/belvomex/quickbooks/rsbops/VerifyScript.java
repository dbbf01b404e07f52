/*
 * Verifies the digital signature of a script, supplied either inline as data or loaded from a
 * file, against a given certificate. exec reads the inputs and hands the script text to a
 * SignatureVerifier. It then reports the outcome as result and reason outputs on one pushed item,
 * with any extra signed data in other.
 */
package belvomex.quickbooks.rsbops;

import TalraVik.SignatureVerifier;
import TalraVik.DataException;
import TalraVik.FileUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class VerifyScript implements RSBOperation {
	String scriptText = null;
	RSBContext context = null;
	
	/**
	 * Script information function. This function describes the operation and its
	 * signature for use in implementing code, and when a client asks the
	 * operation its signature and description.
	 */

	public String info()
	{
		return 
		
			"<rsb:info desc='Verifies a digital signature of an RSBScript.' "
			+ "treatas='list'>"
				+ "<ns prefix='rsb' name='http://www.ops.example/ns?RsbOps/v2/'/>"
				+ "<input name=certificate desc='The file containing the certificate to be used for the verification.'/>"
				+ "<input name=file desc='The filename of the script. If data is specified the filename is ignored.'/>"
				+ "<input name=data desc='The data to be verified.'/>"
				+ "<output name=other desc='Other data (like time stamp etc.) included in the signature.'/>"
				+ "<output name=result desc='Returns SUCCESS if the signature could be matched or returns FAILURE.'/>"
				+ "<output name=hash desc='The computed hash of the script.'/>"
				+ "<output name=reason desc='The reason that caused the verification to fail. On success this attribute has no relevance and should be ignored.'/>"
			+ "</rsb:info>";
	}
	
	public void exec(RSBContext context) throws RSBException
	{
		this.context = context;
		String result = "SUCCESS";
		String reason = "";
		String otherData = null;
		String data = context.getInput("data");
		String file = context.getInput("file");
		String certificate = context.getInput("certificate");
		
		// At least one source is required. When both are given, data wins and the file is never
		// read.
		if (data == null && file == null)
		{
			throw new RSBException("rsbVerifyScript", "Either data or file must be specified to verify a script.");
		}
		
		if (data == null && file != null)
		{
			data = FileUtils.loadFile(context, file);
		}
		
		SignatureVerifier verifier = new SignatureVerifier(null);
		
		// Only the script text is passed to init; every other argument is left null.
		verifier.init(null, null, data, null, null);
		
		try
		{
			// Any exception thrown during verification becomes a FAILURE result with its
			// description as the reason, so a bad signature does not make exec throw. The other
			// output is set only when verify returns normally.
			otherData = verifier.verify(certificate, (byte[])null);
			context.setOutput("other", otherData);
		}
		catch(Exception ex)
		{
			result = "FAILURE";
			reason = DataException.describe(ex);
		}
		
		// result and reason are always written, with reason left empty on success, and pushItem
		// emits them together as one output item.
		context.setOutput("result", result);
		context.setOutput("reason", reason);
		context.pushItem();
	}
}
