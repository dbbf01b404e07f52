/*
 * Searches QuickBooks estimates and pages through the results across separate calls, keeping the
 * open search request in the shared connections map under the caller's connectionguid. A call
 * without rows@next starts a query, pushes the first page through pushEstimate, and leaves the
 * connection open if more results may follow. A later call with the same guid and the returned
 * rows@next token fetches the next page from the stored request. Each pushed item carries the
 * token for the next call, or an empty token at the end. The connection is closed once results or
 * maxresults run out, and on any error.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;
import TalraVik.Estimate;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchEstimate extends EstimateBase
implements RSBOperation
{
  private static String operationName = "searchestimates";

  public void exec(RSBContext RSBCtx) throws RSBException {
    // Result index within the current page. Each call runs only one of the two branches below, so
    // the index starts at 0 in either one.
    int i = 0;
    String pageToken = RSBCtx.getInput("rows@next");
    String connectionGuid = RSBCtx.getInput("connectionguid");
    QbSearchRequest qbReq = null;
    RSBException storedException = null;
    qbReq = new QbSearchRequest();
    try {
  // Paging is gated on the qbxmlversion input itself, not on the request's version.
  String strVersion = RSBCtx.getInput("qbxmlversion");
      int nextRow = 0;
      int maxResults = 0;
      int pageSize = 0;
      String maxString = RSBCtx.getInput("maxresults");
      String pageSizeString = RSBCtx.getInput("pagesize");
      if (!CommonUtils.isBlank(pageSizeString)) {
        try {
          pageSize = (int)RSBUtils.getAsLong(pageSizeString);
        } catch (Exception e) {
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
    }

      if (toDouble(strVersion) < 5.0D) {
        pageSize = 0;
      }
      // maxresults is parsed only when paging is on. Without paging it stays 0 here, so the loops
      // below push every returned record, and the cap reaches the request only as the maxString
      // argument to searchTx.
      if (pageSize > 0) {
        if (!CommonUtils.isBlank(maxString)) {
          maxResults = (int)RSBUtils.getAsLong(maxString);
        }

        if ((maxResults <= 0) || (maxResults > pageSize)) {
          qbReq.setMaxReturned(pageSize);
        }
      }

      // A page token with a known open connection continues an earlier query
      Boolean runNewQuery = Boolean.valueOf(true);
      // rows@next with a guid that is blank or not in the map is an error, since the earlier
      // connection is gone. A guid still in the map with no rows@next is also an error. With
      // neither a token nor a known guid, a new query starts. Only rows@next together with a known
      // guid continues a query.
      if ((CommonUtils.isBlank(pageToken)) || (CommonUtils.isBlank(connectionGuid)) || (!this.connections.containsKey(connectionGuid)))
        if (!CommonUtils.isBlank(pageToken))
          throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
        else if ((!CommonUtils.isBlank(connectionGuid)) && (this.connections.containsKey(connectionGuid)))
          throw new RSBException("500", 
            "Attempted to retrieve next page of results without a starting point.");
        else;
      else runNewQuery = Boolean.valueOf(false);

      if (runNewQuery) {
        // Registered before opening so a later call with the same guid finds this
        // request. It stays there until closeQBConnection.
        this.connections.put(connectionGuid, qbReq);
        openQBConnection(RSBCtx, qbReq, connectionGuid);
        qbReq.setQueryType(13);

        String refNumStr = RSBCtx.getInput("referencenumber");
        String customerNameStr = RSBCtx.getInput("customername");
        String customerIDStr = RSBCtx.getInput("customerid");

        // Non-blank starttxndate and endtxndate replace the values from the startdate and enddate
        // aliases.
        String startDate = normalizeDate(RSBCtx.getInput("startdate"));
        String endDate = normalizeDate(RSBCtx.getInput("enddate"));
        if (!CommonUtils.isBlank(RSBCtx.getInput("starttxndate"))) {
          startDate = normalizeDate(RSBCtx.getInput("starttxndate"));
        }
        if (!CommonUtils.isBlank(RSBCtx.getInput("endtxndate"))) {
          endDate = normalizeDate(RSBCtx.getInput("endtxndate"));
        }

        // Modified bounds go through normalizeDateTime with the context, while the transaction
        // dates above are normalized as plain dates.
        String startModDate = normalizeDateTime(RSBCtx, RSBCtx.getInput("startmodifieddate"));

        String endModDate = normalizeDateTime(RSBCtx, RSBCtx.getInput("endmodifieddate"));

        // searchTx applies the filters, including maxresults as text; two of its arguments are
        // left empty here.
        searchTx(RSBCtx, qbReq, refNumStr, customerNameStr, customerIDStr, "", "", startDate, endDate, startModDate, endModDate, maxString);

        logSearch(RSBCtx, qbReq);

        // Applied again after searchTx has configured the request, so that when paging is on and
        // the page is smaller than the cap, pageSize is the last value set for the per-request
        // limit.
        if ((pageSize > 0) && ((maxResults <= 0) || (maxResults > pageSize)))
        {
          qbReq.setMaxReturned(pageSize);
        }
        qbReq.execute();

        // Only records that match outputitem are counted in nextRow: lineitem needs at least one
        // line item, linkedtxn needs at least one linked transaction, and transaction accepts
        // every record.
        while ((i < qbReq.getCount()) && ((maxResults <= 0) || (nextRow < maxResults)))
        {
          Estimate xmlItem = new Estimate();
          xmlItem.addOption("EnforceMaxLength=False");
          xmlItem.setXml(qbReq.getResult(i));
          RSBCtx.clear(null);

          if (((RSBCtx.getInput("outputitem").equals("lineitem")) && (xmlItem.getLineItemCount() > 0)) || ((RSBCtx.getInput("outputitem").equals("linkedtxn")) && (xmlItem.getLinkedTxnCount() > 0)) || (RSBCtx.getInput("outputitem").equals("transaction"))) {
            nextRow++;
            // The last counted row gets an empty token so the caller stops. For example, with
            // maxresults 3, rows one and two carry tokens 1 and 2 and row three carries none. The
            // same happens when no records remain on the server side.
            if ((maxResults == nextRow) || (qbReq.getRemainingCount() == 0))
            {
              pushEstimate(RSBCtx, xmlItem, "");
            }
            else
            {
              pushEstimate(RSBCtx, xmlItem, nextRow + "");
            }
          }
          else if (qbReq.getRemainingCount() > 0) {
            RSBCtx.setOutput("rows@next", nextRow + "");
            RSBCtx.pushItem();
          }
          i++;
        }

        // Without a guid the request can't be found again, so it is closed after the first page.
        if (((maxResults > 0) && (maxResults == nextRow)) || (qbReq.getRemainingCount() == 0) || CommonUtils.isBlank(connectionGuid)) {
          closeQBConnection(RSBCtx, qbReq, connectionGuid);
        }

      }
      else
      {
        // A continuation reuses the stored request. pagesize must be given again on this call;
        // otherwise the stored connection is just closed.
        qbReq = (QbSearchRequest)this.connections.get(connectionGuid);

        if ((pageSize > 0) && (qbReq.getRemainingCount() > 0))
        {
          // The token is the count of rows already delivered. Once it reaches maxresults, the
          // connection is closed without fetching.
          nextRow = Integer.parseInt(RSBCtx.getInput("rows@next"));
          if ((maxResults > 0) && (nextRow >= maxResults)) {
            closeQBConnection(RSBCtx, qbReq, connectionGuid);
          }
          else
          {
            nextRow = Integer.parseInt(RSBCtx.getInput("rows@next"));

            // Fetches the next page into the same request, so the result index restarts at 0 while
            // nextRow continues from the token.
            qbReq.fetchNextPage();
            while ((i < qbReq.getCount()) && ((maxResults <= 0) || (nextRow < maxResults))) {
              Estimate xmlItem = new Estimate();
              xmlItem.addOption("EnforceMaxLength=False");
              xmlItem.setXml(qbReq.getResult(i));
              RSBCtx.clear(null);

              if (((RSBCtx.getInput("outputitem").equals("lineitem")) && (xmlItem.getLineItemCount() > 0)) || ((RSBCtx.getInput("outputitem").equals("linkedtxn")) && (xmlItem.getLinkedTxnCount() > 0)) || (RSBCtx.getInput("outputitem").equals("transaction"))) {
                nextRow++;
                if ((maxResults == nextRow) || (qbReq.getRemainingCount() == 0))
                {
                  pushEstimate(RSBCtx, xmlItem, "");
                }
                else
                {
                  pushEstimate(RSBCtx, xmlItem, nextRow + "");
                }
              }
              else if (qbReq.getRemainingCount() > 0) {
                RSBCtx.setOutput("rows@next", nextRow + "");
                RSBCtx.pushItem();
              }
              i++;
            }

            // No blank-guid check is needed here, because a continuation only runs for a guid
            // found in the map.
            if (((maxResults > 0) && (maxResults == nextRow)) || (qbReq.getRemainingCount() == 0))
              closeQBConnection(RSBCtx, qbReq, connectionGuid);
          }
        }
        else {
          closeQBConnection(RSBCtx, qbReq, connectionGuid);
        }
      }
    } catch (RSBException e) {
      // The connection under this guid is closed before the error is rethrown as QbException.
      // Unchecked exceptions close it and are rethrown as they are.
      storedException = e;
    } catch (RuntimeException e) {
      closeQBConnection(RSBCtx, qbReq, connectionGuid);
      throw e;
    } finally {
      if (storedException != null) {
        closeQBConnection(RSBCtx, qbReq, connectionGuid);
        throw new QbException(CommonUtils.getMessage(storedException));
      }
    }
  }

  /**
   * Descriptor XML for this operation; the estimate output fields come from estimateOutputInfo in
   * the base class.
   */
  public String info()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                   desc='Searches Estimates in QuickBooks by ref number, transaction dates, and/or customer name. Not supported when using QuickBooks Online Edition.'>");

    sb.append(this.namespaceHeader);
    sb.append(this.connectionInputs);
    sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
    sb.append("<input name='referencenumber'          desc='The Estimate reference number.' />");
    sb.append("<input name='customername'       desc='Customer name Estimate(s) are recorded under.'/>");
    sb.append("<input name='customerid'         desc='Customer id Estimate(s) are recorded under.'/>");
    sb.append("<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
    sb.append("<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
    sb.append("<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
    sb.append("<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
    sb.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
    sb.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
    sb.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
    sb.append("<input name='includelinkedtxns'  desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
    sb.append("<input name='includelineitems'   desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
    sb.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
    sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
    sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
    sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
    sb.append(this.estimateOutputInfo);

    sb.append("</rsb:info>");
    return sb.toString();
  }
}
