/*
 * Deletes one bill payment through a BillPayment connection for the RSB host. info() advertises a
 * required id input plus id and success outputs, after the inherited namespace header and
 * connection inputs. exec() opens the connection, sets request mode 1, rejects a blank id, then
 * logs and runs the delete. It then pushes one item holding the echoed id and success, and the
 * connection is closed on every path.
 */
package belvomex.qbops;

import TalraVik.BillPayment;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single BillPayment from QuickBooks. 
 * Not supported when using QuickBooks Online Edition.

 */
public class DeleteBillPaymentCreditCard  extends BillPaymentBase  implements RSBOperation{

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                  desc='Deletes a single BillPayment from QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='BillPayment ID. BillPayment must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted BillPayment.' />");
		sb.append("<output name=success        desc='Boolean indicating that the BillPayment has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		BillPayment connection = new BillPayment();
		try {
				openQBConnection(ctx, connection);
				connection.setRequestMode(1);
				if(CommonUtils.isNullOrEmpty(ctx.getInput("id")))
					throw new QbException("Please enter the ID of the BillPayment you want to delete.");
				connection.setId(ctx.getInput("id"));
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} catch (Exception qbex) {
			// Any exception from the try block, including the blank-id error, is rewrapped in a
			// new QbException, and the finally block still closes the connection afterwards.
			throw new QbException(qbex);
		}
		finally
		{
			closeQBConnection(ctx, connection);
		}

	}

}
