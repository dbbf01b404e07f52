/*
 * Runs a deposit search that can be read back a page at a time across several calls. On the first
 * call it builds a QbSearchRequest from the filter inputs, runs it and pushes each result. If more
 * rows remain, it leaves the request open in the shared connections map under the caller's
 * connection guid. A later call that passes the same guid and the rows@next token picks up that
 * stored request, fetches the next page and keeps counting from the token. The connection is
 * closed once the limit is hit, nothing remains, or any step fails.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;
import TalraVik.DepositRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Runs a deposit search that can span several calls. Open QbSearchRequests are kept in connections
 * under the caller's connection guid, so a later call with the same guid and a rows@next token
 * continues the same query.
 */
public class SearchDeposit extends DepositBase implements RSBOperation {
    /**
     * Picks the first-pass or next-page path from the rows@next token and the connection guid,
     * then pushes one output item per deposit.
     */
    public void exec(RSBContext context) throws RSBException {
		int itemCount = 0;
		String nextToken = context.getInput("rows@next");
		String connGuid = context.getInput("connectionguid");
        Exception err = null;
        QbSearchRequest req = new QbSearchRequest();

        try {
			int maxResults = 0;
			int pageSize = 0;
			String sPageSize = null;
			String sMaxResults = null;
			String qbVersion = context.getInput("qbxmlversion");

			sMaxResults = context.getInput("maxresults");
			sPageSize = context.getInput("pagesize");

			// Any pagesize text that RSBUtils.getAsLong cannot read becomes a QbException, which
			// the outer catch rethrows after closing the connection.
			if (!CommonUtils.isEmpty(sPageSize)) {
				try {
					pageSize = (int)belvomex.quickbooks.RSBUtils.getAsLong(sPageSize);
				}
				catch (Exception e) {
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}
			}
			
			// Paging needs QBXML version 5 or higher, as info() states, so below that the page
			// size is forced to 0 and all results come back in one query.
			if (toDouble(qbVersion) < 5) {
				pageSize = 0;
			}

			if (pageSize > 0) {
				if (!CommonUtils.isEmpty(sMaxResults)) {
					maxResults = (int)belvomex.quickbooks.RSBUtils.getAsLong(sMaxResults);
				}
				// check to make sure the page size is not greater than the maximum results
				if (maxResults <=0 || maxResults > pageSize) {
					req.setPageSize(pageSize);
				}
			}
			
			// this is true if we are not paging or if we are paging and this is the first page
			Boolean firstPass = true;
			
			// Three cases fall in here. A token with no open connection for the guid is an error.
			// An open connection with no token is also an error. Only an empty token with no open
			// connection starts a new search.
			if (CommonUtils.isEmpty(nextToken) || CommonUtils.isEmpty(connGuid) || !connections.containsKey(connGuid) ) {
				if (!CommonUtils.isEmpty(nextToken)) {
					throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
				}
				if (!CommonUtils.isEmpty(connGuid) && connections.containsKey(connGuid)) {
					throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
				}
			}
			else {
				firstPass = false;
			}
			
			if (firstPass) {
				// The request is stored before the connection opens, so the next-page path and the
				// error handler can find it by the guid.
				connections.put(connGuid, req);
        		openQBConnection(context, req, connGuid);
				int queryIterator = 20;

				req.setQueryType(queryIterator);

				String referenceNumber = context.getInput("referencenumber");
				String entity = context.getInput("entity");
				String entityId = context.getInput("entityid");
				String depositToAccount = context.getInput("deposittoaccount");
				String depositToAccountId = context.getInput("deposittoaccountid");
				String startDate = "";
				String endDate = "";
				String startModifiedDate = "";
				String endModifiedDate = "";

				// The txn date inputs override the older startdate and enddate aliases whenever
				// they are not empty.
				startDate = normalizeDate(context.getInput("startdate"));
				endDate = normalizeDate(context.getInput("enddate"));

				if (!CommonUtils.isEmpty(context.getInput("starttxndate"))) {
					startDate = normalizeDate(context.getInput("starttxndate"));
				}
				if (!CommonUtils.isEmpty(context.getInput("endtxndate"))) {
					endDate = normalizeDate(context.getInput("endtxndate"));
				}

				startModifiedDate = normalizeDateTime(context, context.getInput("startmodifieddate"));
				endModifiedDate = normalizeDateTime(context, context.getInput("endmodifieddate"));

				// searchTx applies the filters to req. It gets the raw maxresults text, while the
				// local maxResults caps the loop below.
				searchTx(context, req,
					referenceNumber, entity, entityId,
					depositToAccount, depositToAccountId,
					startDate, endDate,
					startModifiedDate, endModifiedDate,
					sMaxResults);

				req.setIncludeLinkedTxns(false);
				logSearch(context, req);
				// check to make sure the page size is not greater than the maximum results
				if ( pageSize > 0 && (maxResults <=0 || maxResults > pageSize) ) {
					req.setPageSize(pageSize);
				}
				req.search();

				// Stops at the end of the returned page or once maxResults items have been pushed,
				// whichever comes first.
				for (int i=0; i < req.getResultCount() && (maxResults <=0 || itemCount < maxResults); i++) {
					DepositRequest depositReq = new DepositRequest();
					depositReq.config("EnforceMaxLength=False");
					depositReq.load(req.getResult(i));
					context.clear(null);
					itemCount++;
					// The token on each pushed row is empty when no next page can be requested.
					// Otherwise it is the running item count. With a page of 25 and more rows
					// left, every row carries "25" by the end, and the next call resumes counting
					// from 25.
					if (maxResults == itemCount || req.getRemainingCount() == 0 || CommonUtils.isEmpty(connGuid)) {
						// no further pages: the page token is empty
						pushDeposit(context, depositReq, "");
					}
					else {
						pushDeposit(context, depositReq, "" + itemCount);
					}
				}

				// The connection stays open only while more results remain for a later call that
				// can find it by its connection guid.
				if (maxResults == itemCount || req.getRemainingCount()==0 || CommonUtils.isEmpty(connGuid)) {
					closeQBConnection(context, req, connGuid);
				}
			} // next page within an existing iterator
			else {
				// Replaces the unused request from the start of exec with the one left open by an
				// earlier call.
				req = (QbSearchRequest)connections.get(connGuid);
				// only process the next set of results if there are still some left
				if (pageSize > 0 && req.getRemainingCount() > 0) {
					// If the count in the token has already reached maxresults, for example a
					// token of 50 with maxresults 50, the connection is closed with no output.
					if (maxResults > 0 && Integer.parseInt(context.getInput("rows@next")) >= maxResults) {
						closeQBConnection(context, req, connGuid);
					}
					else {
						// Resumes the count from the token, so maxresults limits the total across
						// all pages rather than each page. A token that is not an integer throws
						// and ends in the error path.
						itemCount = Integer.parseInt(context.getInput("rows@next"));
						req.fetchNextPage();
						for (int i=0; i < req.getResultCount() && (maxResults <=0 || itemCount < maxResults); i++) {
							DepositRequest depositReq = new DepositRequest();
							depositReq.config("EnforceMaxLength=False");
							depositReq.load(req.getResult(i));
							context.clear(null);
							itemCount++;
							// Unlike the first pass, this path does not test for an empty guid,
							// because reaching it requires a guid with an open connection.
							if (maxResults == itemCount || req.getRemainingCount() == 0) {
								// no further pages: the page token is empty
								pushDeposit(context, depositReq, "");
							}
							else {
								pushDeposit(context, depositReq, "" + itemCount);
							}
						}
	
						if (maxResults == itemCount || req.getRemainingCount()==0) {
							closeQBConnection(context, req, connGuid);
						}
					}
				}
				else {
					closeQBConnection(context, req, connGuid);
				}
			}
		}
		catch(Exception ex) {
			err = ex;
		} finally {
			// On success nothing is closed here, so a connection left open for later pages stays
			// in place.
			if (err != null) {
				closeQBConnection(context, req, connGuid);
				throw new QbException(err.getMessage());
			}
		}
	}

	/**
	 * Builds the RSB metadata XML that lists the inputs and outputs of this operation, placing the
	 * shared header, connection inputs and transaction outputs from the base class between the
	 * entries specific to deposits.
	 */
	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                        desc='Searches Deposits in QuickBooks by ref number, transaction dates, and/or customer name. Not supported when using QuickBooks Online Edition.'>");
		buf.append(namespaceHeader);
        buf.append(connectionInputs);
		buf.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
		buf.append("<input name='referencenumber'    desc='The Deposits reference number.' />");
		buf.append("<input name='entity'             desc='An entity associated with the deposit.'/>");
		buf.append("<input name='entityid'           desc='An entity associated with the deposit.'/>");
		buf.append("<input name='deposittoaccount'            desc='Account to deposit funds to.' /> ");
		buf.append("<input name='deposittoaccountid'          desc='Account to deposit funds to.' /> ");
		buf.append("<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
		buf.append("<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
		buf.append("<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
		buf.append("<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
		buf.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
		buf.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
		buf.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
		buf.append("<input name='includelineitems'   desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
		buf.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");
		buf.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
		buf.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		buf.append(transactionOutputInfo);
		buf.append("<output name=itemcount                     desc='The count of line items.'/>");
		buf.append("<output name=itemaccount#                  desc='A reference to the account funds are being deposited to.'/>");
		buf.append("<output name=itemaccountid#                desc='A reference to the account funds are being deposited to.'/>");
		buf.append("<output name=itemamount#                   desc='The total amount of this deposit line item. This should be a positive number.'/>");
		buf.append("<output name=itemchecknumber#              desc='The check number for this deposit line item.'/>");
		buf.append("<output name=itemclass#                    desc='Specifies the class of the deposit line item.'/>");
		buf.append("<output name=itemclassid#                  desc='Specifies the class of the deposit line item.'/>");
		buf.append("<output name=itementityname#               desc='An entity name for this deposit line item.'/>");
		buf.append("<output name=itementityid#                 desc='An entity name for this deposit line item.'/>");
		buf.append("<output name=itemmemo#                     desc='A memo for this deposit line.'/>");
		buf.append("<output name=itempaymentid#                desc='The PaymentTxnId for this deposit line item.'/>");
		buf.append("<output name=itempaymentlineid#            desc='The PaymentTxnLineId for this deposit line item.'/>");
		buf.append("<output name=itempaymentmethod#            desc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".'/>");
		buf.append("<output name=itempaymentmethodid#          desc='The payment method (funding source) for this deposit line item.'/>");
		buf.append("<output name=itemlineid#                   desc='The line id of the item. This lineId can be used to update this item.'/>");
		buf.append("<output name=itemrefid#                    desc='Identification number of the transaction associated with this deposit line.'/>");
		buf.append("<output name=itemtxntype#                  desc='Type of a linked transaction.'/>");
		buf.append("</rsb:info>");
		return buf.toString();
	}
}
