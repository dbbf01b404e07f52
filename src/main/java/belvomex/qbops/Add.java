/*
 * Adds any QuickBooks object named by the objectname and objecttype inputs, with properties
 * supplied as numbered property, value and type inputs, or sends raw XML. exec stores the context,
 * opens a connection and lets the inherited doAction handle the request first. Only when doAction
 * returns false are properties added, logged and then either sent or written to a file. The
 * connection is closed in a finally block whichever path runs.
 */
package belvomex.qbops;

import TalraVik.ObjectRequest;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class Add extends QBAction implements RSBOperation {

	/**
	 * 0 marks this as an add job.
	 */
	@Override
	protected int getJobType() { return 0; }

	public void exec(RSBContext context) throws RSBException {
		// Sets context, which every later step in this method reads.
		setContext(context);

		ObjectRequest req = new ObjectRequest();
		try {
			openQBConnection(context, req);

			// A true result means the inherited action already handled the request, so nothing
			// more is built or sent.
			if (!super.doAction(req)) {

				addProperties(req);

				logAction(context, req);

				// generate request only?
				if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
					req.send();
					processResponse("Object added successfully.", req);
				} else {
					// FullRequest=True is set before getRequestXml is read, and in this branch the
					// request is written to a file and never sent.
					req.extra("FullRequest=True");
					writeToFile(context, req.getRequestXml());
				}
			}

		} finally {
			// Runs even when send or processResponse throws, so the connection is not left open.
			closeQBConnection(context, req);
		}
	}

	/**
	 * Builds the parameter description from shared connection and write-to-file specs plus the
	 * generic object inputs.
	 */
	public String info() {
		StringBuffer info = new StringBuffer();

		info.append("<rsb:info                          desc='Generic add, applicable to all objects in your Quickbooks account.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append(writeToFileInputSpec);
		info.append("<rsb:input name=objectname    desc='The name of the object being added. It must be exactly as found in the QuickBooks SDK documentation. For instance: Customer, ItemService etc.'/>");
		info.append("<rsb:input name=objecttype    desc='The type of the object being added. List for list items, or Txn for transaction items. Note that the name of the object&apos;s Id property determines the object type: List items have a ListID property, and transaction items have a TxnID property.' Values='List, Txn' def='List'/>");
		info.append("<rsb:input  name=property#         desc='The name of the property to be added.' />");
		info.append("<rsb:input  name=propertyvalue#    desc='The value of the property to be added.' />");
		info.append("<rsb:input  name=propertytype#     desc='The type of the property to update.' values='string,date,datetime,double,integer,boolean,aggregate' default='string'/>");
		info.append("<rsb:input  name=rawxml            desc='The raw xml to send to Quickbooks processor. If the rawxml is set, the other properties will be ignored and the output will be the unparsed response xml. ' />");
		info.append("<rsb:output name=output:*          desc='The output properties.'/>");
		info.append("</rsb:info>");
		return info.toString();
	}
}
