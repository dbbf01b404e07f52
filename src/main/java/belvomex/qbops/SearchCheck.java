/*
 * Runs a Check search against QuickBooks through a QbSearchRequest and emits one output item per
 * matching Check, with optional paging across calls. A first call (no rows@next) builds the
 * filters, stores the request in the inherited connections map under connectionguid, opens the
 * connection and walks the results. Later calls that pass rows@next and the same connectionguid
 * fetch that stored request, reset it and continue counting from the token. Finishing the result
 * set, reaching maxresults or failing leads to closeQBConnection, and info() returns the markup
 * describing the inputs and outputs exec uses.
 */
package belvomex.qbops;

import TalraVik.Check;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * The search filters, pushCheck and the connection helpers are inherited; this class adds the
 * request and paging flow and the operation description.
 */
public class SearchCheck extends CheckBase implements RSBOperation {

    /**
     * rows@next and connectionguid decide between a new search and a continuation, while pagesize
     * and maxresults steer paging. Any exception inside the try, including the RSBException raised
     * for a bad token and guid combination, is caught, the connection is closed and a QbException
     * with the same message is thrown instead.
     */
    public void exec(RSBContext context) throws RSBException{
        // Holds a failure from the try so the finally block can close the connection before
        // rethrowing.
        Exception ex = null;
        // A fresh request is built on every call; on a continuation it is replaced by the stored
        // one, so this instance is only registered and used for a new search.
        QbSearchRequest rp = new QbSearchRequest();
        // Number of matching records emitted by a new search; it becomes the rows@next token, so a
        // token equals the count already returned.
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
                    // Any exception from getAsLong is replaced with a readable PageSize message;
                    // the long is narrowed to int by the cast.
                    pageSize = (int) RSBUtils.getAsLong(pageSizeString);
                } catch (Exception e) {
                    throw new QbException("A non-integral value was specified for PageSize, " + 
                            "which must be an integer.");
                }  
            }
            // Paging needs qbXML 5.0 or later, so for an older version such as 4.0 the page size
            // is forced to 0 and the search runs as one query.
            if (toDouble(qbXMLVersion) < 5.0) {
                pageSize = 0;
            }
            
            // Decide whether or not to preset a maximum page size.
            if (pageSize > 0) {
                if (!CommonUtils.isEmpty(maxResultsString)) {
                    // maxresults is parsed only when paging is on; with pagesize 0, maxResults
                    // stays 0, the loops below apply no local cap, and the limit is left to what
                    // searchTx does with maxResultsString.
                    maxResults = (int) RSBUtils.getAsLong(maxResultsString);
                }
                // A page size is set only when the cap does not fit in one page: maxresults 10
                // with pagesize 5 sets 5, while maxresults 3 with pagesize 5 leaves the request
                // unpaged and the loop stops at 3.
                if (maxResults <= 0 || maxResults > pageSize) {
                    rp.setPageSize(pageSize);
                }
            }
            
            Boolean newSearch = true;
            // Continuation needs both a token and a guid still present in connections. A token
            // with a missing or unknown guid means the stored request is gone, and a known guid
            // without a token has no position to resume from; both are rejected. No token with an
            // empty or unknown guid starts a new search.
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
              // The request is registered under the guid before the connection opens so a later
              // call with this guid and a token can find it; an empty guid is stored too, but such
              // a search is closed after its first pass.
              connections.put(connectionGuid, rp);

              openQBConnection(context, rp, connectionGuid);
                
              rp.setEntityType(9);
              
              String refNum = context.getInput("referencenumber");
              String payee = context.getInput("payee");
              String payeeID = context.getInput("payeeid");
              String account = context.getInput("account");
              String accountID = context.getInput("accountid");
              
              String startTxDate = normalizeDate(context.getInput("startdate"));
              String endTxDate = normalizeDate(context.getInput("enddate"));
              // starttxndate and endtxndate take precedence over the startdate and enddate aliases
              // whenever they are non-empty.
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
              
              // searchTx applies the filters to rp; this and every setter below run before
              // rp.prepare(), after which the records are read.
              searchTx(context, rp, refNum, payee, payeeID, account, accountID, startTxDate, 
                      endTxDate, startModifiedDate, endModifiedDate, maxResultsString);
              rp.setIncludeLinkedTxns(false);
              
              logSearch(context, rp);
              
              // Apply the page size unless the maximum result count fits within one page.
              if (pageSize > 0) {
                  if (maxResults <= 0 || maxResults > pageSize) {
                      rp.setPageSize(pageSize);
                  }
              }
              
              rp.prepare();
                        
              int i = 0;
              // Walks the records rp holds and, only when maxResults is positive, stops once count
              // reaches it.
              while (i < rp.size() && (maxResults <= 0 || count < maxResults)) {
                    Check rec = new Check();
                    rec.setOption("EnforceMaxLength=False");
                    rec.load(rp.getRecord(i));
                    
                    context.clear(null);
                    
                    // A record yields output when outputitem is transaction, or lineitem and it
                    // has line items, or expenseitem and it has expense lines; any other record is
                    // skipped without being counted.
                    if (!(context.getInput("outputitem").equals("lineitem") && rec.getLineItemCount() > 0) && 
                            !(context.getInput("outputitem").equals("expenseitem") && rec.getExpenseCount() > 0) && 
                            !(context.getInput("outputitem").equals("transaction"))) {
                        // While results remain, a skipped record still pushes an item with
                        // rows@next set to the current count, so the caller gets a resume token
                        // even when nothing on the page matched.
                        if (rp.getRemainingCount() > 0) {
                            context.setOutput("rows@next", "" + count);
                            context.pushItem();
                        }
                    } else {
                        ++count;
                        // The last emitted record gets an empty token: with maxResults 10 the
                        // tenth record is pushed with "" instead of "10", as is any record once
                        // getRemainingCount() is 0, which signals that no next page follows.
                        if ((maxResults == count) || (rp.getRemainingCount() == 0)) {
                            pushCheck(context, rec, "");
                        } else {
                            pushCheck(context, rec, "" + count);
                        }
                    }
                    ++i;

                }
                // The connection stays open only while more results can follow; it is closed when
                // the cap is reached, nothing remains, or there is no guid to resume under.
                if (((maxResults == count) && (maxResults != 0)) || (rp.getRemainingCount() == 0) || CommonUtils.isEmpty(connectionGuid)) {
                    closeQBConnection(context, rp, connectionGuid);
                }
              
            } else {
                
                // Continuation path: rp now refers to the object held in connections, which the
                // finally block also uses.
                rp = (QbSearchRequest)connections.get(connectionGuid);
                
                // Further pages are served only with paging on and results left; otherwise the
                // stored connection is closed and nothing is emitted.
                if (pageSize > 0 && rp.getRemainingCount() > 0) {
                
                    // A token at or beyond the cap, such as rows@next 10 with maxresults 10, means
                    // the limit was already met, so the connection closes with no output. A
                    // non-numeric token makes parseInt throw into the catch.
                    if ((maxResults > 0) && (Integer.parseInt(context.getInput("rows@next")) >= maxResults)) {
                        closeQBConnection(context, rp, connectionGuid);
                    }
                    else {
                        // Counting resumes from the token: with maxresults 10, pagesize 5 and
                        // rows@next 5, records are numbered 6 to 10 and the tenth gets an empty
                        // token.
                        int rSetCount = Integer.parseInt(context.getInput("rows@next"));
                        int i = 0;
                        rp.reset();
                        while (i < rp.size() && (maxResults <= 0 || rSetCount < maxResults)) {
                            Check rec = new Check();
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
                                    pushCheck(context, rec, "");
                                } else {
                                    pushCheck(context, rec, "" + rSetCount);
                                }
                            }
                            ++i;
                        }
                        // Same closing rule as the first pass, without the empty-guid test, since
                        // this path is only reached with a guid found in connections.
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
            // A failure anywhere, even before the request was registered, closes the connection
            // held in rp and rethrows the original message as QbException.
            if (ex!=null) {
                closeQBConnection(context, rp, connectionGuid);
                throw new QbException(CommonUtils.getMessage(ex));
            }
        } 
    }   

    /**
     * Builds the operation description as markup: the shared namespace and connection fragments,
     * the search, paging and token inputs exec reads, and the Check, expense and line-item
     * outputs.
     */
    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                        desc='Searches Checks in QuickBooks by " + 
            "ref number, transaction dates, account name, and/or payee name.'>");
        sb.append(namespaceHeader);
        sb.append(connectionInputs);
        sb.append("<input name='referencenumber'          desc='Full or partial Check reference number. " +
                "This can be entered in the following formats: refstartswith*, *refendswith, or " + 
                "just refcontains.' />");
        sb.append("<input name='payee'              desc='The payee of the check.'/>" );
        sb.append("<input name='payeeid'            desc='The payee of the check.'/>" );
        sb.append("<input name='account'            desc='The name of the account funds are being drawn from.' /> ");
        sb.append("<input name='accountid'          desc='The name of the account funds are being drawn from.' /> ");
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
        sb.append("<input name='maxresults'         desc='Maximum number of results to be returned " +
                "from this search.'/>");
        sb.append("<input name='includelineitems'   desc='Whether or not to include line items " + 
                  "in the response. Set to either true or false.' default='true'/>");
        sb.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. " + 
                "Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version " +
                "5.0 or higher to be used.' default='0'/>");
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise " +
                "specified, each output item will be a transaction.' default='transaction' " +
                "values='transaction,lineitem,expenseitem'/>");
        sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual " +
                "connection to QuickBooks.'/>");
        sb.append(outputCheckInfo);
        sb.append("<output name=expenseitemcount                   desc='The number of expense items associated with the Check.'/><output name=expensememo#                     desc='A memo for this expense line.'/> <output name=expenseaccount#                  desc='The account that this expense line is being charged to.'/> <output name=expenseaccountid#                desc='The account that this expense line is being charged to.'/> <output name=expenseamount#                   desc='The total amount of this expense line.'/> <output name=expensebillablestatus#           desc='The billing status of this expense line.'/> <output name=expensecustomer#                 desc='The customer associated with this expense line.'/> <output name=expensecustomerid#               desc='The customer associated with this expense line.'/> <output name=expenseclass#                    desc='The class name of this expense.'/> <output name=expenseclassid#                  desc='The class name of this expense.'/> <output name=expensetaxcode#                  desc='Sales tax information for this item.'/> <output name=expensetaxcodeid#                desc='Sales tax information for this item.'/> <output name=expenselineid#                   desc='The line id of this item. The lineId can be used to update this item.'/> ");
        sb.append("<output name=itemcount                         desc='The count of line items.'/><output name=itemname#                       desc='The item name.'/><output name=itemid#                         desc='The item id.'/><output name=itemgroup#                      desc='Item group name. Reference to a group of line items this item is part of.'/><output name=itemgroupid#                    desc='Item group id. Reference to a group of line items this item is part of.'/><output name=itemdescription#                desc='A description of the item.'/><output name=itemquantity#                   desc='The quantity of items or item group.'/><output name=itemtaxcode#                    desc='Sales tax information for this item.'/><output name=itemtaxcodeid#                  desc='Sales tax information for this item.'/><output name=itemamount#                     desc='Total amount for this item.'/><output name=itemunitofmeasure#              desc='Unit of measure describing the Quantity.'/><output name=itemcost#                       desc='Unit cost for item.'/><output name=itemcustomer#                   desc='The name of the customer who ordered the item.'/><output name=itemcustomerid#                 desc='The id of the customer who ordered the item.'/><output name=itemclass#                      desc='The class name of this item.'/><output name=itemclassid#                    desc='The class id of this item.'/><output name=itemoverrideaccount#            desc='An account which will override the default account for the line item.' /><output name=itemoverrideaccountid#          desc='An account which will override the default account for the line item.' /><output name=itemlineid#                     desc='The line id of the item. This lineId can be used to update this item.'/><output name=itembillablestatus#             desc='Billing status of this item.'/>");
        sb.append("</rsb:info>");
        return(sb.toString());
    }   
}
