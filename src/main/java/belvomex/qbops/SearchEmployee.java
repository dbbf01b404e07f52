/*
 * Looks up QuickBooks employees in one of two ways. When namematchtype is EXACT, it loads a single
 * EmployeeRecord by full name and pushes it. A record that is not found gives no output and no
 * error. For any other match type, it builds a QbSearchRequest from the date and maxresults
 * inputs, runs one search and pushes up to maxresults records. Both paths open their connection
 * themselves and close it in a finally block.
 */
package belvomex.qbops;

import TalraVik.EmployeeRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class SearchEmployee extends EmployeeBase implements RSBOperation {
  private static String searchOperationName = "searchemployees";

  /**
   * The exact-name path wraps errors in QbException, while errors from the search path propagate
   * as thrown.
   */
  public void exec(RSBContext context) throws RSBException {
    EmployeeRecord req = new EmployeeRecord();

    // Only the literal value EXACT takes the direct lookup. STARTSWITH, ENDSWITH, CONTAINS or
    // anything else goes to the general search.
    if (context.getInput("namematchtype").equals("EXACT")) {
      String name = context.getInput("name");
      // An empty name is rejected before any connection is opened.
      if (CommonUtils.isEmpty(name)) {
        throw new QbException("Please enter the employee's fullname to search for in QuickBooks.");
      }

      // look up the employee by full name
      try {
        openQBConnection(context, req);
        logRequest(context, req);

        req.getByName(name);

        pushEmployee(context, req);
      } catch (Exception exc) {
        // A not-found error is swallowed, so an unknown name simply returns no rows.
        if (!notFound(exc))
          throw new QbException(exc);
      } finally {
        closeQBConnection(context, req);
      }
    } else {
      QbSearchRequest searchReq = new QbSearchRequest();

      try {
        int maxResults = 0;
        int itemCount = 0;

        searchReq.setQueryType(2);

        // As in the deposit search, the startmodifieddate and endmodifieddate inputs override the
        // deprecated startdate and enddate aliases when they are present.
        String startDate = normalizeDateTime(context,context.getInput("startdate"));
        String endDate = normalizeDateTime(context,context.getInput("enddate"));
        if (!CommonUtils.isEmpty(context.getInput("startmodifieddate"))) {
          startDate = normalizeDateTime(context,context.getInput("startmodifieddate"));
        }
        if (!CommonUtils.isEmpty(context.getInput("endmodifieddate"))) {
          endDate = normalizeDateTime(context,context.getInput("endmodifieddate"));
        }
        String sMaxResults = context.getInput("maxresults");

        // searchEntities gets the raw maxresults text. The parsed value below separately caps how
        // many results are pushed.
        searchEntities(context, searchReq, startDate, endDate, sMaxResults);

        if (!CommonUtils.isEmpty(sMaxResults)) {
          maxResults = (int) belvomex.quickbooks.RSBUtils.getAsLong(sMaxResults);
        }

        // The connection opens only after the filters are set, and the finally block closes it
        // even if opening or searching fails.
        openQBConnection(context, searchReq);
        logSearch(context, searchReq);
        searchReq.search();

        // With maxresults 0 or absent, every returned record is pushed. With maxresults 5, the
        // loop stops after the fifth record.
        for (int i = 0; i < searchReq.getResultCount() && (maxResults <= 0 || itemCount < maxResults); i++) {
          EmployeeRecord itemReq = new EmployeeRecord();
          itemReq.config("EnforceMaxLength=False");
          itemReq.load(searchReq.getResult(i));

          context.clear(null);
          itemCount++;
          pushEmployee(context, itemReq);
        }
      } finally {
        closeQBConnection(context, searchReq);
      } // try
    } // name search
  }

  /**
   * Builds the RSB metadata XML for this operation. The name, active status, match type, date and
   * balance inputs sit between the shared header and connection inputs, with the shared entity
   * output fields at the end.
   */
  public String info() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info                   desc='Searches Employees in QuickBooks by name.'>");
    buf.append(namespaceHeader);
    buf.append(connectionInputs);
    buf.append("<input name='name'               desc='Full or partial employee name.' />");
    buf.append("<input name='activestatus'       desc='Whether or not the employee is active in the company file.' values='ALL, ACTIVE, INACTIVE, NA' default='ACTIVE' />");
    buf.append("<input name='isactive'      \t\t  desc='Alternative method of specifying the active status. Insert true, t, 1, false, f, or 0.'/>");
    buf.append("<input name='maxresults'         desc='The maximum number of results to return.' />");
    buf.append("<input name='namematchtype'      desc='Type of match to perform on name.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
    buf.append("<input name='startdate'          desc='An alias for startmodifieddate. This input is deprecated and will be removed in the next version.'/>");
    buf.append("<input name='enddate'            desc='An alias for endmodifieddate. This input is deprecated and will be removed in the next version.'/>");
    buf.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
    buf.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
    buf.append("<input name='minbalance'         desc='A minimum balance which returned records should have. Limits the search to records with balances greater than or equal to MinBalance.'/>");
    buf.append("<input name='maxbalance'         desc='A maximum balance which returned records should have. Limits the search to records with balances less than or equal to MaxBalance.'/>");
    buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,earnings'/>");
    buf.append(outputFields);
    buf.append("</rsb:info>");
    return buf.toString();
  }

}
