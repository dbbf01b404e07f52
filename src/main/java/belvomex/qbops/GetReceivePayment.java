/*
 * Retrieves one received payment by id and pushes it to the output, and info() describes the
 * operation. info() is declared before exec, but neither depends on the other. exec opens a
 * connection, validates the id, logs, sets the id and calls pushReceivePayment, then closes the
 * connection in finally.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.ReceivePayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetReceivePayment extends ReceivePaymentBase implements
		RSBOperation {

	@Override
	public String info() {
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info             desc='Gets a single ReceivePayment in QuickBooks by ID.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name=id        desc='ReceivePayment ID.' required=true/>");
		info
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
		info.append(outputSpec);
		info.append("</rsb:info>");
		return info.toString();
	}

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		ReceivePayment myRPRequest = new ReceivePayment();
		try {
			openQBConnection(ctx, myRPRequest);

			if (CommonUtils.isBlank(ctx.getInput("id")))
				throw new QbException("Please enter the ID of the Invoice you want to retrieve.");
			logRequest(ctx, myRPRequest);

			myRPRequest.setId(ctx.getInput("id"));
			// Unlike the other push helpers, this one also takes a success message string.
			pushReceivePayment(ctx, myRPRequest, "Get ReceivePayment Success.");
		}
		catch (Exception e) {
			// A not-found error is swallowed; other errors are rethrown wrapped in QbException.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myRPRequest);
		}
	}

}
