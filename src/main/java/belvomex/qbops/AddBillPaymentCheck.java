/*
 * Adds a bill payment made by check. getData is given "check" as the payment kind. The flow is
 * then the same as for the other add operations: connect, map, log, then either send, update
 * custom fields and push the result, or write the request XML to a file. The connection is closed
 * in a finally block on both paths.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.BillPayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddBillPaymentCheck extends BillPaymentBase implements RSBOperation {

    @Override
    protected int getJobType() { return 0; }

    public void exec(RSBContext context) throws RSBException {

        BillPayment payment = new BillPayment();
        try {
            openQBConnection(context, payment);
            // "check" is the only difference from AddBillPaymentCreditCard, which passes
            // "creditcard" here.
            getData(context, payment, "check");
            logRequest(context, payment);

            // generate request only?
            if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
                payment.send();
                updateCustomFields(context, payment);

                // generate output
                pushBillPayment(context, payment, "Add BillPayment Success.");
            } else {
                // The flag is set before getRequestXml is read, and in this branch nothing is
                // sent.
                payment.extra("FullRequest=True");
                writeToFile(context, payment.getRequestXml());
            }

        } finally {
            closeQBConnection(context, payment);
        }
    }

    public String info() {

		StringBuffer info = new StringBuffer();

		info.append("<rsb:info                   desc='Adds a BillPayment in QuickBooks.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append(writeToFileInputSpec);
		info.append("<input name='outputitem'           desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
		info.append(getInBillPaymentInfo());
		info.append(customFieldInputSpec);
        info.append(outputInfo);
		info.append("</rsb:info>");

		return info.toString();
	}
}
