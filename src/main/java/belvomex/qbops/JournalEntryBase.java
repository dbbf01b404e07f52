/*
 * Maps a journal entry between the RSB context's named inputs and outputs and a JournalEntry
 * object, for add (job type 0) and update (job type 1). getOtherData copies the header inputs and
 * getLineData checks and applies the "#"-indexed line inputs, while updateCustomFields applies
 * customfield_name/customfield_value pairs. pushJournalEntry writes results back in one of two
 * layouts: a single row with the transaction and all lines, or one row per line that repeats the
 * transaction fields. The logging helpers append request or response text to the file named by the
 * logfile input, and checkRecordToFile passes the recordtofile input into the entry's
 * configuration.
 */
package belvomex.qbops;

import quickbookscore.BillableStatus;
import TalraVik.CommonUtils;
import TalraVik.JournalEntry;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

/**
 * Job type 0 is handled as an add and 1 as an update; for any other job type getLineData reads no
 * rows and performs no line changes.
 */
public class JournalEntryBase extends QBBase{
    
	/**
	 * Names ending in '#' are set once per journal line by pushItemLines; the rest are set by
	 * pushTransaction. The inherited custom field spec is appended at the end.
	 */
	public static String outputSchema = 
		"<output name=id                         desc='The journal entry ID.'/>" +
		"<output name=referencenumber          desc='The reference number of the journal entry.'/>" +
		"<output name=date                     desc='The transaction date.'/>" +
		"<output name=adjustment               desc='Indicates whether this Journal Entry is an adjustment or not.'/>" +
		"<output name=debitlinecount           desc='Number of debit lines.'/>" +
		"<output name=creditlinecount          desc='Number of credit lines.'/>" +
        "<output name=lineid#                  desc='Line Id of a credit line or debit line.'/>" +
		"<output name=linetype#                desc='Type of line. Credit or Debit.'/>" +
		"<output name=lineaccount#             desc='Account name of a credit line or debit line.'/>" +
		"<output name=lineaccountid#           desc='Account id of a credit line or debit line.'/>" +
		"<output name=lineamount#              desc='Amount of a credit line or debit line.'/>" +
		"<output name=lineentityname#          desc='Entity name of a credit line or debit line.'/>" +
		"<output name=lineentityid#            desc='Entity id of a credit line or debit line.'/>" +
		"<output name=linememo#                desc='Memo for a credit line or debit line.'/>" +
		"<output name=lineclass#               desc='Class name of a credit line or debit line.'/>" +
		"<output name=lineclassid#             desc='Class id of a credit line or debit line.'/>" +
		"<output name=linetaxitem#             desc='A sales-tax item is used to calculate a single sales tax that is collected at a specified rate and paid to a single agency.'/>" +
		"<output name=linetaxitemid#           desc='A sales-tax item is used to calculate a single sales tax that is collected at a specified rate and paid to a single agency.'/>" +
		"<output name=linestatus#              desc='Billing status of a credit line or debit line.'/>" +
		"<output name=timecreated              desc='The time the JournalEntry was created.'/>" +
		"<output name=timemodified             desc='The time the JournalEntry was modified.'/>" +
		"<output name=currencyname             desc='The name of the type of currency being used.'/>" +
		"<output name=currencyid               desc='The unique id of the type of currency being used.'/>" +
		"<output name=exchangerate             desc='Indicates the exchange rate for the transaction.' />" + 
		"<output name=ishomecurrencyadjustment desc='Whether this Journal Entry is a home currency adjustment.' />" +
		"<output name=txnnumber                desc='The transaction number.'/>" +
		"<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>" +
        JournalEntryBase.customFieldOutputSpec;
	
    /**
     * Builds the input descriptor string. lineid# and linebehavior# appear only for updates.
     * lineamount# is marked required only for adds, because an update applies an amount only when
     * one is supplied.
     */
    protected String getInJournalEntryInfo() {
            
    	StringBuilder sb = new StringBuilder();
        
        sb.append("<input name=date                desc='The transaction date.'/>")
          .append("<input name=adjustment               desc='Indicates whether this Journal Entry is an adjustment or not.' values='NotSet,IsAdjustment,IsNotAdjustment'/>")
	      .append("<input name=referencenumber          desc='Reference number.'/>")
	      .append("<input name=currencyname             desc='The name of the type of currency being used.'/>")
	      .append("<input name=currencyid               desc='The unique id of the type of currency being used.'/>")
	      .append("<input name=exchangerate             desc='Indicates the exchange rate for the transaction.' />")
	      .append("<input name=ishomecurrencyadjustment desc='Whether this Journal Entry is a home currency adjustment.' />");
	       
        // input line items (job type 1 is an update)
        if (getJobType() == 1) {
        	// getLineData rejects any update row whose behavior is not ADD if this ID is missing
        	// or matches no existing line.
        	sb.append("<input name=lineid#            desc='Line Id of a credit line. This lineId can be used to update this item.'/>");
        } 

                // linetype# decides debit or credit. It is required for every add row and for ADD
                // rows in an update.
                sb.append("<input name=linetype#                desc='Type of line. Credit or Debit.' values='Credit,Debit' />")
        		.append("<input name=lineaccount#             desc='Account name of a credit line or debit line. This must exist in QuickBooks (in Chart of Accounts).'/>")
        		.append("<input name=lineaccountid#           desc='Account id of a credit line or debit line. This must exist in QuickBooks (in Chart of Accounts).'/>")
    	        .append("<input name=lineamount#              desc='Amount of a credit line or debit line. Total amount of the Debit lines should be equal to the total amount of the Credit lines. Enter in the form of dollars and cents (i.e. 1.00).' " +
    	        			(getJobType() == 0 ? " required='true'" : "") + "/>")
    	        .append("<input name=lineentityname#          desc='Entity name of a credit line or debit line. This must exist in QuickBooks.'/>")
    	        .append("<input name=lineentityid#            desc='Entity id of a credit line or debit line. This must exist in QuickBooks.'/>")
    	        .append("<input name=linememo#                desc='Memo for a credit line or debit line.'/>")
    	        .append("<input name=lineclass#               desc='Class name of a credit line or debit line.'/>")
    	        .append("<input name=lineclassid#             desc='Class id of a credit line or debit line.'/>")
    	        .append("<input name=linetaxitem#             desc='A sales-tax item is used to calculate a single sales tax that is collected at a specified rate and paid to a single agency.'/>")
    	        .append("<input name=linetaxitemid#           desc='A sales-tax item is used to calculate a single sales tax that is collected at a specified rate and paid to a single agency.'/>");
    	        
    	// In an update, the count of linebehavior inputs sets how many line rows getLineData
    	// reads, so every update row needs one.
    	if (getJobType() == 1)
    		sb.append("<input name=linebehavior#          desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>");

    	        // Values are turned into a status with BillableStatus.parse in getLineData and
    	        // back into text with BillableStatus.format on output.
    	        sb.append("<input name=linestatus#              desc='Billing status of a credit line or debit line.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />");

        return sb.toString();
    }
    
    /**
     * A null input leaves the journal's value untouched, so an update changes only the fields that
     * were supplied.
     */
    protected void getOtherData(RSBContext context, JournalEntry journal) throws RSBException {        
        try {    
        	// The reference number.
			if (context.getInput("referencenumber") != null)
				journal.setReferenceNumber(context.getInput("referencenumber"));
			
        	// The transaction date.
			if (context.getInput("date") != null)
				journal.setTransactionDate(normalizeDate(context.getInput("date")));
            
            // the type of journal entry
            if (context.getInput("adjustment") != null) {
                // Maps NotSet to 0, IsAdjustment to 1 and IsNotAdjustment to 2; pushTransaction
                // maps them back. Any other value is ignored and leaves the adjustment unchanged.
                if (context.getInput("adjustment").equals("NotSet")) 
                	journal.setAdjustment(0);
                else if (context.getInput("adjustment").equals("IsAdjustment")) 
                	journal.setAdjustment(1);                        
                else if (context.getInput("adjustment").equals("IsNotAdjustment")) 
                	journal.setAdjustment(2);
            }
            
            // is the currency adjustment
            if (context.getInput("ishomecurrencyadjustment") != null) {
	            // When ishomecurrencyadjustment is present, the currencyid, currencyname and
	            // exchangerate inputs are not applied, even if they are given.
	            journal.config("IsHomeCurrencyAdjustment=" + context.getInput("ishomecurrencyadjustment"));
            } else {
            	// currencyID, currencyName, exchangeRate
	            if (context.getInput("currencyid") != null)
		            journal.config("CurrencyId=" + context.getInput("currencyid"));
	            
	            if (context.getInput("currencyname") != null)
		            journal.config("CurrencyName=" + context.getInput("currencyname"));
	            
	            // Each currency setting is passed as a "Name=value" config string, the same form
	            // read back by journal.config("Name") in pushTransaction.
	            if (context.getInput("exchangerate") != null)
		            journal.config("ExchangeRate=" + context.getInput("exchangerate"));
            }
            
        } catch (Exception ex){
            // Any failure, including one raised by config, reaches the caller as a QbException.
            throw new QbException(ex);
        }
    }
    
    /**
     * Adds or updates the line items from the input.
     * 	For job type 0 (add), all of the input items are added as line items.
     * 	For job type 1 (update), each item is added, updated or deleted by its linebehavior.
     */
    protected void getLineData(RSBContext context, JournalEntry journal) throws RSBException {
        // itemIds holds the IDs of lines already on the journal. lineItemNo maps the processing
        // order to input row indexes, and itemCount counts how many of its slots are filled.
        String[] itemIds = null; 
        int itemCount = 0, iCount = 0;
        int[] lineItemNo = null;

        // get the line item Id's of the journal entry
        if (getJobType() == 1) {
            // Rows are counted by linebehavior, so an update row that has other fields but no
            // linebehavior is never read.
            iCount = context.getInputCount("linebehavior");
            lineItemNo = new int[iCount];
            // This snapshot of existing line IDs is taken before any change and is used only to
            // check the lineid values.
            itemIds = new String[journal.getLineCount()];
            
            for (int i = 0; i < journal.getLineCount(); i++) {
                itemIds[i] = journal.getLineId(i);
            }
                        
            // index the behavior of each item and validate the lineItemId's
            for (int i = 0; i < iCount; i++) {
                // Any behavior other than ADD (compared case-insensitively) must point at an
                // existing line. That covers UPDATE, DELETE and any other word.
                if (!context.getInput("linebehavior", i).toUpperCase().equals("ADD")) {
                    String tempid = context.getInput("lineid", i);
                    
                    if (CommonUtils.isEmpty(tempid))
                    	throw new QbException("The lineid must be specified to Update/Delete line items.");
                    
                    // On a match, tempid is cleared to "" as a found marker, so the check below
                    // throws only when no existing line has that ID. Example: with existing IDs
                    // {"7-A","7-B"}, lineid "7-C" throws "The lineid of line item 7-C can not be
                    // found."
                    for(int j = 0; j < itemIds.length; j++)
                        if (itemIds[j].equals(tempid)) {
                            // Each row is either recorded here or below, or it throws. On success,
                            // lineItemNo therefore holds 0..iCount-1 in order and itemCount equals
                            // iCount.
                            lineItemNo[itemCount++] = i;
                            tempid = "";
                            break;
                        }
                
                    if (!tempid.equals("")) {
                    	throw new QbException("The lineid of line item " + tempid + " can not be found.");
                    }
                } else {
                    // make sure the linetype was specified for the ADD line items
    				if (CommonUtils.isEmpty(context.getInput("linetype", i)))
                    	throw new QbException("The linetype must be specified to Add line items.");
    				
    				lineItemNo[itemCount++] = i;
                }
            }
            
        } else if (getJobType() == 0) {
        	// In an add, rows are counted by linetype, and at least one row is needed.
        	iCount = context.getInputCount("linetype");
        	
        	if (iCount == 0)
        		throw new QbException("The line items must be specified.");
        	
            lineItemNo = new int[iCount];

            for (int i = 0; i < iCount; i++) {
    			if (CommonUtils.isEmpty(context.getInput("linetype", i)))                            
                	throw new QbException("The linetype must be specified to Add line items.");
    			
    			lineItemNo[itemCount++] = i;
                
    			// Every added line must name its account, either by name or by ID.
    			if (CommonUtils.isEmpty(context.getInput("lineaccount", i)) && 
    					CommonUtils.isEmpty(context.getInput("lineaccountid", i)))
                	throw new QbException("Either the lineaccount or the lineaccountid must be provided.");
    			
            }
            
            // delete all of the current line items before adding
            journal.clearLines();
        }
        
        // At this point, we should have the correct number of items and they are indexed.
        for (int i = 0; i < itemCount; i++) {
            // get the input values            
            String tempLineAccount = context.getInput("lineaccount", lineItemNo[i]);
            // Defaults to 0, a debit, so a linetype value other than debit or credit also becomes
            // a debit. -1 marks a linetype left out of an update row, which keeps the existing
            // line's type.
            int tempLineType = 0;
            
			// In an add this branch is always taken, because the check above rejects empty
			// linetypes.
			if (!CommonUtils.isEmpty(context.getInput("linetype", lineItemNo[i]))) {
				String str = context.getInput("linetype", lineItemNo[i]);

                // 0 is a debit line, 1 a credit line
                if (str.toLowerCase().equals("debit"))
                    tempLineType = 0;
                else if (str.toLowerCase().equals("credit"))
                    tempLineType = 1;
            } else 
                if (getJobType() == 1)
    				tempLineType = -1;
            
            String tempLineAccountId = context.getInput("lineaccountid", lineItemNo[i]);
            String tempLineAmount = context.getInput("lineamount", lineItemNo[i]);
            String tempLineMemo = context.getInput("linememo", lineItemNo[i]);
            String tempLineClass = context.getInput("lineclass", lineItemNo[i]);
            String tempLineClassId = context.getInput("lineclassid", lineItemNo[i]);
            String tempLineEntityName = context.getInput("lineentityname", lineItemNo[i]);
            String tempLineEntityId = context.getInput("lineentityid", lineItemNo[i]);
            String tempLineTaxItem = context.getInput("linetaxitem", lineItemNo[i]);
            String tempLineTaxItemId = context.getInput("linetaxitemid", lineItemNo[i]);

            // For ADD rows in an update this value is replaced by "-1" below, so a supplied lineid
            // has no effect there.
            String tempLineId = context.getInput("lineid", lineItemNo[i]);
            String tempLineStatus = context.getInput("linestatus", lineItemNo[i]);
            // This stays unused in an add; it is read only when the job type is 1.
            String tempLineBehavior = context.getInput("linebehavior", lineItemNo[i]);
            // iIndex is the journal line this row writes to. In an add it stays i, matching the
            // one addLine per row after clearLines.
            int iIndex = i;
            
            if (getJobType() == 1) {
                if (tempLineBehavior.toUpperCase().equals("ADD")) {
                    // A new line gets ID "-1" through setLineId below. Its index is the line count
                    // taken just before addLine.
                    tempLineId = "-1";
                    iIndex = journal.getLineCount();
                    journal.addLine();
                } else {
                    // For UPDATE, DELETE and other non-ADD behaviors, the index is found by
                    // matching lineid against the journal's current lines.
                    if (!CommonUtils.isEmpty(tempLineId)) {
                        for (int j = 0; j < journal.getLineCount(); j++)
                            if (tempLineId.equals(journal.getLineId(j))) {
                                iIndex = j;
                                break;
                            }
                    }
                }
                
                // delete the item
                if (tempLineBehavior.toUpperCase().equals("DELETE")) {
                    // DELETE removes the line and skips every field setter. The reduced line count
                    // is what the final check tests.
                    journal.deleteLine(iIndex);
                    continue;
                } else
                    journal.setLineId(iIndex, tempLineId);
            } else if (getJobType() == 0)
                journal.addLine();

                        
            // set the data
            if (!CommonUtils.isEmpty(tempLineAccount))
                journal.setLineAccount(iIndex, tempLineAccount);
            
            // When both an account name and an account ID are given, both are set on the line.
            if (!CommonUtils.isEmpty(tempLineAccountId))
                journal.setLineAccountId(iIndex, tempLineAccountId);
            
            if (check(tempLineMemo))
                journal.setLineMemo(iIndex, tempLineMemo);
            
            // Pads the amount to at least two decimal places, and leaves longer fractions
            // unchanged.
            if (!CommonUtils.isEmpty(tempLineAmount)) {
                int iPt = tempLineAmount.indexOf(".");
                
                if (iPt < 0)
                    tempLineAmount += ".00";
                else {
                    // Counts the digits after the point. "12" becomes "12.00". "12.5" gives iPt=2
                    // and offset 4-1-2=1, so one zero is added for "12.50". "12." gives offset 0,
                    // producing "12.00". "12.345" gives offset 3 and is left as is.
                    int iPtOffset = tempLineAmount.length() - 1 - iPt;

                    for(; iPtOffset < 2; iPtOffset++) 
                        tempLineAmount += "0";
                }

                // The amount is passed to the journal as text, not parsed into a number here.
                journal.setLineAmount(iIndex, tempLineAmount);
            }
                
            // A blank status leaves the line's status as it was.
            if (!CommonUtils.isEmpty(tempLineStatus))
                journal.setLineStatus(iIndex, BillableStatus.parse(tempLineStatus));
            
            if (check(tempLineEntityName))
                journal.setLineEntityName(iIndex, tempLineEntityName);
            
            if (check(tempLineEntityId))
                journal.setLineEntityId(iIndex, tempLineEntityId);
            
            if (check(tempLineClass))
                journal.setLineClass(iIndex, tempLineClass);
            
            if (check(tempLineClassId))
                journal.setLineClassId(iIndex, tempLineClassId);
            
            if (check(tempLineTaxItem))
                journal.setLineTaxItem(iIndex, tempLineTaxItem);
            
            if (check(tempLineTaxItemId))
                journal.setLineTaxItemId(iIndex, tempLineTaxItemId);
            
            //debit or credit
            if (tempLineType != -1) 
                journal.setLineType(iIndex, tempLineType);
        }
        
        // After all rows of an update, an empty journal means every line was deleted, and that is
        // rejected.
        if (getJobType() == 1)                
            if (journal.getLineCount() == 0)
                throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");        
    }
    
    /**
     * Reads the custom fields from the input into the Journal
     */
    protected void updateCustomFields(RSBContext context, JournalEntry journal) throws RSBException {
    	// Names and values are paired by index. A name whose value is missing gets an empty
    	// string, and a row with an empty name is skipped.
    	int customFieldsCount = context.getInputCount("customfield_name"); 
		boolean changed = false;
		
		// syncCustomFields runs before any field is set when names were given. It runs again
		// afterwards only if at least one non-empty name was applied.
		if (customFieldsCount > 0)
			journal.syncCustomFields(journal.getId());

		for (int i = 0; i < customFieldsCount; i++ ) {            
			String inputName = context.getInput("customfield_name", i);
			
			if (!CommonUtils.isEmpty(inputName)) {                                
				String inputValue = context.getInput("customfield_value", i);
				
				if (inputValue == null)
					inputValue = "";
				
				journal.setCustomField(inputName, inputValue);
				changed = true;
			}            
		}            	
		
		if (changed)
			journal.syncCustomFields(journal.getId());
	}
    
	/**
	 * pushes the journal entry into the result table
	 */
    protected void pushJournalEntry(RSBContext context, JournalEntry journal) throws RSBException {
    	// Delegates with an empty rows@next value.
    	pushJournalEntry(context, journal, "");
    }

    /**
     * Every failure while writing outputs reaches the caller as a QbException.
     */
    protected void pushJournalEntry(RSBContext context, JournalEntry journal, String nextRows) throws RSBException {
        try {       
    		String outputItem = context.getInput("outputitem");
    		
    		// With outputitem "lineitem", each journal line becomes its own row that also carries
    		// the transaction fields. A journal with no lines then pushes no row, and the response
    		// is not logged in this layout.
    		if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("lineitem")) {
    			pushItemLines(context, journal, true, nextRows);
                
    		} else {
    			// Otherwise one row is built in this order: header fields, then every line's "#"
    			// fields, then response logging, then rows@next. pushItem comes last, after all
    			// outputs for the row are set.
    			pushTransaction(context, journal);
        		
        		pushItemLines(context, journal, false, nextRows);
                
                logResponse(context, journal);
        		
                // rows@next is set on every pushed row, in both layouts.
                context.setOutput("rows@next", nextRows);
                context.pushItem();
        	}
        } catch (Exception ex) {
            throw new QbException(ex);
        }
    }
    
   /**
    * pushes the transaction information into the current output item
    */
    private void pushTransaction(RSBContext context, JournalEntry journal) throws RSBException {
        
    	// JournalEntryId
    	context.setOutput("id", journal.getId());

    	// TransactionDate
    	if (!CommonUtils.isEmpty(journal.getTransactionDate()))
    		context.setOutput("date", journal.getTransactionDate());

        // ReferenceNumber
    	context.setOutput("referencenumber", journal.getReferenceNumber());

    	// CurrencyName
    	context.setOutput("currencyname", journal.config("CurrencyName"));
    	// CurrencyId
    	context.setOutput("currencyid", journal.config("CurrencyId"));
    	// ExchangeRate
    	context.setOutput("exchangerate", journal.config("ExchangeRate"));
    	// IsHomeCurrencyAdjustment
    	context.setOutput("ishomecurrencyadjustment", journal.config("IsHomeCurrencyAdjustment"));
    	
        // JournalEntryType
        if (journal.getAdjustment() == 0) 
        	context.setOutput("adjustment", "NotSet");
        else if (journal.getAdjustment() == 1) 
        	context.setOutput("adjustment", "IsAdjustment");
        else if (journal.getAdjustment() == 2) 
        	context.setOutput("adjustment", "IsNotAdjustment");

		// Lines of type 0 count as debits and every other type counts as a credit, which matches
		// getLineType.
		int creditLineCount = 0;
		int debitLineCount = 0;
		
		for (int i = 0; i < journal.getLineCount(); i++)
		{
		    if (journal.getLineType(i) == 0)
		    	debitLineCount++;
		    else
		    	creditLineCount++;
		}
    	
    	context.setOutput("creditlinecount", "" + creditLineCount);
    	context.setOutput("debitlinecount", "" + debitLineCount);

        // EditSequence identifies this copy of the entry for versioning, as the output schema
        // describes.
        context.setOutput("editsequence", journal.config("EditSequence"));
        
        // Creation and modification times are written only when the configuration returns a
        // non-empty value.
        if (!CommonUtils.isEmpty(journal.config("TimeCreated")))
        	context.setOutput("timecreated", journal.config("TimeCreated"));
        
        if (!CommonUtils.isEmpty(journal.config("TimeModified")))
        	context.setOutput("timemodified", journal.config("TimeModified"));
        
        context.setOutput("txnnumber", journal.config("TransactionNumber"));
        
        // Custom field outputs are taken from the journal's response aggregate.
        parseCustomField(context, journal.getResponseAggregate());
    }
    
    /**
     * Sets each line's "#" outputs. When pushTransaction is true, it also sets the header fields
     * and pushes one row per line. Otherwise nothing is pushed here, and the caller pushes the
     * single combined row.
     */
    private void pushItemLines(RSBContext context, JournalEntry journal, boolean pushTransaction, String nextRows) throws RSBException {
        
    	for (int i = 0; i < journal.getLineCount(); i++) {
    		context.setOutput("linetype#", getLineType(journal.getLineType(i)));
    		context.setOutput("lineid#", journal.getLineId(i));
    		context.setOutput("lineentityname#", journal.getLineEntityName(i));
    		context.setOutput("lineentityid#", journal.getLineEntityId(i));
    		context.setOutput("linememo#", journal.getLineMemo(i));
    		context.setOutput("lineamount#", journal.getLineAmount(i));
    		context.setOutput("lineaccount#", journal.getLineAccount(i));
    		context.setOutput("lineaccountid#", journal.getLineAccountId(i));
    		context.setOutput("lineclass#", journal.getLineClass(i));
    		context.setOutput("lineclassid#", journal.getLineClassId(i));
    		context.setOutput("linetaxitem#", journal.getLineTaxItem(i));
    		context.setOutput("linetaxitemid#", journal.getLineTaxItemId(i));
    		// BillableStatus.format turns the stored status back into text, the reverse of the
    		// parse in getLineData.
    		context.setOutput("linestatus#", BillableStatus.format(journal.getLineStatus(i)));
    		
            // Header fields, including the line counts, are set again for each row.
            if (pushTransaction) {
            	pushTransaction(context, journal);
            	
                context.setOutput("rows@next", nextRows);
            	context.pushItem();
            }
        }
    }

    /**
     * 0 gives "Debit" and every other value gives "Credit".
     */
    protected String getLineType(int LineType)
    {
    	return LineType == 0 ? "Debit" : "Credit";
    }

	protected void logRequest(RSBContext context, JournalEntry journal) throws RSBException {
        // Nothing is written unless the logfile input is non-empty.
        String logfile = context.getInput("logfile");
        
        if (!CommonUtils.isEmpty(logfile)) {
        	String verbosity = context.getInput("verbosity");
        	
        	// Verbosity defaults to "2" and is only written into the log line.
        	if (CommonUtils.isEmpty(verbosity))
        		verbosity = "2";
        	
	        String currentTime = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");;
	        // Each entry starts with CRLF, then a timestamp with milliseconds and zone offset, a
	        // tab, the verbosity and another tab. An add therefore logs "\r\n<time>\t2\tAdd
	        // request\r\n<request xml>\r\n".
	        String constLine = "\r\n" + currentTime + "\t" + verbosity + "\t";
	        String newLine = "";
	        
	        // Updates and adds log the full request XML. Any other job type logs only the class
	        // name followed by "request sent".
	        if (getJobType() == 1) {
	        	newLine = constLine + "Update request:\r\n" + journal.getRequestXml() +  "\r\n";
	        } else if (getJobType() == 0) {
	        	newLine = constLine + "Add request\r\n" + journal.getRequestXml() +  "\r\n";
	        } else
	        	newLine = constLine + CommonUtils.getClassName(this) + " request sent\r\n";	
	        	
	        CommonUtils.writeLog(context, newLine, logfile);
        }
	}	
    
	/**
	 * This is called from pushJournalEntry only in the single-row layout, so per-line output
	 * writes no response log.
	 */
	protected void logResponse(RSBContext context, JournalEntry journal) throws RSBException {
        String logfile = context.getInput("logfile");
        
        if (!CommonUtils.isEmpty(logfile)) {
        	String verbosity = context.getInput("verbosity");
        	
        	if (CommonUtils.isEmpty(verbosity))
        		verbosity = "2";
        	
	        // log the response
	        String currentTime = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");;
	        String constLine = "\r\n" + currentTime + "\t" + verbosity + "\t";
	        
	        // The whole response aggregate is written after the same timestamp and verbosity
	        // prefix used by logRequest.
	        String  newLine = constLine + "Response:\r\n" + journal.getResponseAggregate() +  "\r\n";
	        
	        CommonUtils.writeLog(context, newLine, logfile);	    	
        }
	}
	
    /**
     * Uses the same RSBException signature as the other helpers but throws nothing itself.
     */
    protected void checkRecordToFile(RSBContext context, JournalEntry journal)
    		throws RSBException {
	    	String recordToFile = context.getInput("recordtofile");

	        // RecordToFile is set only when the input is non-empty, with the path wrapped in
	        // double quotes inside the config string.
	        if (!CommonUtils.isEmpty(recordToFile)) 
	        	journal.config("RecordToFile=\"" + recordToFile + "\"");
    }

}
