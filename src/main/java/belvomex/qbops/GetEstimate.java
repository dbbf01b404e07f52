/*
 * Fetches one estimate by ID and emits it through pushEstimate, opening the connection before the
 * id check and closing it in finally. A missing id raises a QbException that the catch wraps again
 * unless notFound accepts it. Any not-found error makes exec return without rethrowing.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.Estimate;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetEstimate extends EstimateBase implements RSBOperation {
	private static String operationName = "getestimate";

	public void exec(RSBContext context) throws RSBException {
		Estimate query = new Estimate();
		try {
			openQBConnection(context, query);
			if (CommonUtils.isEmpty(context.getInput("id")))
				throw new QbException("The id of the estimate must be specified.");
			else
				logRequest(context, query);

			// The id is read from the context a second time here, not kept in a local, and
			// logRequest above has already run before it is set.
			query.setId(context.getInput("id"));
			pushEstimate(context, query);
		} catch (Exception e) {
			if (notFound(e))
				return;
			else
				throw new QbException(e);
		} finally {
			closeQBConnection(context, query);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                   desc='Gets a single Estimate in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='Estimate ID.' required=true/>");
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		sb.append(estimateOutputInfo);
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
