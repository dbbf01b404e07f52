/*
 * Deletes one item receipt by id through an ItemReceipt connection and describes that operation to
 * the RSB host. exec() opens the connection, reads the id once and rejects it when null or empty.
 * It then logs and executes the delete and pushes one item with the id and success set to true.
 * info() returns the descriptor built on the inherited namespaceHeader and connectionInputs.
 */
package belvomex.qbops;

import TalraVik.ItemReceipt;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Deletes a single ItemReceipt from QuickBooks. 

 */
public class DeleteItemReceipt  extends ItemReceiptBase  implements RSBOperation{

	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info                   desc='Deletes a single ItemReceipt from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id              desc='ItemReceipt ID. ItemReceipt must exist in QuickBooks.' required=true/>");
		sb.append("<output name=id             desc='ID of the deleted ItemReceipt.' />");
		sb.append("<output name=success        desc='Boolean indicating that the ItemReceipt has been successfully deleted from QuickBooks.'/>");		

		sb.append("</rsb:info>");
		return sb.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		ItemReceipt connection = new ItemReceipt();
		try {
				openQBConnection(ctx, connection);
				String itemReceiptId = ctx.getInput("id");
				if(itemReceiptId == null || itemReceiptId.equals(""))
					throw new QbException("Please enter the ID of the ItemReceipt you want to delete.");
				connection.setId(itemReceiptId);
				logRequest(ctx, connection);
				connection.executeDelete();
				ctx.setOutput("id", ctx.getInput("id"));
				ctx.setOutput("success", "true");
				ctx.pushItem();

		} finally {
			// Closes the connection after success or failure; exceptions pass through unwrapped
			// because there is no catch.
			closeQBConnection(ctx, connection);
		}

	}
}
