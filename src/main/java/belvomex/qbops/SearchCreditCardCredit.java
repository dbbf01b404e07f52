/*
 * Runs a filtered search for credit card credit transactions and emits one output item per
 * matching record, with optional paging across calls. exec either starts a new search, which
 * builds filters from the inputs, executes the request and streams its first rows, or resumes the
 * request stored under connectionguid and continues numbering rows from the incoming token. info
 * returns the XML description of the accepted inputs and the output schema. Any exception inside
 * exec closes the connection for that guid and is rethrown as a QbException.
 */
package belvomex.qbops;

import TalraVik.CreditCardCredit;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * Search operation for credit card credits. Results can be paged across calls: the QbSearchRequest
 * for a search is kept in connections under the caller's connectionguid, and each emitted row can
 * carry a rows@next token that resumes it.
 */
public class SearchCreditCardCredit extends CCCreditBase implements RSBOperation {

    public void exec(RSBContext c) throws RSBException {

        // Counts rows emitted in this call. On a resumed search it starts from the rows@next
        // value, so tokens keep counting across pages.
        int idx = 0;
        String nextToken = c.getInput("rows@next");
        String guid = c.getInput("connectionguid");

        // Holds any exception from the try block so the finally block can close the connection
        // before rethrowing.
        Exception error = null;
        QbSearchRequest recordList = new QbSearchRequest();

        boolean initiateSearch;

        try {

            int maxResults = 0;
            int pageSize = 0;

            String qbxmlVerCode = c.getInput("qbxmlversion");
            String maxResultsStr = c.getInput("maxresults");
            String pageSizeStr = c.getInput("pagesize");

            // Verify the PageSize argument
            if (!CommonUtils.isEmpty(pageSizeStr)) {
                // A value RSBUtils.getAsLong cannot parse becomes a QbException, which the outer
                // catch wraps again after closing the connection.
                try {
                    pageSize = (int)RSBUtils.getAsLong(pageSizeStr);
                }
                catch (Exception ex) {
                    throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
                }
            }

            // Check that this is a version of the SDK that supports all of this
            if (toDouble(qbxmlVerCode) < 5) {
                // Paging needs qbXML 5 or higher, so with version 4.1 a pagesize of 10 is dropped
                // and the search runs as one query.
                pageSize = 0;
            }

            // Determine whether to use paging or not
            if (pageSize > 0) {

                // Do not use paging if page size is great than max results
                if (!CommonUtils.isEmpty(maxResultsStr)) {
                    // maxresults is read into maxResults only when paging is active. Otherwise
                    // maxResults stays 0, the loops below apply no row limit, and the raw
                    // maxResultsStr only reaches searchTx.
                    maxResults = (int)RSBUtils.getAsLong(maxResultsStr);
                }
                // For example, pageSize 10 with maxResults 25 pages the request, while maxResults
                // 5 leaves it unpaged.
                if (maxResults <= 0 || maxResults > pageSize) {
                    recordList.setPageSize(pageSize);
                }
            }

            // Initiate a new search if:
            // (1) no token provided, or (2) connection guid not defined, or (3) connection closed
            initiateSearch = true;
            // Outcomes: no token and an empty or unknown guid starts a new search. A token with a
            // stored guid resumes. A token whose guid is empty or not stored fails as a closed
            // connection. No token but a stored guid fails for lacking a starting point.
            if (CommonUtils.isEmpty(nextToken) || CommonUtils.isEmpty(guid) || !connections.containsKey(guid)) {
                if (!CommonUtils.isEmpty(nextToken)) {
                    throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
                }
                else if (!CommonUtils.isEmpty(guid) && connections.containsKey(guid)) {
                    throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
                }
            }
            else {
                initiateSearch = false;
            }

            if (initiateSearch) {

                // Open the connection to use
                connections.put(guid, recordList);
                // The request is put into connections under guid before the connection opens, so a
                // later call with this guid and a token can find it. With an empty guid the search
                // is closed at the end of this call.
                openQBConnection(c, recordList, guid);

                // Set search parameters based on input provided
                recordList.setEntityType(10);
                String refNumber = c.getInput("referencenumber");
                String payeeName = c.getInput("payeename");
                String payeeID = c.getInput("payeeid");
                String accountName = c.getInput("accountname");
                String accountID = c.getInput("accountid");
                // starttxndate and endtxndate, when non-empty, replace these values taken from the
                // deprecated startdate and enddate aliases.
                String startDate = normalizeDate(c.getInput("startdate"));
                String endDate = normalizeDate(c.getInput("enddate"));
                if (!CommonUtils.isEmpty(c.getInput("starttxndate"))) {
                    startDate = normalizeDate(c.getInput("starttxndate"));
                }
                if (!CommonUtils.isEmpty(c.getInput("endtxndate"))) {
                    endDate = normalizeDate(c.getInput("endtxndate"));
                }

                String startModifiedDateTime = c.getInput("startmodifieddate");
                startModifiedDateTime = normalizeDateTime(c, startModifiedDateTime);
                String endModifiedDateTime = c.getInput("endmodifieddate");
                endModifiedDateTime = normalizeDateTime(c, endModifiedDateTime);
                // Set search parameters based on input provided
                searchTx(c, recordList, refNumber, payeeName, payeeID, accountName, accountID, startDate, endDate,
                        startModifiedDateTime, endModifiedDateTime, maxResultsStr);

                recordList.setIncludeLinkedTxns(false);

                // paidstatus is matched after lowercasing: all gives filter 1, paid 2, unpaid 3,
                // and any other value 0.
                String paidStatus = c.getInput("paidstatus").toLowerCase();

                recordList.setPaidFilter(0);
                if(paidStatus.equals("all")) recordList.setPaidFilter(1);
                else if(paidStatus.equals("paid")) recordList.setPaidFilter(2);
                else if(paidStatus.equals("unpaid")) recordList.setPaidFilter(3);
                else recordList.setPaidFilter(0);

                //deal with the ispaid input
                if (!CommonUtils.isEmpty(c.getInput("ispaid"))) {
                    // A recognised ispaid value overrides paidstatus, but the match is
                    // case-sensitive. "true" sets filter 2, while "TRUE" or "yes" leaves the
                    // paidstatus result in place.
                    String isPaid = c.getInput("ispaid");
                    if(isPaid.equals("true") || isPaid.equals("t") || isPaid.equals("1")) {
                        recordList.setPaidFilter(2);
                    }else if(isPaid.equals("false") || isPaid.equals("f") || isPaid.equals("0")) {
                        recordList.setPaidFilter(3);
                    }
                }

                logSearch(c, recordList);

                // Pass PageSize back to recordList if applicable
                if (pageSize > 0 && (maxResults <= 0 || maxResults > pageSize)) {
                    // Repeats the paging condition from above immediately before execute, so the
                    // request that runs carries the page size.
                    recordList.setPageSize(pageSize);
                }

                // Execute the query
                recordList.execute();

                // Process each XML record that was retrieved
                for (int i = 0; i < recordList.size() && (maxResults <= 0 || idx < maxResults); i++) {

                    // Create Record object and get data
                    CreditCardCredit txRec = new CreditCardCredit();
                    txRec.setOption("EnforceMaxLength=False");
                    txRec.setXml(recordList.getRecordXml(i));

                    // Output CreditCardCredit or line item based on user cases.
                    // Note that having pageSize set automatically limits maxResults.
                    c.clear(null);
                    // A record is emitted for outputitem transaction. For lineitem or expenseitem
                    // it is emitted only when it holds at least one such item; otherwise it
                    // produces no row of its own.
                    if ((c.getInput("outputitem").equals("lineitem") && txRec.lineItemCount() > 0) ||
                            (c.getInput("outputitem").equals("expenseitem") && txRec.expenseItemCount() > 0) ||
                            c.getInput("outputitem").equals("transaction")) {
                        idx++;
                        // The last row of the call gets an empty token. With maxResults 3, row 3
                        // has no token, and neither does any row once the request reports no
                        // remaining records. Every other row carries its idx as the resume point.
                        if (maxResults != idx && recordList.remainingCount() != 0) {
                            pushCCCredit(c, txRec, "" + idx);
                        }
                        else {
                            pushCCCredit(c, txRec, "");
                        }

                    }
                    else if (recordList.remainingCount() > 0) {
                        // When a record is filtered out but records remain, an item with rows@next
                        // set to the current idx is still pushed. The caller therefore keeps a
                        // resume point even if nothing on this page matched.
                        c.setOutput("rows@next", "" + idx);
                        c.pushItem();
                    }
                }

                // close connection when max results or when there aren't remaining records
                if (maxResults == idx && maxResults != 0 || recordList.remainingCount() == 0 || CommonUtils.isEmpty(guid)) {
                    // && binds tighter than ||, so the connection closes when the limit was
                    // reached, when nothing remains, or when there is no guid to resume under.
                    // Otherwise the request stays in connections for the next call.
                    closeQBConnection(c, recordList, guid);
                }
            }
            else {
                // The stored request is reused without calling execute again. pageSize and
                // maxResults here come from this call's inputs, not from the first call's.
                recordList = (QbSearchRequest) connections.get(guid);
                if (pageSize > 0 && recordList.remainingCount() > 0) {
                    // If the token has already reached the limit, for example token 25 with
                    // maxresults 25, the connection closes and nothing is emitted. A non-numeric
                    // token throws and ends in the catch block.
                    if(maxResults > 0 && Integer.parseInt(c.getInput("rows@next")) >= maxResults) {
                        closeQBConnection(c, recordList, guid);
                    }
                    else {
                        // retrieve next set of results
                        idx = Integer.parseInt(c.getInput("rows@next"));
                        // The stored request is rewound before its rows are read from index 0.
                        recordList.rewind();
                        for (int i = 0; i < recordList.size() && (maxResults <= 0 || idx < maxResults); i++) {
                            CreditCardCredit payRec = new CreditCardCredit();
                            payRec.setOption("EnforceMaxLength=False");
                            payRec.setXml(recordList.getRecordXml(i));

                            // Output CreditCardCredit or line item based on use cases.
                            // Note that having pageSize set automatically limits maxResults.
                            c.clear(null);
                            if((c.getInput("outputitem").equals("lineitem") && payRec.lineItemCount() > 0) ||
                                    (c.getInput("outputitem").equals("expenseitem") && payRec.expenseItemCount() > 0) ||
                                    c.getInput("outputitem").equals("transaction")) {
                                idx++;
                                if (maxResults != idx && recordList.remainingCount() != 0) {
                                    pushCCCredit(c, payRec, "" + idx);
                                } else {
                                    pushCCCredit(c, payRec, "");
                                }
                            } else if (recordList.remainingCount() > 0) {
                                c.setOutput("rows@next", "" + idx);
                                c.pushItem();
                            }
                        }
                        // Same close rule as a new search but without the empty-guid case, since
                        // resuming requires a non-empty guid.
                        if (maxResults == idx && maxResults != 0 || recordList.remainingCount() == 0) {
                            closeQBConnection(c, recordList, guid);
                        }
                    }
                }
                else {
                    // Paging is off for this call or nothing remains, so the stored request is
                    // closed and no rows are emitted.
                    closeQBConnection(c, recordList, guid);
                }
            }
        }
        catch (Exception e) {
            error = e;
        }
        finally {
            if (error != null) {
                // Every failure, including the RSBExceptions thrown above for bad tokens, closes
                // the connection for guid and surfaces as a QbException built from
                // CommonUtils.getErrorMessage.
                closeQBConnection(c, recordList, guid);
                throw new QbException(CommonUtils.getErrorMessage(error));
            }
        }
    }

    /**
     * Builds the operation description in order: the info element with its desc, the shared
     * namespace header and connection inputs, this search's own inputs, then the credit card
     * credit output schema.
     */
    public String info() {

        StringBuffer info = new StringBuffer();

        info.append("<rsb:info" +
                "                        desc='Searches CCCredits in QuickBooks by ref number, transaction dates, paid status, account name, and/or payee name.'>");

        // First, build the input schema
        info.append(namespaceHeader);

        // Include shared schema elements
        info.append(connectionInputs);

        // Create input items
        info.append(
                "<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />" +
                        "<input name='referencenumber'    desc='The CCCredit reference number.' />" +
                        "<input name='payeename'          desc='Reference to entity from whom merchandise was purchased.'/>" +
        		"<input name='payeeid'            desc='Reference to entity from whom merchandise was purchased.'/>" +
                        "<input name='accountname'        desc='Reference to the Account name.'/>" +
        		"<input name='accountid'          desc='Reference to the Account id.'/>" +
                        "<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>" +
                        "<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>" +
                        "<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>" +
                        "<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>" +
                        "<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>" +
                        "<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>" +
                        "<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>" +
                        "<input name='paidstatus'         desc='Limits the search to paid or unpaid transactions only. Possible values to be entered: ALL, PAID, UNPAID.' default = 'ALL'/>" +
                        "<input name='ispaid'              desc='Alternative method of specifying the paid status. Insert true, t, 1, false, f, or 0.'/>" +
                        "<input name='includelineitems'   desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>" +
                        "<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>" +
                        "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>" +
                        "<input name='rows@next'          desc='Token identifying the next set of results.'/>" +
                        "<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>"
        );

        // Include output schema elements
        info.append(ccCreditOutputSchema);

        info.append("</rsb:info>");

        return info.toString();
    }
}
