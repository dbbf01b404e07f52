/*
 * Searches sales orders page by page and pushes each matching order to the RSB context as an
 * output item. exec starts a fresh QbSearchRequest, keyed in the shared connections map by
 * connectionguid, or continues the stored one when a rows@next token is given with that guid. Each
 * pushed order carries the running count as its position, and a later call passes that value back
 * as rows@next to continue the count. The search is closed when maxresults is hit, the results run
 * out, no guid is supplied, or an exception occurs. info returns the operation's description as an
 * rsb:info XML string.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;
import TalraVik.SalesOrder;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchSalesOrder extends SalesOrderBase implements RSBOperation {
    private static String searchOperationName = "searchsalesorders";

    /**
     * Resuming needs rows@next together with a still-registered connectionguid. A token without
     * such a guid, or such a guid without a token, raises an error. Every exception raised inside
     * is caught, the search is closed, and a QbException carrying the message is thrown.
     */
    public void exec(RSBContext rsbcontext) throws RSBException {
        // On a continuation call this is the output count from the previous page, and it becomes
        // the starting value of count.
        String token = rsbcontext.getInput("rows@next");
        String guid = rsbcontext.getInput("connectionguid");
        int count = 0;

        QbSearchRequest searchobj = null;
        Boolean new_connection = true;
        int max = 0, pagesize=0;
        // Holds the failure caught below until the finally block has closed the search.
        Exception connectionException = null;
        // Used only for a new search; a continuation swaps in the stored request, so the page size
        // set here is then discarded.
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
                    // A non-numeric pagesize fails here even when the QBXML version will switch
                    // paging off.
                    pagesize = (int) RSBUtils.getAsLong(pagesize_str);
                } catch (Exception ex){
                    // This exception is caught by the outer handler, which closes the search and
                    // rethrows the message as a new QbException.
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
                // Set the Max Salesorders to be retrieved.
                if (!CommonUtils.isNullOrEmpty(maxresults_str)){
                    // maxresults is parsed only in paging mode; without paging, max stays 0, so
                    // the loops do not limit count and the limit reaches the search only through
                    // searchTx.
                    max = (int) RSBUtils.getAsLong(maxresults_str);
                }
                // With max at or below the page size, one page already holds every wanted order,
                // so no page size is set: pagesize 25 with maxresults 10 skips it, while pagesize
                // 25 with maxresults 40 sets it.
                if (max <= 0 || max > pagesize){
                    searchobj.setPageSize(pagesize);
                }
            }
            
            // Continue only when a token is present and the guid still names an open search in
            // connections.
            if (!CommonUtils.isNullOrEmpty(token) && !CommonUtils.isNullOrEmpty(guid) && connections.containsKey(guid)){
                new_connection = false;
            } else if (!CommonUtils.isNullOrEmpty(token)) {
                // A token whose guid is blank or no longer registered, as happens once the search
                // was closed.
                throw new RSBException("500","Unable to retrieve next page of results from a closed connection.");
            } else if (!CommonUtils.isNullOrEmpty(guid) && connections.containsKey(guid)){
                // A guid that is registered but sent without a token cannot start a new search
                // under the same key.
                throw new RSBException("500","Attempted to retrieve next page of results without a starting point.");
            }

            // The request is stored under the guid first, so a later call with this guid and a
            // rows@next token can find it.
            if (new_connection){
                // register connection
                connections.put(guid, searchobj);

                openQBConnection(rsbcontext, searchobj, guid);

                // Search SalesOrder
                searchobj.setSearchType(14);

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
                
                // The endtxndate override works like the starttxndate one above it; both replace
                // the deprecated inputs only when non-empty.
                if (!CommonUtils.isNullOrEmpty(rsbcontext.getInput("endtxndate")))
                    to_date = normalizeDate(rsbcontext.getInput("endtxndate"));

                String startModified = normalizeDateTime(rsbcontext, rsbcontext.getInput("startmodifieddate"));
                // The two empty strings passed to searchTx below fill its deposit-account filter
                // slots, which the receive payment and sales receipt searches fill from their
                // inputs.
                String endModified = normalizeDateTime(rsbcontext, rsbcontext.getInput("endmodifieddate"));

                // Search for the Sales Orders
                searchTx(rsbcontext, searchobj, reference_number, customer_name, customer_id, "", "", from_date, to_date, startModified, endModified, maxresults_str);
                
                // Log the request.
                logSearch(rsbcontext, searchobj);                

                // If we need to limit the response size using PageSize
                if (pagesize > 0){
                    // Repeats the page-size rule just before doSearch, after searchTx and
                    // logSearch have run on the request.
                    if (max <= 0 || max > pagesize){
                        searchobj.setPageSize(pagesize);
                    }
                }

                // Runs the first page; getRemainingCount afterwards shows whether further pages
                // exist.
                searchobj.doSearch();

                // Loop through the results
                SalesOrder SalesOrderRec;
                // The loop ends at the page's last result or, when max is set, as soon as count
                // reaches it.
                for (int i = 0; i < searchobj.getResultCount() && (max <= 0 || count < max); i++) {
                    SalesOrderRec = new SalesOrder();
                    // Each result is loaded into a fresh SalesOrder with length limits turned off.
                    SalesOrderRec.config("EnforceMaxLength=False");
                    SalesOrderRec.load(searchobj.getResult(i));
                    // Clears the previous record's outputs before this record is written.
                    rsbcontext.clear(null);

                    // lineitem and linkedtxn output only orders that have at least one line item
                    // or linked transaction respectively; transaction outputs every order.
                    if ((rsbcontext.getInput("outputitem").equals("lineitem") && SalesOrderRec.getLineItemCount() > 0) || (rsbcontext.getInput("outputitem").equals("linkedtxn") && SalesOrderRec.getLinkedTxnCount() > 0) || rsbcontext.getInput("outputitem").equals("transaction")) {
                        // count grows only for orders that are output. While results remain and
                        // max is not reached, count is passed as the position; the order that
                        // reaches max or ends the results gets an empty one. With max 2 and more
                        // pending, the positions are 1, then empty.
                        if (max != ++count && searchobj.getRemainingCount() != 0){
                            pushSalesOrder(rsbcontext, SalesOrderRec, ""+count);
                        } else {
                            pushSalesOrder(rsbcontext, SalesOrderRec, "");
                        }
                    } else if (searchobj.getRemainingCount() > 0) {
                        // An order that is filtered out still emits an item holding only
                        // rows@next, so a caller can resume even when nothing on this page
                        // qualified.
                        rsbcontext.setOutput("rows@next", count+"");
                        rsbcontext.pushItem();
                    }
                }

                // If max lineitems are returned
                if ((max > 0 && max == count) || searchobj.getRemainingCount() == 0 || CommonUtils.isNullOrEmpty(guid)) {
                    // Reaching max, running out of results, or lacking a guid ends the search
                    // here; otherwise it stays registered for the next call.
                    closeQBConnection(rsbcontext, searchobj, guid);
                }

            } else {
                // The stored request keeps its place from the previous call.
                searchobj = (QbSearchRequest) connections.get(guid);

                // If we need to limit the response size using PageSize
                if (pagesize > 0 && searchobj.getRemainingCount() > 0){                    
                    // Paging inputs come from this call, so a continuation needs pagesize above 0
                    // again. A token that already equals or passes max closes the search without
                    // fetching.
                    if (max > 0 && Integer.parseInt(rsbcontext.getInput("rows@next")) >= max){
                        closeQBConnection(rsbcontext, searchobj, guid);
                    } else {
                        // Continue counting from the position of the previous page
                        count = Integer.parseInt(rsbcontext.getInput("rows@next"));
                        
                        // Loads the next page into the same request, read again from index 0.
                        searchobj.searchNext();
                        
                        SalesOrder SalesOrderRec;
                        // count starts from the token, so max 6 with 4 orders already output
                        // allows only 2 more.
                        for (int i = 0; i < searchobj.getResultCount() && (max <= 0 || count < max); i++){
                            SalesOrderRec = new SalesOrder();
                            SalesOrderRec.config("EnforceMaxLength=False");
                            SalesOrderRec.load(searchobj.getResult(i));
                            rsbcontext.clear(null);

                            // Same output-mode rule as on the first page.
                            if ((rsbcontext.getInput("outputitem").equals("lineitem") && SalesOrderRec.getLineItemCount() > 0) || (rsbcontext.getInput("outputitem").equals("linkedtxn") && SalesOrderRec.getLinkedTxnCount() > 0) || rsbcontext.getInput("outputitem").equals("transaction")){
                                if (max != ++count && searchobj.getRemainingCount() != 0){
                                    pushSalesOrder(rsbcontext, SalesOrderRec, ""+count);
                                } else {
                                    pushSalesOrder(rsbcontext, SalesOrderRec, "");
                                }
                            } else if (searchobj.getRemainingCount() > 0) {
                                // A filtered-out order still emits an item holding rows@next
                                // whenever more results remain.
                                rsbcontext.setOutput("rows@next", count+"");
                                rsbcontext.pushItem();
                            }
                        }

                        // If max lineitems are returned
                        if ((max > 0 && max == count) || searchobj.getRemainingCount() == 0) {
                            // No empty-guid check here, because a continuation always has a guid.
                            closeQBConnection(rsbcontext, searchobj, guid);
                        }
                    }
                } else {
                    // Taken when this call has paging off or the stored search reports no results
                    // left.
                    closeQBConnection(rsbcontext, searchobj, guid);
                }
            }
        } catch (Exception ex) {
            // Catches every exception, including the RSBExceptions thrown above for invalid token
            // and guid combinations.
            connectionException = ex;
        } finally {
            // Disconnect
            if (connectionException != null){
                // Closes the request held at the time of failure, whether it is the newly created
                // one or the stored one.
                closeQBConnection(rsbcontext, searchobj, guid);
                // Only the message survives; the original exception type is replaced by
                // QbException.
                throw new QbException(CommonUtils.getMessage(connectionException));
            }                
        }
    }

    /**
     * Concatenates fixed input declarations between the inherited namespaceHeader,
     * connectionInputs and outputColumns fragments.
     */
    public String info() {
        StringBuffer sb = new StringBuffer();

        sb.append("<rsb:info                   desc='Searches Sales Orders in QuickBooks by ref number, transaction dates, and/or customer name. Not supported when using QuickBooks Online Edition.'>");               
        
        sb.append(namespaceHeader);

        sb.append(connectionInputs);       
        
        sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
        sb.append("<input name='referencenumber'           desc='The Sales Orders reference number.' />");
     
        sb.append("<input name='customername'        desc='Customer name Sales Orders are recorded under.'/>");
        sb.append("<input name='customerid'          desc='Customer name Sales Orders are recorded under.'/>");
        
        sb.append("<input name='startdate'           desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
                
        sb.append("<input name='enddate'             desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
                  
        sb.append("<input name='starttxndate'        desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
        sb.append("<input name='endtxndate'          desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
        sb.append("<input name='startmodifieddate'   desc='Earliest modified datetime to search for.'/>");
        sb.append("<input name='endmodifieddate'     desc='Latest modified datetime to search for.'/>");
       
        sb.append("<input name='maxresults'          desc='Maximum number of results to be returned from this search.'/>");
        sb.append("<input name='includelinkedtxns'   desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
        sb.append("<input name='includelineitems'    desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
        // exec resets pagesize to 0 for QBXML versions below 5, matching this description.
        sb.append("<input name='pagesize'            desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
        // These three values are the ones exec compares outputitem against.
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");        
        sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
        
        sb.append(outputColumns);

        sb.append("</rsb:info>");

        return sb.toString();
    }    
}
