/*
 * Runs a journal entry search against QuickBooks that can be paged across several calls, writing
 * one output item per matching entry. A first call without rows@next builds the filters through
 * searchTx, runs the search, and keeps the QbSearchRequest in the shared connections map under
 * connectionguid. A later call that supplies the same guid plus the rows@next token pulls the next
 * page from that stored request. Each pushed item carries the running count as its token until the
 * cap or the end of results is reached, and then the connection is closed; any failure also closes
 * it and surfaces as a QbException.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.JournalEntry;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchJournalEntry extends JournalEntryBase implements RSBOperation {
  private static String operationName = "searchjournalentries";

  /**
   * Paging inputs are read fresh on every call, so a follow-up call must again send pagesize (with
   * qbxmlversion at least 5.0) and the same maxresults, or the stored search is closed without
   * output.
   */
  public void exec(RSBContext ctx) throws RSBException {
    int numResults = 0;

    String rn = ctx.getInput("rows@next");

    String cid = ctx.getInput("connectionguid");
    // Holds any exception from the try block so the finally block can close the connection before
    // rethrowing.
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
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
      }

      // Paging needs qbXML 5.0 or later; on older versions pagesize becomes 0, which also leaves
      // maxResults at 0 because it is only parsed while paging is on, so no local cap applies in
      // that case.
      if (toDouble(qbVersion) < 5.0) {
        pagesize = 0;
      }

      if (pagesize > 0) {
        if (!CommonUtils.isNullOrEmpty(paramMax)) {
          maxResults = (int)RSBUtils.getAsLong(paramMax);
        }
        // A page size is set only when the cap would not fit in one page: pagesize 50 with
        // maxresults 20 leaves paging off, while maxresults 100 or no maxresults sets pages of 50.
        if ((maxResults <= 0) || (maxResults > pagesize)) {
          conn.setPageSize(pagesize);
        }
      }
      Boolean doAll = true;
      // A continuation needs both a rows@next token and a guid already in connections. A token
      // with a missing or unknown guid is rejected, as is a known guid without a token; every
      // other case starts a new search.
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

        // The request is registered under the guid before it is opened, so a later call can find
        // it; if anything below fails, the finally block closes it.
        connections.put(cid, conn);

        openQBConnection(ctx, conn, cid);

        conn.setQueryType(17);

        String refNumber = ctx.getInput("referencenumber");
        String nameFilter = ctx.getInput("lineentityname");
        String entityFilter = ctx.getInput("lineentityid");
        String lineAcctNameFilter = ctx.getInput("lineaccount");
        String lineAcctIdFilter = ctx.getInput("lineaccountid");
        start_date = normalizeDate(ctx.getInput("startdate"));
        end_date = normalizeDate(ctx.getInput("enddate"));

        // starttxndate and endtxndate take precedence over startdate and enddate
        if (!CommonUtils.isNullOrEmpty(ctx.getInput("starttxndate"))) {
          start_date = normalizeDate(ctx.getInput("starttxndate"));
        }
        if (!CommonUtils.isNullOrEmpty(ctx.getInput("endtxndate"))) {
          end_date = normalizeDate(ctx.getInput("endtxndate"));
        }

        String start_modifiedDate = normalizeDateTime(ctx, ctx.getInput("startmodifieddate"));
        String end_modifiedDate = normalizeDateTime(ctx, ctx.getInput("endmodifieddate"));

        // first do the search
        searchTx(ctx, conn, refNumber, nameFilter,  entityFilter, lineAcctNameFilter, lineAcctIdFilter, start_date, end_date,  start_modifiedDate, end_modifiedDate, paramMax);

        // disable the iterator...
        conn.setPagingEnabled(false);

        logSearch(ctx, conn);

        // Applies the same page-size rule again right before search(), so the setting in effect
        // when results are fetched matches the one chosen above.
        if ((pagesize > 0) && ((maxResults <= 0) || (maxResults > pagesize))) {
          conn.setPageSize(pagesize);
        }

        // and now start the fetch request loop
        conn.search();
        // Stops at the end of the fetched results or once maxResults items have been pushed;
        // numResults counts only entries that were output, not skipped ones.
        for (int i = 0; (i < conn.getResultCount()) && ((maxResults<=0) || (numResults < maxResults));i++) {
          JournalEntry je = new JournalEntry();
          je.config("EnforceMaxLength=False");
          je.setAggregate(conn.getResult(i));
          ctx.clear(null);

          // An entry is output when outputitem is transaction, or when it is lineitem and the
          // entry has at least one line; with lineitem, entries without lines are skipped.
          if ((ctx.getInput("outputitem").equals("lineitem") && (je.getLineCount() > 0)) || (ctx.getInput("outputitem").equals("transaction"))) {
          	// The pre-increment makes numResults include this entry. The last item (cap hit or
          	// nothing remaining) gets an empty token and any other gets the count, e.g. the third
          	// pushed entry carries rows@next 3.
          	if (maxResults == ++numResults || conn.getRemainingCount() == 0) {
              pushJournalEntry(ctx, je, "");
          	} else {
              pushJournalEntry(ctx, je, numResults + "");
          	}
          } else {
            // A skipped entry still emits a token-only item while results remain, so the caller
            // always has a rows@next value to resume from.
            if(conn.getRemainingCount() > 0) {
              ctx.setOutput("rows@next", numResults + "");
              ctx.pushItem();
            }
          }
        }
        // Closes once the cap is met, the search is exhausted, or no guid was given, since without
        // a guid no later call could resume this request.
        if (((maxResults > 0) && (maxResults == numResults)) || (conn.getRemainingCount() == 0) || CommonUtils.isNullOrEmpty(cid)) {
          closeQBConnection(ctx, conn, cid);
        }
      } else {
        // Continuation: the stored request is reused and the token is taken as the count of items
        // already output.
        conn = (QbSearchRequest) connections.get(cid);

        // With paging off for this call or nothing left to fetch, the stored search is closed and
        // nothing is output.
        if ((pagesize > 0) && conn.getRemainingCount() > 0) {
          // A token at or above the cap means every allowed item has been sent, e.g. maxresults
          // 100 with rows@next 100 closes the search. A non-numeric token throws here and takes
          // the error path.
          if ((maxResults > 0) && (Integer.parseInt(ctx.getInput("rows@next")) >= maxResults)) {
            closeQBConnection(ctx, conn, cid);
          } else {
            numResults = Integer.parseInt(ctx.getInput("rows@next"));
            conn.fetchNextPage();
            for (int i = 0; (i < conn.getResultCount()) && ((maxResults <= 0) || (numResults < maxResults)); i++) {
              JournalEntry je = new JournalEntry();
              je.config("EnforceMaxLength=False");
              je.setAggregate(conn.getResult(i));
              ctx.clear(null);

              if ((ctx.getInput("outputitem").equals("lineitem") && (je.getLineCount() > 0)) || (ctx.getInput("outputitem").equals("transaction"))) {
                if (maxResults == ++numResults || conn.getRemainingCount() == 0) {
                  pushJournalEntry(ctx, je, "");
                } else {
                  pushJournalEntry(ctx, je, numResults + "");
                }
              } else {
                if (conn.getRemainingCount() > 0) {
                  ctx.setOutput("rows@next", numResults + "");
                  ctx.pushItem();
                }
              }
            }
            if (((maxResults > 0) && (maxResults == numResults)) || (conn.getRemainingCount() == 0)) {
              closeQBConnection(ctx, conn, cid);
            }
          }
        } else {
          closeQBConnection(ctx, conn, cid);
        }
      }
    } catch (Exception e) {
      // Every exception, including the RSBException validation errors above, ends here and is
      // rethrown from finally as a QbException carrying only its message, after the connection is
      // closed.
      problem = e;
    } finally {
      if (problem != null) {
          closeQBConnection(ctx, conn, cid);
          throw new QbException(problem.getMessage());
      }
    }
  }

  /**
   * Builds the rsb:info description: the shared namespace header and connection inputs, one input
   * element per search parameter, then the shared output schema.
   */
  public String info() {
    StringBuffer info = new StringBuffer();
    info.append("<rsb:info"
        + "                        desc='Searches Journal Entries in QuickBooks by ref number, transaction dates, and/or entity name.'>");
    info.append(namespaceHeader);
    info.append(connectionInputs);
    info.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
    info.append("<input name='referencenumber'          desc='The Journal Entry reference number.' />");
    info.append("<input name='lineentityname'     desc='Entity name Journal Entry(s) are recorded under.'/>");
    info.append("<input name='lineentityid'       desc='Entity name Journal Entry(s) are recorded under.'/>");
    info.append("<input name='lineaccount'        desc='Account name of a credit or debit line.'/>");
    info.append("<input name='lineaccountid'      desc='Account id of a credit or debit line.'/>");
    info.append("<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
    info.append("<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
    info.append("<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
    info.append("<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
    info.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
    info.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
    info.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
    info.append("<input name='includelineitems'    desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
    info.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
    info.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
    info.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
    info.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
    info.append(outputSchema);
    info.append("</rsb:info>");
    return info.toString();
  }
}
