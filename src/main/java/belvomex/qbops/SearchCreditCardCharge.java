/*
 * Searches QuickBooks credit card charges through a QbSearchRequest and emits one output item per
 * matching charge, paging across calls with rows@next and connectionguid. A call without a token
 * builds the filters, including the paid filter, registers the request in the inherited
 * connections map, opens the connection and emits the first results. A call with a token and a
 * known guid resets the stored request and resumes numbering from the token. Reaching maxresults,
 * exhausting the results, or failing leads to closeQBConnection; info() describes the inputs and
 * outputs.
 */
package belvomex.qbops;

import TalraVik.CreditCardCharge;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * pushCCCharge, the search filters and the connection handling are inherited; this class supplies
 * the request flow and the description.
 */
public class SearchCreditCardCharge extends CCChargeBase implements RSBOperation {

    /**
     * Every exception inside the try, including the RSBException raised for an invalid token and
     * guid combination, is caught; the connection is closed and a QbException carrying the same
     * message is thrown instead.
     */
    public void exec(RSBContext context) throws RSBException{
        Exception ex = null;
        QbSearchRequest rp = new QbSearchRequest();
        // Running count of charges emitted by a first pass; its value doubles as the next-page
        // token.
        int count = 0;
        String nextToken = context.getInput("rows@next");
        String connectionGuid = context.getInput("connectionguid");
       
        try {
            int maxResults = 0;
            int pageSize = 0;
            String qbXMLVersion = context.getInput("qbxmlversion");
            String maxResultsString = context.getInput("maxresults");
            String pageSizeString = context.getInput("pagesize");
            if(!CommonUtils.isEmpty(pageSizeString)) {
                try {
                    // Any parse failure becomes a PageSize message; the parsed long is cast to
                    // int.
                    pageSize = (int) RSBUtils.getAsLong(pageSizeString);
                } catch (Exception e) {
                    throw new QbException("A non-integral value was specified for PageSize, " + 
                            "which must be an integer.");
                }  
            }
            // For qbXML versions below 5.0 paging is switched off and the whole result is read at
            // once.
            if (toDouble(qbXMLVersion) < 5.0) {
                pageSize = 0;
            }
            
            if (pageSize > 0) {
                if (!CommonUtils.isEmpty(maxResultsString)) {
                    // Parsed only when paging is active; without paging, maxResults stays 0, the
                    // loops run uncapped and maxResultsString reaches searchTx alone.
                    maxResults = (int) RSBUtils.getAsLong(maxResultsString);
                }
                // Example: maxresults 20 with pagesize 8 sets a page size of 8; maxresults 5 with
                // pagesize 8 fits one page, so no page size is set and the loop stops after 5.
                if (maxResults <= 0 || maxResults > pageSize) {
                    rp.setPageSize(pageSize);
                }
            }
            
            Boolean newSearch = true;
            // Outcomes: token plus known guid resumes; token without a known guid fails as a
            // closed connection; known guid without a token fails as missing a starting point;
            // anything else starts a new search.
            if (CommonUtils.isEmpty(nextToken) || CommonUtils.isEmpty(connectionGuid) || !connections.containsKey(connectionGuid)) {
                if (!CommonUtils.isEmpty(nextToken)) {
                    throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
                }
                else if (!CommonUtils.isEmpty(connectionGuid) && connections.containsKey(connectionGuid)) {
                    throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
                }
            } else {
                newSearch = false;
            }
            
            if(newSearch) {
              // Registered before opening so later calls with this guid and a token can find this
              // request.
              connections.put(connectionGuid, rp);
              openQBConnection(context, rp, connectionGuid);
              
              rp.setEntityType(11);
              
              String referenceNumber = context.getInput("referencenumber");
              String payeeName = context.getInput("payeename");
              String payeeID = context.getInput("payeeid");
              String accountName = context.getInput("accountname");
              String accountID = context.getInput("accountid");
              
              String startTxDate = normalizeDate(context.getInput("startdate"));
              String endTxDate = normalizeDate(context.getInput("enddate"));
              // Explicit transaction-date inputs override the startdate and enddate aliases.
              if (!CommonUtils.isEmpty(context.getInput("starttxndate"))) {
                  startTxDate = normalizeDate(context.getInput("starttxndate"));
              }
              if (!CommonUtils.isEmpty(context.getInput("endtxndate"))) {
                  endTxDate = normalizeDate(context.getInput("endtxndate"));
              }
              
              String startModifiedDate = context.getInput("startmodifieddate");
              String endModifiedDate = context.getInput("endmodifieddate");           
              startModifiedDate = normalizeDateTime(context, startModifiedDate);
              endModifiedDate = normalizeDateTime(context, endModifiedDate);
              
              searchTx(context, rp, referenceNumber, payeeName, payeeID, accountName, accountID, 
                      startTxDate, endTxDate, startModifiedDate, endModifiedDate, maxResultsString);
              rp.setIncludeLinkedTxns(false);
              
              // Paid filter: 0 unspecified, 1 all, 2 paid, 3 unpaid.
              String paidStatus = context.getInput("paidstatus").toLowerCase();
              rp.setPaidFilter(0);
              // Matching ignores case because the input was lower-cased; any other value keeps
              // filter 0.
              if (paidStatus.equals("all")) {
                  rp.setPaidFilter(1);
              } else if (paidStatus.equals("paid")) {
                  rp.setPaidFilter(2);
              } else if (paidStatus.equals("unpaid")) {
                  rp.setPaidFilter(3);
              } else { // Default
                  rp.setPaidFilter(0);
              }
              // A non-empty ispaid overrides paidstatus: true, t or 1 select paid (2), and false,
              // f or 0 select unpaid (3). These checks are case-sensitive, so True or yes leave
              // the paidstatus result in place.
              if (!CommonUtils.isEmpty(context.getInput("ispaid"))) {
                  String isPaidStatus = context.getInput("ispaid");
                  if (isPaidStatus.equals("true") || isPaidStatus.equals("t") || isPaidStatus.equals("1")) {
                      rp.setPaidFilter(2);
                  } else if (isPaidStatus.equals("false") || isPaidStatus.equals("f") || isPaidStatus.equals("0")) {
                      rp.setPaidFilter(3);
                  }
              }
              
              logSearch(context, rp);
              
              // Same page-size rule as above, applied again once all filters are set and before
              // prepare().
              if (pageSize > 0) {
                  if (maxResults <= 0 || maxResults > pageSize) {
                      rp.setPageSize(pageSize);
                  }
              }
              
              rp.prepare();
                        
              int i = 0;
              // Walks the loaded records, capped at maxResults only when it is positive.
              while (i < rp.size() && (maxResults <= 0 || count < maxResults)) {
                    CreditCardCharge rec = new CreditCardCharge();
                    rec.setOption("EnforceMaxLength=False");
                    rec.load(rp.getRecord(i));
                    
                    context.clear(null);
                    
                    // A charge is counted and pushed when outputitem is transaction, or when the
                    // requested item kind (lineitem or expenseitem) is present on it.
                    if (!(context.getInput("outputitem").equals("lineitem") && rec.getLineItemCount() > 0) && 
                            !(context.getInput("outputitem").equals("expenseitem") && rec.getExpenseCount() > 0) && 
                            !(context.getInput("outputitem").equals("transaction"))) {
                        // While results remain, a non-matching charge pushes an item with
                        // rows@next set to the current count, keeping a resume token available.
                        if (rp.getRemainingCount() > 0) {
                            context.setOutput("rows@next", "" + count);
                            context.pushItem();
                        }
                    } else {
                        ++count;
                        // Example: maxresults 4 gives tokens 1, 2, 3 and then an empty token on
                        // the fourth charge; an empty token also marks the last charge once
                        // nothing remains.
                        if ((maxResults == count) || (rp.getRemainingCount() == 0)) {
                            pushCCCharge(context, rec, "");
                        } else {
                            pushCCCharge(context, rec, "" + count);
                        }
                    }
                    ++i;

                }
                // Closes when the cap is reached, no results are left, or there is no guid under
                // which a later call could resume.
                if (((maxResults == count) && (maxResults != 0)) || (rp.getRemainingCount() == 0) || CommonUtils.isEmpty(connectionGuid)) {
                    closeQBConnection(context, rp, connectionGuid);
                }
              
            } else {
                
                // The stored request for this guid replaces the fresh rp for the rest of the call
                // and for the finally block.
                rp = (QbSearchRequest)connections.get(connectionGuid);
                // Without paging or remaining results there is nothing to continue, so the
                // connection is closed.
                if (pageSize > 0 && rp.getRemainingCount() > 0) {
                    // A token already at the cap, such as rows@next 4 with maxresults 4, closes
                    // without output; a non-numeric token makes parseInt throw into the catch.
                    if ((maxResults > 0) && (Integer.parseInt(context.getInput("rows@next")) >= maxResults)) {
                        closeQBConnection(context, rp, connectionGuid);
                    }
                    else {
                        // Numbering resumes from the token, so with token 8 the next matching
                        // charges are numbered 9, 10 and on until the cap.
                        int rSetCount = Integer.parseInt(context.getInput("rows@next"));
                        int i = 0;
                        rp.reset();
                        while (i < rp.size() && (maxResults <= 0 || rSetCount < maxResults)) {
                            CreditCardCharge rec = new CreditCardCharge();
                            rec.setOption("EnforceMaxLength=False");
                            rec.load(rp.getRecord(i));
                              
                            context.clear(null);
                              
                            if (!(context.getInput("outputitem").equals("lineitem") && rec.getLineItemCount() > 0) && 
                                  !(context.getInput("outputitem").equals("expenseitem") && rec.getExpenseCount() > 0) && 
                                  !(context.getInput("outputitem").equals("transaction"))) {
                                if (rp.getRemainingCount() > 0) {
                                    context.setOutput("rows@next", "" + rSetCount);
                                    context.pushItem();
                                }
                            } else {
                                ++rSetCount;
                                if ((maxResults == rSetCount) || (rp.getRemainingCount() == 0)) {
                                    pushCCCharge(context, rec, "");
                                } else {
                                    pushCCCharge(context, rec, "" + rSetCount);
                                }
                            }
                            ++i;
                        }
                        // Closes once the cap is met or no results remain; otherwise the request
                        // stays stored for the next token.
                        if (((maxResults == rSetCount) && (maxResults != 0)) || (rp.getRemainingCount() == 0)) {
                            closeQBConnection(context, rp, connectionGuid);
                        }
                    }
                }
                else {
                    closeQBConnection(context, rp, connectionGuid);
                }
            }
        } catch (Exception e) {
            ex = e;
        } finally {   
            // On failure the connection held in rp is closed and the message is rethrown as
            // QbException.
            if (ex!=null) {
                closeQBConnection(context, rp, connectionGuid);
                throw new QbException(CommonUtils.getMessage(ex));
            }
        } 
    }   

    /**
     * Returns markup describing the operation: the shared namespace and connection fragments, the
     * search, paid-status, paging and token inputs, and the shared transaction output description.
     */
    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                        desc='Searches CCCharges in QuickBooks by ref number, " +
                "transaction dates, paid status, account name, and/or payee name.'>");
        sb.append(namespaceHeader);
        sb.append(connectionInputs);
        sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' "+
            "values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
        sb.append("<input name='referencenumber'    desc='The CCCharge reference number.' />");
        sb.append("<input name='payeename'          desc='Reference to entity from whom merchandise was purchased.'/>");
        sb.append("<input name='payeeid'            desc='Reference to entity from whom merchandise was purchased.'/>");
        sb.append("<input name='accountname'        desc='Reference to the Account name.'/>");
        sb.append("<input name='accountid'          desc='Reference to the Account id.'/>");
        sb.append("<input name='startdate'          desc='An alias for starttxndate. This input is " +
                "deprecated and will be removed in the next version.'/>");
        sb.append("<input name='enddate'            desc='An alias for endtxndate. This input is " + 
                "deprecated and will be removed in the next version.'/>");
        sb.append("<input name='starttxndate'       desc='Earliest transaction date to search for " + 
                "(ex: 2011-01-01).'/>");
        sb.append("<input name='endtxndate'         desc='Latest transaction date to search for " + 
                "(ex: 2011-03-03).'/>");
        sb.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
        sb.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
        sb.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
        sb.append("<input name='paidstatus'         desc='Limits the search to paid or unpaid " + 
                "transactions only. Possible values to be entered: ALL, PAID, UNPAID.' default = 'ALL'/>");
        sb.append("<input name='ispaid'              desc='Alternative method of specifying the paid status. " + 
                "Insert true, t, 1, false, f, or 0.'/>");
        sb.append("<input name='includelineitems'   desc='Whether or not to include line items in the " + 
                "response. Set to either true or false.' default='true'/>");
        sb.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. " + 
                "Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version " +
                "5.0 or higher to be used.' default='0'/>");
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise " +
                "specified, each output item will be a transaction.' default='transaction' " + 
                "values='transaction,lineitem,expenseitem'/>");
        sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual " +
                "connection to QuickBooks.'/>");
        sb.append(transactionOutputInfo);
        sb.append("</rsb:info>");
        return(sb.toString());
    }
}
