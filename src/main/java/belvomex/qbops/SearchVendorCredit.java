/*
 * Runs a vendor-credit search in QuickBooks and pushes output rows for the matching records,
 * optionally paging across calls. A new search builds a QbSearchRequest from the filter inputs,
 * stores it in the inherited connections map under connectionguid, runs search() and emits rows.
 * If results remain and a guid was given, the request stays open, so a later call that sends that
 * guid and a rows@next token resumes with fetchNextPage(). Each row's rows@next is the running
 * count of emitted records, and an empty token marks the last row. Any failure closes the
 * connection and surfaces as a QbException.
 */
package belvomex.qbops;

import TalraVik.VendorCredit;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchVendorCredit extends VendorCreditBase implements RSBOperation {
	/**
	 * Every exception raised in the try block is caught and held, including the RSBExceptions
	 * thrown for bad paging requests. The finally block then closes the QuickBooks connection
	 * before the error leaves this method.
	 */
	public void exec(RSBContext rsbContext) throws RSBException {
		// Running count of records emitted on a new search. It becomes the rows@next token and is
		// compared against maxResults.
		int i = 0;
		String rowsNext = rsbContext.getInput("rows@next");
		String connectionId = rsbContext.getInput("connectionguid");

		QbSearchRequest tc = new QbSearchRequest();

		Exception exception = null;
		try {
			// The maximum number of results to retrieve in the search.
			int maxResults = 0;
			// The page size of search results.
			int pageSize = 0;
			String qbVer = rsbContext.getInput("qbxmlversion");
			String maxResultsStr = rsbContext.getInput("maxresults");
			String pageSizeStr = rsbContext.getInput("pagesize");

			// An empty pagesize leaves paging off (0). A non-integer value throws a QbException,
			// which the outer catch turns into a closed connection and a rethrown error.
			if (!CommonUtils.isEmpty(pageSizeStr)) {
				try {
					pageSize = (int) RSBUtils.getAsLong(pageSizeStr);
				} catch (Exception e) {
					throw new QbException(
							"A non-integral value was specified for PageSize, which must be an integer.");
				}
			}

			// Paging is forced off below qbXML 5.0 whatever pagesize says. With qbxmlversion 4.1
			// and pagesize 50, the search runs as a single query, and any continuation call is
			// closed at once.
			if (toDouble(qbVer) < 5.0) {
				pageSize = 0; // PageSize only used in qbXMLVer >= 5.0
			}

			// maxresults is parsed only while paging is on. Otherwise maxResults stays 0, the
			// loops below apply no count cap, and the raw string goes only to searchTx. With
			// pagesize 50, the request limit becomes 50 when maxresults is 0 or 120, but is left
			// untouched when maxresults is 30.
			if (pageSize > 0) { // get the minimum.
				if (!CommonUtils.isEmpty(maxResultsStr)) {
					maxResults = (int) RSBUtils.getAsLong(maxResultsStr);
				}

				if (maxResults <= 0 || maxResults > pageSize) {
					tc.setMaxResults(pageSize);
				}

			}

			Boolean isNewSearch = true;

			// A call counts as a continuation only when rows@next is set and connectionguid names
			// a request still held in connections. Anything else is a new search, with two
			// combinations rejected: a rows@next token whose connection is gone or unnamed, and a
			// known guid sent without rows@next.
			if (CommonUtils.isEmpty(rowsNext)
					|| CommonUtils.isEmpty(connectionId)
					|| !connections.containsKey(connectionId)) {
				isNewSearch = true;

				if (!CommonUtils.isEmpty(rowsNext)) {
					throw new RSBException("500",
							"Unable to retrieve next page of results from a closed connection.");
				}

				if (!CommonUtils.isEmpty(connectionId)
						&& connections.containsKey(connectionId)) {
					throw new RSBException(
							"500",
							"Attempted to retrieve next page of results without a starting point.");
				}
			} else {
				isNewSearch = false;
			}

			if (isNewSearch) {
				// The request is registered before the connection opens, so a later call with this
				// guid and a rows@next token can retrieve it. With an empty guid, the search still
				// runs but is closed after the first batch.
				connections.put(connectionId, tc);
				openQBConnection(rsbContext, tc, connectionId);
				tc.setQueryType(6);

				String referenceNumber = rsbContext.getInput("referencenumber");
				String vendorName = rsbContext.getInput("vendorname");
				String vendorId = rsbContext.getInput("vendorid");
				String accountsPayable = rsbContext.getInput("accountspayable");
				String accountsPayableId = rsbContext.getInput("accountspayableid");
				// startdate and enddate act only as fallbacks; a non-empty starttxndate or
				// endtxndate replaces them below.
				String startDate = normalizeDate(rsbContext.getInput("startdate"));
				String endDate = normalizeDate(rsbContext.getInput("enddate"));

				if (!CommonUtils.isEmpty(rsbContext.getInput("starttxndate"))) {
					startDate = normalizeDate(rsbContext
							.getInput("starttxndate"));
				}

				if (!CommonUtils.isEmpty(rsbContext.getInput("endtxndate"))) {
					endDate = normalizeDate(rsbContext.getInput("endtxndate"));
				}

				String startModifiedDate = normalizeDateTime(rsbContext,
						rsbContext.getInput("startmodifieddate"));
				String endModifiedDate = normalizeDateTime(rsbContext,
						rsbContext.getInput("endmodifieddate"));

				searchTx(rsbContext, tc, referenceNumber, vendorName, vendorId,
						accountsPayable, accountsPayableId, startDate, endDate,
						startModifiedDate, endModifiedDate, maxResultsStr);

				// Matching is case-insensitive. ALL, PAID and UNPAID map to 1, 2 and 3, and any
				// other text maps to 0; the number is passed unchanged to setPaidStatus.
				String paidStatus = rsbContext.getInput("paidstatus")
						.toLowerCase();

				if (paidStatus.equals("all")) {
					tc.setPaidStatus(1);
				} else if (paidStatus.equals("paid")) {
					tc.setPaidStatus(2);
				} else if (paidStatus.equals("unpaid")) {
					tc.setPaidStatus(3);
				} else {
					tc.setPaidStatus(0);
				}

				logSearch(rsbContext, tc);

				// The page-size limit is applied again after searchTx, which also receives
				// maxresults. This makes it the last limit set before search() runs.
				if (pageSize > 0) { // get the minimum.
					if (maxResults <= 0 || maxResults > pageSize) {
						tc.setMaxResults(pageSize);
					}

				} // Done with PageSize

				tc.search();

				// The loop stops at the end of the fetched batch, or once i reaches a positive
				// maxResults. Example: maxresults 3 and five results with more remaining produce
				// rows with rows@next 1, then 2, then an empty token, and the loop ends after the
				// third.
				for (int p = 0; p < tc.getResultCount()
						&& (maxResults <= 0 || i < maxResults); ++p) {
					VendorCredit eVendorCredit = new VendorCredit();
					eVendorCredit.config("EnforceMaxLength=False");
					eVendorCredit.load(tc.getResult(p));
					rsbContext.clear(null);

					// A record is emitted only if it has something for the requested outputitem.
					// transaction accepts every record; lineitem, expenseitem and linkedtxn
					// require at least one entry of that kind. Filtered records do not advance i.
					if ((rsbContext.getInput("outputitem").equals("lineitem") && eVendorCredit
							.getLineItemCount() > 0)				
						|| (rsbContext.getInput("outputitem").equals("expenseitem") && eVendorCredit
								.getExpenseItemCount() > 0)
						|| (rsbContext.getInput("outputitem").equals("linkedtxn") && eVendorCredit
								.getLinkedTxnCount() > 0)
						|| (rsbContext.getInput("outputitem")
								.equals("transaction"))) {
						// i is incremented here, before the comparison. An empty rows@next on the
						// last wanted record, or when nothing remains, tells the caller there is
						// no next page.
						if (maxResults == ++i || tc.getRemainingResults() == 0)
							pushVendorCredit(rsbContext, eVendorCredit, "");
						else
							pushVendorCredit(rsbContext, eVendorCredit, ""+i);
					} else if (tc.getRemainingResults() > 0) {
						// A skipped record still yields a row carrying only the current count as
						// rows@next, as long as results remain. This keeps the caller holding a
						// token even when a page has no matching records.
						rsbContext.setOutput("rows@next", ""+i);
						rsbContext.pushItem();
					}
				}

				// The request stays open and registered only when more results remain, the cap has
				// not been reached, and a guid exists to resume with.
				if ((maxResults == i && maxResults != 0) || tc.getRemainingResults() == 0 || CommonUtils.isEmpty(connectionId))
					closeQBConnection(rsbContext, tc, connectionId);
			} else {
				// Resumes the stored request. pagesize and maxresults are re-read from this call's
				// inputs, so a continuation without a positive pagesize closes the connection
				// instead of fetching.
				tc = (QbSearchRequest) connections.get(connectionId);

				// Redo for paging logic.
				if (!(pageSize <= 0 || tc.getRemainingResults() <= 0)) {
					// rows@next carries the previous call's running count, so the cap spans pages.
					// With maxresults 120 and pagesize 50, the second call starts at 50 and the
					// third stops on reaching 120. A non-numeric token fails to parse and ends in
					// the catch block, which closes the connection.
					if (maxResults <= 0 || Integer.parseInt(rsbContext.getInput("rows@next")) < maxResults) {

						int s = Integer
								.parseInt(rsbContext.getInput("rows@next"));

						tc.fetchNextPage();

						// Same filter and token rules as the first page, counting on from s.
						for (int p = 0; p < tc.getResultCount()
								&& (maxResults <= 0 || s < maxResults); ++p) {
							VendorCredit eVendorCredit = new VendorCredit();
							eVendorCredit.config("EnforceMaxLength=False");
							eVendorCredit.load(tc
									.getResult(p));

							rsbContext.clear(null);

							if ((rsbContext.getInput("outputitem").equals("lineitem") && eVendorCredit
									.getLineItemCount() > 0)				
									|| (rsbContext.getInput("outputitem").equals("expenseitem") && eVendorCredit
										.getExpenseItemCount() > 0)
									|| (rsbContext.getInput("outputitem").equals("linkedtxn") && eVendorCredit
											.getLinkedTxnCount() > 0)
									|| (rsbContext.getInput("outputitem")
											.equals("transaction"))) {
								if (maxResults == ++s || tc.getRemainingResults() == 0)
									pushVendorCredit(rsbContext, eVendorCredit, "");
								else
									pushVendorCredit(rsbContext, eVendorCredit, ""+s);

							} else if (tc.getRemainingResults() > 0) {
								rsbContext.setOutput("rows@next", ""+s);
								rsbContext.pushItem();
							}
						}

						// There is no guid check here, because reaching this branch already
						// requires a registered guid.
						if ((maxResults == s && maxResults != 0)
								|| tc.getRemainingResults() == 0)
							closeQBConnection(rsbContext, tc, connectionId);

					} else
						closeQBConnection(rsbContext, tc, connectionId);

				} else {
					// With no paging, or nothing left to fetch, the stored request is closed
					// without emitting rows.
					closeQBConnection(rsbContext, tc, connectionId);
				}
			}// Done else
		} catch (Exception e) {
			// Holding the exception lets finally close the connection first. It is then rethrown
			// as a QbException built from CommonUtils.errorMessage, so callers never see the
			// original exception type.
			exception = e;
		} finally {
			if (exception != null) {
				closeQBConnection(rsbContext, tc, connectionId);
				throw new QbException(CommonUtils.errorMessage(exception));
			}
		}

	}

	/**
	 * Builds the operation's XML self-description from literal input and output declarations. The
	 * namespace, connection-input and transaction-output fragments come from inherited fields.
	 */
	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                   desc='Searches VendorCredit in QuickBooks by ref number, transaction dates, paid status, account name, and/or customer name.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
		info.append("<input name='referencenumber'            desc='The VendorCredit reference number.' />");
		info.append("<input name='vendorname'           desc='Vendor name of VendorCredit are recorded under.'/>");
		info.append("<input name='vendorid'             desc='Vendor id of VendorCredit are recorded under.'/>");
		info.append("<input name='startdate'            desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
		info.append("<input name='enddate'              desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
		info.append("<input name='starttxndate'         desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
		info.append("<input name='endtxndate'           desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
		info.append("<input name='startmodifieddate'    desc='Earliest modified datetime to search for.'/>");
		info.append("<input name='endmodifieddate'      desc='Latest modified datetime to search for.'/>");
		info.append("<input name='maxresults'           desc='Maximum number of results to be returned from this search.'/>");
		info.append("<input name='paidstatus'           desc='Limits the search to paid or unpaid transactions only. Possible values to be entered: ALL, PAID, UNPAID.' default = 'ALL'/>");
		info.append("<input name='accountspayable'              desc='The Accounts Payable account where the money received from the transaction "
				+ "will go.' />");
		info.append("<input name='accountspayableid'            desc='The Accounts Payable account where the money received from the transaction "
				+ "will go.' />");
		
		info.append("<input name='includelinkedtxns'    desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
		info.append("<input name='includelineitems'     desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
		info.append("<input name='pagesize'             desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		info.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>");
		info.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
		info.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		info.append(transactionOutputSpec2);
		// Expense-line, line-item and linked-transaction outputs are declared after the shared
		// transaction outputs.
		info.append("<output name=expenseitemcount     \t            desc='The count of expense lines.'/>"
				+ "<output name=expensememo#                      desc='A memo for this expense line.'/> "
				+ "<output name=expenseaccount#                   desc='The account that this expense is being charged to.'/> "
				+ "<output name=expenseaccountid#                 desc='The account that this expense is being charged to.'/> "
				+ "<output name=expenseamount#                    desc='The total amount of this expense line.'/> "
				+ "<output name=expensebillablestatus#            desc='The billing status of this expense line.'/> "
				+ "<output name=expensecustomer#              desc='The customer associated with this expense line.'/> "
				+ "<output name=expensecustomerid#                desc='The customer associated with this expense line.'/> "
				+ "<output name=expenseclass#                 desc='The class name of this expense.'/> "
				+ "<output name=expenseclassid#                   desc='The class id of this expense.'/> "
				+ "<output name=expensetaxcode#               desc='Sales tax information for this item.'/> "
				+ "<output name=expensetaxcodeid#                 desc='Sales tax information for this item.'/> "
				+ "<output name=expenselineid#                    desc='The line id of this item. The lineId can be used to update this item.'/> ");
		info.append("<output name=itemcount                        desc='The count of line items.'/>"
			+ "<output name=itemname#                        desc='The item name.'/>"
			+ "<output name=itemid#                          desc='The item id.'/>"
			+"<output name=itemgroup#                   desc='Item group name. Reference to a group of line items this item is part of.'/>"
			+"<output name=itemgroupid#                     desc='Item group id. Reference to a group of line items this item is part of.'/>"
			+ "<output name=itemdescription#                        desc='A description of the item.'/>"
			+ "<output name=itemquantity#                         desc='The quantity of items or item group.'/>" 
			+ "<output name=itemtaxcode#                 desc='Sales tax information for this item.'/>"
			+ "<output name=itemtaxcodeid#                   desc='Sales tax information for this item.'/>"
			+ "<output name=itemamount#                      desc='Total amount for this item.'/>"
			+ "<output name=itemunitofmeasure#               desc='Unit of measure describing the Quantity.'/>"
			+ "<output name=itemoverrideaccount#     \t\t\t\t"
			+ "desc='An account which will override the default account for the line item.' />"
			+ "<output name=itemoverrideaccountid#     \t\t\t"
			+ "desc='An account which will override the default account for the line item.' />"
			+ "<output name=itemcost#                        desc='Unit cost for item.'/>"			
			+ "<output name=itemcustomer#                desc='The name of the customer who ordered the item.'/>"
			+ "<output name=itemcustomerid#                  desc='The id of the customer who ordered the item.'/>"
			+ "<output name=itemclass#                   desc='The class name of the item.'/>"
			+ "<output name=itemclassid#                     desc='The class id of the item.'/>"
			+ "<output name=itemlineid#                      desc='The line id of the item. This lineId can be used to update this item.'/>"
			+ "<output name=itembillablestatus#              desc='Billing status of this item.'/>");
		info.append("<output name=transactionid#                   desc='ID of a linked transaction.'/>"
					+"<output name=transactiontype#                 desc='Type of a linked transaction.'/>"
					+"<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>"
					+"<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>"
					+"<output name=transactionamount#               desc='Amount of a linked transaction.'/>"
					+"<output name=transactiondate#                 desc='Date of a linked transaction.'/>");

		
		info.append("</rsb:info>");
		return info.toString();
	}
}
