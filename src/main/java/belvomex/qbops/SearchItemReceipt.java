/*
 * Runs a QuickBooks item receipt search using the same token protocol as the item search. A first
 * call builds a QbSearchRequest from the reference number, vendor, accounts payable account,
 * transaction date and modified date inputs, runs it, and emits one row per receipt that fits the
 * outputitem mode. Each row is tagged with the running row count as rows@next. A call that passes
 * that token with the same guid fetches the next page from the stored request. The request is
 * closed when the limit is reached, results run out or any exception occurs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.ItemReceipt;
import TalraVik.QbSearchRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * Searches item receipts across one or more calls, keeping the open QbSearchRequest in connections under
 * connectionguid between pages.
 */
public class SearchItemReceipt extends ItemReceiptBase implements RSBOperation  {
	private static String operationName = "searchitemreceipt";
	

	/**
	 * Chooses between a fresh search and a continuation from the rows@next and connectionguid
	 * inputs. Every failure closes the request and is rethrown as a QbException.
	 */
	public void exec(RSBContext ctx) throws RSBException {
		// Counts the rows emitted across all pages. It starts at 0 on a first call and is restored
		// from the token on a continuation.
		int counter = 0;
		String position = ctx.getInput("rows@next");
		Exception caught = null;
		String guid = ctx.getInput("connectionguid");
		// Created up front so the error path always has a request to close. A continuation
		// replaces it with the stored one.
		QbSearchRequest qb = new QbSearchRequest();

		try	{
			int startcount = 0;
			int pagesize = 0;
			String version = ctx.getInput("qbxmlversion");
			String startcount_str = ctx.getInput("maxresults");
			String pagesize_str = ctx.getInput("pagesize");
		
			if(!CommonUtils.isEmpty(pagesize_str)) {
				try {
					// Any exception from getAsLong becomes a fixed message saying PageSize must be
					// an integer.
					pagesize  = (int)RSBUtils.getAsLong(pagesize_str);
				} catch (Exception e) {
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}
			}
			
			// Paging needs qbXML version 5 or higher. Older versions run the search as a single
			// query.
			if (toDouble(version) < 5) {
				pagesize = 0;
			}
		
			if(pagesize > 0) {
				if(!CommonUtils.isEmpty(startcount_str)) {
					startcount = (int)RSBUtils.getAsLong(startcount_str);
				}
				
				// Paging applies only when maxresults is unset or larger than one page. With
				// pagesize 25 and maxresults 60 pages of 25 are used and the emitted rows stop at
				// 60. With pagesize 25 and maxresults 10 there is one unpaged query and at most 10
				// rows.
				if(startcount <= 0 || startcount > pagesize) {
					qb.setPageSize(pagesize);
				}
			}
					
			
			// A token plus a guid still present in connections marks a continuation. A token
			// alone, or a live guid without a token, is rejected as an error.
			Boolean on = true;
			if(!CommonUtils.isEmpty(position) && !CommonUtils.isEmpty(guid) && connections.containsKey(guid)){
				on = false;
			} else if(!CommonUtils.isEmpty(position)) {
				throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
			} else if(!CommonUtils.isEmpty(guid) && connections.containsKey(guid)) {
				throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
			}
			
			if(on) {
				// Unlike the item search, every fresh search is registered, even when the guid
				// input is empty.
				connections.put(guid, qb);
				openQBConnection(ctx, qb, guid);
				qb.setQueryType(39);
				String ref = ctx.getInput("referencenumber");
				String vendor = ctx.getInput("vendorname");
				String vendorid = ctx.getInput("vendorid");
				String account = ctx.getInput("accountspayable");
				String account_id = ctx.getInput("accountspayableid");
				// Transaction dates go through normalizeDate. Modified dates below go through
				// normalizeDateTime with the context.
				String startdate_str = normalizeDate(ctx.getInput("startdate"));
				String enddate_str = normalizeDate(ctx.getInput("enddate"));
				
				// When given, starttxndate and endtxndate override the older startdate and enddate
				// aliases.
				if(!CommonUtils.isEmpty(ctx.getInput("starttxndate"))) {
					startdate_str = normalizeDate(ctx.getInput("starttxndate"));
				}
				
				if(!CommonUtils.isEmpty(ctx.getInput("endtxndate"))) {
					enddate_str = normalizeDate(ctx.getInput("endtxndate"));
				}
				
				String moddate_start = normalizeDateTime(ctx, ctx.getInput("startmodifieddate"));
				String moddate_end = normalizeDateTime(ctx, ctx.getInput("endmodifieddate"));
				
				searchTx(ctx, qb, ref, vendor, vendorid, account, account_id, startdate_str, enddate_str, moddate_start, moddate_end, startcount_str);
				
				logSearch(ctx, qb);
				
				// Repeats the page-size rule after searchTx has set the criteria.
				if(pagesize > 0 && (startcount <= 0 || startcount > pagesize)) {
					qb.setPageSize(pagesize);
				}
				
				qb.search();
				// Stops at the end of the current page, or once counter reaches maxresults when a
				// limit is set.
				for(int i = 0; i < qb.getResultCount() && (startcount <= 0 || counter < startcount); i++) {
					ItemReceipt item = new ItemReceipt();
					item.config("EnforceMaxLength=False");
					item.importXML(qb.getResult(i));
					ctx.clear(null);
					
					// The lineitem, expenseitem and linkedtxn modes emit a receipt only when it
					// has at least one entry of that kind. The transaction mode emits every
					// receipt.
					if((ctx.getInput("outputitem").equals("lineitem") && item.getLineItemCount() > 0) ||
						(ctx.getInput("outputitem").equals("expenseitem") && item.getExpenseItemCount() > 0) ||
						(ctx.getInput("outputitem").equals("linkedtxn") && item.getLinkedTxnCount() > 0) ||
							ctx.getInput("outputitem").equals("transaction")) {
						counter = counter + 1;
						// The last wanted row gets an empty token, either because counter equals
						// maxresults or because no results remain. Every other row gets its count.
						// For example, maxresults 2 gives "1" and then "".
						if(startcount != counter && qb.getRemainingCount() != 0) {
							pushItemReceipt(ctx, item, counter+"");
						} else {
							pushItemReceipt(ctx, item, "");
						}
					} else if(qb.getRemainingCount() > 0) {
						ctx.setOutput("rows@next", counter+"");
						ctx.pushItem();
					}
				}
				
				// Closes on reaching the limit, running out of results, or having no guid to
				// resume under. Otherwise the request is left for the next call.
				if((startcount == counter && startcount != 0) || qb.getRemainingCount() == 0 || CommonUtils.isEmpty(guid)) {
					closeQBConnection(ctx, qb, guid);
				}
			} else {
				// continue the paged search kept open under this connection guid
				qb = (QbSearchRequest) connections.get(guid);
				// pagesize and maxresults are recomputed from this call's inputs, so they must be
				// resent with the token. Without paging, or with nothing remaining, the stored
				// request is just closed.
				if(pagesize > 0 && qb.getRemainingCount() > 0) {
					// A token already at or past maxresults means the limit was met, so the
					// request closes without fetching.
					if(startcount > 0 && Integer.parseInt(ctx.getInput("rows@next")) >= startcount) {
						closeQBConnection(ctx, qb, guid);
					} else {
						// Continues numbering from the token, so a first page ending at "25" is
						// followed by "26".
						counter = Integer.parseInt(ctx.getInput("rows@next"));
						qb.fetchNextPage();
					
						for(int i = 0; i < qb.getResultCount() && (startcount <= 0 || counter < startcount); i++) {
							ItemReceipt item = new ItemReceipt();
							item.config("EnforceMaxLength=False");
							item.importXML(qb.getResult(i));
							ctx.clear(null);
							
							if((ctx.getInput("outputitem").equals("lineitem") && item.getLineItemCount() > 0) ||
								(ctx.getInput("outputitem").equals("expenseitem") && item.getExpenseItemCount() > 0) ||
								(ctx.getInput("outputitem").equals("linkedtxn") && item.getLinkedTxnCount() > 0) ||
									ctx.getInput("outputitem").equals("transaction")) {
								counter = counter + 1;
								if(startcount != counter && qb.getRemainingCount() != 0) {
									pushItemReceipt(ctx, item, counter+"");
								} else {
									pushItemReceipt(ctx, item, "");
								}
							} else if(qb.getRemainingCount() > 0) {
								ctx.setOutput("rows@next", counter+"");
								ctx.pushItem();
							}
						}
						
						// A continuation always has a guid, so only the limit and the remaining
						// count matter here.
						if((startcount == counter && startcount != 0) || qb.getRemainingCount() == 0) {
							closeQBConnection(ctx, qb, guid);
						}
					}
					
				} else {
					closeQBConnection(ctx, qb, guid);
				}
			}
		} catch(Exception x) {
			// Holds any exception, including the RSBExceptions above, so the request is closed
			// before the failure is rethrown.
			caught = x;
		} finally {
			if (caught != null) {
				closeQBConnection(ctx, qb, guid);
				// The rethrown QbException carries only the text that CommonUtils.getMessage
				// extracts.
				throw new QbException(CommonUtils.getMessage(caught));
			}
		}
	}
	

	/**
	 * Builds the operation's metadata markup from the inherited header and connection inputs, this
	 * search's inputs with their defaults, and the inherited item receipt output fields.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
				
		sb.append("<rsb:info                        desc='Searches Item Receipts in QuickBooks by ref number, transaction dates, and/or vendor name.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name='referencenumbermatchtype' desc='Type of match to perform on reference number.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
		sb.append("<input name='referencenumber'          desc='The item receipt reference number.' />");
		sb.append("<input name='vendorname'         desc='Vendor name item receipt(s) are recorded under.'/>");
		sb.append("<input name='vendorid'           desc='Vendor id item receipt(s) are recorded under.'/>");
		sb.append("<input name='accountspayable'    desc='Reference to the Accounts Payable account.'/>");
		sb.append("<input name='accountspayableid'  desc='Reference to the Accounts Payable account.'/>");
		sb.append("<input name='startdate'          desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>");
		sb.append("<input name='enddate'            desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>");
		sb.append("<input name='starttxndate'       desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");
		sb.append("<input name='endtxndate'         desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
		sb.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
		sb.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
		sb.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
		sb.append("<input name='includelinkedtxns'  desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");
		sb.append("<input name='includelineitems'   desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");
		sb.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>");
		sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
		sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		
		sb.append(itemReceiptOutputFields);
		sb.append("</rsb:info>");
		
		return sb.toString();
	}
}
