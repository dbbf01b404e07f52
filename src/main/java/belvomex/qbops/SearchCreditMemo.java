/*
 * Searches credit memos by reference number, customer, accounts receivable account and date
 * ranges, emitting one item per matching record and supporting paging across calls. A call without
 * rows@next builds the filters, executes the request and stores it in connections under
 * connectionguid. A later call with the same guid and a token reads further rows from that stored
 * request, continuing the row numbering from the token. Each emitted row carries the next token,
 * or an empty one on the final row. info describes the accepted inputs and the extended output
 * schema.
 */
package belvomex.qbops;

import TalraVik.CreditMemo;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchCreditMemo extends CreditMemoBase implements RSBOperation {

	private static String searchOperationName = "searchcreditmemos";

	public void exec(RSBContext c) throws RSBException {

		// Number of rows emitted so far. It is reset from the token on a resumed call, and each
		// row's token is its value after that row.
		int idx = 0;
		String nextToken = c.getInput("rows@next");
		String guid = c.getInput("connectionguid");

		// Kept so the finally block can close the connection and rethrow after any failure in the
		// try block.
		Exception error = null;
		QbSearchRequest recordList = new QbSearchRequest();

		boolean initiateSearch;

		try {

			int maxResults = 0;
			int pageSize = 0;

			String qbxmlVerCode = c.getInput("qbxmlversion");
			String maxResultsStr = c.getInput("maxresults");
			String pageSizeStr = c.getInput("pagesize");

			// Verify the PageSize argument
			if (!CommonUtils.isEmpty(pageSizeStr)) {
				try {
					pageSize = (int)RSBUtils.getAsLong(pageSizeStr);
				}
				catch (Exception ex) {
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}
			}

			// Check that this is a version of the SDK that supports all of this
			if (toDouble(qbxmlVerCode) < 5) {
				// A qbXML version below 5 turns paging off, so pagesize 20 with version 4.0 runs
				// as a single query.
				pageSize = 0;
			}

			// Determine whether to use paging or not
			if (pageSize > 0) {

				// Do not use paging if page size is great than max results
				if (!CommonUtils.isEmpty(maxResultsStr)) {
					// Parsed only when paging is on. Without paging maxResults stays 0 and the
					// loops below apply no row limit.
					maxResults = (int)RSBUtils.getAsLong(maxResultsStr);
				}
				// pagesize 20 with maxresults 50 pages the request, while maxresults 10 leaves it
				// unpaged.
				if (maxResults <= 0 || maxResults > pageSize) {
					recordList.setPageSize(pageSize);
				}
			}

			// Initiate a new search if:
			// (1) no token provided, or (2) connection guid not defined, or (3) connection closed
			initiateSearch = true;
			// Token plus stored guid resumes. Token alone, or a guid not in connections, fails as
			// closed. No token with a stored guid fails for lacking a starting point. Otherwise a
			// new search starts.
			if (CommonUtils.isEmpty(nextToken) || CommonUtils.isEmpty(guid) || !connections.containsKey(guid)) {
				if (!CommonUtils.isEmpty(nextToken)) {
					throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
				}
				else if (!CommonUtils.isEmpty(guid) && connections.containsKey(guid)) {
					throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
				}
			}
			else {
				initiateSearch = false;
			}

			if (initiateSearch) {

				// Open the connection to use
				connections.put(guid, recordList);
				// Registering under guid first lets a later call with this guid and a token find
				// the request.
				openQBConnection(c, recordList, guid);

				// Set search parameters based on input provided
				recordList.setEntityType(5);
				String refNumber = c.getInput("referencenumber");
				String customerName = c.getInput("customername");
				String customerID = c.getInput("customerid");
                                // The accounts receivable name and id are passed to searchTx in
                                // its account parameters.
                                String ARAccountName = c.getInput("accountsreceivable");
                                String ARAccountID = c.getInput("accountsreceivableid");
				String startDate = normalizeDate(c.getInput("startdate"));
				String endDate = normalizeDate(c.getInput("enddate"));
				// The txn-date inputs, when non-empty, override the deprecated startdate and
				// enddate aliases.
				if (!CommonUtils.isEmpty(c.getInput("starttxndate"))) {
					startDate = normalizeDate(c.getInput("starttxndate"));
				}
				if (!CommonUtils.isEmpty(c.getInput("endtxndate"))) {
					endDate = normalizeDate(c.getInput("endtxndate"));
				}

				String startModifiedDateTime = c.getInput("startmodifieddate");
				startModifiedDateTime = normalizeDateTime(c, startModifiedDateTime);
				String endModifiedDateTime = c.getInput("endmodifieddate");
				endModifiedDateTime = normalizeDateTime(c, endModifiedDateTime);
				// Set search parameters based on input provided
                searchTx(c, recordList, refNumber, customerName, customerID, ARAccountName, ARAccountID, startDate, endDate,
						startModifiedDateTime, endModifiedDateTime, maxResultsStr);

				// Log the search criteria
				logSearch(c, recordList);

				// Pass PageSize back to recordList if applicable
				if (pageSize > 0 && (maxResults <= 0 || maxResults > pageSize)) {
					// Reapplies the paging condition right before execute, so the executed request
					// has the page size.
					recordList.setPageSize(pageSize);
				}

				// Execute the query
				recordList.execute();

				// Process each XML record that was retrieved
				for (int i = 0; i < recordList.size() && (maxResults <= 0 || idx < maxResults); i++) {

					// Create Record object and get data
					CreditMemo crRec = new CreditMemo();
					crRec.setOption("EnforceMaxLength=False");
					crRec.setXml(recordList.getRecordXml(i));

					// Output CreditMemo or line item based on user cases.
					// Note that having pageSize set automatically limits maxResults.
					c.clear(null);
					// outputitem lineitem or linkedtxn emits a record only when it has at least
					// one such entry. transaction emits every record.
					if ((c.getInput("outputitem").equals("lineitem") && crRec.lineItemCount() > 0) ||
							(c.getInput("outputitem").equals("linkedtxn") && crRec.linkedTxnCount() > 0) ||
							c.getInput("outputitem").equals("transaction")) {
						idx++;
						// Row 3 of maxresults 3, or any row once nothing remains, gets an empty
						// token. Other rows carry idx.
						if (maxResults != idx && recordList.remainingCount() != 0) {
							pushCreditMemo(c, crRec, "" + idx);
						} else {
							pushCreditMemo(c, crRec, "");
						}
					}
					else if (recordList.remainingCount() > 0) {
						// A skipped record still yields an item with rows@next set to idx while
						// records remain, so paging can continue.
						c.setOutput("rows@next", "" + idx);
						c.pushItem();
					}
				}

				// close connection when max results or when there aren't remaining records
				if (maxResults == idx && maxResults != 0 || recordList.remainingCount() == 0 || CommonUtils.isEmpty(guid)) {
					// Closes on reaching a non-zero limit, on no remaining records, or on an empty
					// guid. Otherwise the request stays stored for the next call.
					closeQBConnection(c, recordList, guid);
				}
			}
			else {
				// Reuses the stored request without re-executing it. Paging and limit values come
				// from this call's inputs.
				recordList = (QbSearchRequest) connections.get(guid);
				if (pageSize > 0 && recordList.remainingCount() > 0) {
					// A token at or past the limit closes the connection without output. A
					// non-numeric token throws into the catch block.
					if(maxResults > 0 && Integer.parseInt(c.getInput("rows@next")) >= maxResults) {
						closeQBConnection(c, recordList, guid);
					}
					else {
						// retrieve next set of results
						idx = Integer.parseInt(c.getInput("rows@next"));
						recordList.rewind();
						for (int i = 0; i < recordList.size() && (maxResults <= 0 || idx < maxResults); i++) {
							CreditMemo crRec = new CreditMemo();
							crRec.setOption("EnforceMaxLength=False");
							crRec.setXml(recordList.getRecordXml(i));

							// Output CreditMemo or line item based on use cases.
							// Note that having pageSize set automatically limits maxResults.
							c.clear(null);
							if((c.getInput("outputitem").equals("lineitem") && crRec.lineItemCount() > 0) ||
									(c.getInput("outputitem").equals("linkedtxn") && crRec.linkedTxnCount() > 0) ||
									c.getInput("outputitem").equals("transaction")) {
								idx++;
								if (maxResults != idx && recordList.remainingCount() != 0) {
									pushCreditMemo(c, crRec, "" + idx);
								} else {
									pushCreditMemo(c, crRec, "");
								}
							} else if (recordList.remainingCount() > 0) {
								c.setOutput("rows@next", "" + idx);
								c.pushItem();
							}
						}
						// Resuming requires a guid, so only the limit and remaining-count
						// conditions apply here.
						if (maxResults == idx && maxResults != 0 || recordList.remainingCount() == 0) {
							closeQBConnection(c, recordList, guid);
						}
					}
				}
				else {
					// With paging off or nothing left, the stored request is closed and no rows
					// are emitted.
					closeQBConnection(c, recordList, guid);
				}
			}
		}
		catch (Exception e) {
			error = e;
		}
		finally {
			if (error != null) {
				// Any failure, including the token RSBExceptions above, closes the connection and
				// is rethrown as a QbException with CommonUtils.getMessage text.
				closeQBConnection(c, recordList, guid);
				throw new QbException(CommonUtils.getMessage(error));
			}
		}
	}

	/**
	 * Assembles the info element, the shared header and connection inputs, the credit memo inputs,
	 * and the extended output schema.
	 */
	public String info() {

		StringBuffer info = new StringBuffer();

		info.append("<rsb:info                        desc='Searches Credit Memos in QuickBooks by ref number, transaction dates, and/or customer name.'>");

		// First, build the input schema
		info.append(namespaceHeader);

		// Include shared schema elements
		info.append(connectionInputs);

		// Create input items
		info.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />" +
			"<input name='referencenumber'          desc='The Credit Memo reference number.' />" +
			"<input name='customername'       desc='Customer name Credit Memo(s) are recorded under.'/>" +
			"<input name='customerid'         desc='Customer id Credit Memo(s) are recorded under.'/>" +
                        "<input name='accountsreceivable'         desc='A reference to the name of the Accounts Receivable account where the money received from this transaction will go.' /> " +
                        "<input name='accountsreceivableid'       desc='A reference to the name of the Accounts Receivable account where the money received from this transaction will go.' /> " +
			"<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>" +
			"<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>" +
			"<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>" +
			"<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>" +
			"<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>" +
			"<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>" +
			"<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>" +
			"<input name='includelinkedtxns'  desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>" +
			"<input name='includelineitems'   desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>" +
			"<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>" +
			"<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>" +
			"<input name='rows@next'          desc='Token identifying the next set of results.'/>" +
			"<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>"
		);

		// Include output schema elements
		info.append(extendedOutputSpec);

		info.append("</rsb:info>");

		return info.toString();
	}
}
