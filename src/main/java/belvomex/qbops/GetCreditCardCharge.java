/*
 * Fetches one credit card charge by ID and emits it through pushCCCharge, closing the connection
 * in finally. The id check runs after the connection opens, and a null or empty id raises a
 * QbException. With no catch block, that exception, like any other failure, propagates unwrapped.
 */
package belvomex.qbops;

import TalraVik.CreditCardCharge;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetCreditCardCharge extends CCChargeBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		CreditCardCharge query = new CreditCardCharge();
		try {
			openQBConnection(context, query);
			String id = context.getInput("id");
			if (id == null || id.equals(""))
				throw new QbException("Please enter the ID of the CreditCardCharge you want to retrieve.");
			else
				logRequest(context, query);
			query.setId(id);
			pushCCCharge(context, query);
		} finally {
			closeQBConnection(context, query);
		}
	}

	/**
	 * The description reuses the shared transactionOutputInfo fragment and lists no charge fields
	 * here.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info              desc='Searches CCCharge in QuickBooks by id.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id      		desc='The CCCharge ID.'  req='true' />");
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");
		sb.append(transactionOutputInfo);
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
