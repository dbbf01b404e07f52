/*
 * Adds a sales receipt. exec opens a connection on a new SalesReceipt, and add opens another on a
 * CustomerRecord. add picks up the customer by name or id, copies addresses, header data and line
 * data onto the receipt, and then either pushes it or writes the full request to a file. Failures
 * are rethrown as QbException in both methods, and each finally closes its own connection.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.QbException;
import TalraVik.SalesReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddSalesReceipt extends SalesReceiptBase implements RSBOperation {

	private static String operationName = "addsalesreceipt";

	public void exec(RSBContext context) throws RSBException {
		SalesReceipt rhSales = new SalesReceipt();
		try {
			openQBConnection(context, rhSales);
			add(context, rhSales);
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhSales);
		}

	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                   desc='Adds a Sales Receipt in QuickBooks.'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);
		buf.append("<input name=customername    desc='Customer name the Sales Receipt is to "
				+ "be recorded under. Customer must exist in QuickBooks (in Customer list)'/>");
		buf.append("<input name=customerid      desc='Customer id the Sales Receipt "
				+ "is to be recorded under. Customer must exist in QuickBooks (in Customer list)'/>");
		buf.append("<input name=referencenumber       desc='Reference number.'/>");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");

		buf.append(getInSalesReceiptInfo());
		buf.append(customFieldInputSpec);
		buf.append(outputSchema);
		buf.append("</rsb:info>");
		return buf.toString();
	}

	private void add(RSBContext context, SalesReceipt rhSales)
			throws RSBException {
		CustomerRecord rhCustomer = new CustomerRecord();
		try {
			openQBConnection(context, rhCustomer);
			String customerName = context.getInput("customername");
			String customerId = context.getInput("customerid");
			// No error is raised when both customername and customerid are empty. In that case the
			// receipt carries no customer, and inputAddress receives the addresses of a record
			// that was never loaded or given an id.
			if (!CommonUtils.isEmpty(customerName)) {
				rhCustomer.getByName(customerName);
				rhSales.setCustomerName(customerName);
			} else if (!CommonUtils.isEmpty(customerId)) {
				rhCustomer.setId(customerId);
				rhSales.setCustomerId(customerId);
			}

			rhSales.setBillingAddress(inputAddress(context, "billing",
					rhCustomer.getBillingAddress()));
			rhSales.setShippingAddress(inputAddress(context, "shipping",
					rhCustomer.getShippingAddress()));

			getOtherData(context, rhSales);
			getItemData(context, rhSales);
			logRequest(context, rhSales);
			// Custom fields are applied after finish, and only when the receipt is actually sent.
			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				rhSales.finish();
				updateCustomFields(context, rhSales);
				pushSalesReceipt(context, rhSales);
			} else {
				// write the full request to a file instead of sending it
				rhSales.addOption("FullRequest=True");
				this.writeToFile(context, rhSales.toRequestString());

			}
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhCustomer);
		}
	}

	@Override
	protected int getJobType() {
		return 0;
	}
}
