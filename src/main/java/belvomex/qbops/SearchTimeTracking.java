/*
 * Searches time-tracking records and pushes each one as an output item, either in one query or
 * page by page across several calls. A first call (no rows@next) opens a connection, stores its
 * QbSearchRequest in the shared connections map under connectionguid, applies the filters and
 * executes. Later calls pass the same guid and the rows@next count to fetch the next page from the
 * stored request. Every path that finishes, reaches maxresults or throws closes the connection
 * through closeQBConnection.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;
import TalraVik.TimeTrackingRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * Searches time tracking records, optionally in pages across calls. A paged search keeps its
 * QbSearchRequest in connections under connectionguid. Later calls resume it with that guid and the
 * rows@next token.
 */
public class SearchTimeTracking extends TimeTrackingBase implements RSBOperation {
	private static String searchTimeTrackingName = "searchtimetrackings";

	/**
	 * The first branch builds and runs a new query, and the second resumes a stored one; in both,
	 * count or nextRow is the running total of items returned, which becomes the rows@next token.
	 */
	public void exec(RSBContext context) throws RSBException {
		int count = 0;
		String nextRowsToken = context.getInput("rows@next");
		String connectionGuid = context.getInput("connectionguid");
		Exception exc = null;
		// A fresh request is made on every call; a continuation replaces it with the stored one,
		// so the error path closes whichever request was in use.
		QbSearchRequest qbq = new QbSearchRequest();

		try {

			int maxResults = 0;
			int pageSize = 0;
			String qbxmlVersion = context.getInput("qbxmlversion");
			String maxResultsInput = context.getInput("maxresults");
			String pageSizeInput = context.getInput("pagesize");
			// A non-integral pagesize is rethrown as a QbException, which the outer catch turns
			// into a closed connection.
			if(!CommonUtils.isEmpty(pageSizeInput)) {
				try {
					pageSize = (int) RSBUtils.getAsLong(pageSizeInput);
				} catch (Exception e) {
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}				
			}		
			// Paging needs qbXML 5.0 or higher, so lower versions fall back to a single query with
			// pageSize 0.
			if(toDouble(qbxmlVersion) < 5.0) {
				pageSize = 0;
			}
			// maxresults is only parsed here when paging is on; otherwise it stays 0 and the loops
			// below have no cap.
			if(pageSize > 0) {
				//set the page size in the request
				if(!CommonUtils.isEmpty(maxResultsInput)) {
					maxResults = (int) RSBUtils.getAsLong(maxResultsInput);
				}
				// A page size is set only when the cap does not fit in one page: with pagesize 50,
				// maxresults 20 sets none, while maxresults 100 sets 50.
				if(maxResults <= 0 || maxResults > pageSize) {
					qbq.setPageSize(pageSize);
				}
			}
			Boolean newSearch = true;
			// A token with a known guid resumes; a token alone, or a known guid without a token,
			// is rejected; anything else starts a new search.
			if(!CommonUtils.isEmpty(nextRowsToken) && !CommonUtils.isEmpty(connectionGuid) && connections.containsKey(connectionGuid)) {
				newSearch = false;
			} else if(!CommonUtils.isEmpty(nextRowsToken)) {
				throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
			} else if(!CommonUtils.isEmpty(connectionGuid) && connections.containsKey(connectionGuid)) {
				throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
			}
			if(newSearch) {
				// The request is stored before the connection opens, so later calls can find it
				// under this guid.
				connections.put(connectionGuid, qbq);
				openQBConnection(context, qbq, connectionGuid);				
				
				//create a TimeTracking query
				new TimeTrackingRecord();
				qbq.setQueryType(15);			
		
				//retrieve input values from the context object
				String employeeName = context.getInput("employee");
				String employeeId = context.getInput("employeeid");
				// The deprecated startdate and enddate are read first, and starttxndate and
				// endtxndate override them when present.
				String startDate = normalizeDate(context.getInput("startdate"));
				String endDate = normalizeDate(context.getInput("enddate"));
				if(!CommonUtils.isEmpty(context.getInput("starttxndate"))) {
					startDate = normalizeDate(context.getInput("starttxndate"));
				}					
				if(!CommonUtils.isEmpty(context.getInput("endtxndate"))) {
					endDate = normalizeDate(context.getInput("endtxndate"));
				}
				//add in the query filters
				searchTx(context, qbq, null, employeeName, employeeId, "", "", startDate, endDate, normalizeDateTime(context, context.getInput("startmodifieddate")), normalizeDateTime(context, context.getInput("endmodifieddate")), maxResultsInput);
				logSearch(context, qbq);
				// The page size is applied again after the filters are added, under the same
				// condition as above.
				if(pageSize > 0 && (maxResults <= 0 || maxResults > pageSize)) {
					qbq.setPageSize(pageSize);
				}			
				//execute the query
				qbq.execute();

				for (int i = 0; i < qbq.getResultCount() && ((maxResults <= 0) || (count < maxResults)); i++) {
				// iterate over TimeTracking records
					// read in new object return from the queryString
					TimeTrackingRecord timeTrackingRec = new TimeTrackingRecord();
					timeTrackingRec.config("EnforceMaxLength=False");
					timeTrackingRec.parse(qbq.getResult(i));
					context.clear(null);

					// push the new object onto the context object
					count++;
					// rows@next is written only while more rows are reported and the cap is not
					// reached. For example, with no cap and 30 rows remaining after a page of 50,
					// item 50 carries "50".
					if((maxResults != count) && qbq.getRemainingCount() != 0) {
					// more results remain, so the next token is output
						context.setOutput("rows@next", "" + count);
					}
					pushTimeTracking(context, timeTrackingRec);	
				}
				//if we've returned all available results, close the connection regardless
				if((maxResults == count) || qbq.getRemainingCount() == 0 || CommonUtils.isEmpty(connectionGuid)) {
					// An empty guid means the caller cannot resume, so the connection is closed
					// even if rows remain.
					closeQBConnection(context, qbq, connectionGuid);
				}
			} else {
				//continue fetching new records
				qbq = (QbSearchRequest)connections.get(connectionGuid);
				// A continuation with no page size on this call, or with nothing remaining, closes
				// the connection without fetching.
				if(pageSize <=0 || qbq.getRemainingCount() <= 0) {
					closeQBConnection(context, qbq, connectionGuid);
				} else if(maxResults > 0 && Integer.parseInt(context.getInput("rows@next")) >= maxResults) {
					closeQBConnection(context, qbq, connectionGuid);
				} else {
					// A non-numeric token makes parseInt throw, which reaches the catch below and
					// closes the connection.
					int nextRow = Integer.parseInt(context.getInput("rows@next"));
					qbq.fetchNextPage();
					for(int i = 0; i < qbq.getResultCount() && ((maxResults <= 0) || (nextRow < maxResults)); i++) {
						//read in new object return from the queryString
						TimeTrackingRecord timeTrackingRec = new TimeTrackingRecord();
						timeTrackingRec.config("EnforceMaxLength=False");
						timeTrackingRec.parse(qbq.getResult(i));
						context.clear(null);
						nextRow++;
						// Uses the same token rule as the first page, now counting on from the
						// incoming token.
						if((maxResults != nextRow) && qbq.getRemainingCount() != 0) {
							//more results remain, so the next token is output
							context.setOutput("rows@next", "" + nextRow);
						}
						pushTimeTracking(context, timeTrackingRec);							
					}
					if((maxResults == nextRow) || qbq.getRemainingCount() == 0) {
						//if we've returned all available results, close the connection regardless
						closeQBConnection(context, qbq, connectionGuid);
					}			
				}
			}
		} catch(Exception e) {
			exc = e;
		} finally {
			//on error, close the session and the connection to QuickBooks
			if(exc != null) {
				// The connection is closed before the error is rethrown as a QbException carrying
				// the original message.
				closeQBConnection(context, qbq, connectionGuid);
				throw new QbException(exc.getMessage());
			}
		}
	}	

	/**
	 * Returns the operation's descriptor markup: the shared header and connection inputs, then
	 * this search's inputs, then outputSpec.
	 */
	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                   desc='Searches TimeTracking in QuickBooks by name.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name='maxresults'          desc='The maximum number of results returned by this search.' />");
		info.append("<input name='employee'            desc='The employee name the transaction is recorded under.'/>");				
		info.append("<input name='employeeid'          desc='The employee id the transaction is recorded under.'/>");
		info.append("<input name='startdate'           desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
		info.append("<input name='enddate'             desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
		info.append("<input name='starttxndate'        desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
		info.append("<input name='endtxndate'          desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
		info.append("<input name='startmodifieddate'   desc='Earliest modified datetime to search for.'/>");
		info.append("<input name='endmodifieddate'     desc='Latest modified datetime to search for.'/>");
		info.append("<input name='pagesize'            desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		info.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
		info.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		info.append(outputSpec);
		info.append("</rsb:info>");
		return info.toString();
	}

}
