/*
 * Fetches one inventory adjustment by id into the operation's output and describes the operation's
 * inputs and outputs through info(). exec opens the QuickBooks connection on a fresh request,
 * checks the id, logs the request, sets the id and hands the request to pushInventoryAdjustment.
 * The finally block closes the connection on every path, including a failed id check.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.InventoryAdjustmentRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetInventoryAdjustment extends InventoryAdjustmentBase implements
		RSBOperation {

	public void exec(RSBContext ctx) throws RSBException {
		InventoryAdjustmentRequest myInvAdjustRequest = new InventoryAdjustmentRequest();
		try {
			openQBConnection(ctx, myInvAdjustRequest);
			// The connection is already open when this check runs, so a blank id still reaches the
			// close in the finally block.
			if(CommonUtils.isBlank(ctx.getInput("id")))
				throw new QbException("Please enter the ID of the InventoryAdjustment you want to retrieve.");
			logRequest(ctx, myInvAdjustRequest);

			myInvAdjustRequest.setId(ctx.getInput("id"));
			pushInventoryAdjustment(ctx, myInvAdjustRequest);
		}
		catch (Exception e) {
			// A not-found error is swallowed, so an unknown id ends with no output and no error.
			// Every other exception is rethrown wrapped in a new QbException, including the
			// blank-id QbException above unless notFound accepts it.
			if (!notFound(e))
				throw new QbException(e);
		}
		finally {
			closeQBConnection(ctx, myInvAdjustRequest);
		}
	}

	@Override
	public String info() {
		// Builds the descriptor by wrapping this operation's id and outputitem inputs between the
		// shared header, connection inputs and output spec.
		StringBuffer info = new StringBuffer();
		info
				.append("<rsb:info             desc='Gets a single inventory adjustment in QuickBooks by ID.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info
				.append("<input name=id           desc='The id of the inventory adjustment.' required=true/>");
		info
				.append("<input name='outputitem' desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
		info.append(inventoryAdjustmentOutputSpec);
		info.append("</rsb:info>");
		return info.toString();
	}
}
