/*
 * Searches QuickBooks vendors in one of two ways. It either looks up a single vendor by exact
 * name, or runs a paged query whose QbVendorQuery is kept in the inherited connections map under
 * the connectionguid input. On paged runs each row except the last carries a rows@next count, and
 * a later call that passes that count with the same guid fetches the next page from the stored
 * query. Paging applies only with QBXML version 5 or higher and a positive pagesize. The
 * connection is closed once maxresults is reached, no results remain, no guid was given, or any
 * error occurs.
 */
package belvomex.qbops;

import TalraVik.VendorRecord;
import TalraVik.QbVendorQuery;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchVendor extends VendorBase implements RSBOperation {

  public void exec(RSBContext context) throws RSBException {
    // Counts the rows emitted on a first run and becomes the rows@next value given to the caller.
    int rowsGenerated; rowsGenerated = 0;
    String opId = context.getInput("rows@next");
    String connectionId = context.getInput("connectionguid");
    Exception e = null;
    QbVendorQuery qb = new QbVendorQuery();
    try {
      int maxresults = 0;
      int pageSize = 0;
      String qbxmlVersion = context.getInput("qbxmlversion");
      String maxresultsStr = context.getInput("maxresults");
      String pageSizeStr = context.getInput("pagesize");
      if(!CommonUtils.isNullOrEmpty(pageSizeStr)) {
        try {
          // A non-integral pagesize is rejected here. The outer catch then closes the connection
          // and rethrows with this message.
          pageSize = (int) RSBUtils.getAsLong(pageSizeStr);
        } 
        catch (Exception ex) {
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
      }
      // Versions below 5 force paging off, so a version of 4.0 with pagesize 50 runs as a single
      // query.
      if(toDouble(qbxmlVersion) < 5) {
        pageSize = 0;
      }
      
      if(pageSize>0) {
        // maxresults is parsed only when paging is on. Otherwise it stays 0 and the row-cap checks
        // below never stop the loops, though maxresultsStr still reaches searchEntities.
        if(!CommonUtils.isNullOrEmpty(maxresultsStr)) { maxresults = (int) RSBUtils.getAsLong(maxresultsStr); }
        // A page size is set only when no positive maxresults is given or it exceeds the page.
        // With pagesize 50 and maxresults 20, no page size is set.
        if(maxresults<=0 || maxresults>pageSize) {
          qb.setPageSize(pageSize);
        }
      }
      
      boolean firstRun = true;
      // A call is a continuation only if it carries both a rows@next token and a guid whose query
      // is still in connections. A token without a live query, or a live query without a token,
      // fails with a 500 error.
      if(!CommonUtils.isNullOrEmpty(opId) && !CommonUtils.isNullOrEmpty(connectionId) && connections.containsKey(connectionId)) {
        firstRun = false;
      }
      else {
        if(!CommonUtils.isNullOrEmpty(opId)) { throw new RSBException("500", "Unable to retrieve next page of results from a closed connection."); }
        else if(!CommonUtils.isNullOrEmpty(connectionId) && connections.containsKey(connectionId)) { throw new RSBException("500", "Attempted to retrieve next page of results without a starting point."); } 
      }
      
      if(!firstRun) {
        qb=(QbVendorQuery)connections.get(connectionId);
        if(pageSize > 0 && qb.getRemainingCount()>0) {
          // If the rows already delivered (the token) have reached maxresults, the stored query is
          // closed and nothing is emitted.
          if(maxresults>0 && Integer.parseInt(context.getInput("rows@next")) >= maxresults) { closeQBConnection(context, qb, connectionId); return; } 
          int index = Integer.parseInt(context.getInput("rows@next"));
          qb.fetchNextPage();
          for(int i=0; i<qb.getCount(); i++) {
            if(maxresults>0 && index >= maxresults) { break; }
            VendorRecord tmpQb = new VendorRecord();
            tmpQb.setOption("EnforceMaxLength=False");
            tmpQb.loadFrom(qb.getResult(i));
            context.clear(null);
            // rows@next is left off the row that reaches maxresults and off rows emitted when
            // nothing remains. With maxresults 30, token 20 and a 20-row page, rows 21 to 29 carry
            // a token, row 30 does not, and the loop stops.
            if(maxresults == ++index || qb.getRemainingCount() == 0) { }
            else { context.setOutput("rows@next", index+""); }
            pushVendor(context, tmpQb);
          }
          if(maxresults == index || qb.getRemainingCount() == 0) { closeQBConnection(context, qb, connectionId); }
        } else { closeQBConnection(context, qb, connectionId); }
      } 
      else {
        VendorRecord tmpQb = new VendorRecord();
        String nameMatchType = context.getInput("namematchtype");
        // The comparison is case-sensitive, so only "EXACT" takes this path. Any other value,
        // including "exact", goes to the paged search.
        if(nameMatchType.equals("EXACT")) {
          String nameString = context.getInput("name");
          if(CommonUtils.isNullOrEmpty(nameString)) { throw new QbException("Please enter the vendor's fullname to search for in QuickBooks."); }
          try {
            // The exact lookup uses its own VendorRecord connection, closed in the finally block.
            // A not-found error just yields no row.
            openQBConnection(context, tmpQb) ;
            tmpQb.getByName(nameString);
            pushVendor(context, tmpQb);
          } 
          catch(Exception x) {
            if(!notFound(x))
              throw new QbException(x); 
          } finally {
            closeQBConnection(context, tmpQb);
          }
        } 
        else { /* not EXACT */
          // The query is stored under the guid before the search, so a follow-up call with the
          // same guid and a rows@next token can find it.
          connections.put(connectionId,qb);
          openQBConnection(context, qb, connectionId);
          qb.setStartPage(1);
          String startDate = normalizeDateTime(context.getInput("startdate"));
          String endDate = normalizeDateTime(context.getInput("enddate"));
          // The startmodifieddate and endmodifieddate inputs, when present, replace the startdate
          // and enddate aliases read just above.
          if(!CommonUtils.isNullOrEmpty(context.getInput("startmodifieddate"))) {
            startDate = normalizeDateTime(context.getInput("startmodifieddate"));
          }
          if(!CommonUtils.isNullOrEmpty(context.getInput("endmodifieddate"))) {
            endDate = normalizeDateTime(context.getInput("endmodifieddate"));
          }
          
          String minBalance = context.getInput("minbalance");
          String maxBalance = context.getInput("maxbalance");
          String totalBalance = context.getInput("totalbalance");
  
          // totalbalance is applied through a config setting, while the min and max bounds use
          // dedicated setters.
          if(!CommonUtils.isNullOrEmpty(totalBalance)) { qb.config("TotalBalance=" + totalBalance); }
          if(!CommonUtils.isNullOrEmpty(maxBalance)) { qb.setMaxTotalBalance(maxBalance); }
          if(!CommonUtils.isNullOrEmpty(minBalance)) { qb.setMinTotalBalance(minBalance); }
          searchEntities(context, qb, startDate, endDate, maxresultsStr);
          logSearch(context, qb);
          // The same page-size condition as above is applied again just before search runs.
          if(pageSize>0 && (maxresults<=0 || maxresults>pageSize)) { qb.setPageSize(pageSize); }
          qb.search();
          for(int i=0; i<qb.getCount(); i++) {
            if(maxresults>0 && rowsGenerated >= maxresults) { break; }
            VendorRecord tmpQb2 = new VendorRecord();
            tmpQb2.setOption("EnforceMaxLength=False");
            tmpQb2.loadFrom(qb.getResult(i));
            context.clear(null);
            if(maxresults == ++rowsGenerated || qb.getRemainingCount() == 0) { }
            else { context.setOutput("rows@next", rowsGenerated+""); }
            pushVendor(context, tmpQb2);
          }
          // The connection stays open only when more rows may be requested: maxresults not yet
          // reached, results remaining, and a guid available to resume with.
          if(maxresults==rowsGenerated || qb.getRemainingCount() == 0 || CommonUtils.isNullOrEmpty(connectionId)) { closeQBConnection(context, qb, connectionId); }
        }
      }
    }
    catch(Exception x) { e=x; }
    finally {
      // Any failure closes the stored connection first, then rethrows as a QbException carrying
      // only the original message, which drops the original exception type and cause.
      if(e != null) {
        closeQBConnection(context, qb, connectionId);
        throw new QbException(e.getMessage());
      }
    }
  }
  
  /**
   * Returns the static descriptor of inputs and outputs, with connection inputs and the output
   * schema supplied by the base class.
   */
  public String info() {
    StringBuffer sbInfo = new StringBuffer();
    sbInfo.append("<rsb:info                desc='Searches Vendors in QuickBooks by name.'>");
    sbInfo.append(namespaceHeader);
    sbInfo.append(connectionInputs);
    sbInfo.append("<input name='name'                desc='Vendor name. This can be entered in the following formats: namestartswith*, *nameendswith, or just namecontains.'/>");
    sbInfo.append("<input name='namematchtype'       desc='Type of match to perform on name.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
    sbInfo.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
    sbInfo.append("<input name='activestatus'       desc='Whether or not the vendor is active in the company file.' values='ALL, ACTIVE, INACTIVE, NA' default='ACTIVE' />");
    sbInfo.append("<input name='isactive'            desc='Alternative method of specifying the active status. Insert true, t, 1, false, f, or 0.'/>");
    sbInfo.append("<input name='startdate'          desc='An alias for startmodifieddate. This input is deprecated and will be removed in the next version.'/>");
    sbInfo.append("<input name='enddate'            desc='An alias for endmodifieddate. This input is deprecated and will be removed in the next version.'/>");
    sbInfo.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
    sbInfo.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
    sbInfo.append("<input name='totalbalance'       desc='A total balance which returned records should have. Limits the search to records with balances equal to TotalBalance.'/>");
    sbInfo.append("<input name='minbalance'         desc='A minimum balance which returned records should have. Limits the search to records with balances greater than or equal to MinBalance.'/>");
    sbInfo.append("<input name='maxbalance'         desc='A maximum balance which returned records should have. Limits the search to records with balances less than or equal to MaxBalance.'/>");
    sbInfo.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
    sbInfo.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
    sbInfo.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
    sbInfo.append(outputSchema);
    sbInfo.append("</rsb:info>");
    return sbInfo.toString();
  }

}
