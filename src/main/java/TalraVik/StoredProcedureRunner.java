/*
 * Runs the procedure named by the "procedure" input with the context's parameters and writes the
 * results back into the context. With a table name, the provider is key-checked and opened, then
 * closed in the finally block. Without one, a provider is taken from the context alone and is not
 * closed here.
 */
package TalraVik;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class StoredProcedureRunner {
	public static void executeProcedure(KeyChecker qbContext, RSBContext rsbContext, String tableName) throws RSBException {
		DataProvider provider = null;
		boolean transactionStarted = false;
		Exception error = null;

		try {
			if ((tableName != null) && (tableName.length() > 0)) {
				provider = ScriptSupport.getProvider(tableName, rsbContext);
				qbContext.DoKeyCheck(provider);
				provider.open();
				// Set only after open succeeds, so close runs only for a provider this method
				// opened.
				transactionStarted = true;
			} else {
				provider = ScriptSupport.getProvider(rsbContext);
			}

			ScriptSupport.writeResults(ScriptSupport.executeStatement(provider, rsbContext.getInput("procedure"), ScriptSupport.getParameters(rsbContext), 4), rsbContext);
		} catch (Exception ex) {
			// Only the message is kept; the exception's type and stack trace are dropped. A close
			// error recorded in the finally block is then lost, because this exception is already
			// propagating.
			throw new RSBException("executesp", ex.getMessage());
		} finally {
			try {
				if (transactionStarted && provider != null) {
					provider.close();
				}
			} catch (Exception closeError) {
				// Only reported when the procedure itself succeeded
				error = closeError;
			}
		}

		if (error != null) {
			throw new RSBException("executesp", error.getMessage());
		}
	}
}
