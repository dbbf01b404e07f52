/*
 * Runs a generic QuickBooks search whose filters come from named inputs of the operation context,
 * and streams each matching record out through pushXMLItem. exec turns the inputs into settings on
 * one QbSearchRequest in a fixed order, so later steps override earlier ones: isactive overrides
 * activestatus, and the specialquerytype adjustments override both. It then opens the connection
 * through the base class, executes, and walks the first page plus any further pages until results
 * run out or maxresults is reached. The connection is closed in a finally block whatever happens.
 * info returns the descriptor XML that lists the accepted inputs and outputs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchEntities extends SearchBase implements RSBOperation
{
  /**
   * Codes for setActiveStatus; exec passes the same values as the literals 1, 2 and 3 rather than
   * through these names.
   */
  public static final int STATUS_ACTIVE = 1;
  public static final int STATUS_INACTIVE = 2;
  public static final int STATUS_ALL = 3;

  /**
   * Cap on the records exec pushes, taken from the maxresults input on each call; zero or less
   * means no cap. It stays on the instance between calls but is overwritten before it is read.
   */
  int maxResults;

  public void exec(RSBContext RSBCtx)
      throws RSBException
  {
    QbSearchRequest qbReq = new QbSearchRequest();
    try
    {
      // Only an explicit value changes the line-item flag: any non-blank value other than false,
      // in any letter case, turns it on, and a blank value leaves the request's default.
      if (!CommonUtils.isBlank(RSBCtx.getInput("includelineitems"))) {
        if (RSBCtx.getInput("includelineitems").toLowerCase().equals("false"))
          qbReq.setIncludeLineItems(false);
        else
          qbReq.setIncludeLineItems(true);
      }
      // activestatus is matched case-sensitively: ALL maps to 3, ACTIVE to 1, INACTIVE to 2 and
      // blank to 0. Any other text leaves the status as it was.
      String activestatus = RSBCtx.getInput("activestatus");
      if (CommonUtils.isBlank(activestatus)) {
        qbReq.setActiveStatus(0);
      }
      else if (activestatus.equals("ALL"))
        qbReq.setActiveStatus(3);
      else if (activestatus.equals("ACTIVE"))
        qbReq.setActiveStatus(1);
      else if (activestatus.equals("INACTIVE")) {
        qbReq.setActiveStatus(2);
      }

      // Checked after activestatus so that a recognised isactive value wins; for example
      // activestatus=ALL with isactive=f ends as 2. Unrecognised isactive text leaves the earlier
      // choice in place.
      if (!CommonUtils.isBlank(RSBCtx.getInput("isactive"))) {
        String isActive = RSBCtx.getInput("isactive").toLowerCase();
        if ((isActive.equals("true")) || (isActive.equals("t")) || (isActive.equals("1")))
          qbReq.setActiveStatus(1);
        else if ((isActive.equals("false")) || (isActive.equals("f")) || (isActive.equals("0"))) {
          qbReq.setActiveStatus(2);
        }
      }
      // The reference number filter applies only when both referencenumber and a match type are
      // given. The match type is upper-cased, so startswith also works, and an unknown type raises
      // QbException.
      String refNumber = RSBCtx.getInput("referencenumber");
      if (!CommonUtils.isBlank(refNumber)) {
        String matchType = RSBCtx.getInput("referencenumbermatchtype");
        if (!CommonUtils.isBlank(matchType)) {
          matchType = matchType.toUpperCase();

          if (matchType.equals("EXACT"))
            qbReq.setRefNumber(refNumber);
          else if (matchType.equals("STARTSWITH"))
            qbReq.setRefNumberStartsWith(refNumber);
          else if (matchType.equals("ENDSWITH"))
            qbReq.setRefNumberEndsWith(refNumber);
          else if (matchType.equals("CONTAINS"))
            qbReq.setRefNumberContains(refNumber);
          else if (matchType.equals("RANGE")) {
            try {
              // The limit -1 keeps empty pieces, so 5: yields 5 and an empty string, and :9 yields
              // an empty string and 9, which gives open-ended ranges. Input with no colon, or with
              // more than one, splits into a length other than 2 and sets no range.
              String[] refNumberRange = refNumber.split(":", -1);
              if (refNumberRange.length == 2) {
                qbReq.setRefNumberRangeFrom(refNumberRange[0]);
                qbReq.setRefNumberRangeTo(refNumberRange[1]);
              }
            } catch (Exception ex) {
              throw new QbException("A matchtype of RANGE was specified, but an invalid range was specified in referencenumber: " + refNumber);
            }
          }
          else
            throw new QbException("An unknown matchtype was specified: " + matchType);
        }
      }
      // A blank maxresults means no cap (0). The long from getAsLong is narrowed to int, and a
      // parse failure becomes a QbException with a fixed message.
      String maxResultsString = RSBCtx.getInput("maxresults");
      if (CommonUtils.isBlank(maxResultsString))
        this.maxResults = 0;
      else {
        try {
          this.maxResults = (int)RSBUtils.getAsLong(maxResultsString);
        } catch (Exception e) {
          throw new QbException("A non-integral value was specified for MaxResults, which must be an integer.");
        }
      }
      // Set before paging is decided; the page-size check further down may lower it to one page's
      // worth.
      qbReq.setMaxReturned(this.maxResults);

      // resolveQueryType in the base class turns the text query type into the request's setting; a
      // blank value keeps the request default.
      String str = RSBCtx.getInput("querytype");
      if (!CommonUtils.isBlank(str))
        qbReq.setQueryType(resolveQueryType(str));
      // Dates go through normalizeDate before the blank checks below, so only the normalized value
      // decides whether a bound is set. Balances and the special query type are copied as given.
      String endModifiedDate = normalizeDate(RSBCtx.getInput("endmodifieddate"));
      String startModifiedDate = normalizeDate(RSBCtx.getInput("startmodifieddate"));
      String startTxnDateStr = normalizeDate(RSBCtx.getInput("starttxndate"));
      String endTxnDateStr = normalizeDate(RSBCtx.getInput("endtxndate"));
      String maxTotalBalance = RSBCtx.getInput("maxtotalbalance");
      String minTotalBalance = RSBCtx.getInput("mintotalbalance");
      String specialQueryType = RSBCtx.getInput("specialquerytype");

      if (!CommonUtils.isBlank(startModifiedDate))
        qbReq.setModifiedFromDate(startModifiedDate);
      if (!CommonUtils.isBlank(endModifiedDate))
        qbReq.setModifiedToDate(endModifiedDate);
      if (!CommonUtils.isBlank(startTxnDateStr))
        qbReq.setFromDate(startTxnDateStr);
      if (!CommonUtils.isBlank(endTxnDateStr))
        qbReq.setToDate(endTxnDateStr);
      if (!CommonUtils.isBlank(maxTotalBalance))
        qbReq.setMaxTotalBalance(maxTotalBalance);
      if (!CommonUtils.isBlank(minTotalBalance))
        qbReq.setMinTotalBalance(minTotalBalance);
      // Matching on the name inputs is applied by setEntityMatch in the base class.
      setEntityMatch(RSBCtx, qbReq);
      if (!CommonUtils.isBlank(specialQueryType))
        qbReq.setSpecialQueryType(specialQueryType);
      // Read again and lower-cased so the checks below ignore case; the request above already
      // received the original text.
      specialQueryType = RSBCtx.getInput("specialquerytype");
      if (!CommonUtils.isBlank(specialQueryType)) {
        specialQueryType = specialQueryType.toLowerCase();
        // These special query types turn paging off, which later stops pagesize from capping the
        // request.
        if ((specialQueryType.equals("account")) || 
          (specialQueryType.equals("accounttaxlineinfo")) || 
          (specialQueryType.equals("billtopay")) || 
          (specialQueryType.equals("billingrate")) || 
          (specialQueryType.equals("class")) || 
          (specialQueryType.equals("companyactivity")) || 
          (specialQueryType.equals("company")) || 
          (specialQueryType.equals("currency")) || 
          (specialQueryType.equals("customermsg")) || 
          (specialQueryType.equals("customertype")) || 
          (specialQueryType.equals("dataeventrecoveryinfo")) || 
          (specialQueryType.equals("dataextdef")) || 
          (specialQueryType.equals("datedriventerms")) || 
          (specialQueryType.equals("employee")) || 
          (specialQueryType.equals("form1099categoryaccountmapping")) || 
          (specialQueryType.equals("host")) || 
          (specialQueryType.equals("inventorysite")) || 
          (specialQueryType.equals("itemassembliescanbuild")) || 
          (specialQueryType.equals("listdeleted")) || 
          (specialQueryType.equals("othername")) || 
          (specialQueryType.equals("paymentmethod")) || 
          (specialQueryType.equals("payrollitemnonwage")) || 
          (specialQueryType.equals("payrollitemwage")) || 
          (specialQueryType.equals("preferences")) || 
          (specialQueryType.equals("pricelevel")) || 
          (specialQueryType.equals("receivepaymenttodeposit")) || 
          (specialQueryType.equals("salesrep")) || 
          (specialQueryType.equals("salestaxcode")) || 
          (specialQueryType.equals("salestaxpayable")) || 
          (specialQueryType.equals("shipmethod")) || 
          (specialQueryType.equals("standardterms")) || 
          (specialQueryType.equals("template")) || 
          (specialQueryType.equals("terms")) || 
          (specialQueryType.equals("todo")) || 
          (specialQueryType.equals("txndeleted")) || 
          (specialQueryType.equals("unitofmeasureset")) || 
          (specialQueryType.equals("vehicle")) || 
          (specialQueryType.equals("vendortype")) || 
          (specialQueryType.equals("workerscompcode")))
        {
          qbReq.setPagingEnabled(false);
        }

        // buildassembly always clears the plain line-item flag. An explicit true or false in
        // includelineitems becomes an IncludeComponentLineItems search option instead, and other
        // values add nothing.
        if (specialQueryType.equals("buildassembly")) {
          qbReq.setIncludeLineItems(false);

          if (!CommonUtils.isBlank(RSBCtx.getInput("includelineitems"))) {
            if (RSBCtx.getInput("includelineitems").toLowerCase().equals("false"))
              qbReq.addSearchOption("IncludeComponentLineItems=False");
            else if (RSBCtx.getInput("includelineitems").toLowerCase().equals("true")) {
              qbReq.addSearchOption("IncludeComponentLineItems=True");
            }
          }
        }

        if (specialQueryType.equals("transfer")) {
          qbReq.setIncludeLineItems(false);
        }

        // These three types reset the active status to 0 last, overriding both activestatus and
        // isactive.
        if ((specialQueryType.equals("template")) || 
          (specialQueryType.equals("preferences")) || 
          (specialQueryType.equals("host")))
        {
          qbReq.setActiveStatus(0);
        }
      }
      int pageSize = 0;

      int nextRow = 0;

      String pageSizeString = RSBCtx.getInput("pagesize");
      if (!CommonUtils.isBlank(pageSizeString)) {
        try {
          pageSize = (int)RSBUtils.getAsLong(pageSizeString);
        } catch (Exception e) {
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
      }
      // Paging needs qbXML 5.0 or later; when the request's version is older, pagesize is ignored
      // and all results come in one request.
      if (toDouble(qbReq.getQBXMLVersion()) < 5.0D)
        pageSize = 0;
      // A page only replaces the cap when it is smaller. With maxresults 250 and pagesize 100 the
      // request asks for 100 per page, while maxresults 50 with pagesize 100 keeps 50 and stops
      // after one page.
      if ((pageSize > 0) && (qbReq.isPagingEnabled()) && ((this.maxResults <= 0) || (this.maxResults > pageSize)))
        qbReq.setMaxReturned(pageSize);
      // The connection must be open before execute; the finally block closes it even if execute or
      // paging throws.
      openQBConnection(RSBCtx, qbReq);
      qbReq.execute();

      // nextRow advances in the loop header and i in the body, so the two move together. nextRow
      // keeps counting across pages, while i restarts at 0 for each page.
      for (int i = 0; (i < qbReq.getCount()) && ((this.maxResults <= 0) || (nextRow < this.maxResults)); nextRow++) {
        pushXMLItem(RSBCtx, qbReq.getResult(i));

        i++;
      }

      // Continues while pages remain and the cap is not reached. With pagesize 100 and maxresults
      // 250, pages two and three are fetched, and the third stops after 50 rows because nextRow
      // reaches 250.
      while ((pageSize > 0) && (qbReq.getRemainingCount() > 0) && ((this.maxResults <= 0) || (nextRow < this.maxResults))) {
        qbReq.fetchNextPage();

        for (int i = 0; (i < qbReq.getCount()) && ((this.maxResults <= 0) || (nextRow < this.maxResults)); nextRow++) {
          pushXMLItem(RSBCtx, qbReq.getResult(i));

          i++;
        }
      }
    }
    finally
    {
      closeQBConnection(RSBCtx, qbReq);
    }
  }

  /**
   * Builds the descriptor XML for this operation: the shared namespace and connection inputs from
   * the base class, then each search input and the two outputs.
   */
  public String info()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("<rsb:info                   desc='Searches Entities in QuickBooks.'>");

    sb.append(this.namespaceHeader);
    sb.append(this.connectionInputs);
    sb.append("<input name='querytype'              desc='The type of search to perform.' value='Vendor,Employee,Bill,Invoice,CreditMemo,VendorCredit,SalesReceipt,PurchaseOrder,CCCredit,CCCharge,Customer,Estimate,SalesOrder,TimeTracking,ReceivePayment,JournalEntry,Item,Account,Deposit,InventoryAdjustment,PriceLevel,Class,CustomerType,JobType,PaymentMethod,PayrollItemWage,SalesTaxCode,ShipMethod,SalesRep,VendorType,BillToPay,ItemAssembliesCanBuild,ListDeleted,Preferences,ReceivePaymentToDeposit,SalesTaxPaymentCheck,TxnDeleted,ItemReceipt,BillPaymentCheck,BillPaymentCharge,StatementCharge,VehicleMileage,OtherTransaction,OtherList' />");

    sb.append("<input name='maxresults'             desc='Maximum number of results to be returned from this search.'/>");
    sb.append("<input name='endmodifieddate'        desc='Latest modified date to search for. Limits the search to records modified on or before this date.  When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
    sb.append("<input name='startmodifieddate'      desc='Earliest modified date to search for. Limits the search to records modified on or after this date. When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
    sb.append("<input name='starttxndate'           desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
    sb.append("<input name='endtxndate'             desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
    sb.append("<input name='name'                   desc='Name to search for. Use in conjunction with MatchType for more granular control over the entries returned.'/>");
    sb.append("<input name='namematch'               desc='The type of match to use for this entity.' value='EXACT,CONTAINS,ENDSWITH,RANGEEND,RANGESTART,STARTSWITH'/>");
    sb.append("<input name='maxtotalbalance'        desc='A maximum balance which returned records should have. Limits the search to records with balances less than or equal to TotalBalanceMaximum. The amount should be formatted as a string in dollars.'/>");
    sb.append("<input name='mintotalbalance'        desc='A minimum balance which returned records should have. Limits the search to records with balances greater than or equal to TotalBalanceMinimum.'/>");
    sb.append("<input name='specialquerytype'        desc='The special query type; for example ItemService. When performing a special query the QueryType property should be set to qtOtherTransactionSearch or qtOtherListSearch, as appropriate.'/>");
    sb.append("<input name='activestatus'           desc='Whether or not the entity is active in the company file.' values='ALL, ACTIVE, INACTIVE, NA' default='ACTIVE' />");
    sb.append("<input name='isactive'            desc='Alternative method of specifying the active status. Insert true, t, 1, false, f, or 0.'/>");
    sb.append("<input name='pagesize'               desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
    sb.append("<input name='includelineitems'       desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
    sb.append("<input name=referencenumber           desc='The number for transaction (e.g.: Invoice #, PO #, etc.). Case sensitive. Use a colon (ex: 501:505) to input the referencenumber as a range.'/>");
    sb.append("<input name=referencenumbermatchtype           desc='The type of match to perform with referencenumber. If setting RANGE, referencenumber should be in the form (from:to), and either value may be omitted for an open ended range (e.g. 5:).' values='EXACT,STARTSWITH,ENDSWITH,CONTAINS,RANGE' default='EXACT' />");
    sb.append("<output name='xmlentry'              desc='A entry in the result collection encoded in XML from QuickBooks.'/>");
    sb.append("<output name='qb:*'                  desc='Output varies based upon the type of entity queried.'/>");

    sb.append("</rsb:info>");
    return sb.toString();
  }
}
