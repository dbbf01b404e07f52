/*
 * Searches QuickBooks for deleted transactions of the type given by txntype, optionally within a
 * modified-date range, and pushes each result as an XML item. exec builds a single deleted-search
 * request, opens the connection and runs the search. It keeps fetching pages in the same call
 * until the limit or the end of results, then closes the connection in finally.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchDeletedTransactions extends SearchBase implements RSBOperation {
  /**
   * Read by every loop in exec; 0 or less means no row limit.
   */
  int maxResults;
  
  public SearchDeletedTransactions()
  {
    
  }
  
  public void exec(RSBContext ctx) throws RSBException {
    QbSearchRequest qbReq = new QbSearchRequest();
    try{
      qbReq.setDeletedSearch(true);
      String maxResultsText;

      maxResultsText =  ctx.getInput("maxresults");
      
      if(CommonUtils.isNullOrEmpty(maxResultsText))
      {
        maxResults = 0;
      }
      else
      {
        try
        {
          maxResults = (int)RSBUtils.getAsLong(maxResultsText);
        }
        catch (Exception e1)
        {
          throw new QbException("A non-integral value was specified for MaxResults, which must be an integer.");
        }
      }  
      // The limit is applied up front; when paging is active, a limit of 0 or one above the page
      // size is replaced by the page size below.
      qbReq.setMaxResults(maxResults);
        
      qbReq.setQueryType(38);
      String txntype =  ctx.getInput("txntype");
      // txntype is passed to the request as given, with no check against the listed values.
      qbReq.config("DeletionType="+txntype);
      String startDate = normalizeDateTime(ctx.getInput("startmodifieddate"));
      String endDate = normalizeDateTime(ctx.getInput("endmodifieddate"));

      // Each date bound is set only when it is non-empty after normalizeDateTime, so either end of
      // the range may be left open.
      if (!CommonUtils.isNullOrEmpty(startDate)) {
        qbReq.config("TransactionDateStart=" + startDate);
      };

      if (!CommonUtils.isNullOrEmpty(endDate)) {
          qbReq.config("TransactionDateEnd=" + endDate);
      };
         
      int pageSize = 0;
      int recordCount = 0;
      
      
      String pageSizeText =  ctx.getInput("pagesize");

      if(!CommonUtils.isNullOrEmpty(pageSizeText))
      {
        try
        {
          pageSize = (int)RSBUtils.getAsLong(pageSizeText);
        }
        catch (Exception e1)
        {
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
      }
        
      
      // Paging is turned off when the request's own qbXML version is below 5.0, leaving only the
      // first batch to be read.
      if(toDouble(qbReq.getQBXMLVersion()) < 5.0)
      {
        pageSize = 0;
      }
      
      if(pageSize > 0)
      {
        if(qbReq.isPagingEnabled())
        {
          // Example: maxresults 120 with pagesize 50 sets a 50-row cap; the loops below push 50,
          // fetch another 50, then stop after 20 rows of the third page.
          if (maxResults <= 0 || maxResults > pageSize)
          {
            qbReq.setMaxResults(pageSize);
          }
        }
      }
      
      openQBConnection(ctx, qbReq);       
      qbReq.search();
      
      // recordCount advances with i, so it counts every pushed row and carries over into the
      // paging loop.
      for(int i = 0; i < qbReq.getResultCount() && (maxResults <= 0 || recordCount < maxResults); i++, recordCount++)
      {
        pushXMLItem(ctx, qbReq.getResult(i));
      }
      
      // Stops when paging is off, QuickBooks reports no remaining results, or the limit has been
      // reached.
      while (pageSize > 0 && qbReq.getRemainingResults() > 0  && (maxResults <= 0  || recordCount < maxResults))
      {
        qbReq.fetchNextPage();

        for(int i = 0; i < qbReq.getResultCount() && (maxResults <= 0 || recordCount < maxResults); i++, recordCount++)
        {
          pushXMLItem(ctx, qbReq.getResult(i));
        }
      }
    }
    finally{
      closeQBConnection(ctx, qbReq);
    } 
  }
  
 /**
  * Describes the txntype and modified-date inputs and the XML outputs as an rsb:info XML string.
  */
 public String info()
 {
   StringBuffer strTemp = new StringBuffer();
   
   strTemp.append("<rsb:info                     desc='Searches deleted transactions in QuickBooks by transaction dates.'>");
   strTemp.append(namespaceHeader);
   strTemp.append(connectionInputs);
   strTemp.append("<input name='txntype'         \t\tdesc='Type of transaction to return.' values='All, ARRefundCreditCard, Bill, BillPaymentCheck, BillPaymentCreditCard, BuildAssembly, Charge, Check, CreditCardCharge, CreditCardCredit, CreditMemo, Deposit, Estimate, InventoryAdjustment, Invoice, ItemReceipt, JournalEntry, LiabilityAdjustment, Paycheck, PayrollLiabilityCheck, PurchaseOrder, ReceivePayment, SalesOrder, SalesReceipt, SalesTaxPaymentCheck, TimeTracking, Transfer, VehicleMileage, VendorCredit, YTDAdjustment' default='All'/>");
   strTemp.append("<input name='endmodifieddate'        desc='Latest modified date to search for. Limits the search to records modified on or before this date.  When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
   strTemp.append("<input name='startmodifieddate'      desc='Earliest modified date to search for. Limits the search to records modified on or after this date. When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
   strTemp.append("<output name='xmlentry'              desc='A entry in the result collection encoded in XML from QuickBooks.'/>");
   strTemp.append("<output name='qb:*'                  desc='Output varies based upon the type of entity queried.'/>");

   strTemp.append("</rsb:info>");
   return strTemp.toString();
 }
 
}
