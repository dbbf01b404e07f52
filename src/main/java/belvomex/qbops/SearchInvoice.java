package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.Invoice;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * <p>Finds invoice(s) based on inputs.</p>
 */
public class SearchInvoice extends InvoiceBase implements RSBOperation {
  
  private static String operationName = "searchinvoices";

  /**
   * One call either starts a new search or returns the next page of an open one, keyed by
   * connectionguid. The QbSearchRequest of an unfinished search stays in connections between calls.
   */
  public void exec(RSBContext _context) throws RSBException {
    QbSearchRequest _searchRequest;
    int _txCount = 0;
    
    // Any Exception is captured here, including parse failures and a missing paidstatus or
    // outputitem. Each one closes the connection and surfaces as QbException.
    Exception _ex = null;
    _searchRequest = new QbSearchRequest();
    String _rowNext = _context.getInput("rows@next");
    String _connectionGuid = _context.getInput("connectionguid");
    
    try {
      int _maxResToReturn = 0, _pageSize = 0;
      boolean _usePaging = false, _newSearch = true;
      String _qbxmlVersion = _context.getInput("qbxmlversion");
      String _maxResultsToReturn = _context.getInput("maxresults");
      String _pageSizeStr = _context.getInput("pagesize");
      
      // SDK uses 0 to indicate paging isnt wanted
      if (!CommonUtils.isNullOrEmpty(_pageSizeStr)) {
        // A pagesize that does not parse is reported by name instead of as a raw parse error.
        try {
        	_pageSize = (int) RSBUtils.getAsLong(_pageSizeStr);
        } catch (Exception e) {
          throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
        }
      }
      
      // pagesize requires qbxmlversion 5.0 or higher
      if (toDouble(_qbxmlVersion) < 5.0)
        _pageSize = 0;
      
      // paging is requested
      if (_pageSize > 0) {
        // A positive page size here implies qbxmlversion 5.0 or higher. Example: pagesize 50 with
        // maxresults 20 sets no page size. With maxresults 120 the pages hold 50.
        _usePaging = true;
        
        // maxresults is parsed only when paging is on. Otherwise _maxResToReturn stays 0, the
        // loops below never cap, and the limit reaches the search only through searchTx.
        if (!CommonUtils.isNullOrEmpty(_maxResultsToReturn))
        	_maxResToReturn = (int) RSBUtils.getAsLong(_maxResultsToReturn);
        
        // only page when more results are wanted than fit on one page
        if (_maxResToReturn <= 0 || _maxResToReturn > _pageSize)
          _searchRequest.setPageSize(_pageSize);
      }
      
      /*
       * We need to know if we're searching for a new search. if it's just a
       * supposed subsequent search with a guid we need to be sure that guid is
       * still in progress. If it is, we need to retrieve it, otherwise we're
       * closed already, and the caller just needed the last buffer.
       * 
       * It's only a legitimate subsequent page request, if both RowsNext and
       * ConnectionGuid are supplied. In that case, we also must ensure that the
       * ConnectionGuid passed in still corresponds to an open connection. If it
       * doesn't, it's a request for the last buffer in an otherwise completed search.
       */
      _newSearch = true;
      
      // It is a continuation only when rows@next and connectionguid are both given and the guid is
      // still registered.
      if ((!CommonUtils.isNullOrEmpty(_rowNext) && !CommonUtils.isNullOrEmpty(_connectionGuid) && connections.containsKey(_connectionGuid))) {
        _newSearch = false;
      }
      else {
        // if this query was actually for a subsequent page, but the iterator is closed,
        // then fail
        if (!CommonUtils.isNullOrEmpty(_rowNext))
          throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
        else if (!CommonUtils.isNullOrEmpty(_connectionGuid) && connections.containsKey(_connectionGuid))
          throw new RSBException("500",
              "Attempted to retrieve next page of results without a starting point.");
      }
      
      // The request is registered before anything below can throw, so later calls with this guid
      // find it.
      if (_newSearch) {
        // create a request and add it to the collection
        connections.put(_connectionGuid, _searchRequest);
        
        openQBConnection(_context, _searchRequest, _connectionGuid);
        
        _searchRequest.setSearchType(4);
        
        /*
         * Now we have to store all the search criteria in the request
         */
        
        // Start to handle query inputs
        String _refNumber = _context.getInput("referencenumber");
        String _customerName = _context.getInput("customername");
        String _customerId = _context.getInput("customerid");
        String _accountName = _context.getInput("account");
        String _accountId = _context.getInput("accountid");
        // startdate and enddate are aliases. A non-empty starttxndate or endtxndate overrides
        // them.
        String _startDate = normalizeDate(_context.getInput("startdate"));
        String _endDate = normalizeDate(_context.getInput("enddate"));
        
        if (!CommonUtils.isNullOrEmpty(_context.getInput("starttxndate")))
        	_startDate = normalizeDate(_context.getInput("starttxndate"));

        if (!CommonUtils.isNullOrEmpty(_context.getInput("endtxndate")))
        	_endDate = normalizeDate(_context.getInput("endtxndate"));

        String _startModified = normalizeDateTime(_context, _context.getInput("startmodifieddate"));
        String _endModified = normalizeDateTime(_context, _context.getInput("endmodifieddate"));
        
        searchTx(_context, _searchRequest, _refNumber, _customerName,
            _customerId, _accountName, _accountId, _startDate, _endDate,
            _startModified, _endModified, _maxResultsToReturn);
        
        // This needs paidstatus to have a value; info() declares the default All. Mapping: all→1,
        // paid→2, unpaid→3, other→0.
        String _paidStatus = _context.getInput("paidstatus").toLowerCase();
        
        if (_paidStatus.equals("all"))
          _searchRequest.setPaidStatus(1);
        else if (_paidStatus.equals("paid"))
          _searchRequest.setPaidStatus(2);
        else if (_paidStatus.equals("unpaid"))
          _searchRequest.setPaidStatus(3);
        else
          _searchRequest.setPaidStatus(0);
        
        // ispaid overrides paidstatus. Only exact lowercase true/t/1 or false/f/0 change it.
        if (!CommonUtils.isNullOrEmpty(_context.getInput("ispaid"))) {
          String _isPaid = _context.getInput("ispaid");
          
          if (_isPaid.equals("true") || _isPaid.equals("t") || _isPaid.equals("1"))
            _searchRequest.setPaidStatus(2);
          else if (_isPaid.equals("false") || _isPaid.equals("f") || _isPaid.equals("0"))
            _searchRequest.setPaidStatus(3);
        }
        
        logSearch(_context, _searchRequest);
        
        // Execute search
        
        if (_usePaging && (_maxResToReturn <= 0 || _maxResToReturn > _pageSize))
          _searchRequest.setPageSize(_pageSize);
        
        _searchRequest.search();
        
        // _txCount counts only emitted records, so records filtered out by outputitem do not count
        // toward maxresults.
        for (int i = 0; i < _searchRequest.getResultCount() && (_maxResToReturn <= 0 || _txCount < _maxResToReturn); i++) {
          Invoice _txn = new Invoice();
          _txn.config("EnforceMaxLength=False");
          _txn.load(_searchRequest.getResult(i));
          
          // Clears the previous record's outputs before this row is built.
          _context.clear(null);
          
          // lineitem and linkedtxn modes skip records that have none of that kind. transaction
          // mode emits every record.
          if ((_context.getInput("outputitem").equals("lineitem") && _txn.getLineItemCount() > 0) ||
              (_context.getInput("outputitem").equals("linkedtxn") && _txn.getLinkedTxnCount() > 0) ||
              _context.getInput("outputitem").equals("transaction")) {
            // The pre-increment numbers records from 1. The last one sent gets an empty rows@next.
            // Example: maxresults 3 gives "1", "2", "".
            if (_maxResToReturn == ++_txCount || _searchRequest.getRemainingCount() == 0)
              // if this is our last one, get no more results
              pushInvoice(_context, _txn, "");
            else
              pushInvoice(_context, _txn, _txCount + "");
          }
          else {
            // A skipped record still emits a token row while results remain, so paging can
            // continue past an empty page.
            if (_searchRequest.getRemainingCount() > 0) {
              _context.setOutput("rows@next", _txCount + "");
              _context.pushItem();
            }
          }
        }

        // The connection is closed when the cap is reached or nothing remains. Otherwise it stays
        // registered.
        if ((_maxResToReturn > 0 && _maxResToReturn == _txCount) || _searchRequest.getRemainingCount() == 0 || CommonUtils.isNullOrEmpty(_connectionGuid)) {
          closeQBConnection(_context, _searchRequest, _connectionGuid);
        }
      } // end if (newSearch)
      else {
        // we have a continued search so give back more records
        _searchRequest = (QbSearchRequest) connections.get(_connectionGuid);
        int _txnNumber = 0;

        // _usePaging comes from this call's inputs. A continuation without pagesize or
        // qbxmlversion 5.0 or higher closes the search and returns nothing.
        if (!_usePaging || (_usePaging && _searchRequest.getRemainingCount() == 0)) {
          closeQBConnection(_context, _searchRequest, _connectionGuid);
        }
        else {
          if (_maxResToReturn > 0 && Integer.parseInt(_context.getInput("rows@next")) >= _maxResToReturn)
            closeQBConnection(_context, _searchRequest, _connectionGuid);
          else {
            // Numbering resumes from the token, so the cap spans pages. Example: token "50" with
            // maxresults 120 yields records 51 to 120. A non-numeric token ends the search with an
            // error.
            _txnNumber = Integer.parseInt(_context.getInput("rows@next"));

            /*
             * Return results until we've got everything, or we're at the max
             * number of items to return
             */
            _searchRequest.continueSearch();

            for (int i = 0; i < _searchRequest.getResultCount()
            && (_maxResToReturn <= 0 || _txnNumber < _maxResToReturn); i++) {

              Invoice _txn = new Invoice();
              _txn.config("EnforceMaxLength=False");
              _txn.load(_searchRequest.getResult(i));

              _context.clear(null);

              if ((_context.getInput("outputitem").equals("lineitem") && _txn.getLineItemCount() > 0) ||
                  (_context.getInput("outputitem").equals("linkedtxn") && _txn.getLinkedTxnCount() > 0) ||
                  _context.getInput("outputitem").equals("transaction")) {
                // The final record sent carries an empty rows@next, as on the first page.
                if ((_maxResToReturn == ++_txnNumber) || _searchRequest.getRemainingCount() == 0)
                  // if this is our last one, get no more results
                  pushInvoice(_context, _txn, "");
                else
                  pushInvoice(_context, _txn, _txnNumber + "");
              }
              else {
                if (_searchRequest.getRemainingCount() > 0) {
                  _context.setOutput("rows@next", _txnNumber + "");
                  _context.pushItem();
                }
              }
            }

            if ((_maxResToReturn > 0 && _maxResToReturn == _txnNumber) || _searchRequest.getRemainingCount() == 0) {
              closeQBConnection(_context, _searchRequest, _connectionGuid);
            }
          }
        }
      }
    }
    catch (Exception ex) {
      _ex = ex;
    }
    finally {
      if (_ex != null) {
        closeQBConnection(_context, _searchRequest, _connectionGuid);
        // The error is surfaced only after the connection is closed.
        throw new QbException(CommonUtils.getMessage(_ex));
      }
    }
  }

  /**
   * Describes the accepted inputs. Names must match the getInput keys used in exec.
   */
  public String info() {
	StringBuffer sb = new StringBuffer();
	
    sb.append("<rsb:info                        desc='Searches Invoices in QuickBooks by ref number, payment status, transaction dates, and/or customer name.'>");
      sb.append(namespaceHeader);
      sb.append(connectionInputs);
      sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
      sb.append("<input name='referencenumber'          desc='The invoice reference number.' />");
      sb.append("<input name='customername'       desc='Customer name invoice(s) are recorded under.'/>");
      sb.append("<input name='customerid'         desc='Customer id invoice(s) are recorded under.'/>");
      sb.append("<input name='account'            desc='Account name referencing the accounts recievable account.'/>");
      sb.append("<input name='accountid'          desc='Account id referencing the accounts recievable account.'/>");
      sb.append("<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
      sb.append("<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
      sb.append("<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
      sb.append("<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
      sb.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
      sb.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
      sb.append("<input name='paidstatus'         desc='Limits the search to paid or unpaid transactions only. Possible values to be entered: All, Paid, Unpaid.' default = 'All'/>");
      sb.append("<input name='ispaid'              desc='Alternative method of specifying the paid status. Insert true, t, 1, false, f, or 0.'/>");
      sb.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
      sb.append("<input name='includelinkedtxns'  desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
      sb.append("<input name='includelineitems'   desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
      sb.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
      sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
      sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
      sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
      sb.append(outputColumns);
    sb.append("</rsb:info>");
    
    return sb.toString();
  }
}
