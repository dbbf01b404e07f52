/*
 * Searches sales receipts in pages and pushes each matching receipt to the RSB context as an
 * output item. exec either opens a new QbSearchRequest and registers it in the shared connections
 * map under connectionguid, or picks up the registered one when rows@next is sent with that guid.
 * The running count of receipts output goes out with each item and comes back as rows@next, so a
 * later page continues the count. The search is closed when maxresults is met, no results remain,
 * no guid was given, or something throws. info returns the operation's description as an rsb:info
 * XML string.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;
import TalraVik.SalesReceipt;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchSalesReceipt extends SalesReceiptBase implements RSBOperation {
    private static String searchOperationName = "searchsalesreceipts";

    /**
     * rows@next and a registered connectionguid must be given together to continue a search;
     * either one alone is an error. Every exception is caught, the search is closed, and its
     * message is rethrown in a QbException.
     */
    public void exec(RSBContext rsbcontext) throws RSBException {
        // Set only on a continuation call, where it holds how many receipts were output so far.
        String token = rsbcontext.getInput("rows@next");
        String guid = rsbcontext.getInput("connectionguid");
        int count = 0;

        QbSearchRequest searchobj = null;
        Boolean new_connection = true;
        int max = 0, pagesize=0;
        // Remembers a caught failure so the finally block can close the search first.
        Exception connectionException = null;
        // A continuation replaces this with the stored request, so any page size set on it below
        // applies only to a new search.
        searchobj = new QbSearchRequest();
        
        try {
            // Grab the qbxmlversion input
            String qbxmlversion = rsbcontext.getInput("qbxmlversion");
            
            // Grab the MaxResults Input
            String maxresults_str = rsbcontext.getInput("maxresults");
            
            // Grab the pagesize input
            String pagesize_str = rsbcontext.getInput("pagesize");
            
            if (!CommonUtils.isNullOrEmpty(pagesize_str)){
                try {
                    // A bad pagesize fails here regardless of the QBXML version check that
                    // follows.
                    pagesize = (int) RSBUtils.getAsLong(pagesize_str);
                } catch (Exception ex){
                    // Caught by the outer handler, which closes the search and rethrows this
                    // message as a new QbException.
                    throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
                }
            }
            
            // If QBXML version is < 5
            if (toDouble(qbxmlversion) < 5){
                // Always set pagesize to 0 to get all results in one query.
                pagesize = 0;
            }
            
            // If the PageSize is greater than 0
            if (pagesize > 0){
                // Set the Max Salesreceipts to be retrieved.
                if (!CommonUtils.isNullOrEmpty(maxresults_str)){
                    // Without paging, max is never read and stays 0, so the loops do not cap
                    // count; maxresults then reaches the search only through searchTx.
                    max = (int) RSBUtils.getAsLong(maxresults_str);
                }
                // The page size is skipped when max fits in one page: pagesize 100 with maxresults
                // 30 leaves it unset, while pagesize 100 with maxresults 250, or no maxresults,
                // sets it to 100.
                if (max <= 0 || max > pagesize){
                    searchobj.setPageSize(pagesize);
                }
            }
            
            // Continuation requires a token and a guid still present in connections.
            if (!CommonUtils.isNullOrEmpty(token) && !CommonUtils.isNullOrEmpty(guid) && connections.containsKey(guid)){
                new_connection = false;
            } else if (!CommonUtils.isNullOrEmpty(token)) {
                // A token whose guid is blank or unregistered, which is the case after the last
                // page closed the search.
                throw new RSBException("500","Unable to retrieve next page of results from a closed connection.");
            } else if (!CommonUtils.isNullOrEmpty(guid) && connections.containsKey(guid)){
                // A registered guid without a token would start a duplicate search under that key.
                throw new RSBException("500","Attempted to retrieve next page of results without a starting point.");
            }

            // The request is stored under the guid first, so a follow-up call with this guid and a
            // token can find it.
            if (new_connection){
                // register connection
                connections.put(guid, searchobj);

                openQBConnection(rsbcontext, searchobj, guid);

                // Search SalesReceipt
                searchobj.setSearchType(7);

                // Grab the reference number value provided by the user
                String reference_number = rsbcontext.getInput("referencenumber");
                String customer_name = rsbcontext.getInput("customername");
                String customer_id = rsbcontext.getInput("customerid");

                // Grab the from date given by the User
                String from_date = normalizeDate(rsbcontext.getInput("startdate"));

                // Grab the end date given by the user
                String to_date = normalizeDate(rsbcontext.getInput("enddate"));
                
                // Grab new date inputs starttxndate and endtxndate. 
                // These override startdate, enddate if set.
                if (!CommonUtils.isNullOrEmpty(rsbcontext.getInput("starttxndate")))
                    from_date = normalizeDate(rsbcontext.getInput("starttxndate"));
                
                // Like starttxndate above, endtxndate replaces the deprecated enddate only when
                // non-empty.
                if (!CommonUtils.isNullOrEmpty(rsbcontext.getInput("endtxndate")))
                    to_date = normalizeDate(rsbcontext.getInput("endtxndate"));

                String startModified = normalizeDateTime(rsbcontext, rsbcontext.getInput("startmodifieddate"));
                // depositaccount and depositaccountid are read inline in the searchTx call below
                // and passed in its deposit-account slots.
                String endModified = normalizeDateTime(rsbcontext, rsbcontext.getInput("endmodifieddate"));

                // Search for the Sales Receipts
                searchTx(rsbcontext, searchobj, reference_number, customer_name, customer_id, rsbcontext.getInput("depositaccount"), rsbcontext.getInput("depositaccountid"), from_date, to_date, startModified, endModified, maxresults_str);             
                
                // Set after searchTx, so this value is in effect when doSearch runs.
                searchobj.setOwnerIdEnabled(false);
                
                // Log the request.
                logSearch(rsbcontext, searchobj);              

                // If we need to limit the response size using PageSize
                if (pagesize > 0){
                    // Repeats the page-size rule right before doSearch, after searchTx and
                    // logSearch have run.
                    if (max <= 0 || max > pagesize){
                        searchobj.setPageSize(pagesize);
                    }
                }
                
                // Runs the first page; getRemainingCount afterwards shows whether more pages
                // follow.
                searchobj.doSearch();

                // Loop through the results
                SalesReceipt salesReceiptRec;
                // Ends at the page's last result or, when max is set, once count reaches it.
                for (int i = 0; i < searchobj.getResultCount() && (max <= 0 || count < max); i++) {
                    salesReceiptRec = new SalesReceipt();
                    // Each result goes into a fresh SalesReceipt with length limits turned off.
                    salesReceiptRec.config("EnforceMaxLength=False");
                    salesReceiptRec.load(searchobj.getResult(i));
                    // Clears the prior receipt's outputs before this one is written.
                    rsbcontext.clear(null);

                    // lineitem outputs only receipts with at least one line item; transaction
                    // outputs every receipt.
                    if ((rsbcontext.getInput("outputitem").equals("lineitem") && salesReceiptRec.getLineItemCount() > 0) || rsbcontext.getInput("outputitem").equals("transaction")) {
                        // count rises only for receipts that are output. While results remain and
                        // max is not met, count is the position passed along; the receipt reaching
                        // max or ending the results gets an empty one. Max 4 with more pending
                        // yields 1, 2, 3, then empty.
                        if (max != ++count && searchobj.getRemainingCount() != 0){
                            pushSalesReceipt(rsbcontext, salesReceiptRec, ""+count);
                        } else {
                            pushSalesReceipt(rsbcontext, salesReceiptRec, "");
                        }
                    } else if (searchobj.getRemainingCount() > 0) {
                        // A receipt without line items still emits an item holding only rows@next,
                        // so paging can continue even if nothing on this page matched.
                        rsbcontext.setOutput("rows@next", count+"");
                        rsbcontext.pushItem();
                    }
                }

             // If max lineitems are returned
                if ((max > 0 && max == count) || searchobj.getRemainingCount() == 0 || CommonUtils.isNullOrEmpty(guid)) {
                    // Meeting max, exhausting the results, or having no guid closes the search;
                    // otherwise it stays registered for the next call.
                    closeQBConnection(rsbcontext, searchobj, guid);
                }

            } else {
                // The stored request keeps its place from the previous call.
                searchobj = (QbSearchRequest) connections.get(guid);

                // If we need to limit the response size using PageSize
                if (pagesize > 0 && searchobj.getRemainingCount() > 0){
                    // pagesize and maxresults come from this call, so paging must be requested
                    // again. A token at or past max closes the search without another fetch.
                    if (max > 0 && Integer.parseInt(rsbcontext.getInput("rows@next")) >= max){
                        closeQBConnection(rsbcontext, searchobj, guid);
                    } else {
                        // Continue counting from the position of the previous page
                        count = Integer.parseInt(rsbcontext.getInput("rows@next"));

                        // Pulls the next page into the same request; the loop reads it from index
                        // 0.
                        searchobj.searchNext();

                        // Loop through the results
                        SalesReceipt salesReceiptRec;
                        // With count starting from the token, max 12 after 9 earlier receipts
                        // allows 3 more.
                        for (int i = 0; i < searchobj.getResultCount() && (max <= 0 || count < max); i++){
                            salesReceiptRec = new SalesReceipt();
                            salesReceiptRec.config("EnforceMaxLength=False");
                            salesReceiptRec.load(searchobj.getResult(i));
                            rsbcontext.clear(null);

                            // Same output-mode rule as on the first page.
                            if ((rsbcontext.getInput("outputitem").equals("lineitem") && salesReceiptRec.getLineItemCount() > 0) || rsbcontext.getInput("outputitem").equals("transaction")) {
                                if (max != ++count && searchobj.getRemainingCount() != 0){
                                    pushSalesReceipt(rsbcontext, salesReceiptRec, ""+count);
                                } else {
                                    pushSalesReceipt(rsbcontext, salesReceiptRec, "");
                                }
                            } else if (searchobj.getRemainingCount() > 0) {
                                // A skipped receipt still emits an item holding rows@next whenever
                                // results remain.
                                rsbcontext.setOutput("rows@next", count+"");
                                rsbcontext.pushItem();
                            }
                        }

                        // If max lineitems are returned
                        if ((max > 0 && max == count) || searchobj.getRemainingCount() == 0) {
                            // The guid check is unnecessary here, since continuing requires a
                            // guid.
                            closeQBConnection(rsbcontext, searchobj, guid);
                        }
                    }
                } else {
                    // Reached when this call has paging off or the stored search has no results
                    // left.
                    closeQBConnection(rsbcontext, searchobj, guid);
                }
            }
        } catch (Exception ex) {
            // Catches everything, including the RSBExceptions thrown above for a mismatched token
            // and guid.
            connectionException = ex;
        } finally {
            // Disconnect
            if (connectionException != null){
                // Closes whichever request searchobj refers to when the failure occurs.
                closeQBConnection(rsbcontext, searchobj, guid);
                // The original exception's type is lost; only its message is kept.
                throw new QbException(CommonUtils.getMessage(connectionException));
            }          
        }
    }

    /**
     * Concatenates fixed input declarations between the inherited namespaceHeader,
     * connectionInputs and outputSchema fragments.
     */
    public String info() {
        StringBuffer sb = new StringBuffer();       
      
        sb.append("<rsb:info                     desc='Searches Sales Receipts in QuickBooks by ref number, transaction dates, and/or customer name.'>");      
        
        sb.append(namespaceHeader);
        
        sb.append(connectionInputs);
              
        sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
        sb.append("<input name='referencenumber'            desc='The Sales Receipt reference number.' />");
     
        sb.append("<input name='customername'         desc='Customer name the Sales Receipt(s) are recorded under.'/>");
        sb.append("<input name='customerid'           desc='Customer id the Sales Receipt(s) are recorded under.'/>");
                  
        // exec reads this and depositaccountid and passes them to searchTx as its deposit-account
        // filters.
        sb.append("<input name='depositaccount'       desc='Account the payment will be deposited to.'/>");
        sb.append("<input name='depositaccountid'     desc='Account the payment will be deposited to.'/>");
     
        sb.append("<input name='startdate'            desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
                
        sb.append("<input name='enddate'              desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
                  
        sb.append("<input name='starttxndate'         desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
        sb.append("<input name='endtxndate'           desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
        sb.append("<input name='startmodifieddate'    desc='Earliest modified datetime to search for.'/>");
        sb.append("<input name='endmodifieddate'      desc='Latest modified datetime to search for.'/>");
     
        sb.append("<input name='maxresults'           desc='Maximum number of results to be returned from this search.'/>");
        sb.append("<input name='includelineitems'     desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
        // exec forces pagesize to 0 when qbxmlversion is below 5, as described here.
        sb.append("<input name='pagesize'             desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
        // exec compares outputitem against exactly these two values.
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
        sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
        
        sb.append(outputSchema);       
        
        sb.append("</rsb:info>");
        return sb.toString();
    }  
}
