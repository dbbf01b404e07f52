/*
 * Adds a statement charge. exec opens one connection on the StatementCharge. add checks that a
 * customer (name or id) and an item (name or id) are given, then fills the charge with getData,
 * logs it, and sends it or writes the full request to a file. Unlike the other customer-based adds
 * in these files, no CustomerRecord is opened; any customer or item details come only through
 * getData.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.StatementCharge;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddStatementCharge extends StatementChargeBase implements
		RSBOperation {
	private static String operationName = "addstatementcharge";

	public void exec(RSBContext context) throws RSBException {

		StatementCharge rhRequest = new StatementCharge();
		try {
			openQBConnection(context, rhRequest);

			add(context, rhRequest);
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			this.closeQBConnection(context, rhRequest);
		}
	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                   desc='Adds a StatementCharge in QuickBooks.'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);
		buf.append(InStatementChargeInfo());

		buf.append(customFieldInputSpec);
		buf.append(statementChargeOutputInfo);

		buf.append("</rsb:info>");
		return buf.toString();
	}

	private void add(RSBContext context, StatementCharge rhRequest)
			throws RSBException {
		try {
			String customerName = context.getInput("customername");
			String customerId = context.getInput("customerid");
			String itemName = context.getInput("itemname");
			String itemId = context.getInput("itemid");

			// The customer is checked before the item, so when both are missing the reported
			// message is about the customer.
			if (check(customerName) || check(customerId)) {
				if (check(itemName) || check(itemId)) {
					getData(context, rhRequest);
					logRequest(context, rhRequest);
					if (CommonUtils.isEmpty(context.getInput("writetofile"))) {

						rhRequest.finish();
						updateCustomFields(context, rhRequest);
						pushStatementCharge(context, rhRequest);

					} else {
						// write the full request to a file instead of sending it
						rhRequest.addOption("FullRequest=True");
						this.writeToFile(context, rhRequest.toRequestString());
					}
				} else {
					throw new QbException("Item name or id is missing.");
				}
			} else {
				throw new QbException("Customer name or id is missing.");
			}

		} catch (Exception e) {
			// The missing-customer and missing-item QbExceptions thrown above are also caught here
			// and rewrapped in a new QbException.
			throw new QbException(e);
		}

	}

	@Override
	protected int getJobType() {
		return 0;
	}

}
