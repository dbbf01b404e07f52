/*
 * Fetches a single deposit by ID and emits it through pushDeposit, and info publishes the
 * operation's inputs and outputs. The id is validated only after the connection opens, and finally
 * closes it on every path. No catch is present, so the missing-id QbException and any lookup
 * failure reach the caller as thrown, without notFound filtering.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.DepositRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetDeposit extends DepositBase implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		DepositRequest query = new DepositRequest();
		try {
			openQBConnection(context, query);
			String id = context.getInput("id");
			// Both null and "" are rejected; an id of only whitespace passes through to setId.
			if (id == null || id.equals(""))
				throw new QbException("Please enter the ID of the Deposit you want to retrieve.");
			else
				logRequest(context, query);
			// setId follows logRequest, so the logged query has no id yet.
			query.setId(id);
			pushDeposit(context, query);
		} finally {
			closeQBConnection(context, query);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info              desc='Searches Deposit in QuickBooks by id.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id      		desc='The Deposit ID.'  req='true' />");
		// The outputitem choices are transaction and lineitem; the per-line outputs below share
		// the item prefix and carry # because each repeats by line index.
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
		// The shared transaction fields come first, then the deposit-specific line fields, one per
		// append.
		sb.append(transactionOutputInfo);
		// itemcount reports how many deposit lines carry the # fields that follow.
		sb.append("<output name=itemcount                     desc='The count of line items.'/>");
		sb.append("<output name=itemaccount#                  desc='A reference to the account funds are being deposited to.'/>");
		sb.append("<output name=itemaccountid#                desc='A reference to the account funds are being deposited to.'/>");
		sb.append("<output name=itemamount#                   desc='The total amount of this deposit line item. This should be a positive number.'/>");
		sb.append("<output name=itemchecknumber#              desc='The check number for this deposit line item.'/>");
		sb.append("<output name=itemclass#                    desc='Specifies the class of the deposit line item.'/>");
		sb.append("<output name=itemclassid#                  desc='Specifies the class of the deposit line item.'/>");
		sb.append("<output name=itementityname#               desc='An entity name for this deposit line item.'/>");
		sb.append("<output name=itementityid#                 desc='An entity name for this deposit line item.'/>");
		sb.append("<output name=itemmemo#                     desc='A memo for this deposit line.'/>");
		// Each line lists two payment references, the payment transaction id and its line id,
		// alongside refid and txntype for the linked transaction.
		sb.append("<output name=itempaymentid#                desc='The PaymentTxnId for this deposit line item.'/>");
		sb.append("<output name=itempaymentlineid#            desc='The PaymentTxnLineId for this deposit line item.'/>");
		sb.append("<output name=itempaymentmethod#            desc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".'/>");
		sb.append("<output name=itempaymentmethodid#          desc='The payment method (funding source) for this deposit line item.'/>");
		sb.append("<output name=itemlineid#                   desc='The line id of the item. This lineId can be used to update this item.'/>");
		sb.append("<output name=itemrefid#                    desc='Identification number of the transaction associated with this deposit line.'/>");
		sb.append("<output name=itemtxntype#                  desc='Type of a linked transaction.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
