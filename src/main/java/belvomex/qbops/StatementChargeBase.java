/*
 * Shared base for statement-charge operations. It holds descriptor text, copies request inputs
 * onto a StatementCharge, applies custom fields, turns a loaded charge into one output row, and
 * appends request and response logs. Inputs reach the entity through getData and
 * updateCustomFields. Results go out through pushStatementCharge, which calls pushEntity, and
 * pushEntity logs the response before setting any output. Both log methods write only when a
 * logfile input is present, and the request log's wording depends on the inherited getJobType().
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.StatementCharge;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class StatementChargeBase extends QBBase {
	/**
	 * Static output descriptor describing the values pushEntity sets, with the inherited
	 * custom-field declarations appended.
	 */
	public static String statementChargeOutputInfo = ""
		+ "<output name=id                          desc='The unique identifier for this statement charge.'/>"
		+ "<output name=txnnumber                   desc='The transaction number.'/>"
		+ "<output name=referencenumber             desc='The transaction reference number.'/>"
		+ "<output name=customername                desc='The name of the customer on the statement charge.'/>"
		+ "<output name=customerid                  desc='The id of the customer on the statement charge.'/>"
		+ "<output name=date                        desc='The date of the transaction.'/>"
		+ "<output name=itemname                    desc='The item name.'/>"
		+ "<output name=itemid                      desc='The item identifier.'/>"
		+ "<output name=quantity                    desc='Quantity in stock for this inventory item.'/>"
		+ "<output name=unitofmeasure               desc='Unit of measure describing the Quantity.'/>"
		+ "<output name=rate                        desc='The unit rate charged for this item.'/>"
		+ "<output name=amount                      desc='Total amount for this item.'/>"
		+ "<output name=balance                     desc='The unpaid amount for this statement charge.'/>"
		+ "<output name=description                 desc='A textual description for the statement charge.'/>"
		+ "<output name=accountsreceivable          desc='A reference to the Accounts Receivable account "
		+ "where the money received from this transaction will go.'/>"
		+ "<output name=accountsreceivableid        desc='A reference to the Accounts Receivable account "
		+ "where the money received from this transaction will go.'/>"
		+ "<output name=class                       desc='A reference to the class of transaction.'/>"
		+ "<output name=classid                     desc='A reference to the class of transaction.'/>"
		+ "<output name=billeddate                  desc='Date when the customer was billed.'/>"
		+ "<output name=duedate                     desc='Date when the payment is due.'/>"
		+ "<output name=ispaid                      desc='Indicates whether this statement charge "
		+ "has been paid.'/>"
		+ "<output name=timecreated                 desc='The time the statement charge was created.'/>"
		+ "<output name=timemodified                desc='The time the statement charge was modified.'/>"
		+ customFieldOutputSpec;
	
	/**
	 * Input descriptor for the writable fields; its names match the inputs getData reads. id,
	 * txnnumber, balance, ispaid and the timestamps appear only as outputs.
	 */
	protected String InStatementChargeInfo() {
		String rtn = ""
			+ "<input name=referencenumber             desc='The transaction reference number.'/>"
			+ "<input name=customername                desc='The name of the customer on the "
			+ "statement charge.'/>"
			+ "<input name=customerid                  desc='The id of the customer on the "
			+ "statement charge.'/>"
			+ "<input name=date                        desc='The date of the transaction.'/>"
			+ "<input name=itemname                    desc='The item name.'/>"
			+ "<input name=itemid                      desc='The item identifier.'/>"
			+ "<input name=quantity                    desc='Quantity in stock for this inventory item.'/>"
			+ "<input name=unitofmeasure               desc='Unit of measure describing the Quantity.'/>"
			+ "<input name=rate                        desc='The unit rate charged for this item.'/>"
			+ "<input name=amount                      desc='Total amount for this item.'/>"
			+ "<input name=description                 desc='A textual description for the statement charge.'/>"
			+ "<input name=accountsreceivable          desc='A reference to the Accounts Receivable account "
			+ "where the money received from this transaction will go.'/>"
			+ "<input name=accountsreceivableid        desc='A reference to the Accounts Receivable account "
			+ "where the money received from this transaction will go.'/>"
			+ "<input name=class                       desc='A reference to the class of transaction.'/>"
			+ "<input name=classid                     desc='A reference to the class of transaction.'/>"
			+ "<input name=billeddate                  desc='Date when the customer was billed.'/>"
			+ "<input name=duedate                     desc='Date when the payment is due.'/>";
 		return rtn;		
	}
	
	/**
	 * Copies each input that is present onto the entity. A null input leaves that field alone,
	 * while an empty string is passed through to its setter. Any failure is wrapped in a
	 * QbException.
	 */
	protected void getData(RSBContext rsbContext, StatementCharge eStatementCharge) throws RSBException  {
		try {
			if (rsbContext.getInput("referencenumber") != null)
				eStatementCharge.setReferenceNumber(rsbContext
					.getInput("referencenumber"));
			
			if (rsbContext.getInput("customername") != null)
				eStatementCharge.setCustomerName(rsbContext
					.getInput("customername"));
			
			if (rsbContext.getInput("customerid") != null)
				eStatementCharge.setCustomerId(rsbContext
					.getInput("customerid"));
			
			if (rsbContext.getInput("date") != null)
				eStatementCharge.setTxnDate(rsbContext
					.getInput("date"));
			
			if (rsbContext.getInput("itemname") != null)
				eStatementCharge.setItemName(rsbContext
					.getInput("itemname"));
			
			if (rsbContext.getInput("itemid") != null)
				eStatementCharge.setItemId(rsbContext
					.getInput("itemid"));
			
			if (rsbContext.getInput("quantity") != null)
				eStatementCharge.setQuantity(rsbContext
					.getInput("quantity"));
			
			if (rsbContext.getInput("customerid") != null)
				eStatementCharge.setCustomerId(rsbContext
					.getInput("customerid"));
			
			// Unit of measure is applied as a UnitOfMeasure= config setting rather than through a
			// property setter.
			if (rsbContext.getInput("unitofmeasure") != null)
				eStatementCharge.config("UnitOfMeasure=" 
					+ rsbContext.getInput("unitofmeasure"));
			
			if (rsbContext.getInput("rate") != null)
				eStatementCharge.setRate(rsbContext
					.getInput("rate"));
			
			if (rsbContext.getInput("amount") != null) {
				int i;
				String strParam = rsbContext.getInput("amount");
				// Pad the amount to two decimal places.
				i = strParam.lastIndexOf(".");
				if (strParam.lastIndexOf(",") > i)
					i = strParam.lastIndexOf(",");
				if (i == -1)
					strParam += ".00";
				else if (i == (strParam.length() - 1))
					strParam += "00";
				else if (i == (strParam.length() - 2))
					strParam += "0";
	
				eStatementCharge.setAmount(strParam);
			}
			
			if (rsbContext.getInput("description") != null)
				eStatementCharge.setDescription(rsbContext
					.getInput("description"));
			
			if (rsbContext.getInput("accountsreceivable") != null)
				eStatementCharge.setAccountsReceivableName(rsbContext
					.getInput("accountsreceivable"));
			
			if (rsbContext.getInput("accountsreceivableid") != null)
				eStatementCharge.setAccountsReceivableId(rsbContext
					.getInput("accountsreceivableid"));
			
			if (rsbContext.getInput("class") != null)
				eStatementCharge.setClassName(rsbContext
					.getInput("class"));
			
			if (rsbContext.getInput("classid") != null)
				eStatementCharge.setClassId(rsbContext
					.getInput("classid"));
			
			if (rsbContext.getInput("billeddate") != null)
				eStatementCharge.setBilledDate(rsbContext
					.getInput("billeddate"));
			
			if (rsbContext.getInput("duedate") != null)
				eStatementCharge.setDueDate(rsbContext
					.getInput("duedate"));
			
		} catch (Exception e) {
			throw new QbException(e);
		}

	}
	
	/**
	 * Pairs customfield_name and customfield_value inputs by index. Entries with an empty name are
	 * skipped, and a missing value is sent as an empty string, so names A and blank with values 1
	 * and 2 set only A=1. When any names are supplied, the entity's id is reassigned to itself
	 * before the loop, and again afterwards if at least one field was set.
	 */
	protected void updateCustomFields(RSBContext rsbContext,
			StatementCharge eStatementCharge) throws RSBException {
		int count = rsbContext.getInputCount("customfield_name");
		boolean isModified = false;

		if (count > 0)
			eStatementCharge.setId(eStatementCharge.getId());

		for (int x = 0; x < count; ++x) {
			String strName = rsbContext.getInput("customfield_name", x);

			if (!CommonUtils.isEmpty(strName)) {
				isModified = true;

				String strValue = rsbContext.getInput("customfield_value", x);

				if (strValue == null)
					strValue = "";

				eStatementCharge.setCustomField(strName, strValue);
			}
		}

		if (isModified)
			eStatementCharge.setId(eStatementCharge.getId());
	}
	
	/**
	 * Pushes a row with an empty rows@next, meaning no continuation token.
	 */
	protected void pushStatementCharge(RSBContext rsbContext, StatementCharge eStatementCharge)
			throws RSBException {
		pushStatementCharge(rsbContext, eStatementCharge, "");
	}

	/**
	 * Emits one output row. pushEntity fills in the values, rows@next is added, and pushItem emits
	 * them. Any exception is wrapped in a QbException.
	 */
	protected void pushStatementCharge(RSBContext rsbContext, StatementCharge eStatementCharge,
			String rowsNext) throws RSBException {
		try {
			rsbContext.getInput("outputitem");

			pushEntity(rsbContext, eStatementCharge);
			rsbContext.setOutput("rows@next", rowsNext);
			rsbContext.pushItem();

		} catch (Exception e) {
			throw new QbException(e);
		}

	}
	
	/**
	 * Returns the text between the first <tag> and the first </tag> in xml, passed through
	 * CommonUtils.xmlDecode. When the closing tag does not come after the end of the opening tag,
	 * the content stays empty before decoding.
	 */
	private String getXMLContents(String xml, String tag) {
		String content = "";
		int idx = xml.indexOf("<" + tag + ">") + ("<" + tag + ">").length();
		int enx = xml.indexOf("</" + tag + ">");
		
		if (enx > idx)
			content = xml.substring(idx, enx);
		content = CommonUtils.xmlDecode(content);
		return content;
	}
	
	/**
	 * Logs the response, then sets this charge's outputs on the context without pushing a row.
	 * Transaction number, unit of measure, edit sequence and timestamps are read through config
	 * keys, and custom fields are parsed from the response XML.
	 */
	protected void pushEntity(RSBContext rsbContext, StatementCharge eStatementCharge)
			throws RSBException {
	
		logResponse(rsbContext, eStatementCharge);
				
		rsbContext.setOutput("id", eStatementCharge.getId());
		rsbContext.setOutput("txnnumber", eStatementCharge
					.config("TransactionNumber"));
		rsbContext.setOutput("referencenumber", eStatementCharge.getReferenceNumber());
		rsbContext.setOutput("customername", eStatementCharge.getCustomerName());
		rsbContext.setOutput("customerid", eStatementCharge.getCustomerId());
		rsbContext.setOutput("date", eStatementCharge.getTxnDate());
		rsbContext.setOutput("itemname", eStatementCharge.getItemName());
		rsbContext.setOutput("itemid", eStatementCharge.getItemId());
		rsbContext.setOutput("quantity", eStatementCharge.getQuantity());
		rsbContext.setOutput("unitofmeasure", eStatementCharge
					.config("UnitOfMeasure"));
		rsbContext.setOutput("rate", eStatementCharge.getRate());
		rsbContext.setOutput("amount", eStatementCharge.getAmount());
		rsbContext.setOutput("balance", eStatementCharge.getBalance());
		rsbContext.setOutput("description", eStatementCharge.getDescription());
		rsbContext.setOutput("accountsreceivable", eStatementCharge
					.getAccountsReceivableName());
		rsbContext.setOutput("accountsreceivableid", eStatementCharge
					.getAccountsReceivableId());
		rsbContext.setOutput("class", eStatementCharge.getClassName());
		rsbContext.setOutput("classid", eStatementCharge.getClassId());
		rsbContext
		.setOutput("billeddate", eStatementCharge.getBilledDate());
		rsbContext.setOutput("duedate", eStatementCharge.getDueDate());
		rsbContext.setOutput("ispaid", eStatementCharge.isPaid() + "");
		rsbContext.setOutput("editsequence", eStatementCharge
					.config("EditSequence"));
		rsbContext.setOutput("timecreated", eStatementCharge
					.config("TimeCreated"));
		rsbContext.setOutput("timemodified", eStatementCharge
					.config("TimeModified"));
		parseCustomField(rsbContext, eStatementCharge.getResponseAggregate());

	}
	
	/**
	 * Appends a request entry only when logfile is set, with verbosity defaulting to 2. Job type 1
	 * logs the request aggregate as an update and 0 as an add; any other value logs just the class
	 * name.
	 */
	protected void logRequest(RSBContext rsbContext, StatementCharge eStatementCharge)
			throws RSBException {

		String strLogFile = rsbContext.getInput("logfile");
		if (!CommonUtils.isEmpty(strLogFile)) {
			String strVerbosity = rsbContext.getInput("verbosity");
			if (CommonUtils.isEmpty(strVerbosity))
				strVerbosity = "2";

			String strTime = CommonUtils.formatDate(
					CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			// Each entry starts on a new CRLF line, with timestamp and verbosity separated by
			// tabs.
			String strLog = "\r\n" + strTime + "\t" + strVerbosity + "\t";
			if (getJobType() == 1) {
				strLog += "Update request:\r\n" + eStatementCharge.getRequestAggregate() + "\r\n";
			} else if (getJobType() == 0) {
				strLog += "Add request:\r\n" + eStatementCharge.getRequestAggregate() + "\r\n";
			} else {
				strLog += CommonUtils.getClassName(this) + " request sent\r\n";
			}

			CommonUtils.writeLog(rsbContext, strLog, strLogFile);
		}

	}

	/**
	 * Uses the same gating and header as logRequest, followed by the response aggregate.
	 */
	protected void logResponse(RSBContext rsbContext, StatementCharge eStatementCharge)
			throws RSBException {

		String strLogFile = rsbContext.getInput("logfile");
		if (!CommonUtils.isEmpty(strLogFile)) {
			String strVerbosity = rsbContext.getInput("verbosity");
			if (CommonUtils.isEmpty(strVerbosity))
				strVerbosity = "2";

			String strTime = CommonUtils.formatDate(
					CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String strLog = "\r\n" + strTime + "\t" + strVerbosity + "\t"
					+ "Response:\r\n" + eStatementCharge.getResponseAggregate()
					+ "\r\n";

			CommonUtils.writeLog(rsbContext, strLog, strLogFile);
		}

	}
	
	/**
	 * When recordtofile is non-empty, passes it as a RecordToFile config value wrapped in double
	 * quotes.
	 */
	protected void checkRecordToFile(RSBContext rsbContext, StatementCharge eStatementCharge)
		throws RSBException {
		String recordToFile = rsbContext.getInput("recordtofile");
		if (!CommonUtils.isEmpty(recordToFile))
			eStatementCharge.config("RecordToFile=\""
					+ recordToFile + "\"");
	}
}
