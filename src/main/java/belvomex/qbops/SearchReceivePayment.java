/*
 * Runs a paged search for received payments and pushes each match to the RSB context as an output
 * item. exec either starts a new QbSearchRequest and registers it in the shared connections map
 * under the caller's connectionguid, or resumes the one stored there when a rows@next token comes
 * with that guid. Each pushed item carries a running count, which the next call sends back as
 * rows@next so counting continues across pages. The stored search is closed when maxresults is
 * reached, no results remain, no guid was given, or any step throws. info returns the operation's
 * input and output description as an rsb:info XML string.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.ReceivePayment;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchReceivePayment extends ReceivePaymentBase implements RSBOperation {

    /**
     * A search is resumed only when rows@next and connectionguid arrive together and the guid is
     * still registered. A token alone, or a registered guid without a token, is rejected. Every
     * exception, including those rejections, is turned into a QbException after the search is
     * closed.
     */
    public void exec(RSBContext rsbcontext) throws RSBException {
        // Empty on a first call; on a follow-up call it holds the count of records already output,
        // which is parsed back into count when resuming.
        String token = rsbcontext.getInput("rows@next");
        String guid = rsbcontext.getInput("connectionguid");
        int count = 0;

        QbSearchRequest searchobj = null;
        Boolean new_connection = true;
        int max = 0, pagesize = 0;
        // Keeps any failure from the try block so the finally block can close the search before
        // rethrowing.
        Exception connectionException = null;
        // Created on every call, but when resuming it is replaced by the stored search, so the
        // page size set on it below then has no effect.
        searchobj = new QbSearchRequest();

        try {            
            // Grab the qbxmlversion input
            String qbxmlversion = rsbcontext.getInput("qbxmlversion");
            
            // Grab the MaxResults Input
            String maxresults_str = rsbcontext.getInput("maxresults");
            
            // Grab the pagesize input
            String pagesize_str = rsbcontext.getInput("pagesize");

            if (!CommonUtils.isNullOrEmpty(pagesize_str)) {
                try {
                    // Parsed before the version check, so a malformed pagesize is rejected even
                    // when QBXML is below 5 and paging would be turned off anyway.
                    pagesize = (int) RSBUtils.getAsLong(pagesize_str);
                } catch (Exception ex) {
                    // Raised inside the outer try, so the catch and finally below close the search
                    // and rethrow this message as a new QbException.
                    throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
                }
            }
            
            // If QBXML version is < 5
            if (toDouble(qbxmlversion) < 5) {
                // Always set pagesize to 0 to get all results in one query.
                pagesize = 0;
            }

            // If the PageSize is greater than 0
            if (pagesize > 0) {
                // Set the Max Receivepayments to be retrieved.
                if (!CommonUtils.isNullOrEmpty(maxresults_str)) {
                    // max is read only when paging is on. With pagesize 0 it stays 0, the loops
                    // below do not cap count, and maxresults reaches the search only through
                    // searchTx.
                    max = (int) RSBUtils.getAsLong(maxresults_str);
                }
                // A page size is set only when max could span more than one page: pagesize 50 with
                // maxresults 20 leaves paging off, while pagesize 50 with maxresults 120, or with
                // none, sets a page size of 50.
                if (max <= 0 || max > pagesize) {
                    searchobj.setPageSize(pagesize);
                }
            }

            // Resume only when a token is present and the guid still maps to an open search in the
            // shared connections map.
            if (!CommonUtils.isNullOrEmpty(token) && !CommonUtils.isNullOrEmpty(guid) && connections.containsKey(guid)) {
                new_connection = false;
            } else if (!CommonUtils.isNullOrEmpty(token)) {
                // A token whose guid is empty or no longer registered, for example after the
                // search was closed on its last page.
                throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
            } else if (!CommonUtils.isNullOrEmpty(guid) && connections.containsKey(guid)) {
                // A registered guid with no token would start a second search under a key that is
                // already in use.
                throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
            }

            // The new search is stored under guid before the connection opens, so a later call
            // with this guid and a rows@next token finds it.
            if (new_connection) {
                // register connection
                connections.put(guid, searchobj);

                openQBConnection(rsbcontext, searchobj, guid);                

                // Search Receive Payment
                searchobj.setSearchType(16);

                // Grab the reference number value provided by the user
                String reference_number = rsbcontext.getInput("referencenumber");
                String customerFullname = rsbcontext.getInput("customername");
                String customerListID = rsbcontext.getInput("customerid");
                String depositToAccountFullname = rsbcontext.getInput("deposittoaccountname");
                String depositToAccountListID = rsbcontext.getInput("deposittoaccountid");                

                // Grab the from date given by the User
                String from_date = normalizeDate(rsbcontext.getInput("startdate"));

                // Grab the end date given by the user
                String to_date = normalizeDate(rsbcontext.getInput("enddate"));

                // Grab new date inputs starttxndate and endtxndate.
                // These override startdate, enddate if set.
                if (!CommonUtils.isNullOrEmpty(rsbcontext.getInput("starttxndate"))) {
                    from_date = normalizeDate(rsbcontext.getInput("starttxndate"));
                }

                if (!CommonUtils.isNullOrEmpty(rsbcontext.getInput("endtxndate"))) {
                    to_date = normalizeDate(rsbcontext.getInput("endtxndate"));
                }

                // Modified-date bounds go through normalizeDateTime, which also receives the
                // context, while the transaction dates above use normalizeDate.
                String startModified = normalizeDateTime(rsbcontext, rsbcontext.getInput("startmodifieddate"));
                String endModified = normalizeDateTime(rsbcontext, rsbcontext.getInput("endmodifieddate"));

                // Search for the ReceivePayments
                searchTx(rsbcontext, searchobj, reference_number, customerFullname, customerListID, depositToAccountFullname, depositToAccountListID, from_date, to_date, startModified, endModified, maxresults_str);

                // Set after searchTx, so this is the value in effect when doSearch runs.
                searchobj.setOwnerIdEnabled(false);

                // Log the request.
                logSearch(rsbcontext, searchobj);

                // If we need to limit the response size using PageSize
                if (pagesize > 0) {
                    // Repeats the earlier page-size rule immediately before doSearch, after
                    // searchTx and logSearch have worked on the request.
                    if (max <= 0 || max > pagesize) {
                        searchobj.setPageSize(pagesize);
                    }
                }
                
               // Runs the first page; the loop reads its results by index, and getRemainingCount
               // tells whether more pages follow.
               searchobj.doSearch();

                // Loop through the results
                ReceivePayment ReceivePaymentRec;
                // Stops once count reaches max when max is set; with max 0 every result on the
                // page is visited.
                for (int i = 0; i < searchobj.getResultCount() && (max <= 0 || count < max); i++) {
                    ReceivePaymentRec = new ReceivePayment();
                    // Each result is loaded into a fresh ReceivePayment with length limits turned
                    // off.
                    ReceivePaymentRec.config("EnforceMaxLength=False");
                    ReceivePaymentRec.load(searchobj.getResult(i));
                    // Clears the outputs left by the previous record before this one is pushed.
                    rsbcontext.clear(null);

                    // && binds tighter than ||, so applyto outputs only payments with at least one
                    // applied-to entry, while transaction outputs every payment.
                    if (rsbcontext.getInput("outputitem").equals("applyto") && ReceivePaymentRec.getAppliedToCount() > 0 || rsbcontext.getInput("outputitem").equals("transaction")) {
                        // count is incremented only for records that are output. While results
                        // remain and max is not reached, count goes out as the position token; the
                        // record that reaches max or ends the results gets an empty one. With max
                        // 3 and more results left, the tokens run 1, 2, then empty.
                        if (max != ++count && searchobj.getRemainingCount() != 0) {
                            pushReceivePayment(rsbcontext, ReceivePaymentRec, "ReceivePayment " + (i + 1), count + "");
                        } else {
                            pushReceivePayment(rsbcontext, ReceivePaymentRec, "ReceivePayment " + (i + 1), "");
                        }
                    } else if (searchobj.getRemainingCount() > 0) {
                        // A skipped record still emits an item holding only rows@next, so the
                        // caller gets a position to resume from even when nothing on this page
                        // matched.
                        rsbcontext.setOutput("rows@next", count + "");
                        rsbcontext.pushItem();
                    }
                }

                // If max lineitems are returned
                if ((max > 0 && max == count) || searchobj.getRemainingCount() == 0 || CommonUtils.isNullOrEmpty(guid)) {
                    // Reaching max, running out of results, or having no guid to continue under
                    // ends paging, so the registered search is closed. Otherwise it stays open for
                    // the next call.
                    closeQBConnection(rsbcontext, searchobj, guid);
                }

            } else {
                // Resuming: the stored search replaces the one created above and keeps its place
                // from the previous call.
                searchobj = (QbSearchRequest) connections.get(guid);

                // If we need to limit the response size using PageSize
                if (pagesize > 0 && searchobj.getRemainingCount() > 0) {
                    // pagesize and maxresults are reread from this call's inputs, so a resumed
                    // call needs pagesize above 0 again. If the token already equals or passes
                    // max, nothing more is fetched and the search is closed.
                    if (max > 0 && Integer.parseInt(rsbcontext.getInput("rows@next")) >= max) {
                        closeQBConnection(rsbcontext, searchobj, guid);
                    } else {
                        // Continue counting from the position of the previous page
                        count = Integer.parseInt(rsbcontext.getInput("rows@next"));
                        
                        // Fetches the next page into the same request, and the loop below reads it
                        // from index 0.
                        searchobj.searchNext();

                        // Loop through the results
                        ReceivePayment ReceivePaymentRec;
                        // Same output loop as the first page, but count starts from the token, so
                        // max 10 after 8 earlier outputs allows 2 more.
                        for (int i = 0; i < searchobj.getResultCount() && (max <= 0 || count < max); i++) {
                            ReceivePaymentRec = new ReceivePayment();
                            ReceivePaymentRec.config("EnforceMaxLength=False");
                            ReceivePaymentRec.load(searchobj.getResult(i));
                            rsbcontext.clear(null);

                            if (rsbcontext.getInput("outputitem").equals("applyto") && ReceivePaymentRec.getAppliedToCount() > 0 || rsbcontext.getInput("outputitem").equals("transaction")) {
                                if (max != ++count && searchobj.getRemainingCount() != 0) {
                                    pushReceivePayment(rsbcontext, ReceivePaymentRec, "ReceivePayment " + (i + 1), count + "");
                                } else {
                                    pushReceivePayment(rsbcontext, ReceivePaymentRec, "ReceivePayment " + (i + 1), "");
                                }
                            } else if (searchobj.getRemainingCount() > 0) {
                                rsbcontext.setOutput("rows@next", count + "");
                                rsbcontext.pushItem();
                            }
                        }

                        // If max lineitems are returned
                        if ((max > 0 && max == count) || searchobj.getRemainingCount() == 0) {
                            // No guid check is needed here, because resuming requires a non-empty
                            // guid.
                            closeQBConnection(rsbcontext, searchobj, guid);
                        }
                    }
                } else {
                    // Reached when this call has paging off or the stored search reports no
                    // results left.
                    closeQBConnection(rsbcontext, searchobj, guid);
                }

            }
        } catch (Exception ex) {
            // Catches everything, including the RSBExceptions thrown above for bad token and guid
            // pairs.
            connectionException = ex;
        } finally {
            // Disconnect
            if (connectionException != null) {
                // Closes whichever search searchobj holds when the failure occurs: the newly
                // created one or the stored one.
                closeQBConnection(rsbcontext, searchobj, guid);
                
                // Only the message of the original exception is carried into the new QbException;
                // its type is not.
                throw new QbException(CommonUtils.getMessage(connectionException));
            }
        }
    }

    /**
     * Builds the description by concatenating fixed input declarations between the inherited
     * namespaceHeader, connectionInputs and outputSpec fragments.
     */
    public String info() {
        StringBuffer sb = new StringBuffer();      
        
        sb.append("<rsb:info                          desc='Searches ReceivePayments in QuickBooks by ref number, payment status, transaction dates, and/or customer name.'>");
        
        sb.append(namespaceHeader);
        
        sb.append(connectionInputs);
               
        sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
        sb.append("<input name='referencenumber'            desc='The ReceivePayments reference number.' />");
     
        sb.append("<input name='customername'         desc='Customer name receivepayment(s) are recorded under.'/>");
        sb.append("<input name='customerid'           desc='Customer id receivepayment(s) are recorded under.'/>");
                
        sb.append("<input name='deposittoaccountname'        desc='Account to deposit funds to.' /> ");
        sb.append("<input name='deposittoaccountid'          desc='Account to deposit funds to.' /> ");
        
        sb.append("<input name='startdate'            desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
                        
        sb.append("<input name='enddate'              desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
                          
        sb.append("<input name='starttxndate'         desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
        sb.append("<input name='endtxndate'           desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
        sb.append("<input name='startmodifieddate'    desc='Earliest modified datetime to search for.'/>");
        sb.append("<input name='endmodifieddate'      desc='Latest modified datetime to search for.'/>");    
               
        sb.append("<input name='maxresults'           desc='Maximum number of results to be returned from this search.'/>");
        sb.append("<input name='includelineitems'     desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
        // Matches exec, which resets pagesize to 0 when qbxmlversion is below 5.
        sb.append("<input name='pagesize'             desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");                
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,applyto'/>");                  
        // rows@next and connectionguid are the pair exec checks to choose between starting and
        // resuming a search.
        sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");

        sb.append(outputSpec);

        sb.append("</rsb:info>");

        return sb.toString();
    }  
}
