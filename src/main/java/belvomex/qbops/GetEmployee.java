/*
 * Retrieves one employee by ID or by name through pushEmployee, with the connection opened first
 * and closed in finally. logRequest runs before either input is checked. When both inputs are
 * empty a QbException is thrown inside the try, and the catch wraps it again unless notFound
 * accepts it.
 */
package belvomex.qbops;

import TalraVik.EmployeeRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetEmployee extends EmployeeBase implements RSBOperation {
	private String operationName = "getemployee";

	public void exec(RSBContext context) throws RSBException {
		EmployeeRecord query = new EmployeeRecord();
		try {
			openQBConnection(context, query);
			logRequest(context, query);
			// id wins over name: name is consulted only when id is empty.
			if (!CommonUtils.isEmpty(context.getInput("id"))) {
				query.setId(context.getInput("id"));
				pushEmployee(context, query);
			} else if (!CommonUtils.isEmpty(context.getInput("name"))) {
				query.getByName(context.getInput("name"));
				pushEmployee(context, query);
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

	/**
	 * Besides the id and name inputs, outputitem offers entity or earnings with entity as default,
	 * and the field list comes from the outputFields fragment.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                  desc='Gets a single Employee in QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb
				.append("<input name=id      		desc='The Employee ID. Either id or name must be provided.' />");
		sb
				.append("<input name=name    		desc='The Employee name. Either id or name must be provided.' />");
		sb
				.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,earnings'/>");
		sb.append(outputFields);
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
