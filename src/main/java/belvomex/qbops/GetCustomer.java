/*
 * Retrieves one customer either by ID or by name and emits it via pushCustomer, opening the
 * connection first and closing it in finally. Unlike the ID-only lookups, logRequest runs before
 * the inputs are checked, so a request with neither input is still logged. Errors other than
 * not-found are wrapped in a QbException, including the one raised here when both inputs are
 * empty.
 */
package belvomex.qbops;

import TalraVik.CustomerRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetCustomer extends CustomerBase implements RSBOperation {
	private String operationName = "getcustomer";

	public void exec(RSBContext context) throws RSBException {
		CustomerRecord query = new CustomerRecord();
		try {
			openQBConnection(context, query);
			logRequest(context, query);
			// id is checked first, so when both id and name are given the name is ignored.
			if (!CommonUtils.isEmpty(context.getInput("id"))) {
				query.setId(context.getInput("id"));
				pushCustomer(context, query);
			} else if (!CommonUtils.isEmpty(context.getInput("name"))) {
				// The name path loads through getByName on the query itself, with no setId call.
				query.getByName(context.getInput("name"));
				pushCustomer(context, query);
			} else {
				throw new QbException("Either id or name must be provided.");
			}
		} catch (Exception e) {
			if (notFound(e))
				return;
			else
				throw new QbException(e);
		} finally {
			closeQBConnection(context, query);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                  desc='Gets a single Customer in QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name='id'      		  desc='The customer ID. Either id or name must be provided.' />");
		sb.append("<input name='name'    		  desc='The customer name. Either id or name must be provided.' />");
		sb.append("<input name='includejobs'  desc='Whether or not to include jobs among the results.' values='TRUE, FALSE' Default='FALSE' />");
		sb.append("<input name='outputitem'   desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,shipto'/>");
		sb.append(outputColumns);
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
