/*
 * Searches QuickBooks bill payments for one web service call and writes each matching record as an
 * output item, optionally over several calls by paging. info() describes the accepted inputs, and
 * exec() either starts a new search or resumes one kept in the connections map under the caller's
 * connectionguid. A first call opens a connection, builds the filter through searchTx, runs
 * search() and emits rows. A later call must send back the same connectionguid plus the rows@next
 * value, and fetches the next page with searchNextPage(). The connection is closed when the row
 * cap is reached, nothing remains or a step fails.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.BillPayment;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * Uses members not declared here, such as namespaceHeader, connections, searchTx and
 * pushBillPayment, which come from its supertypes.
 */
public class SearchBillPaymentCheck extends BillPaymentBase implements RSBOperation  
{
    // This method returns meta information about this web service operation.
    public String info()
    {
        // The metadata is one rsb:info element: the shared header and connection inputs, then the
        // search inputs, then outputInfo, then the closing tag.
        StringBuffer b = new StringBuffer();
        b.append("<rsb:info                   desc='Searches BillPayment in QuickBooks by ref number, payment status, transaction dates.'>");
        b.append(namespaceHeader);
        b.append(connectionInputs);
        b.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
        b.append("<input name='referencenumber'            desc='The BillPayment reference number.' />");
        b.append("<input name='payeename'            desc='Payee name BillPayment(s) are recorded under.'/>");
        b.append("<input name='payeeid'              desc='Payee name BillPayment(s) are recorded under.'/>");
        b.append("<input name='accountspayable'      desc='Reference to the Accounts Payable account.'/>");
        b.append("<input name='accountspayableid'    desc='Reference to the Accounts Payable account.'/>");
        b.append("<input name='startdate'            desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
        b.append("<input name='enddate'              desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
        b.append("<input name='starttxndate'         desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
        b.append("<input name='endtxndate'           desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
        b.append("<input name='startmodifieddate'    desc='Earliest modified datetime to search for.'/>");
        b.append("<input name='endmodifieddate'      desc='Latest modified datetime to search for.'/>");
        b.append("<input name='maxresults'           desc='Maximum number of results to be returned from this search.'/>");
        b.append("<input name='includelinkedtxns'    desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
        b.append("<input name='pagesize'             desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
        b.append("<input name='outputitem'           desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");
        // rows@next and connectionguid form the paging pair, and a follow-up call must send both
        // back to resume a stored search.
        b.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        b.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
        b.append(outputInfo);
        b.append("</rsb:info>");
        return b.toString();
    }

    
    // This method contains the implementation of the web service operation.
    public void exec(RSBContext context) throws RSBException
    {
    	// token and guid decide below whether this call starts a search or continues one.
    	String token = context.getInput("rows@next");
    	String guid = context.getInput("connectionguid");
    	// success stays true unless the catch runs, so the finally block closes the connection
    	// only on failure.
    	boolean success = true;
    	// A fresh request is built on every call, and a continuation replaces it with the stored
    	// one, so settings made on it before then only affect new searches.
    	QbSearchRequest con = new QbSearchRequest();
    	// pageSize 0 and maxRows 0 both mean no limit, and rowCtr counts emitted rows, carried
    	// between calls through rows@next.
    	int pageSize = 0;
    	int maxRows = 0;
    	int rowCtr = 0;
    	try {
    		String ver = context.getInput("qbxmlversion");
    		String mr = context.getInput("maxresults");
    		String pageSizeStr = context.getInput("pagesize");
    		// A page size that getAsLong cannot parse becomes a QbException, which the outer catch
    		// rewraps before the finally block closes the connection.
    		if(!CommonUtils.isEmpty(pageSizeStr)){
    			try {
    				pageSize = (int)RSBUtils.getAsLong(pageSizeStr);
    		    }
    			catch ( Exception e ) {
    				throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
    			}
    		}
    		// Paging is turned off below qbxmlversion 5.0, so version 4.1 with pagesize 50 gives
    		// pageSize 0.
    		if (toDouble(ver) < 5.0) {
    			pageSize = 0; 
    		}
    		// maxresults is only parsed when paging is on, and a page size is set only when the
    		// cap does not fit in one page: pagesize 50 with maxresults 20 reads in one query,
    		// while maxresults 200 or none pages by 50.
    		if (pageSize > 0) {
    			if (!CommonUtils.isEmpty(mr)) {
    				maxRows = (int)RSBUtils.getAsLong(mr);
    			}
    			if (maxRows <=0 || maxRows > pageSize) {
    				con.setPageSize(pageSize);
    			}
    		}
    		
    		boolean createNew = true;
    		
    		// A call continues only with a token, a guid and a stored connection for that guid. A
    		// token without a live connection, or a live guid without a token, is rejected, and a
    		// guid with no token and no stored connection starts a new search.
    		if (CommonUtils.isEmpty(token) || CommonUtils.isEmpty(guid) || !connections.containsKey(guid)) {
    			if(!CommonUtils.isEmpty(token)) {
    				throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
    			}
    			else if (!CommonUtils.isEmpty(guid) && connections.containsKey(guid)) {
    		        throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");

    			}
    		}
    		else {
    			createNew = false;
    		}
    		
    		if (createNew) {
    			// The request is stored under guid before the connection opens, so later calls
    			// with that guid can resume it.
    			connections.put(guid, con);
    			openQBConnection(context, con, guid);
    			
    			con.setRequestType(40);

        		String accountsPayable = context.getInput("accountspayable");
        		String accountsPayableId = context.getInput("accountspayableid");
        		String payeename = context.getInput("payeename");
        		String payeeid = context.getInput("payeeid");
        		String referenceNumber = context.getInput("referencenumber");
        		// The older startdate and enddate inputs are read first and then overridden by
        		// starttxndate and endtxndate when those are given.
        		String startdate = normalizeDate(context.getInput("startdate"));              
        		String enddate = normalizeDate(context.getInput("enddate"));
        		if (!CommonUtils.isEmpty(context.getInput("starttxndate"))) {
        			startdate = normalizeDate(context.getInput("starttxndate"));
        		}
        		if (!CommonUtils.isEmpty(context.getInput("endtxndate"))) {
        			enddate = normalizeDate(context.getInput("endtxndate"));
        		}
        		String startModifiedDateTime = normalizeDateTime(context, context.getInput("startmodifieddate"));
        		String endModifiedDateTime = normalizeDateTime(context, context.getInput("endmodifieddate"));

        		// mr goes to searchTx as the raw string, whether or not maxRows was parsed above.
        		searchTx(context, con, referenceNumber, payeename, payeeid, accountsPayable, accountsPayableId, startdate, enddate, 
        				startModifiedDateTime, endModifiedDateTime, 
        				mr);

        		logSearch(context, con);
            	
    			// The page-size rule is applied again after searchTx and logSearch, just before
    			// search() runs.
    			if (pageSize > 0 && (maxRows <=0 || maxRows > pageSize)) {
    				con.setPageSize(pageSize);
    			}
        		con.search();
        		
        		// The loop stops at the end of the fetched results or when rowCtr reaches maxRows,
        		// and because i indexes the current page, item names restart at BillPayment 1 on
        		// each page.
        		for (int i = 0; i < con.getResultCount() && (maxRows <= 0 || rowCtr < maxRows); i++) {
        			BillPayment item = new BillPayment();
        			item.config("EnforceMaxLength=False");
        			item.loadResult(con.getResult(i));

        			context.clear(null);
        			// With outputitem=applyto, payments with no applied-to entries are skipped,
        			// and with transaction every record counts. A counted row is pushed with
        			// rowCtr as text, or with an empty string when it is the last: with maxresults
        			// 3, rows get "1", "2", then "".
        			if ((context.getInput("outputitem").equals("applyto") && item.getAppliedToCount() > 0) || context.getInput("outputitem").equals("transaction")) {
        				rowCtr++;
        				if (maxRows == rowCtr || con.getRemainingCount() == 0) {
        					pushBillPayment(context, item, "BillPayment " + (i + 1), "");
        				}
        				else {
        					pushBillPayment(context, item, "BillPayment " + (i + 1), "" + rowCtr);
        				}
        			} else {
        				// A skipped record still pushes an item with only rows@next set while more
        				// results remain, so a page with no matching rows still returns a token.
        				if (con.getRemainingCount() > 0) {
        					context.setOutput("rows@next", "" + rowCtr);
        					context.pushItem();
        				}
        			}
        		}
				// The search ends here when the cap is hit, nothing remains or no guid was given,
				// since without a guid no later call can find it.
				if ((maxRows > 0 && maxRows == rowCtr) || con.getRemainingCount() == 0 || CommonUtils.isEmpty(guid)) {
			       	closeQBConnection(context, con, guid);
				}
    			
    		}
    		else {
    			// When paging is off or nothing remains, the stored connection is just closed and
    			// no rows are emitted.
    			con = (QbSearchRequest)connections.get(guid);
    			if (pageSize <= 0|| con.getRemainingCount() <= 0) {
    				closeQBConnection(context, con, guid);
    			}
    			else {
		    		// rowCtr resumes from the token, so the cap counts across pages. With
		    		// maxresults 120 and pagesize 50, calls emit 50, 50, then 20 rows and close at
		    		// 120. A non-numeric token makes parseInt throw, which ends in a QbException
		    		// and a closed connection.
		    		rowCtr = Integer.parseInt(context.getInput("rows@next"));
    				if (maxRows <=0 || rowCtr < maxRows) {
    		    		con.searchNextPage();
		        		for (int i = 0; i < con.getResultCount() && (maxRows <= 0 || rowCtr < maxRows); i++) {
		        			BillPayment item = new BillPayment();
		        			item.config("EnforceMaxLength=False");
		        			item.loadResult(con.getResult(i));

		        			context.clear(null);
		        			if ((context.getInput("outputitem").equals("applyto") && item.getAppliedToCount() > 0) || context.getInput("outputitem").equals("transaction")) {
		        				rowCtr++;
		        				if (maxRows == rowCtr || con.getRemainingCount() == 0) {
		        					pushBillPayment(context, item, "BillPayment " + (i + 1), "");
		        				}
		        				else {
		        					pushBillPayment(context, item, "BillPayment " + (i + 1), "" + rowCtr);
		        				}
		        			} else {
		        				if (con.getRemainingCount() > 0) {
		        					context.setOutput("rows@next", "" + rowCtr);
		        					context.pushItem();
		        				}
		        			}
		        		}
    				}
					// The check uses <= here, so a resumed counter already at or past maxRows also
					// closes the connection.
					if ((maxRows > 0 && maxRows <= rowCtr) || con.getRemainingCount() == 0) {
				       	closeQBConnection(context, con, guid);
					}
    			}
    		}
    	} catch (Exception e) {
    		// Every failure, including the RSBExceptions above, is rethrown as a QbException
    		// carrying the message from CommonUtils.getMessage.
    		success = false;
    		throw new QbException(CommonUtils.getMessage(e));
    	}
    	finally {
    		if (!success) {
    	       	closeQBConnection(context, con, guid);
    		}
    	}
    }
}
