/*
 * Shared base for bill payment operations: it describes their inputs and outputs, copies caller
 * inputs onto a BillPayment, and turns a BillPayment into output records. getData fills the header
 * fields and then calls getAppliedToData, which edits the applied-to lines according to the job
 * type (0 add, 1 update). pushBillPayment logs the response, then emits either one record holding
 * every applied-to line or one record per line, built by pushTransaction and pushApplyTo.
 * logRequest and logResponse append timestamped entries to the file named by the logfile input.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.BillPayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class BillPaymentBase extends QBBase
{
	/**
	 * Output description shared by the bill payment operations. It is built from the address
	 * outputs of getOutputAddrInfo, then each header and applied-to field, then the custom field
	 * outputs. Names ending in '#' are the per-line applied-to values that pushApplyTo sets.
	 */
	public static String outputInfo = getOutputAddrInfo("",  "BillPayment") 
								+	"<output name='amount'                          desc='The amount of the payment received from the Customer.' />"
						+	"<output name='accountspayableid'               desc='A reference to the Accounts Payable account where the money received from this transaction will go.' />"
						+	"<output name='accountspayable'                 desc='A reference to the Accounts Payable account where the money received from this transaction will go.' />"					
						+	"<output name='appliedtoamount#'                desc='The amount to be applied.'/>"
						+	"<output name='appliedtobalanceremaining#'      desc='The balance remaining to be applied.'/>"
						+	"<output name='appliedtocreditappliedamount#'   desc='The credit applied amount to be applied.'/>"
						+	"<output name='appliedtocreditmemoid#'          desc='The credit memo id to be applied.'/>"
						+	"<output name='appliedtodiscountaccountid#'     desc='The discount account id to be applied.'/>"
						+	"<output name='appliedtodiscountaccountname#'   desc='The discount account name to be applied.'/>"
						+	"<output name='appliedtodiscountamount#'        desc='The discount amount to be applied.'/>"
						+	"<output name='appliedtorefid#'                 desc='The ref id to be applied.'/>"
						+	"<output name='appliedtoreferencenumber#'       desc='The ref number to be applied.'/>"
						+	"<output name='appliedtotxndate#'               desc='The txn date to be applied.'/>"
						+	"<output name='appliedtotxntype#'               desc='The txn type to be applied.'/>"
						+	"<output name='bankaccountid'                   desc='A refers to the account from which the funds are being drawn for this bill payment. This property is only applicable to the Check PaymentMethod.' />"
						+	"<output name='bankaccountname'                 desc='A refers to the account from which the funds are being drawn for this bill payment. This property is only applicable to the Check PaymentMethod.' />"
						+	"<output name='creditcardid'                    desc='A refers to the credit card account to which this payment is being charged. This property is only applicable to the CreditCard PaymentMethod' />"
						+	"<output name='creditcardname'                  desc='A refers to the credit card account to which this payment is being charged. This property is only applicable to the CreditCard PaymentMethod' />"
						+	"<output name='istobeprinted'                   desc='Indicates whether or not the transaction is to be printed. If set to true, the \"To Be Printed\" box in the QuickBooks user interface will be checked. This only works for check payment.' />"
						+	"<output name='memo'                            desc='A memo to appear on internal reports.'/>"
						+	"<output name='payeeid'                         desc='A reference to entity from whom merchandise was purchased.' />"
						+	"<output name='payeename'                       desc='A reference to entity from whom merchandise was purchased.' />"
						+	"<output name='paymentmethod'                   desc='Indicates whether the Bill Payment is being made with a check or a credit card.' />"
						+	"<output name='id'                              desc='An Id is an alphanumerical identifier assigned by the server whenever an object is added to QuickBooks. '/>"
						+	"<output name='referencenumber'                 desc='The reference number assigned to a transaction.'/>"
						+	"<output name='date'                            desc='The date of the transaction.'/>"
						+	"<output name='timecreated'                     desc='The time the invoice was created.'/>"
						+	"<output name='timemodified'                    desc='The time the invoice was modified.'/>"
						+ 	customFieldOutputSpec;

	/**
	 * Input description for add and update. Names ending in '#' are the per-line inputs that
	 * getAppliedToData reads by index. appliedto_behavior is listed only for job type 1, the only
	 * job type where getAppliedToData requires it.
	 */
	protected String getInBillPaymentInfo()
	{
		// job type 1 is update; only updates take the appliedto behavior input
		return  "<input name='accountspayableid'          desc='A reference to the Accounts Payable account where the money received from this transaction will go.' />"
				+	"<input name='accountspayable'                 desc='A reference to the Accounts Payable account where the money received from this transaction will go.' />"
				+	"<input name='appliedtorefid#'                 desc='The ref id to be applied. In a ReceivePayment message, each AppliedTo aggregate represents the transaction that this part of the payment is being applied to.' />"
				+	"<input name='appliedtocreditappliedamount#'   desc='The credit applied amount to be applied.' />"
				+	"<input name='appliedtocreditmemoid#'          desc='The credit memo id to be applied.' />"
				+	"<input name='appliedtodiscountaccountid#'     desc='The discount account id to be applied.' />"
				+	"<input name='appliedtodiscountaccountname#'   desc='The discount account name to be applied.' />"
				+	"<input name='appliedtodiscountamount#'        desc='The discount amount to be applied.' />"
				+	"<input name='appliedtoamount#'                desc='The payment amount to be applied.' />"
				+   (((getJobType() == 1))?
				"<input name=appliedto_behavior#  desc='The behavior for the appliedto. This is required for updating appliedto. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" :"")
				+	"<input name='bankaccountid'                    desc='A refers to the account from which the funds are being drawn for this bill payment. This property is only applicable to the Check PaymentMethod.' />"
				+	"<input name='bankaccountname'                  desc='A refers to the account from which the funds are being drawn for this bill payment. This property is only applicable to the Check PaymentMethod.' />"
				+	"<input name='creditcardid'                     desc='A refers to the credit card account to which this payment is being charged. This property is only applicable to the CreditCard PaymentMethod' />"
				+	"<input name='creditcardname'                   desc='A refers to the credit card account to which this payment is being charged. This property is only applicable to the CreditCard PaymentMethod' />"
				+	"<input name='istobeprinted'                    desc='Indicates whether or not the transaction is to be printed. If set to true, the \"To Be Printed\" box in the QuickBooks user interface will be checked.' default='false' />"
				+	"<input name='memo'                             desc='A memo to appear on internal reports.' />"
				+	"<input name='payeeid'                          desc='A reference to entity from whom merchandise was purchased. Either PayeeId or PayeeName is required.' />"	
				+	"<input name='payeename'                        desc='A reference to entity from whom merchandise was purchased. Either PayeeId or PayeeName is required.' />"
				+	"<input name='referencenumber'                  desc='The reference number assigned to a transaction.'/>"				
				+	"<input name='date'                           desc='The date of the transaction. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.' />";
	}

	/**
	 * Applies the indexed appliedto inputs to payment. For job type 1, each input line carries a
	 * behavior. ADD appends a slot. Any other behavior finds the existing line whose ref id equals
	 * appliedtorefid, then either removes it (DELETE) or overwrites the given fields. Throws when
	 * a behavior is missing, a ref id has no match, or the update leaves no lines.
	 */
	protected void getAppliedToData(RSBContext context,BillPayment payment) throws RSBException
	{
		// Update appliedtos (job type 1 is update, 0 is add):
		String[] oldRefIDs = null;
		// The loop runs once per appliedtorefid input, and every other per-line input is read at
		// the same index.
		int applycount = context.getInputCount("appliedtorefid");

		// The ref ids are snapshotted before any change, so the deleteabsentlines pass
		// sees the lines as they came from QuickBooks.
		if(getJobType() == 1)
		{
			oldRefIDs = new String[payment.getAppliedToCount()];

			for(int i = 0; i < payment.getAppliedToCount(); i++)
			{
				oldRefIDs[i] = payment.getAppliedToRefId(i);
			}

		}
		else if(getJobType() == 0)
		{
			// Add starts from an empty list so that the slot appended in the loop lines up with
			// the input index; with two inputs, slots 0 and 1 are filled from inputs 0 and 1.
			payment.clearAppliedTo();
		}

		// addToRefs = refs in only the applyto input list:
		String addToRefs = "";

		for(int i = 0; i < applycount; i++)
		{
			String refID = context.getInput("appliedtorefid", i);
			String toapply = context.getInput("appliedtocreditappliedamount", i);
			String creditmemoid = context.getInput("appliedtocreditmemoid", i);
			String acctid = context.getInput("appliedtodiscountaccountid", i);
			String acctname = context.getInput("appliedtodiscountaccountname", i);
			String discount = context.getInput("appliedtodiscountamount", i);
			String amount = context.getInput("appliedtoamount", i);					
			String behavior = context.getInput("appliedto_behavior", i);


			// candidate is the slot the setters below write to. It starts at i, which is right for
			// job type 0, and job type 1 replaces it.
			int candidate = i;

			if(getJobType() == 1)
			{
				if(CommonUtils.isEmpty(behavior))
				{ 
					throw new QbException("The appliedto_behavior must be specified for Update items.");
				}

				// The comparison ignores case. Any value other than ADD, including an unrecognized
				// word, is handled as a change to an existing line.
				if(!behavior.toUpperCase().equals("ADD")) // update or delete existing item:
				{
					// Ref ids of updated and deleted lines are recorded comma-terminated; 101 then
					// 205 gives '101,205,'. ADD lines are not recorded here. The deleteabsentlines
					// pass keeps only the original lines listed in this string.
					addToRefs += refID + ",";

					// match refID to existing item index:
					int j;

					// Linear search for the first line with the same ref id. A null refID never
					// matches, so it always ends in the not-found error.
					for(j = 0; j < payment.getAppliedToCount(); j++)
					{
						if(refID != null && refID.equals(payment.getAppliedToRefId(j)))
						{
							// candidate represents the existing item to be updated/deleted
							candidate = j;
							break;
						} 
					}

					// j reaches the count only when the loop finished without a break.
					if(j == payment.getAppliedToCount())
					{
						throw new QbException("The appliedto item of refid " + refID + " can not be found.");
					}
				} // for existing lines
				else // ADD it:
				{
					// add a new slot:
					candidate = payment.getAppliedToCount();
					// candidate was read before addAppliedTo, so it is the index of the new slot;
					// with 3 existing lines it is 3.
					payment.addAppliedTo();
				} // for adding lines

				// behavior is known to be non-null here because of the check above. A removed line
				// gets none of the field setters, and the loop moves on to the next input.
				if(behavior.toUpperCase().equals("DELETE"))
				{
					payment.removeAppliedTo(candidate);
					continue;
				}
			} // for updating transaction
			else if(getJobType() == 0)
			{

				// candidate = last slot:
				payment.addAppliedTo();
			}

			// applied normally for add, or updating existing line, or updating new line:
			if(check(refID))
			{
				// Each field is written only when check accepts the input, so on update an omitted
				// field keeps the value the line already had.
				payment.setAppliedToRefId(candidate, refID);
			}

			if(check(toapply))
			{
				payment.setAppliedToCreditAppliedAmount(candidate, toapply);
			}
			if(check(creditmemoid))
			{
				payment.setAppliedToCreditMemoId(candidate, creditmemoid);
			}
			if(check(acctid))
			{
				payment.setAppliedToDiscountAccountId(candidate, acctid);
			}
			if(check(acctname))
			{
				payment.setAppliedToDiscountAccountName(candidate, acctname);
			}
			if(check(discount))
			{
				payment.setAppliedToDiscountAmount(candidate, discount);
			}
			if(check(amount))
			{
				payment.setAppliedToAmount(candidate, amount);
			}
		}

		// Do deleteabsentlines processing if job was an update:
		if(getJobType() == 1)
		{
			// deleteabsentlines is lower-cased and matched as a substring, so either aggregate
			// name anywhere in the value turns the pass on.
			if(!CommonUtils.isEmpty(context.getInput("deleteabsentlines")))
			{
				String behavior = context.getInput("deleteabsentlines").toLowerCase();

				if(behavior.contains("billpaymentchecksappliedto") || behavior.contains("billpaymentcreditcardsappliedto")) // look for and delete missing lines:
				{

					// oldRefIDs holds the ref ids from before any edits. Each one not listed in
					// addToRefs is looked up again, and its first matching line is removed.
					for(int i = 0; i < oldRefIDs.length; i++)
					{
						String refID = oldRefIDs[i];

						// Wrapping both sides in commas makes this a match on whole ids. With
						// addToRefs '101,205,', the text searched is ',101,205,': ref 205 is found
						// and kept, while ref 20 (',20,') is not found, so its line is deleted.
						if(("," + addToRefs).indexOf("," + refID + ",") == -1)
						{

							// search through payment item to identify index to delete:
							for(int j = 0; j < payment.getAppliedToCount(); j++)
							{

								if(refID.equals(payment.getAppliedToRefId(j)))
								{
									payment.removeAppliedTo(j);
									break;
								}
							}
						}
					}
				}
			}

			// This runs after the absent-line pass, so an update is rejected whether DELETE
			// behaviors or that pass emptied the list.
			if(getJobType() == 1 && payment.getAppliedToCount() == 0)
			{
				throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
			}
		}
	}
	
	/**
	 * Copies the header inputs onto payment, then calls getAppliedToData for the lines. paymethod
	 * ignores case: 'check' sets method 0, 'creditcard' sets 1, and any other value leaves the
	 * method as it was. The method must be set before the reference number step, which reads it.
	 */
	protected void getData(RSBContext context,BillPayment payment, String paymethod) throws RSBException
	{
		String acctPayableID = context.getInput("accountspayableid");

		if(check(acctPayableID))
		{
			payment.setAccountsPayableId(acctPayableID);
		}
	
		String acctPayable = context.getInput("accountspayable");

		if(check(acctPayable))
		{
			payment.setAccountsPayableName(acctPayable);
		}
		
		String bankAcctID = context.getInput("bankaccountid");

		if(check(bankAcctID))
		{
			payment.setBankAccountId(bankAcctID);
		}
		
		String bankAcct = context.getInput("bankaccountname");

		if(check(bankAcct))
		{
			payment.setBankAccountName(bankAcct);
		}
		
		String creditcardid = context.getInput("creditcardid");

		if(check(creditcardid))
		{
			payment.setCreditCardId(creditcardid);
		}
		
		String creditcardacct = context.getInput("creditcardname");

		if(check(creditcardacct))
		{
			payment.setCreditCardName(creditcardacct);
		}
		
		String memo = context.getInput("memo");

		if(check(memo))
		{
			payment.setMemo(memo);
		}
		
		String payeeid = context.getInput("payeeid");

		if(check(payeeid))
		{
			payment.setPayeeId(payeeid);
		}
		
		String payeename = context.getInput("payeename");

		if(check(payeename))
		{
			payment.setPayeeName(payeename);
		}
		
		if(check(paymethod))
		{
			if(paymethod.toLowerCase().equals("check"))				
			{
				payment.setPaymentMethod(0);
			} else if(paymethod.toLowerCase().equals("creditcard"))
			{
				payment.setPaymentMethod(1);
			}			
		}	
		
		String referenceNumber = context.getInput("referencenumber");		
		String istb = context.getInput("istobeprinted");
		
		// For a check payment, a reference number together with istobeprinted true is rejected.
		// For example, referencenumber 1001 with istobeprinted 'true' throws, while 1001 with
		// 'false' is accepted.
		if(payment.getPaymentMethod() == 0 && CommonUtils.toBoolean(istb, false) && !CommonUtils.isEmpty(referenceNumber))
		{
			throw new QbException("Can not specify the referencenumber and set the istobeprinted to true for check payment at same time.");
		}
		
		// When a reference number is given, the to-be-printed flag is not set at all. Otherwise a
		// check payment's is set from istobeprinted, defaulting to false.
		if(!CommonUtils.isEmpty(referenceNumber))
		{
			payment.setReferenceNumber(referenceNumber);
		}
		else if(payment.getPaymentMethod() == 0)
		{
			payment.setToBePrinted(CommonUtils.toBoolean(istb, false));
		}
		
		String date = context.getInput("date");

		if(check(date))
		{
			payment.setTxnDate(normalizeDate(date));
		}
		
		// Header fields are already set on payment when the line edits run, so they remain even if
		// getAppliedToData throws.
		getAppliedToData(context, payment);
	}
	
	/**
	 * Same as the four-argument form, with an empty rows@next value.
	 */
	protected void pushBillPayment(RSBContext context,BillPayment payment, String paymethod) throws RSBException
	{
		pushBillPayment(context, payment, paymethod, "");
	}
	
	/**
	 * Logs the response, then emits output. When outputitem is exactly 'applyto' (case-sensitive),
	 * each applied-to line becomes its own record repeating the transaction fields, so a payment
	 * with no lines pushes no record. Otherwise a single record carries the transaction fields and
	 * the '#' line outputs. rowsNext goes into rows@next on every pushed record.
	 */
	protected void pushBillPayment(RSBContext context,BillPayment payment, String paymethod, String rowsNext) throws RSBException
	{
		logResponse(context, payment);
    	initialized = true;
    	
    	// Allow output by item:
  		String output = 	   context.getInput("outputitem");
    	
   		if(!CommonUtils.isEmpty(output) && output.equals("applyto"))
    	{
    		// push each applyto as it's own record:
    		pushApplyTo(context, payment, true, rowsNext); // pushing multiple records here    		
		
    	}
    	else // default is 1 records with applyto aggregates
    	{
	    	// push transaction
	    	pushTransaction(context,payment);
	    	// output applied to: 
	    	pushApplyTo(context, payment, false, rowsNext); // sets the appliedto outputs without pushing records
	    	context.setOutput("rows@next", rowsNext);    	
			context.pushItem(); 
    	}    
	}

		
	/**
	 * paymentmethod is set only for methods 0 (Check) and 1 (CreditCard). date, timecreated and
	 * timemodified are set only when non-empty. Custom fields come from the response XML.
	 */
	private void pushTransaction(RSBContext context,BillPayment payment) throws RSBException
	{
		context.setOutput("id", payment.getId());
		context.setOutput("referencenumber", payment.getReferenceNumber());
		outputAddress(context,"",payment.getAddress());	
		context.setOutput("amount", payment.getAmount());
		context.setOutput("accountspayableid", payment.getAccountsPayableId());
		context.setOutput("accountspayable", payment.getAccountsPayableName());
		context.setOutput("bankaccountid", payment.getBankAccountId());
		context.setOutput("bankaccountname", payment.getBankAccountName());
		context.setOutput("creditcardid", payment.getCreditCardId());
		context.setOutput("creditcardname", payment.getCreditCardName());
		context.setOutput("istobeprinted", payment.isToBePrinted() == true ? "true" : "false");
		context.setOutput("memo", payment.getMemo());
		context.setOutput("payeeid", payment.getPayeeId());
		context.setOutput("payeename", payment.getPayeeName());
		if ( payment.getPaymentMethod() == 0 )
		{
			context.setOutput("paymentmethod", "Check");
		} else if (payment.getPaymentMethod() == 1 )
		{
			context.setOutput("paymentmethod", "CreditCard");
		}
		if(!CommonUtils.isEmpty(payment.getTxnDate()))
		{
			context.setOutput("date", payment.getTxnDate());    	
		}
		
		if(!CommonUtils.isEmpty(payment.getValue("TimeCreated")))
		{
			context.setOutput("timecreated", payment.getValue("TimeCreated")); 
		}
		
		if(!CommonUtils.isEmpty(payment.getValue("TimeModified")))
		{
			context.setOutput("timemodified", payment.getValue("TimeModified")); 
		}
		
		parseCustomField(context, payment.getResponseXml());	
	}
	
	/**
	 * Sets the '#' outputs for each applied-to line in order, and skips appliedtotxndate# for
	 * lines without a date. With isset true, the transaction outputs and rows@next are added and a
	 * record is pushed after each line. With false nothing is pushed, and the caller pushes the
	 * record.
	 */
	private void pushApplyTo(RSBContext context,BillPayment payment, boolean isset, String rowsnext) throws RSBException
	{		
		int transcount = payment.getAppliedToCount();
		
		for(int index = 0; index < transcount; index++)
		{
			context.setOutput("appliedtoamount#", payment.getAppliedToAmount(index));
			context.setOutput("appliedtobalanceremaining#", payment.getAppliedToBalanceRemaining(index));
			context.setOutput("appliedtocreditappliedamount#", payment.getAppliedToCreditAppliedAmount(index));
			context.setOutput("appliedtocreditmemoid#", payment.getAppliedToCreditMemoId(index));
			context.setOutput("appliedtodiscountaccountid#", payment.getAppliedToDiscountAccountId(index));
			context.setOutput("appliedtodiscountaccountname#", payment.getAppliedToDiscountAccountName(index));
			context.setOutput("appliedtodiscountamount#", payment.getAppliedToDiscountAmount(index));
			context.setOutput("appliedtorefid#", payment.getAppliedToRefId(index));
			context.setOutput("appliedtoreferencenumber#", payment.getAppliedToReferenceNumber(index));
			if(!CommonUtils.isEmpty(payment.getAppliedToTxnDate(index)))
			{
				context.setOutput("appliedtotxndate#", payment.getAppliedToTxnDate(index));	
			}
			context.setOutput("appliedtotxntype#", payment.getAppliedToTxnType(index));
			
			if(isset)
			{
				pushTransaction(context, payment);
				context.setOutput("rows@next", rowsnext);  
				context.pushItem();
			}
		}

	}	
	
	/**
	 * Copies the indexed customfield_name and customfield_value inputs onto payment. Pairs with a
	 * blank name are skipped, and a missing value becomes an empty string.
	 */
	protected void updateCustomFields(RSBContext context,BillPayment payment) throws RSBException
	{
		int count = context.getInputCount("customfield_name");
		boolean pushUpdate = false;

		if(count > 0)
		{
			payment.setId(payment.getId());
		} // must populate ID on updates

		for (int i = 0; i < count; i++)
		{
			String name = context.getInput("customfield_name", i);
			if (!CommonUtils.isEmpty(name))
			{
				String value = context.getInput("customfield_value", i);
				payment.setCustomField(name, value != null ? value : "");
				pushUpdate = true; 
			}
		}

		if (pushUpdate)
			payment.setId(payment.getId());
	}
	
	/**
	 * Writes only when a logfile input is given. Each entry is CRLF, timestamp, tab, verbosity
	 * (default '2'), tab, then the request XML labelled by job type; other job types log only the
	 * class name.
	 */
	protected void logRequest(RSBContext context, BillPayment bpr) throws RSBException
	{
		String logFile = context.getInput("logfile");
		if (!CommonUtils.isEmpty(logFile))
		{
			String logVerbosity = context.getInput("verbosity");
			if (CommonUtils.isEmpty(logVerbosity)) logVerbosity = "2";

			String timestamp = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String entry =  "\r\n" + timestamp + "\t" + 
			logVerbosity + "\t";

			if(getJobType() == 1)
			{
				entry += "Update request:\r\n" +
				bpr.getRequestXml() + "\r\n";
			}
			else if(getJobType() == 0)
			{
				entry += "Add request:\r\n" +
				bpr.getRequestXml() + "\r\n";
			}
			else
			{
				entry += CommonUtils.getClassName(this) + " request sent\r\n";
			}		

			CommonUtils.appendToLog(context, entry, logFile);
		}
	}
	
	/**
	 * Uses the same entry layout as logRequest, labelled Response and holding the response XML.
	 */
	protected void logResponse(RSBContext context, BillPayment bpr) throws RSBException
	{
		String logFile = context.getInput("logfile");
		if (!CommonUtils.isEmpty(logFile))
		{
			String logVerbosity = context.getInput("verbosity");
			if (CommonUtils.isEmpty(logVerbosity)) logVerbosity = "2";

			String timestamp = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			String entry =  "\r\n" + timestamp + "\t" + 
			logVerbosity + "\tResponse:\r\n" +
			bpr.getResponseXml() + "\r\n";

			CommonUtils.appendToLog(context, entry, logFile);
		}
	}
}
