/*
 * Checks that a QuickBooks connection opens with the given settings, pushing one success row when
 * it does. Common timeout, refusal and authorization failures are turned into readable errors. The
 * connection is closed afterwards in every case, and any close error is ignored so it never
 * replaces the reported outcome.
 */
package belvomex.qbops;

import TalraVik.QbConnection;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class TestQBConnection extends QBBase implements RSBOperation {
	private static String operationName = "testqbconnection";

	/**
	 * An optional conn input overrides the connection string. On failure no row is pushed, and the
	 * exception's message picks the error: timeouts, refused connections and 401 responses get
	 * fixed explanations, and anything else is wrapped unchanged.
	 */
	public void exec(RSBContext rsbContext) throws RSBException {
		QbConnection tc = new QbConnection();

		try {
			String strConn = rsbContext.getInput("conn");

			if (!CommonUtils.isEmpty(strConn))
				tc.setConnectionString(strConn);

			openQBConnection(rsbContext, tc);

			rsbContext.setOutput("success", "true");
			rsbContext.pushItem();
		} catch (Exception e1) {
			// String.valueOf turns a null message into the text "null", so the indexOf checks
			// below never operate on null.
			String message = String.valueOf(e1.getMessage());

			if (message.indexOf("Connection timed out: connect") >= 0
					|| message
							.indexOf("Connection failed: A connection attempt failed"
									+ " because the connected party did not properly respond after a period of time") >= 0) {
				throw new QbException(
						"Could not connect to the remote machine. Please check"
								+ " the specified URL, the firewall configuration, and the remote machine.");
			} else if (message.indexOf("Connection refused: connect") >= 0
					|| message
							.indexOf("Connection failed: No connection could be made because the "
									+ "target machine actively refused it") >= 0) {
				throw new QbException(
						"Could not connect to the Remote Connector. Please make sure the"
								+ " Remote Connector is configured and running, and the connection "
								+ "string is correct.");
			} else if (message.indexOf("401 Authorization Required") >= 0) {
				throw new QbException(
						"Authorization failed. Please specify the correct User "
								+ "and Password.");
			} else {
				throw new QbException(e1);
			}
		} finally {
			try {
				closeQBConnection(rsbContext, tc);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Describes the operation as the inherited connection inputs plus a single success output.
	 */
	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                        desc='Test and verify the QuickBooks connection.'>");
		info.append(namespaceHeader);
		info.append(connectionInputSpec);
		info.append("<output name=success             desc='Whether test success or not.'/>");
		info.append("</rsb:info>");
		return info.toString();
	}
}
