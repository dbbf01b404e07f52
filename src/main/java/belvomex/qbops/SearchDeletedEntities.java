/*
 * Searches QuickBooks for deleted list entities of the type named by querytype and pushes each
 * result as an XML item. exec reads the limit, modified-date range and page size into one
 * deleted-search request, opens the connection and hands the request to searchQB. The value item
 * expands to a fixed set of item types, searched one after another on the same request. All pages
 * are fetched within the single call, and finally closes the connection whether or not the search
 * succeeded.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchDeletedEntities extends SearchBase implements RSBOperation {
  /**
   * Deletion types searched in turn when querytype is item; the request's limit, dates and paging
   * settings carry over between them because searchQB only changes DeletionType.
   */
  private String[] itemTypes = new String[] {"ItemDiscount","ItemFixedAsset","ItemGroup",
                                             "ItemInventory","ItemInventoryAssembly", "ItemNonInventory",
                                             "ItemOtherCharge", "ItemPayment", "ItemSalesTax", "ItemSalesTaxGroup",
                                             "ItemService", "ItemSubtotal"                                
  };
  /**
   * Set by exec and read by searchQB's loops; 0 or less means no row limit.
   */
  int maxResults;
  
  public SearchDeletedEntities()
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
      // Applied up front; when paging is active, a limit of 0 or one above the page size is
      // replaced by the page size below.
      qbReq.setMaxResults(maxResults);
        
      qbReq.setQueryType(34);
      
      String startDate = normalizeDateTime(ctx.getInput("startmodifieddate"));
      String endDate =   normalizeDateTime(ctx.getInput("endmodifieddate"));
           
      if (!CommonUtils.isNullOrEmpty(startDate)) {
        qbReq.config("TransactionDateStart=" + startDate);
      };

      if (!CommonUtils.isNullOrEmpty(endDate)) {
          qbReq.config("TransactionDateEnd=" + endDate);
      };
         
      int pageSize = 0;
      
      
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
        
      
      // Paging uses the request's own qbXML version rather than an input, and the page cap is only
      // applied when the request reports paging enabled; searchQB still fetches further pages
      // whenever pageSize stays positive.
      if(toDouble(qbReq.getQBXMLVersion()) < 5.0)
      {
        pageSize = 0;
      }
      
      if(pageSize > 0)
      {
        if(qbReq.isPagingEnabled())
        {
          if (maxResults <= 0 || maxResults > pageSize)
          {
            qbReq.setMaxResults(pageSize);
          }
        }
      }
      
      // The connection is opened before querytype is checked, so a missing querytype still passes
      // through finally and closes it.
      openQBConnection(ctx, qbReq);   
      
      String txntype =  ctx.getInput("querytype");
      if(txntype == null)
      {
        throw new QbException("The querytype input is required.");
      }
      // The comparison ignores case, so Item and ITEM both expand to every entry of itemTypes.
      if(txntype.toLowerCase().equals("item"))
      {
        for(int i=0; i<itemTypes.length; i++)
        {
          searchQB(ctx, qbReq, itemTypes[i], pageSize);
        }
      }
      else
      {  
        searchQB(ctx, qbReq, txntype, pageSize);
      }        
    }
    finally{
      closeQBConnection(ctx, qbReq);
    } 
  }
  
  
  /**
   * Runs one search for entType and pushes results until maxResults is reached or none remain.
   * recordCount restarts at 0 on each call, so with querytype item the limit applies per type:
   * maxresults 5 can yield up to 5 rows for each of the twelve item types.
   */
  private void searchQB(RSBContext ctx, QbSearchRequest qbReq, String entType, int pageSize) throws RSBException
  {
    int recordCount = 0;
    
    qbReq.config("DeletionType="+entType);
    qbReq.search();
    
    for(int i = 0; i < qbReq.getResultCount() && (maxResults <= 0 || recordCount < maxResults); i++, recordCount++)
    {
      pushXMLItem(ctx, qbReq.getResult(i));
    }
    
    // Further pages are fetched only while pageSize is positive; with paging off, only the first
    // batch is read.
    while (pageSize > 0 && qbReq.getRemainingResults() > 0  && (maxResults <= 0  || recordCount < maxResults))
    {
      qbReq.fetchNextPage();

      for(int i = 0; i < qbReq.getResultCount() && (maxResults <= 0 || recordCount < maxResults); i++, recordCount++)
      {
        pushXMLItem(ctx, qbReq.getResult(i));
      }
    }
    
  }
  
 /**
  * Describes the inputs and outputs as an rsb:info XML string; the qb:* output varies with the
  * entity type searched.
  */
 public String info()
 {
   StringBuffer strTemp = new StringBuffer();
   
   strTemp.append("<rsb:info                   desc='Searches deleted entities in QuickBooks.'>");
   strTemp.append(namespaceHeader);
   strTemp.append(connectionInputs);
   strTemp.append("<input name='querytype'              desc='The type of search to perform.' value='Vendor,Employee,Bill,Invoice,CreditMemo,DateDrivenTerms,VendorCredit,SalesReceipt,PurchaseOrder,CCCredit,CCCharge,Customer,Currency,CustomerMsg,Estimate,SalesOrder,TimeTracking,ReceivePayment,JournalEntry,Item,Account,Deposit,InventoryAdjustment,PriceLevel,Class,CustomerType,JobType,PaymentMethod,PayrollItemWage,SalesTaxCode,ShipMethod,SalesRep,StandardTerms,VendorType,BillToPay,ItemAssembliesCanBuild,ListDeleted,Preferences,ReceivePaymentToDeposit,SalesTaxPaymentCheck,TxnDeleted,ItemReceipt,BillPaymentCheck,BillPaymentCharge,StatementCharge,VehicleMileage,OtherTransaction,OtherList' />");
   strTemp.append("<input name='maxresults'             desc='Maximum number of results to be returned from this search.'/>");
   strTemp.append("<input name='endmodifieddate'        desc='Latest modified date to search for. Limits the search to records modified on or before this date.  When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
   strTemp.append("<input name='startmodifieddate'      desc='Earliest modified date to search for. Limits the search to records modified on or after this date. When setting the value of a date property, the formats MM-DD-YY, MM-DD-YYYY, MM/DD/YY, and MM/DD/YYYY are also acceptable. Dates in these formats will be automatically parsed and stored in YYYY-MM-DD format.'/>");
   strTemp.append("<output name='xmlentry'              desc='A entry in the result collection encoded in XML from QuickBooks.'/>");
   strTemp.append("<output name='qb:*'                  desc='Output varies based upon the type of entity queried.'/>");

   strTemp.append("</rsb:info>");
   return strTemp.toString();
 }
 
}
