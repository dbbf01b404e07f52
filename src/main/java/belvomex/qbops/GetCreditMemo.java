/*
 * Retrieves one credit memo by ID and emits it through pushCreditMemo; the connection is opened
 * first and closed in finally. An empty id throws a QbException inside the try. The catch then
 * wraps it again unless notFound treats the error as a not-found case, where exec returns quietly.
 */
package belvomex.qbops;

import TalraVik.CreditMemo;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetCreditMemo extends CreditMemoBase implements RSBOperation {
	private static String operationName = "getcreditmemo";

	public void exec(RSBContext context) throws RSBException {
		CreditMemo query = new CreditMemo();
		try {
			openQBConnection(context, query);
			// Line items are switched on right after connecting and before the id check, so any
			// request that reaches pushCreditMemo has them enabled.
			query.setIncludeLineItems(true);

			if (CommonUtils.isEmpty(context.getInput("id")))
				throw new QbException(
						"Please enter the ID of the Credit Memo you want to retrieve.");
			else
				logRequest(context, query);

			query.setId(context.getInput("id"));
			pushCreditMemo(context, query);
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
		sb.append("<rsb:info                   desc='Gets a single Credit Memo from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='The credit memo ID. The credit memo must exist in QuickBooks.' required=true/>");
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		sb.append(extendedOutputSpec);
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
