package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.StatementCharge;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * Searches statement charges, optionally in pages across calls. A paged search keeps its QbSearchRequest
 * in connections under the connectionguid input. Later calls resume it by passing that guid with
 * the rows@next token from the last pushed item.
 */
public class SearchStatementCharge extends StatementChargeBase implements RSBOperation {
	private static String searchStatementChargeName = "searchstatementcharge";

	public void exec(RSBContext context) throws RSBException {
		int count = 0;
		String nextRowsToken = context.getInput("rows@next");
		String connectionGuid = context.getInput("connectionguid");
		Exception exc = null;
		QbSearchRequest qbq = new QbSearchRequest();

		try {
			int maxResults = 0;
			int pageSize = 0;
			String qbxmlVersion = context.getInput("qbxmlversion");
			String maxResultsInput = context.getInput("maxresults");
			String pageSizeInput = context.getInput("pagesize");
			if(!CommonUtils.isEmpty(pageSizeInput)) {
				try {
					// Any failure here becomes the PageSize message. The long result is narrowed
					// to int.
					pageSize = (int) RSBUtils.getAsLong(pageSizeInput);
				} catch (Exception e) {
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}				
			}		
			// Below qbXML 5.0 paging is switched off and the search runs as one query.
			if(toDouble(qbxmlVersion) < 5.0) {
				pageSize = 0;
			}
			if(pageSize > 0) {		
				//set the page size in the request
				if(!CommonUtils.isEmpty(maxResultsInput)) {
					// maxresults is parsed only when paging is on. Otherwise maxResults stays 0,
					// which the loops below treat as no cap. A bad value is not caught here; it
					// reaches the outer handler, which closes the connection.
					maxResults = (int) RSBUtils.getAsLong(maxResultsInput);
				}
				// A page size is set only if the cap doesn't fit in one page. With pagesize 50,
				// maxresults 20 runs unpaged, while maxresults 100 or none pages by 50.
				if(maxResults <= 0 || maxResults > pageSize) {
					qbq.setPageSize(pageSize);
				}
			}
			Boolean newSearch = true;
			// Resume only when a token is given and the guid still names a held query. A token
			// without a held query is an error, and so is a held guid without a token. With
			// neither, a new search starts.
			if(!CommonUtils.isEmpty(nextRowsToken) && !CommonUtils.isEmpty(connectionGuid) && connections.containsKey(connectionGuid)) {
				newSearch = false;
			} else if(!CommonUtils.isEmpty(nextRowsToken)) {
				throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
			} else if(!CommonUtils.isEmpty(connectionGuid) && connections.containsKey(connectionGuid)) {
				throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
			}
			if(newSearch) {
				// Registered under the guid so a later call with rows@next can find this query.
				connections.put(connectionGuid, qbq);
				openQBConnection(context, qbq, connectionGuid);				
										
		
				//create a StatementCharge query
				qbq.setQueryType(42);			

				//retrieve input values from the context object
				String refNum = context.getInput("referencenumber");
				// The account inputs go in the second name/id pair passed to searchTx and the
				// customer inputs in the first. The variable names do not match the input names.
				String customerName = context.getInput("account");
				String customerId = context.getInput("accountid");
				String company = context.getInput("customername");
				String companyId = context.getInput("customerid");
				String startDate = normalizeDate(context.getInput("startdate"));
				String endDate = normalizeDate(context.getInput("enddate"));
			
				// starttxndate and endtxndate, when non-empty, override the startdate and enddate
				// aliases.
				if(!CommonUtils.isEmpty(context.getInput("starttxndate"))) {
					startDate = normalizeDate(context.getInput("starttxndate"));
				}
			
				if(!CommonUtils.isEmpty(context.getInput("endtxndate"))) {
					endDate = normalizeDate(context.getInput("endtxndate"));
				}
		
				//add in the query filters	
				searchTx(context, qbq, refNum, company, companyId, customerName, customerId, startDate, endDate, normalizeDateTime(context, context.getInput("startmodifieddate")), normalizeDateTime(context, context.getInput("endmodifieddate")), maxResultsInput);
				// Matched case-insensitively. Any value other than all, paid or unpaid sets status
				// 0.
				String isPaid = context.getInput("paidstatus").toLowerCase();
				if(isPaid.equals("all")) {
					qbq.setPaidStatus(1);
				} else if(isPaid.equals("paid")) {
					qbq.setPaidStatus(2);
				} else if(isPaid.equals("unpaid")) {
					qbq.setPaidStatus(3);
				} else {
					qbq.setPaidStatus(0);
				}
				//support for the alternative IsPaid input
				if(!CommonUtils.isEmpty(context.getInput("ispaid"))) {
					// A recognized ispaid value overrides paidstatus, and other values leave it as
					// set. This match is case-sensitive.
					String ispaid = context.getInput("ispaid");
					if(ispaid.equals("true") || ispaid.equals("t") || ispaid.equals("1")) {
						qbq.setPaidStatus(2); //only paid
					} else if(ispaid.equals("false") || ispaid.equals("f") || ispaid.equals("0")) {
						qbq.setPaidStatus(3); //only unpaid
					}
				}
				logSearch(context, qbq);
				if(pageSize > 0 && (maxResults <= 0 || maxResults > pageSize)) {
					qbq.setPageSize(pageSize);
				}
				//execute the query
				qbq.execute();
				  
				// Stops at the end of this page or once count reaches maxResults. A maxResults of
				// 0 or less means no cap.
				for (int i = 0; i < qbq.getResultCount() && ((maxResults <= 0) || (count < maxResults)); i++) {
					//iterate over StatementChargeRec objects
				    // read in new object return from the queryString
				    StatementCharge stmtChargeRec = new StatementCharge();
				    stmtChargeRec.config("EnforceMaxLength=False");
				    stmtChargeRec.parse(qbq.getResult(i));

					// Cleared for each record so outputs from the previous item don't carry over.
					context.clear(null);
					// Only transaction, lineitem, or linkedtxn for records that have linked transactions,
					// pushes a charge. Every other record and outputitem value takes the
					// placeholder branch.
					if((context.getInput("outputitem").equals("linkedtxn") && stmtChargeRec.getLinkedTxnCount() > 0) || context.getInput("outputitem").equals("transaction") || context.getInput("outputitem").equals("lineitem")) {
						//only push transactions with linked transactions if the outputitem is linkedtxn,
						//or every transaction if the outputitem is transaction
						count++;
						// The token is the number of charges pushed so far. The charge that
						// reaches the cap or ends the results gets an empty token.
						if((maxResults == count) || qbq.getRemainingCount() == 0) {
							//no more results, so no next token is output
							pushStatementCharge(context, stmtChargeRec, "");
						} else {
							//more results remain, so the next token is output
							pushStatementCharge(context, stmtChargeRec, "" + count);
						}
					} else {
						//need to push a blank context otherwise, since there may be more items to touch
						//only when more results remain, carrying the next token
						if(qbq.getRemainingCount() > 0) {
							context.setOutput("rows@next", "" + count);
							context.pushItem();
						}
					}
				}
				//if we've returned all available results, close the connection regardless
				if((maxResults > 0 && maxResults == count) || qbq.getRemainingCount() == 0 || CommonUtils.isEmpty(connectionGuid)) {
					closeQBConnection(context, qbq, connectionGuid);
				}
				
				
			} else {
				//continue fetching new records
				qbq = (QbSearchRequest)connections.get(connectionGuid);
				// pagesize is read again from this call. A resume without it, or with qbXML below
				// 5.0, closes the held query without returning rows.
				if(pageSize <=0 || qbq.getRemainingCount() <= 0) {
					closeQBConnection(context, qbq, connectionGuid);
				} else if(maxResults > 0 && Integer.parseInt(context.getInput("rows@next")) >= maxResults) {
					closeQBConnection(context, qbq, connectionGuid);
				} else {
					// The token counts charges pushed across all pages, so maxresults caps the
					// total. With maxresults 25 and pagesize 10, and every record pushed, calls
					// return 10, 10, then 5 before closing. A non-numeric token fails here and
					// closes the connection.
					int nextRow = Integer.parseInt(context.getInput("rows@next"));
					qbq.continueQuery();
					for(int i = 0; i < qbq.getResultCount() && ((maxResults <= 0) || (nextRow < maxResults)); i++) {
				        // read in new object return from the queryString
				        StatementCharge stmtChargeRec = new StatementCharge();
				        stmtChargeRec.config("EnforceMaxLength=False");
				        stmtChargeRec.parse(qbq.getResult(i));

						context.clear(null);
						if((context.getInput("outputitem").equals("linkedtxn") && stmtChargeRec.getLinkedTxnCount() > 0) || context.getInput("outputitem").equals("transaction") || context.getInput("outputitem").equals("lineitem")) {
							//only push transactions with linked transactions if the outputitem is linkedtxn,
							//or every transaction if the outputitem is transaction
							nextRow++;
							if((maxResults == nextRow) || qbq.getRemainingCount() == 0) {
								//no more results, so no next token is output
								pushStatementCharge(context, stmtChargeRec, "");
							} else {
								//more results remain, so the next token is output
								pushStatementCharge(context, stmtChargeRec, "" + nextRow);
							}
						} else {
							//need to push a blank context otherwise, since there may be more items to touch
							//only when more results remain, carrying the next token
							if(qbq.getRemainingCount() > 0) {
								context.setOutput("rows@next", "" + nextRow);
								context.pushItem();
							}
						}
					}
					if((maxResults > 0 && maxResults == nextRow) || qbq.getRemainingCount() == 0) {
						//if we've returned all available results, close the connection regardless
						closeQBConnection(context, qbq, connectionGuid);
					}
						
				}
			}
		} catch(Exception e) {
			// Every failure, including the RSBException errors above, closes the connection for
			// this guid. It is then rethrown as a QbException carrying only the message.
			exc = e;
		} finally {
			//on error, close the session and the connection to QuickBooks
			if(exc != null) {
				closeQBConnection(context, qbq, connectionGuid);
				throw new QbException(CommonUtils.getMessage(exc));
			}
		}
	}	

	public String info() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                        desc='Searches Invoices in QuickBooks by ref number, payment status, transaction dates, and/or customer name.'>");
		info.append(namespaceHeader);
		info.append(connectionInputs);
		info.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
		info.append("<input name='referencenumber'          desc='The invoice reference number.' />");
		info.append("<input name='customername'             desc='Customer name invoice(s) are recorded under.'/>");
		info.append("<input name='customerid'               desc='Customer id invoice(s) are recorded under.'/>");
		info.append("<input name='account'                  desc='Account name referencing the accounts receivable account.'/>");
		info.append("<input name='accountid'                desc='Account id referencing the accounts receivable account.'/>");
		info.append("<input name='startdate'                desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
		info.append("<input name='enddate'                  desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
		info.append("<input name='starttxndate'             desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
		info.append("<input name='endtxndate'               desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
		info.append("<input name='startmodifieddate'        desc='Earliest modified datetime to search for.'/>");
		info.append("<input name='endmodifieddate'          desc='Latest modified datetime to search for.'/>");
		info.append("<input name='paidstatus'               desc='Limits the search to paid or unpaid transactions only. Possible values to be entered: All, Paid, Unpaid.' default = 'All'/>");
		info.append("<input name='ispaid'                   desc='Alternative method of specifying the paid status. Insert true, t, 1, false, f, or 0.'/>");
		info.append("<input name='maxresults'               desc='Maximum number of results to be returned from this search.'/>");
		info.append("<input name='includelinkedtxns'        desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
		info.append("<input name='includelineitems'         desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
		info.append("<input name='pagesize'                 desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		info.append("<input name='outputitem'               desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		info.append("<input name='rows@next'                desc='Token identifying the next set of results.'/>");
		info.append("<input name='connectionguid'           desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		info.append(statementChargeOutputInfo);
		info.append("</rsb:info>");
		return info.toString();
	}

}
