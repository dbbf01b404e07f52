/*
 * Searches QuickBooks purchase orders and writes one output item per order, with optional paging
 * spread over several calls. The first call passes the filters to searchTx, runs search(), and
 * leaves the request open in the shared connections map while results remain; a follow-up call
 * with the same connectionguid and a rows@next token resumes it with searchNext(). The token each
 * item carries is the number of orders output so far, and an empty token marks the last one. On
 * the cap, on exhaustion, or on any error, closeQBConnection releases the request.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;
import TalraVik.PurchaseOrder;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * Runs one page of a purchase order search per call. The first call opens a QbSearchRequest and
 * stores it in connections under connectionguid. A later call with that guid and rows@next
 * continues the same search instead of starting over.
 */
public class SearchPurchaseOrder  extends PurchaseOrderBase  implements RSBOperation {
    private static String operationName = "searchpos";

    /**
     * pagesize, maxresults and qbxmlversion come from this call's inputs, not from the stored
     * request, so a resuming call has to repeat them or the search is closed without rows.
     */
    public void exec(RSBContext ctx) throws RSBException {
        int numResults = 0;

        String rn = ctx.getInput("rows@next");

        String cid = ctx.getInput("connectionguid");
        // Filled by the catch block so finally can close the request and rethrow in one place.
        Exception problem = null;
        QbSearchRequest conn = new QbSearchRequest();

        try {
            int maxResults = 0;
            String start_date;
            String end_date;
            int pagesize = 0;
            String qbVersion = ctx.getInput("qbxmlversion");
            String paramMax = ctx.getInput("maxresults");
            String paramPageSize = ctx.getInput("pagesize");
            if (!CommonUtils.isNullOrEmpty(paramPageSize)) {
              try {
                pagesize = (int) RSBUtils.getAsLong(paramPageSize);
              } catch (Exception numberException) {
                // A pagesize that cannot be read as an integer fails the whole call through the
                // error path.
                throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
              }
            }

            // Versions below 5.0 turn paging off; maxResults then stays 0, since it is parsed only
            // when pagesize is positive, and the loops below apply no cap of their own.
            if (toDouble(qbVersion) < 5.0) {
              pagesize = 0;
            }

            if (pagesize > 0) {
              if (!CommonUtils.isNullOrEmpty(paramMax)) {
                maxResults = (int)RSBUtils.getAsLong(paramMax);
              }
              // Paging is configured only if the cap exceeds one page or is unset; for example
              // pagesize 25 with maxresults 10 runs a single query, while maxresults 60 pages by
              // 25.
              if ((maxResults <= 0) || (maxResults > pagesize)) {
                conn.setPageSize(pagesize);
              }
            }
            Boolean doAll = true;
            // Two mismatches are rejected: a rows@next token whose guid is absent or unknown, and
            // a known guid sent without a token. All remaining combinations except a valid
            // guid-plus-token pair start a new search.
            if (CommonUtils.isNullOrEmpty(rn) || CommonUtils.isNullOrEmpty(cid) || !connections.containsKey(cid)) {
              if (!CommonUtils.isNullOrEmpty(rn)) {
                throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
              }

              if (!CommonUtils.isNullOrEmpty(cid) && connections.containsKey(cid)) {
                throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
              }
            } else {
              doAll = false;
            }

            if (doAll) {

              // Registering before opening lets a later call look the request up by guid; the
              // error path closes it if setup fails.
              connections.put(cid, conn);

              openQBConnection(ctx, conn, cid);

              conn.setQueryType(8);

              String refNumber = ctx.getInput("referencenumber");
              String vendorFilter = ctx.getInput("vendorname");
              String entityFilter = ctx.getInput("vendorid");
              start_date = normalizeDate(ctx.getInput("startdate"));
              end_date = normalizeDate(ctx.getInput("enddate"));

              // starttxndate and endtxndate take precedence over startdate and enddate
              if(!CommonUtils.isNullOrEmpty(ctx.getInput("starttxndate"))) {
                start_date = normalizeDate(ctx.getInput("starttxndate"));
              }
              if(!CommonUtils.isNullOrEmpty(ctx.getInput("endtxndate"))) {
                end_date = normalizeDate(ctx.getInput("endtxndate"));
              }

              String start_modifiedDate = normalizeDateTime(ctx, ctx.getInput("startmodifieddate"));
              String end_modifiedDate = normalizeDateTime(ctx, ctx.getInput("endmodifieddate"));

              // first do the search
              searchTx(ctx, conn, refNumber, vendorFilter,  entityFilter, "", "", start_date, end_date,  start_modifiedDate, end_modifiedDate, paramMax);

              logSearch(ctx, conn);

              // Same page-size rule as above, applied again just before search() runs.
              if ((pagesize > 0) && ((maxResults <= 0) || (maxResults > pagesize))) {
              conn.setPageSize(pagesize);
              }

              // and now start the fetch request loop
              conn.search();
              // The loop ends at the end of the current results or once maxResults orders have
              // been output; orders that are skipped do not count toward numResults.
              for (int i = 0; (i < conn.getResultCount()) && ((maxResults<=0) || (numResults < maxResults));i++) {
                  PurchaseOrder po = new PurchaseOrder();
                  po.config("EnforceMaxLength=False");
                  po.setAggregate(conn.getResult(i));
                  ctx.clear(null);

                  // Output happens for transaction, for lineitem when the order has line items,
                  // and for linkedtxn when it has linked transactions; other orders are skipped.
                  if ((ctx.getInput("outputitem").equals("lineitem") && (po.getLineItemCount() > 0))
                      || (ctx.getInput("outputitem").equals("linkedtxn") && (po.getLinkedTxnCount() > 0)) || (ctx.getInput("outputitem").equals("transaction"))) {
                    // numResults is bumped before the test, so it includes this order. Hitting the
                    // cap or having nothing remaining gives an empty token; otherwise the token is
                    // the count, e.g. rows@next 7 after the seventh order.
                    if (maxResults == ++numResults || conn.getRemainingCount() == 0) {
                      pushPurchaseOrder(ctx, po, "");
                    } else {
                      pushPurchaseOrder(ctx, po, numResults + "");
                    }
                  } else {
                    // Even when an order is skipped, a token-only item is pushed while results
                    // remain, so the caller can still resume.
                    if(conn.getRemainingCount() > 0) {
                      ctx.setOutput("rows@next", numResults + "");
                      ctx.pushItem();
                    }
                  }
              }
              // The request stays open only when a guid exists, results remain and the cap is not
              // yet met; each of the other cases closes it here.
              if (((maxResults > 0) && (maxResults == numResults)) || (conn.getRemainingCount() == 0) || CommonUtils.isNullOrEmpty(cid)) {
                closeQBConnection(ctx, conn, cid);
              }
            } else {
              // Resuming: the stored request replaces the new one, and the token becomes the
              // starting count for this page.
              conn = (QbSearchRequest) connections.get(cid);

              // If this call has paging off or the stored search has nothing left, it is closed
              // without output.
              if ((pagesize > 0) && conn.getRemainingCount() > 0) {
                // When the token already reaches the cap, e.g. rows@next 50 with maxresults 50,
                // the search is closed. A token that is not an integer throws and goes to the
                // error path.
                if ((maxResults > 0) && (Integer.parseInt(ctx.getInput("rows@next")) >= maxResults)) {
                  closeQBConnection(ctx, conn, cid);
                } else {
                  numResults = Integer.parseInt(ctx.getInput("rows@next"));
                  conn.searchNext();
                  for (int i = 0; (i < conn.getResultCount()) && ((maxResults <= 0) || (numResults < maxResults)); i++) {
                    PurchaseOrder po = new PurchaseOrder();
                    po.config("EnforceMaxLength=False");
                    po.setAggregate(conn.getResult(i));
                    ctx.clear(null);

                    if ((ctx.getInput("outputitem").equals("lineitem") && (po.getLineItemCount() > 0))
                        || (ctx.getInput("outputitem").equals("linkedtxn") && (po.getLinkedTxnCount() > 0)) || (ctx.getInput("outputitem").equals("transaction"))) {
                      if (maxResults == ++numResults || conn.getRemainingCount() == 0) {
                        pushPurchaseOrder(ctx, po, "");
                      } else {
                        pushPurchaseOrder(ctx, po, numResults + "");
                      }
                    } else {
                      if (conn.getRemainingCount() > 0) {
                        ctx.setOutput("rows@next", numResults + "");
                        ctx.pushItem();
                      }
                    }
                  }
                  // Closes after this page when the cap has been reached or no results remain;
                  // otherwise the request waits for the next token.
                  if (((maxResults > 0) && (maxResults == numResults)) || (conn.getRemainingCount() == 0)) {
                    closeQBConnection(ctx, conn, cid);
                  }
                }
              } else {
                closeQBConnection(ctx, conn, cid);
              }
            }
        } catch (Exception e) {
            // Validation errors thrown above as RSBException are caught here too and, after the
            // close in finally, are rethrown as a QbException built from
            // CommonUtils.getErrorMessage.
            problem = e;
        } finally {
            if (problem != null) {
                closeQBConnection(ctx, conn, cid);
                throw new QbException(CommonUtils.getErrorMessage(problem));
            }
        }
    }

    /**
     * Returns the rsb:info XML describing this operation: the shared namespace header and
     * connection inputs, an input element per supported parameter, then the shared output schema.
     */
    public String info() {
        StringBuffer info = new StringBuffer();
        info.append("<rsb:info"
                + "                   desc='Searches Purchase Orders in QuickBooks by ref number, transaction dates, and/or vendor name. Not supported when using QuickBooks Online Edition.'>");
        info.append(namespaceHeader);
        info.append(connectionInputs);
        info.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
        info.append("<input name='referencenumber'          desc='The Purchase Order reference number.' />");
        info.append("<input name='vendorname'         desc='Vendor name this Purchase Order is issued to.'/>");
        info.append("<input name='vendorid'           desc='Vendor name this Purchase Order is issued to.'/>");
        info.append("<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
        info.append("<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
        info.append("<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
        info.append("<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
        info.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
        info.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
        info.append("<input name='paidstatus'         desc='Limits the search to paid or unpaid transactions only. Possible values to be entered: All, Paid, Unpaid.' default = 'All'/>");
        info.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
        info.append("<input name='includelinkedtxns'   desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
        info.append("<input name='includelineitems'    desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
        info.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
        info.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
        info.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
        info.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
        info.append(outputSchema);
        info.append("</rsb:info>");
        return info.toString();
    }
}
