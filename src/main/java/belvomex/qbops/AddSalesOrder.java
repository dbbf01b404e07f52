/*
 * Adds a sales order. exec opens a connection on a new SalesOrder, and add opens a second one on a
 * CustomerRecord. add rejects requests with neither customername nor customerid, resolves the
 * customer, and copies its billing and shipping addresses through inputAddress. It then fills
 * header and line data and either pushes the order or writes the full request to a file. Both
 * methods rethrow failures as QbException, and each finally closes the connection it opened.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CustomerRecord;
import TalraVik.QbException;
import TalraVik.SalesOrder;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddSalesOrder extends SalesOrderBase implements RSBOperation {

	private static String operationName = "addsalesorder";

	public void exec(RSBContext context) throws RSBException {
		SalesOrder rhItem = new SalesOrder();
		try {
			openQBConnection(context, rhItem);
			add(context, rhItem);
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhItem);
		}

	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info               desc='Adds a Sales Order in QuickBooks. " 
				+ "Not supported when using QuickBooks Online Edition." + "'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);
		buf.append("<input name=customername  desc='Customer name this Sales Order is to be recorded under. "
				+ "Customer must exist in QuickBooks (in Customer list).' />");
		buf.append("<input name=customerid  desc='Customer id this Sales Order is "
				+ "to be recorded under. Customer must exist in QuickBooks (in Customer list).'/>");
		buf.append("<input name=referencenumber   desc='Reference number.'/>");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");

		buf.append(getInSalesOrderInfo());

		buf.append(customFieldInputSpec);
		buf.append(outputColumns);
		buf.append("</rsb:info>");
		return buf.toString();
	}

	private void add(RSBContext context, SalesOrder rhOrder)
			throws RSBException {
		CustomerRecord rhCustomer = new CustomerRecord();
		try {
			// The customer connection is opened before validation, so the missing-customer error
			// is still followed by the finally that closes it.
			openQBConnection(context, rhCustomer);
			String customerName = context.getInput("customername");
			String customerId = context.getInput("customerid");
			if (CommonUtils.isEmpty(customerName)
					&& CommonUtils.isEmpty(customerId)) {
				throw new QbException("Customer name or id is missing.");
			}
			// customername wins when both are supplied; customerid is used only when the name is
			// empty.
			if (!CommonUtils.isEmpty(customerName)) {
				rhCustomer.getByName(customerName);
				rhOrder.setCustomerName(customerName);
			} else {
				rhCustomer.setId(customerId);
				rhOrder.setCustomerId(customerId);
			}

			// Addresses from the customer record go to inputAddress under the billing and shipping
			// prefixes.
			rhOrder.setBillingAddress(inputAddress(context, "billing",
					rhCustomer.getBillingAddress()));
			rhOrder.setShippingAddress(inputAddress(context, "shipping",
					rhCustomer.getShippingAddress()));
			getOtherData(context, rhOrder);
			getItemData(context, rhOrder);
			logRequest(context, rhOrder);

			// Only the send path finishes the order and updates custom fields; the file path
			// writes the request as it was built.
			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				rhOrder.finish();
				updateCustomFields(context, rhOrder);
				pushSalesOrder(context, rhOrder);
			} else {
				// write the full request to a file instead of sending it
				rhOrder.addOption("FullRequest=True");
				this.writeToFile(context, rhOrder.toRequestString());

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
