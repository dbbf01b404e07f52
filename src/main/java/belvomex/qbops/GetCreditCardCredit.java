/*
 * Fetches one credit card credit by ID and emits it through pushCCCredit, with the connection
 * closed in finally. The id is checked only after connecting, and null or empty raises a
 * QbException. Because there is no catch, that error and any lookup failure reach the caller as
 * thrown.
 */
package belvomex.qbops;

import TalraVik.CreditCardCredit;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetCreditCardCredit extends CCCreditBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		CreditCardCredit query = new CreditCardCredit();
		try {
			openQBConnection(context, query);
			String id = context.getInput("id");
			if (id == null || id.equals(""))
				throw new QbException("Please enter the ID of the CreditCardCredit you want to retrieve.");
			else
				logRequest(context, query);
			query.setId(id);
			pushCCCredit(context, query);
		} finally {
			closeQBConnection(context, query);
		}
	}

	/**
	 * The outputs come from the ccCreditOutputSchema fragment appended between the outputitem
	 * input and the closing tag.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info              desc='Searches CCCharge in QuickBooks by id.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id      		desc='The CCCharge ID.'  req='true' />");
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");
		sb.append(ccCreditOutputSchema);
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
