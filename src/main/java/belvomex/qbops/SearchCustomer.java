/*
 * Runs a customer search against QuickBooks and pushes each matching customer to the context
 * output. A search is either a single lookup by exact full name or a filtered query that can be
 * read in pages across several calls. A paged query is kept in the inherited connections map under
 * the caller's connection guid. Later calls pass back that guid plus the rows@next value emitted
 * with each row to fetch the next page. Each row carries the running count as its token, or an
 * empty token on the last row, and the connection is closed once the limit or the end of results
 * is reached.
 */
package belvomex.qbops;

import TalraVik.CustomerRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchCustomer extends CustomerBase implements RSBOperation{
  
  private static String operationName = "searchcustomers";
  

  public SearchCustomer(){
  }

  /**
   * Any exception inside the main try is held in ex and rethrown from finally as a QbException
   * carrying only its message, after closeQBConnection has been called for openSearch and the
   * guid.
   */
  public void exec(RSBContext ctx) throws RSBException{
    int recordCount = 0;
    String rowsNext;
    // A continuation call passes back the rows@next value emitted with the previous page's rows,
    // which is the running count of rows pushed so far.
    rowsNext = ctx.getInput("rows@next");
    
    String connectionGuid;
    connectionGuid =  ctx.getInput("connectionguid");
    
    Exception ex = null;
    QbSearchRequest openSearch = new QbSearchRequest();
    try
    {
      int maxResults = 0;
      int pageSize = 0;
      String qbxmlVersion, maxResultsText, pageSizeText;
      qbxmlVersion =  ctx.getInput("qbxmlversion");
      maxResultsText =  ctx.getInput("maxresults");
      pageSizeText =  ctx.getInput("pagesize");
      
      //If pagesize was provided
      if(!CommonUtils.isNullOrEmpty(pageSizeText)){
        try
        {
          pageSize = (int)RSBUtils.getAsLong(pageSizeText);
        }
        catch (Exception e1)
        {
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
      }
      
      // Paging requires qbXML version 5.0 or higher
      if(toDouble( qbxmlVersion) < 5.0)
      {
        pageSize = 0;
      }
      
      //If pagesize was provided in connection with maxresults, take the lesser of the two
      if(pageSize > 0)
      {
        if(!CommonUtils.isNullOrEmpty(maxResultsText)){
          maxResults = (int)RSBUtils.getAsLong(maxResultsText);
        }
        
        if (maxResults <= 0 || maxResults > pageSize)
        {
          openSearch.setMaxResults(pageSize);
        }
      }

      boolean bStartNew;
      // Continuing needs both a rows@next token and a guid already present in connections. A token
      // with an unknown guid is reported as a closed connection, and a known guid without a token
      // is rejected, so an open guid cannot start a second search.
      if(CommonUtils.isNullOrEmpty(rowsNext) || CommonUtils.isNullOrEmpty(connectionGuid) || !connections.containsKey(connectionGuid))
      {
        if(!CommonUtils.isNullOrEmpty(rowsNext))
        {
          throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
        }
        else if(!CommonUtils.isNullOrEmpty(connectionGuid) && connections.containsKey(connectionGuid))
        {
          throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
        }
        
        bStartNew = true;
      }
      else
      {
        bStartNew = false;
      }
      
      boolean includeJobs =belvomex.quickbooks.RSBUtils.getAsBool(ctx.getInput("includeJobs"));
      
      if(!bStartNew)//not new search
      {
        // The stored request keeps the filters and page cap set by the call that started the
        // search, while this call's pagesize still decides whether paging continues.
        openSearch = (QbSearchRequest)connections.get(connectionGuid);
        
        if (pageSize > 0)
        {
          if (openSearch.getRemainingResults() > 0)
          {
            
            // With a limit set, a token already at or past maxResults means every requested row
            // has been sent, so the connection is closed and nothing is pushed.
            if (maxResults > 0 && Integer.parseInt(ctx.getInput("rows@next")) >= maxResults)
            {
              closeQBConnection(ctx, openSearch, connectionGuid);
              return;
            }
            
            // Resuming from the token keeps the count cumulative across pages, e.g. token 50 makes
            // the next pushed rows carry 51, 52 and so on.
            recordCount = Integer.parseInt(ctx.getInput("rows@next"));
            
            openSearch.fetchNextPage();
            for (int i = 0; i < openSearch.getResultCount() && (maxResults <= 0 || recordCount < maxResults); i++)
            {
              // get the entire customer record and put it in the output
              CustomerRecord custEntReq = new CustomerRecord();
              custEntReq.setQBXMLVersion( (ctx.getInput("qbxmlversion")));
              custEntReq.config("EnforceMaxLength=False");
              custEntReq.loadResult( openSearch.getResult(i));
              ctx.clear(null);
              // Records with a non-empty parent name are skipped unless includeJobs is true.
              if(custEntReq.getParentName().equals("") || includeJobs)
              {
                // For outputitem shipto or note, a customer with no ship-to addresses or no
                // additional notes is not pushed; entity pushes every customer that passed the
                // parent-name check.
                if( ((ctx.getInput("outputitem").equals("shipto") && CommonUtils.toIntOrDefault(custEntReq.config("ShipToAddressCount"), 0) > 0) ||
                    (ctx.getInput("outputitem").equals("note")  && CommonUtils.toIntOrDefault(custEntReq.config("AdditionalNotesCount"), 0) > 0) ||
                    (ctx.getInput("outputitem").equals("entity") ) ) ) {  
                  // recordCount only grows for pushed rows. The row that reaches maxResults, or
                  // any row once no results remain, gets an empty token to signal the end.
                  // Example: maxResults 3 and token 1 give tokens 2, then empty.
                  if (maxResults == ++recordCount || openSearch.getRemainingResults() == 0)
                  {
                    pushCustomer(ctx, custEntReq, "");
                  }
                  else
                  {
                    pushCustomer(ctx, custEntReq, "" + recordCount);  
                  }
                } else{
                  // A skipped customer still yields a row carrying the current rows@next count
                  // while results remain, so the caller keeps a token even when a page has nothing
                  // to push.
                  if(openSearch.getRemainingResults() > 0)
                  {
                    ctx.setOutput("rows@next", "" + recordCount);
                    ctx.pushItem();
                  }
                }
              }
              
            }
            
            // Closed once the limit is reached or QuickBooks reports nothing remaining; otherwise
            // the request is left open for the next rows@next call.
            if (maxResults == recordCount && maxResults != 0 || openSearch.getRemainingResults() == 0)
            {
              closeQBConnection(ctx, openSearch, connectionGuid);
            }  
            
            return;
          }
          else
          {
            closeQBConnection(ctx, openSearch, connectionGuid);
            return;
          }
        }
        else{

          closeQBConnection(ctx, openSearch, connectionGuid);
          return;
        }
      }
      else//new search
      {
        // Populate the search request object
        
        String nameMatch = ctx.getInput("namematchtype");
        
        CustomerRecord exactSearch = new CustomerRecord();
        exactSearch.setQBXMLVersion( (ctx.getInput("qbxmlversion")));
        
        // Only non-EXACT searches are registered under the guid and can be continued; the EXACT
        // lookup below uses its own request, which is closed in its own finally.
        if(!nameMatch.equals("EXACT"))
        {
          //Add to our list of connections
          connections.put(connectionGuid, openSearch);
          
          // Since we will be querying quickbooks, we need to open a QB connection
          openQBConnection(ctx,  openSearch, connectionGuid);
          
          openSearch.setQueryType(12);
          
          // The startdate and enddate aliases are read first and are overridden by
          // startmodifieddate and endmodifieddate when those are non-empty.
          String startDate = normalizeDateTime( ctx.getInput("startdate"));
          String endDate =  normalizeDateTime( ctx.getInput("enddate"));
          
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("startmodifieddate"))) {
            startDate = normalizeDateTime(ctx.getInput("startmodifieddate"));
          }
          
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("endmodifieddate"))) {
            endDate = normalizeDateTime(ctx.getInput("endmodifieddate"));
          }
          
          String minBalance =  ctx.getInput("minbalance");
          String maxBalance =  ctx.getInput("maxbalance");
          String totalBalance =  ctx.getInput("totalbalance");
          
          // Each balance filter is applied only when supplied; totalbalance goes through config,
          // while the min and max use setters.
          if(!CommonUtils.isNullOrEmpty(totalBalance)){
            openSearch.config("TotalBalance=" + totalBalance);
          }

          if(!CommonUtils.isNullOrEmpty(maxBalance)){
            openSearch.setMaxTotalBalance(maxBalance);
          }

          if(!CommonUtils.isNullOrEmpty(minBalance)){
            openSearch.setMinTotalBalance(minBalance);
          }

          searchEntities(ctx, 
            openSearch, 
            startDate, 
            endDate, 
            maxResultsText);
          
          logSearch(ctx, openSearch);
          
          // The page cap is set again after searchEntities and logSearch, so it is the last
          // max-results value set on the request before search() runs.
          if (pageSize > 0)
          {
            if (maxResults <= 0 || maxResults > pageSize)
            {
              openSearch.setMaxResults(pageSize);
            }
          }
          

          openSearch.search();
          
          // get all returned matching records to list
          for (int i = 0; i < openSearch.getResultCount() && (maxResults <= 0 || recordCount < maxResults); i++)
          {
            // get the entire customer record and put it in the output
            CustomerRecord custEntReq = new CustomerRecord();
            
            custEntReq.setQBXMLVersion( (ctx.getInput("qbxmlversion")));
            custEntReq.config("EnforceMaxLength=False");
            custEntReq.loadResult( openSearch.getResult(i));
            ctx.clear(null);
            if(custEntReq.getParentName().equals("") || includeJobs){
              if( ( (ctx.getInput("outputitem").equals("shipto") && CommonUtils.toIntOrDefault(custEntReq.config("ShipToAddressCount"), 0) > 0) ||
                  (ctx.getInput("outputitem").equals("note")  && CommonUtils.toIntOrDefault(custEntReq.config("AdditionalNotesCount"), 0) > 0) ||
                  (ctx.getInput("outputitem").equals("entity") ) ) ) {  
                
                if (maxResults == ++recordCount || openSearch.getRemainingResults() == 0)
                {
                  pushCustomer(ctx, custEntReq, "");
                }
                else
                {  
                  pushCustomer(ctx, custEntReq, "" + recordCount);
                }
              } 
              else{
                if(openSearch.getRemainingResults() > 0)
                {
                  ctx.setOutput("rows@next", "" + recordCount);
                  ctx.pushItem();
                }
              }
              
            }
            
          }
          
          // An empty guid also closes the connection, since a later call would have no key to find
          // this search again.
          if (maxResults == recordCount && maxResults != 0 || openSearch.getRemainingResults() == 0 || CommonUtils.isEmpty(connectionGuid))
          {
            closeQBConnection(ctx, openSearch, connectionGuid);
          }   
          
          return;
        }
        
        String nameToMatch = ctx.getInput("name");
        
        if(CommonUtils.isNullOrEmpty(nameToMatch))
        {
          throw new QbException("Please enter the customer's fullname to search for in QuickBooks.");
        }
        
        try
        {
          // Since we will be querying quickbooks, we need to open a QB connection
          openQBConnection(ctx,  exactSearch);
          logRequest(ctx, exactSearch);
          exactSearch.getByName(nameToMatch );
          pushCustomer(ctx, exactSearch);
        }
        catch (Exception e2)
        {
          // A not-found error is swallowed, so an unknown name returns no rows instead of failing;
          // any other error is rethrown and reaches the caller through the outer catch.
          if(!notFound(e2))
          {
            throw new QbException(e2);
          }
        }
        finally
        {
          closeQBConnection(ctx, exactSearch);
        }
      } 
      
      return;
    }
    catch (Exception e)
    {
      ex = e;
      return;
    }
    finally{
      if (ex != null)
      {
        closeQBConnection(ctx, openSearch, connectionGuid);
        throw new QbException(ex.getMessage());
      }
      
    }
  }
  
  
  
  /**
   * Builds the operation description as an rsb:info XML string from the inherited namespace and
   * connection inputs, this operation's search inputs with defaults and allowed values, and the
   * shared output columns.
   */
  public String info()
  {
    StringBuffer strTemp = new StringBuffer();
    strTemp.append("<rsb:info                        desc='Searches Customers in QuickBooks by name.'>");
    strTemp.append(namespaceHeader);
    strTemp.append(connectionInputs);
    strTemp.append("<input name='name'               desc='Full or partial customer name.' />");
    strTemp.append("<input name='activestatus'       desc='Whether or not the customer is active in the company file.' values='ALL, ACTIVE, INACTIVE, NA' default='ACTIVE' />");
    strTemp.append("<input name='isactive'            desc='Alternative method of specifying the active status. Insert true, t, 1, false, f, or 0.'/>");
    strTemp.append("<input name='maxresults'         desc='The maximum number of results to return.' />");
    strTemp.append("<input name='namematchtype'      desc='Type of match to perform on name.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
    strTemp.append("<input name='includejobs'        desc='Whether or not to include jobs among the results.' values='TRUE, FALSE' Default='FALSE' />");
    strTemp.append("<input name='startdate'          desc='An alias for startmodifieddate. This input is deprecated and will be removed in the next version.'/>");
    strTemp.append("<input name='enddate'            desc='An alias for endmodifieddate. This input is deprecated and will be removed in the next version.'/>");
    strTemp.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
    strTemp.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
    strTemp.append("<input name='totalbalance'       desc='A total balance which returned records should have. Limits the search to records with balances equal to TotalBalance.'/>");
    strTemp.append("<input name='minbalance'         desc='A minimum balance which returned records should have. Limits the search to records with balances greater than or equal to MinBalance.'/>");
    strTemp.append("<input name='maxbalance'         desc='A maximum balance which returned records should have. Limits the search to records with balances less than or equal to MaxBalance.'/>");
    strTemp.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
    strTemp.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,shipto,note'/>");
    strTemp.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
    strTemp.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
    strTemp.append(outputColumns);
    strTemp.append("</rsb:info>");
    return strTemp.toString();
  }
}
