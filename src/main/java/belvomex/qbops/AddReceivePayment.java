/*
 * Adds a received payment. exec opens a connection on a new ReceivePayment, fills it with getData
 * and logs it. It then either finishes the payment, applies custom fields and pushes it with a
 * fixed success message, or writes the full request text to a file when writetofile is set.
 * Exceptions are rethrown as QbException, and the connection is closed in finally.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.ReceivePayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddReceivePayment extends ReceivePaymentBase implements
		RSBOperation {

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                   desc='Adds a ReceivePayment in QuickBooks.'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);

		buf.append("<input name='amount'        desc='The amount of the payment received from the Customer. This property is required.' />");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
		// The amount input and the outputitem choice, which offers transaction or applyto, are
		// listed before the shared payment inputs.
		buf.append(getInRecPaymentInfo());

		buf.append(customFieldInputSpec);
		buf.append(outputSpec);

		buf.append("</rsb:info>");
		return buf.toString();
	}

	public void exec(RSBContext context) throws RSBException {

		ReceivePayment rpRequest = new ReceivePayment();
		try {
			openQBConnection(context, rpRequest);
			getData(context, rpRequest);
			logRequest(context, rpRequest);
			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				rpRequest.finish();
				updateCustomFields(context, rpRequest);
				pushReceivePayment(context, rpRequest, "Add ReceivePayment Success.");
			} else {
				// write the full request to a file instead of sending it
				rpRequest.addOption("FullRequest=True");
				this.writeToFile(context, rpRequest.toRequestString());

			}
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rpRequest);
		}
	}

	@Override
	protected int getJobType() {
		return 0;
	}

}
