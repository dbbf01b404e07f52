/*
 * Moves a received payment between context inputs, a ReceivePayment object and output rows.
 * getData copies header inputs onto the object and ends with getAppliedToData, which builds or
 * edits the AppliedTo lines by job type. Type 0 starts from an empty line list. Type 1 edits the
 * existing lines by ref id, with an ADD, UPDATE or DELETE behavior on each row. updateCustomFields
 * applies customfield_name and customfield_value pairs. pushReceivePayment logs the response and
 * writes either one item per payment or one item per AppliedTo line, and the log methods write
 * only when a logfile input is given.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.ReceivePayment;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class ReceivePaymentBase extends QBBase {
    /**
     * Names ending in '#' carry per-AppliedTo-line values and are filled by pushApplyTo; the rest
     * are filled by pushTransaction. customFieldOutputSpec is appended last.
     */
    public static String outputSpec = "<output name='unusedpayment'                     desc='This property will contain the amount of the payment that was not applied to existing invoices.' />" +
                                      "<output name='amount'                          desc='The amount of the payment received from the Customer.' />" +
                                      "<output name='autoapply'                       desc='How the payment should be applied.' />" +
                                      
                                      "<output name='appliedtoamount#'                desc='The amount to be applied.'/>" +
                                      "<output name='appliedtobalanceremaining#'      desc='The balance remaining to be applied.'/>" +
                                      "<output name='appliedtocreditappliedamount#'   desc='The credit applied amount to be applied.'/>" +
                                      "<output name='appliedtocreditmemoid#'          desc='The credit memo id to be applied.'/>" +
                                      "<output name='appliedtodiscountaccountid#'     desc='The discount account id to be applied.'/>" +
                                      "<output name='appliedtodiscountaccountname#'   desc='The discount account name to be applied.'/>" +
                                      "<output name='appliedtodiscountamount#'        desc='The discount amount to be applied.'/>" +
                                      "<output name='appliedtopaymentamount#'         desc='The credit memo id to be applied.'/>" +
                                      "<output name='appliedtorefid#'                 desc='The ref id to be applied.'/>" +
                                      "<output name='appliedtoreferencenumber#'       desc='The ref number to be applied.'/>" +
                                      "<output name='appliedtotxndate#'               desc='The txn date to be applied.'/>" +
                                      "<output name='appliedtotxntype#'               desc='The txn type to be applied.'/>" +

                                      "<output name='accountsreceivableid'            desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
                                      "<output name='accountsreceivablename'          desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
                                      "<output name='customerid'                      desc='The Customer id property indicates the Customer who has purchased goods or services from the company.'/>" +
                                      "<output name='customername'                    desc='The Customer name property indicates the Customer who has purchased goods or services from the company.'/>" +
                                      "<output name='deposittoaccountid'              desc='The account that the payment should be deposited to.'/>" +
                                      "<output name='deposittoaccountname'            desc='The account that the payment should be deposited to.'/>" +
                                      "<output name='paymentmethodid'                 desc='This property is used to reference an object that is already done within QuickBooks. '/>" +
                                      "<output name='paymentmethodname'               desc='This property is used to reference an object that is already done within QuickBooks. '/>" +
                                      "<output name='memo'                            desc='A memo to appear on internal reports.'/>" +
                                      "<output name='id'                              desc='An Id is an alphanumerical identifier assigned by the server whenever an object is added to QuickBooks. '/>" +
                                      "<output name='txnnumber'                       desc='The transaction number.' />" +
                                      "<output name='referencenumber'                 desc='This is the reference number assigned to a transaction. '/>" +
                                      "<output name='timecreated'                     desc='The time the payment was created.'/>" +
                                      "<output name='timemodified'                    desc='The time the payment was modified.'/>" +
                                      "<output name='date'                            desc='The date of the transaction.'/>" +
                                      customFieldOutputSpec;

    /**
     * Built at call time because the appliedto_behavior# entry appears only for job type 1, where
     * getAppliedToData requires a behavior on every row.
     */
    protected String getInRecPaymentInfo() {
        String sb = "<input name='customername'               desc='The name of the customer. Either id or name must be provided.' />" +
                    "<input name='customerid'                      desc='The id of the customer. Either id or name must be provided.' />" +

                    "<input name='autoapply'                       desc='How the payment should be applied.' value='ExistingTransactions,FutureTransactions,Custom' />" +

                    "<input name='appliedtorefid#'                 desc='The ref id to be applied. In a ReceivePayment message, each AppliedTo aggregate represents the transaction that this part of the payment is being applied to.' />" +
                    "<input name='appliedtocreditappliedamount#'   desc='The credit applied amount to be applied.' />" +
                    "<input name='appliedtocreditmemoid#'          desc='The credit memo id to be applied.' />" +
                    "<input name='appliedtodiscountaccountid#'     desc='The discount account id to be applied.' />" +
                    "<input name='appliedtodiscountaccountname#'   desc='The discount account name to be applied.' />" +
                    "<input name='appliedtodiscountamount#'        desc='The discount amount to be applied.' />" +
                    "<input name='appliedtopaymentamount#'         desc='The payment amount to be applied.' />" +
                    
                    ( this.getJobType() == 1? "<input name=appliedto_behavior#  desc='The behavior for the appliedto. This is required for updating appliedto. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
                    "<input name='accountsreceivableid'            desc='A reference to the Accounts Receivable account where the money received from this transaction will go. This may be done with its Id or its full Name.' />" +
                    "<input name='accountsreceivablename'          desc='A reference to the Accounts Receivable account where the money received from this transaction will go. This may be done with its Id or its full Name.' />" +
                    "<input name='deposittoaccountid'              desc='The account id that the payment should be deposited to.' />" +
                    "<input name='deposittoaccountname'            desc='The account name that the payment should be deposited to.' />" +
                    "<input name='memo'                            desc='A memo to appear on internal reports.' />" +
                    "<input name='referencenumber'                 desc='The number of the ReceivePayment' />" +
                    
                    "<input name='paymentmethodid'                 desc='The id of the paymentmethod to update.' />"+
                    "<input name='paymentmethodname'               desc='A reference to the method of payment used. e.g. Cash.' />"+

                    "<input name='date'                            desc='The date of the transaction. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.' />";
                    

        return sb;
    }

    /**
     * appliedtorefid sets how many rows are read, and every other appliedto input is read at the
     * same position, so the inputs must be given in matching order. A QbException raised part way
     * through leaves any changes already made to oXrec by earlier rows.
     */
    protected void getAppliedToData(RSBContext rsbContext, ReceivePayment oXrec) throws RSBException {

    	String[] arrAppliedToRefIds = null;
        //get appliedto data
        int nAppliedTo = rsbContext.getInputCount("appliedtorefid");
        
        // The ref ids of the lines already on the record are copied before any row changes them.
        // This copy drives the deleteabsentlines pass and the final check against emptying the
        // transaction.
        if (this.getJobType() == 1) {//update: remember the existing applied-to ref ids
        	arrAppliedToRefIds = new String[oXrec.getAppliedToCount()];
        	for(int i=0; i<oXrec.getAppliedToCount(); i++){
        		arrAppliedToRefIds[i] = oXrec.getAppliedToRefId(i);
        	}
        } else if (this.getJobType() == 0) {
            // The list is emptied so that the i-th row added below sits at index i.
            oXrec.clearAppliedTo();
        }

        // Comma-terminated list of the ref ids named by non-ADD rows, for example 'A,B,'. The
        // later check prefixes a comma and looks for ',id,', so 'A' does not match inside 'AB'.
        String oldAppliedToRefIds = "";
        
        for (int i = 0; i < nAppliedTo; i++) {
            // these props are the elements of the ReceivePayment/AppliedTo aggregate
            String sApplyRefId = rsbContext.getInput("appliedtorefid", i);
            String sApplyAmount = rsbContext.getInput("appliedtocreditappliedamount", i);
            String sCreditMemoID = rsbContext.getInput("appliedtocreditmemoid", i);
            String sDiscountAccountID = rsbContext.getInput("appliedtodiscountaccountid", i);
            String sDiscountAccountName = rsbContext.getInput("appliedtodiscountaccountname", i);
            String sDiscountAmount = rsbContext.getInput("appliedtodiscountamount", i);
            String sPaymentAmount = rsbContext.getInput("appliedtopaymentamount", i);
            String sBehavior = rsbContext.getInput("appliedto_behavior", i);
            // Field values below are written at index. For UPDATE and DELETE it becomes the
            // matched position among the record's current lines.
            int index = i;
            
            // Comparison is case-insensitive, and any behavior other than ADD refers to an
            // existing line.
            if(this.getJobType() == 1){
            	//we must provide the behavior for updateaction
            	if(CommonUtils.isNullOrEmpty(sBehavior)){
            		throw new QbException("The appliedto_behavior must be specified for Update items.");
            	}

            	// The first current line whose ref id equals the row's ref id becomes the target.
            	// If none matches, the loop ends with idx equal to the line count and the row
            	// fails.
            	if(!sBehavior.toUpperCase().equals("ADD")){
            		oldAppliedToRefIds += sApplyRefId + ",";

                	int idx;
                	for(idx=0; idx<oXrec.getAppliedToCount(); idx++){
                		if(oXrec.getAppliedToRefId(idx).equals(sApplyRefId)){
                			index = idx;
                			break;
                		}
                	}
                	
                	//the applied-to item is missing
                	if(idx == oXrec.getAppliedToCount()){
                		throw new QbException("The appliedto item of refid " + sApplyRefId + " can not be found.");
                	}
            	}else{
            		//add a new applied-to entry
            		index = oXrec.getAppliedToCount();
            		// index is the line count before addAppliedTo, so the setters below address
            		// the slot just past the old lines.
            		oXrec.addAppliedTo();
            	}
            	
            	//handle delete here
            	if(sBehavior.toUpperCase().equals("DELETE")){
            		// A DELETE row removes the matched line and skips the setters. Later rows
            		// match against the shorter list, because the search always walks the current
            		// lines.
            		oXrec.removeAppliedTo(index);
            		
            		continue;
            	}
            }else if (this.getJobType() == 0)
            {
                // Inserting with explicit rows is refused when autoapply is exactly
                // ExistingTransactions. The check runs per row, so it never fires when no rows are
                // given.
                if (!CommonUtils.isNullOrEmpty(rsbContext.getInput("autoapply")) && rsbContext.getInput("autoapply").equals("ExistingTransactions"))
                {
                    throw new QbException("AutoApply must be set to either Custom or FutureTransactions if ApplyTo level details are specified when inserting a ReceivePayment!");
                }
                
                // Because the list was cleared, each add leaves the new line at index i, which the
                // setters use.
                oXrec.addAppliedTo();
            }
            
            // Each field is written only if check accepts it. A row can therefore set just some
            // fields, and in update mode the matched line keeps its other values.
            if (check(sApplyRefId)) {
                oXrec.setAppliedToRefId(index, sApplyRefId);
            }
            
            if (check(sApplyAmount)) {
                oXrec.setAppliedToCreditAppliedAmount(index, sApplyAmount);
            }
            
            if (check(sCreditMemoID)) {
                oXrec.setAppliedToCreditMemoId(index, sCreditMemoID);
            }
            
            if (check(sDiscountAccountID)) {
                oXrec.setAppliedToDiscountAccountId(index, sDiscountAccountID);
            }
            
            if (check(sDiscountAccountName)) {
                oXrec.setAppliedToDiscountAccountName(index, sDiscountAccountName);
            }
            
            if (check(sDiscountAmount)) {
                oXrec.setAppliedToDiscountAmount(index, sDiscountAmount);
            }
            
            if (check(sPaymentAmount)) {
                oXrec.setAppliedToPaymentAmount(index, sPaymentAmount);
            }
        }//end for
        
        //for updates, remove existing applied-to items missing from the input
        //when deleteabsentlines asks for it
        if (getJobType() == 1) {
            // When deleteabsentlines contains 'receivepaymentlineitems' in any case, each original
            // line whose ref id no non-ADD row named is removed. Example: lines A, B, C with rows
            // UPDATE A and DELETE B give 'A,B,', so only C is removed here, since B is already
            // gone. ADD rows are not counted in the list.
            String deleteAbsentLines = rsbContext.getInput("deleteabsentlines");
            if(!CommonUtils.isNullOrEmpty(deleteAbsentLines) && deleteAbsentLines.toLowerCase().contains("receivepaymentlineitems")){
                for(int i=0; i<arrAppliedToRefIds.length; i++){
                	String appliedtoid = arrAppliedToRefIds[i];
                	if(("," + oldAppliedToRefIds).indexOf("," + appliedtoid + ",")==-1){
                		//now we have to delete this
                		for(int j=0; j<oXrec.getAppliedToCount(); j++){
                			if(appliedtoid.equals(oXrec.getAppliedToRefId(j))){
                				//we found and delete this
                				oXrec.removeAppliedTo(j);
                				break;
                			}
                		}
                	}
                }
            }

            
        	// In update mode a record that had lines must keep at least one. Emptying it through
        	// DELETE rows or the absent-lines pass raises an error instead.
        	if (oXrec.getAppliedToCount() == 0 && arrAppliedToRefIds.length > 0) {
                throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
            }
        }
    }

    /**
     * Each header input is copied only when check accepts it, then the AppliedTo lines are filled.
     * getAppliedToData reads the job type and the autoapply input itself.
     */
    protected void getData(RSBContext rsbContext, ReceivePayment oXrec) throws RSBException {
        String sTmp = rsbContext.getInput("customername");
        if (check(sTmp)) {
            oXrec.setCustomerName(sTmp);
        }

        sTmp = rsbContext.getInput("customerid");
        if (check(sTmp)) {
            oXrec.setCustomerId(sTmp);
        }
        
        sTmp = rsbContext.getInput("amount");
        if (check(sTmp)) {
            oXrec.setAmount(sTmp);
        }

        sTmp = rsbContext.getInput("autoapply");
        // Maps ExistingTransactions to 2, FutureTransactions to 1 and Custom to 3. Matching is
        // case-sensitive, and any other text leaves the object's setting unchanged;
        // pushTransaction maps the codes back.
        if (!CommonUtils.isNullOrEmpty(sTmp)) {
        	if(sTmp.equals("ExistingTransactions")){
           	 	oXrec.setAutoApply(2);
        	}else if(sTmp.equals("FutureTransactions")){
        		oXrec.setAutoApply(1);
        	}else if(sTmp.equals("Custom")){
                oXrec.setAutoApply(3);
        	}
        }

        sTmp = rsbContext.getInput("accountsreceivableid");
        if (check(sTmp)) {
            oXrec.setAccountsReceivableId(sTmp);
        }

        sTmp = rsbContext.getInput("accountsreceivablename");
        if (check(sTmp)) {
            oXrec.setAccountsReceivableName(sTmp);
        }

        sTmp = rsbContext.getInput("deposittoaccountid");
        if (check(sTmp)) {
            oXrec.setDepositToAccountId(sTmp);
        }

        sTmp = rsbContext.getInput("deposittoaccountname");
        if (check(sTmp)) {
            oXrec.setDepositToAccountName(sTmp);
        }

        sTmp = rsbContext.getInput("memo");
        if (check(sTmp)) {
            oXrec.setMemo(sTmp);
        }
        
        sTmp = rsbContext.getInput("referencenumber");
        if(check(sTmp)){
        	oXrec.setReferenceNumber(sTmp);
        }

        sTmp = rsbContext.getInput("paymentmethodname");
        if (check(sTmp)) {
        	oXrec.setPaymentMethodName(sTmp);
        }
        
        sTmp = rsbContext.getInput("paymentmethodid");
        if (check(sTmp)) {
        	oXrec.setPaymentMethodId(sTmp);
        }
        
        sTmp = rsbContext.getInput("date");
        if (check(sTmp)) {
        	oXrec.setTransactionDate(this.normalizeDate(sTmp));
        }

        getAppliedToData(rsbContext, oXrec);
    }

    /**
     * Pairs are matched by index. syncCustomFields runs once before any value is set when a name
     * input exists, and again afterwards only if a non-empty name was applied. Rows with empty
     * names are skipped, so all-empty names cause just the first call.
     */
    protected void updateCustomFields(RSBContext rsbContext, ReceivePayment oXrec) throws RSBException {
        int nCF = rsbContext.getInputCount("customfield_name");
        boolean bFieldChanged = false;

        if (nCF > 0) {
            oXrec.syncCustomFields(oXrec.getId());
        }

        String sCustomFieldName;

        for (int i = 0; i < nCF; i++) {
            sCustomFieldName = rsbContext.getInput("customfield_name", i);

            if (!CommonUtils.isNullOrEmpty(sCustomFieldName)) {
                String sCFValue = rsbContext.getInput("customfield_value", i);
                // A missing value is sent as an empty string instead of skipping the field.
                if(sCFValue == null){
                	sCFValue = "";
                }

                oXrec.setCustomField(sCustomFieldName, sCFValue);

                bFieldChanged = true; // at least one field is included
            }
        }
		
        //only if changed , then we will update
        if (bFieldChanged) {
        	oXrec.syncCustomFields(oXrec.getId());
        }
    }

    /**
     * pushes the payment with an empty item name and an empty rows@next value
     * @param rsbContext
     * @param oXrec
     * @param itemName
     * @throws RSBException
     */
    protected void pushReceivePayment(RSBContext rsbContext, ReceivePayment oXrec, String itemName)
        throws RSBException {
        pushReceivePayment(rsbContext, oXrec, "", "");
    }

    /**
     * this will export both header and applyto elements
     * @param rsbContext
     * @param oXrec
     * @param itemName
     * @param rowsNext
     * @throws RSBException
     */
    protected void pushReceivePayment(RSBContext rsbContext, ReceivePayment oXrec, String itemName, String rowsNext) throws RSBException {
        // The response is logged and initialized is set before any output is written.
        this.logResponse(rsbContext, oXrec);
        initialized = true;
        
        String output_item = rsbContext.getInput("outputitem");
        // outputitem exactly 'applyto' pushes one item per AppliedTo line, each with the header
        // values too. A payment with no lines then pushes nothing.
        if(!CommonUtils.isNullOrEmpty(output_item) && output_item.equals("applyto")){//output applyto items only
        	pushApplyTo(rsbContext, oXrec, true, rowsNext);
        }else{//export header plus applto items
        	// Otherwise the header and the '#' values of every line go into a single item, pushed
        	// once under itemName with rows@next set just before.
        	pushTransaction(rsbContext, oXrec);//let the header jump out
            pushApplyTo(rsbContext, oXrec, false, rowsNext);
           	rsbContext.setOutput("rows@next", rowsNext);
            rsbContext.pushItem(itemName, null);
        }
    }
    
    /**
     * Header outputs come from oXrec. timecreated, timemodified and date are skipped when empty,
     * and custom fields are parsed from the response XML last.
     */
    private void pushTransaction(RSBContext rsbContext, ReceivePayment oXrec) throws RSBException{
        rsbContext.setOutput("id", oXrec.getId());
        rsbContext.setOutput("referencenumber", oXrec.getReferenceNumber());

        rsbContext.setOutput("unusedpayment", oXrec.getUnusedPayment());
        rsbContext.setOutput("amount", oXrec.getAmount());
        
        // Any code other than 2, 1 or 3 writes no autoapply output.
        int nATO = oXrec.getAutoApply();
        if(nATO == 2){
        	rsbContext.setOutput("autoapply", "ExistingTransactions");
        }else if(nATO == 1){
        	rsbContext.setOutput("autoapply", "FutureTransactions");
        }else if(nATO == 3){
        	rsbContext.setOutput("autoapply", "Custom");
        }

        rsbContext.setOutput("accountsreceivableid", oXrec.getAccountsReceivableId());
        rsbContext.setOutput("accountsreceivablename", oXrec.getAccountsReceivableName());

        rsbContext.setOutput("customerid", oXrec.getCustomerId());
        rsbContext.setOutput("customername", oXrec.getCustomerName());

        rsbContext.setOutput("txnnumber", oXrec.getField("TransactionNumber"));
        
        String tmpTxt = oXrec.getField("TimeCreated");
        if(!CommonUtils.isNullOrEmpty(tmpTxt)){
        	rsbContext.setOutput("timecreated", oXrec.getField("TimeCreated"));
        }

        tmpTxt = oXrec.getField("TimeModified");
        if(!CommonUtils.isNullOrEmpty(tmpTxt)){
        	rsbContext.setOutput("timemodified", oXrec.getField("TimeModified"));
        }

        rsbContext.setOutput("deposittoaccountid", oXrec.getDepositToAccountId());
        rsbContext.setOutput("deposittoaccountname", oXrec.getDepositToAccountName());

        rsbContext.setOutput("paymentmethodid", oXrec.getPaymentMethodId());
        rsbContext.setOutput("paymentmethodname", oXrec.getPaymentMethodName());

        rsbContext.setOutput("memo", oXrec.getMemo());
        
        if(!CommonUtils.isNullOrEmpty(oXrec.getTransactionDate())){
        	rsbContext.setOutput("date", oXrec.getTransactionDate());
        }

        parseCustomField(rsbContext, oXrec.getResponseXml());
    }

    /**
     * Writes the '#' outputs for each line in order, and the txn date only when it is non-empty.
     * With bHeader false the caller pushes the item; with bHeader true each line is pushed here.
     */
    private void pushApplyTo(RSBContext rsbContext, ReceivePayment oXrec, boolean bHeader, String rowsNext) throws RSBException{
        int nAT = oXrec.getAppliedToCount();
        for (int i = 0; i < nAT; i++) {
        	rsbContext.setOutput("appliedtoamount#", oXrec.getAppliedToAmount(i));
        	rsbContext.setOutput("appliedtobalanceremaining#", oXrec.getAppliedToBalanceRemaining(i));
        	rsbContext.setOutput("appliedtocreditappliedamount#", oXrec.getAppliedToCreditAppliedAmount(i));
        	rsbContext.setOutput("appliedtocreditmemoid#", oXrec.getAppliedToCreditMemoId(i));
        	rsbContext.setOutput("appliedtodiscountaccountid#", oXrec.getAppliedToDiscountAccountId(i));
        	rsbContext.setOutput("appliedtodiscountaccountname#", oXrec.getAppliedToDiscountAccountName(i));
        	rsbContext.setOutput("appliedtodiscountamount#", oXrec.getAppliedToDiscountAmount(i));
        	rsbContext.setOutput("appliedtopaymentamount#", oXrec.getAppliedToPaymentAmount(i));
        	rsbContext.setOutput("appliedtorefid#", oXrec.getAppliedToRefId(i));
        	rsbContext.setOutput("appliedtoreferencenumber#", oXrec.getAppliedToReferenceNumber(i));
        	String appliedToDate = oXrec.getAppliedToTxnDate(i);
        	if(!CommonUtils.isNullOrEmpty(appliedToDate)){
        		rsbContext.setOutput("appliedtotxndate#", appliedToDate);
        	}
        	rsbContext.setOutput("appliedtotxntype#", oXrec.getAppliedToTxnType(i));
        	
        	// Header values are set again for each line so that every pushed row is complete, and
        	// each row carries the same rows@next.
        	if(bHeader){
        		this.pushTransaction(rsbContext, oXrec);
            	rsbContext.setOutput("rows@next", rowsNext);
                rsbContext.pushItem();
        	}
        }
        
        
    }

    /**
     * Each entry is CRLF, timestamp, tab, verbosity (default '2' when empty), tab, then a body.
     * The body is the request XML labelled Update for job type 1 or Add for job type 0, or else
     * the class name.
     */
    protected void logRequest(RSBContext rsbContext, ReceivePayment oXrec) throws RSBException {
        String logfile = rsbContext.getInput("logfile");

        if (!CommonUtils.isNullOrEmpty(logfile)) {
            String verbosity = rsbContext.getInput("verbosity");

            if (CommonUtils.isNullOrEmpty(verbosity)) {
                verbosity = "2";
            }

            String strTemp = CommonUtils.formatDate(CommonUtils.now(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            strTemp = "\r\n" + strTemp + "\t" + verbosity + "\t";

            if (this.getJobType() == 1) {
                strTemp += "Update request:\r\n" + oXrec.getRequestXml() + "\r\n";
            } else if (this.getJobType() == 0) {
                strTemp += "Add request:\r\n" + oXrec.getRequestXml() + "\r\n";
            } else {
                strTemp += CommonUtils.getClassName(this) + " request sent\r\n";
            }

            CommonUtils.writeLog(rsbContext, strTemp, logfile);
        }
    }

    /**
     * Uses the same entry layout as logRequest with the response XML as the body.
     * pushReceivePayment calls it before writing any output.
     */
    protected void logResponse(RSBContext rsbContext, ReceivePayment oXrec) throws RSBException
    {
        String logfile = rsbContext.getInput("logfile");

        if (!CommonUtils.isNullOrEmpty(logfile)) {
            String verbosity = rsbContext.getInput("verbosity");

            if (CommonUtils.isNullOrEmpty(verbosity)) {
                verbosity = "2";
            }

            String strTemp = CommonUtils.formatDate(CommonUtils.now(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            strTemp = "\r\n" + strTemp + "\t" + verbosity + "\t";

            strTemp += "Response:\r\n" + oXrec.getResponseXml() + "\r\n";

            CommonUtils.writeLog(rsbContext, strTemp, logfile);
        }
    }

}
