/*
 * Looks up the DataProvider by the _connection item's _hashcode and hands it the query input
 * together with this context. The provider's rows then reach the caller through that context.
 */
package belvomex.quickbooksadoops;

import TalraVik.DataProvider;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

/**
 * Runs a SELECT on the current connection and pushes one item per row, its columns as attributes.
 */
public class GetData implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		String hashcode = ((RSBLanguageService) context.getService("language.service")).getItem("_connection").getAttr("_hashcode");
		DataProvider provider = DataProvider.find(hashcode);
		// A hashcode with no registered provider yields null and stops the operation.
		if (provider == null)
			throw new QbException("The query needs an open connection.");
		try {
			provider.select(context.getInput("query"), context);
		} catch (RSBException e) {
			throw e;
		} catch (Exception e) {
			throw new QbException(e.getMessage());
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                  desc='Runs a query and returns its rows.'>");
		sb.append("<input name='query'         desc='The SELECT statement.' required='true' />");
		sb.append("<input name='connection'    desc='Empty for the current connection.' />");
		sb.append("<output name='*'            desc='The columns of each row.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
