/*
 * Adds an invoice. exec opens a connection on a new Invoice, and add opens a second one on a
 * CustomerRecord. add then resolves the customer by name or id, copies the billing and shipping
 * addresses, template, header data and line data onto the invoice, and either sends it or writes
 * the full request to a file. Any exception is rethrown as a QbException, and each connection is
 * closed in its own finally block: the customer's inside add and the invoice's in exec. info
 * returns the rsb:info descriptor listing the accepted inputs and the outputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.Invoice;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddInvoice extends InvoiceBase implements RSBOperation {
	private static String operationName = "addinvoice";

	public void exec(RSBContext context) throws RSBException {
		Invoice rhInvoice = new Invoice();
		try {
			// The invoice connection is opened before add runs because add fills and pushes this
			// same object. The finally below closes it whether add succeeds or throws.
			openQBConnection(context, rhInvoice);
			add(context, rhInvoice);
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhInvoice);
		}
	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info               desc='Adds an Invoice in QuickBooks.'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);
		buf.append("<input name=customername  desc='Customer name this invoice is to be recorded under. "
				+ "Customer must exist in QuickBooks (in Customer list). "
				+ "Either customer or customerid must be specified.'/>");
		buf.append("<input name=customerid  desc='Customer id this invoice is "
				+ "to be recorded under. Customer must exist in QuickBooks (in Customer list). "
				+ "Either customer or customerid must be specified.'/>");
		buf.append("<input name=referencenumber   desc='Reference number.'/>");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		buf.append(getInItemLineInfo());

		buf.append(customFieldInputSpec);
		buf.append(outputColumns);
		buf.append("</rsb:info>");
		return buf.toString();
	}

	private void add(RSBContext context, Invoice rhInvoice)
			throws RSBException {
		CustomerRecord rhCustomer = new CustomerRecord();
		try {
			openQBConnection(context, rhCustomer);
			String customerName = context.getInput("customername");
			String customerId = context.getInput("customerid");

			// Name wins when both are given: the inner test takes customername first and falls
			// back to customerid only otherwise.
			if (check(customerName) || check(customerId)) {
				if (check(customerName)) {
					rhCustomer.getByName(customerName);
					rhInvoice.setCustomerName(customerName);
				} else {
					rhCustomer.setId(customerId);
					rhInvoice.setCustomerId(customerId);
				}

				// The customer record's addresses are handed to inputAddress with a billing or
				// shipping prefix, so when a name is given they come from the record loaded by
				// getByName.
				rhInvoice.setBillingAddress(inputAddress(context, "billing",
						rhCustomer.getBillingAddress()));
				rhInvoice.setShippingAddress(inputAddress(context, "shipping",
						rhCustomer.getShippingAddress()));
				if (!CommonUtils.isEmpty(context.getInput("template")))
					rhInvoice.setTemplate(context.getInput("template"));
				getOtherData(context, rhInvoice);
				getItemData(context, rhInvoice);
				logRequest(context, rhInvoice);
				// When writetofile is empty the invoice is finished, its custom fields are applied
				// and it is pushed. Otherwise none of those three steps runs.
				if (CommonUtils.isEmpty(context.getInput("writetofile"))) {

					rhInvoice.finish();
					updateCustomFields(context, rhInvoice);
					pushInvoice(context, rhInvoice);

				} else {
					// write the full request to a file instead of sending it
					rhInvoice.addOption("FullRequest=True");
					this.writeToFile(context, rhInvoice.toRequestString());
				}
			} else {
				throw new QbException("Customer name or id is missing.");
			}

		} finally {
			closeQBConnection(context, rhCustomer);
		}
	}

	@Override
	protected int getJobType() {
		return 0;
	}

}
