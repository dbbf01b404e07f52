/*
 * Fetches one bill payment by ID from QuickBooks and hands it to pushBillPayment for output. The
 * connection is opened first and closed in finally on every path. An empty id raises a QbException
 * inside the try, so the catch wraps that error again unless notFound treats it as a not-found
 * case. In that case exec returns normally without rethrowing.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.BillPayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetBillPaymentCheck extends BillPaymentBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		BillPayment query = new BillPayment();
		try {
			openQBConnection(context, query);
			if (CommonUtils.isEmpty(context.getInput("id")))
				throw new QbException("Please enter the ID of the BillPayment you want to retrieve.");
			else
				logRequest(context, query);
			// logRequest has already run at this point, so the query it received had no id set
			// yet.
			query.setId(context.getInput("id"));
			pushBillPayment(context, query, "Get BillPayment Success.");
		} catch (Exception e) {
			if (notFound(e)) return;
			else throw new QbException(e);
		} finally {
			closeQBConnection(context, query);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info             desc='Gets a single BillPayment in QuickBooks by ID.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id        desc='BillPayment ID.' required=true/>");
		sb.append("<input name='outputitem'           desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
		sb.append(outputInfo);
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
