/*
 * Updates a bill payment by check, identified by id. exec passes the qbxmlversion input and 6.0 to
 * ensureQbXmlVer, sets payment method 0, opens the connection and requires a non-blank id. It then
 * copies the inputs with getData in "check" mode, logs, updates, writes custom fields, and pushes
 * the result with a success message. Exceptions are rewrapped in QbException, and the connection
 * is closed in finally.
 */
package belvomex.qbops;

import TalraVik.BillPayment;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateBillPaymentCheck extends BillPaymentBase implements RSBOperation {
	public String info(){
		StringBuffer info = new StringBuffer();	
		info.append("<rsb:info                   desc='Updates a BillPayment in QuickBooks. Not supported when using QuickBooks Online Edition.'>");
		info.append(namespaceHeader);
		info.append(connectionInputSpec + logInputSpec );
		info.append("<input name=qbxmlversion    desc='The version of QBXML used. It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 6.0.'  def='6.0' />");
		info.append("<input name='id'      \t\t desc='The BillPayment ID.' required='true' />");
		// deleteabsentlines here accepts the applied-to collections for check and credit-card
		// payments.
		info.append("<input name=deleteabsentlines     desc='A comma separated list of line item or other 1-n collections that individual line items should be deleted from if they are absent in the update. Valid entries include: BillPaymentChecksAppliedTo, BillPaymentCreditCardsAppliedTo.' />");
		info.append("<input name='outputitem'           desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
		info.append(getInBillPaymentInfo());
		info.append(customFieldInputSpec);
		info.append(outputInfo);
		info.append("</rsb:info>");
		return info.toString();
	}

	public void exec(RSBContext ctx) throws RSBException {
		
		BillPayment billPayment = new BillPayment();
		try{
			String qbXMLVersion = ctx.getInput("qbxmlversion");
			ensureQbXmlVer(qbXMLVersion, 6.0);
			// The payment method is set before the connection opens and before getData runs.
			billPayment.setPaymentMethod(0);
			openQBConnection(ctx, billPayment);
			
			String id = ctx.getInput("id");
			if (CommonUtils.isBlank(id)){
				throw new QbException("Please enter the ID of the BillPayment you want to update.");
			}
			billPayment.setRefId(id);
			
			// The "check" argument tells getData which payment form the inputs describe.
			getData(ctx, billPayment, "check");
			logRequest(ctx, billPayment);
			billPayment.update();
			// Custom fields are written only after update returns, so a failure there follows an
			// update that was already sent.
			updateCustomFields(ctx, billPayment);
			pushBillPayment(ctx, billPayment, "Update BillPayment Success.");

		}
		catch (Exception ex){
			throw new QbException(ex);
		}finally{
			closeQBConnection(ctx, billPayment);
		}
		
	}

	@Override
	protected int getJobType() {
		// 1 is the update job type.
		return 1;
	}

}
