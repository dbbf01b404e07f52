/*
 * Runs a QuickBooks item search that can span several calls. A first call with no rows@next token
 * does one of two things: when namematchtype is EXACT it looks up one item by full name, and
 * otherwise it builds a QbSearchRequest, stores it in connections under connectionguid, runs it
 * and emits one row per matching item. Each row carries a rows@next token equal to the running
 * count of emitted rows. A later call that passes that token with the same guid fetches the next
 * page from the stored request. The request is closed through closeQBConnection once the limit is
 * hit, results run out or any exception occurs.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.ItemRecord;
import TalraVik.QbSearchRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * The connections map and the open, close, push, logging and date helpers used below come from the
 * superclass chain rather than being declared here.
 */
public class SearchItem extends ItemBase implements RSBOperation {
	private static String operationName = "searchitems";
	

	/**
	 * Reads rows@next and connectionguid to choose between a fresh search and a continuation.
	 * Every failure is caught at the end, the request is closed, and the failure is rethrown as a
	 * QbException.
	 */
	public void exec(RSBContext ctx) throws RSBException {
		// Counts the rows emitted so far across pages. On a continuation it is restored from
		// rows@next, so tokens keep counting up from where the previous call stopped.
		int counter = 0;
		String buffer = ctx.getInput("rows@next");
		String guid = ctx.getInput("connectionguid");
		Exception ex = null;
		// Created before the try so the finally block always has a request to close, even when the
		// failure comes before any search starts.
		QbSearchRequest qb = new QbSearchRequest();
		try {
			int startcount = 0;
			int pagesize = 0;
			String version = ctx.getInput("qbxmlversion");
			// maxresults is parsed into startcount only when paging is on. Otherwise it reaches
			// the search only as the raw string handed to searchEntities.
			String startcount_str = ctx.getInput("maxresults");
			String pagesize_str = ctx.getInput("pagesize");
		
			if(!CommonUtils.isEmpty(pagesize_str)) {
				try {
					// Any exception from getAsLong is replaced by a fixed message saying PageSize
					// must be an integer.
					pagesize  = (int)RSBUtils.getAsLong(pagesize_str);
				} catch (Exception e) {
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}
			}
			
			// When the qbXML version is below 5, paging is dropped and the search falls back to a
			// single query.
			if (toDouble(version) < 5) {
				pagesize = 0;
			}
		
			if(pagesize > 0) {
				if(!CommonUtils.isEmpty(startcount_str)) {
					startcount = (int)RSBUtils.getAsLong(startcount_str);
				}
				
				// The page size is applied only when maxresults is unset or larger than one page.
				// With pagesize 50 and maxresults 120 the page size is set and the loop stops at
				// 120 rows. With pagesize 50 and maxresults 30 the request stays unpaged and at
				// most 30 rows are emitted.
				if(startcount <= 0 || startcount > pagesize) {
					qb.setPageSize(pagesize);
				}
			}
					
			
			// on stays true for a fresh search. A token together with a guid still held in
			// connections means a continuation. A token without a live guid, or a live guid
			// without a token, is rejected.
			Boolean on = true;
			if(!CommonUtils.isEmpty(buffer) && !CommonUtils.isEmpty(guid) && connections.containsKey(guid)){
				on = false;
			} else if(!CommonUtils.isEmpty(buffer)) {
				throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
			} else if(!CommonUtils.isEmpty(guid) && connections.containsKey(guid)) {
				throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
			}
			
			if(on){
				String name_match = ctx.getInput("namematchtype");
				ItemRecord t = new ItemRecord();
				
				// Any match type other than EXACT runs the registered, paged search. EXACT does a
				// single lookup on its own connection and never enters the connections map.
				if (!name_match.equals("EXACT")) {
					// The request is registered under the guid before the connection opens, so the
					// next call and the error path can reach it.
					connections.put(guid, qb);
					openQBConnection(ctx, qb, guid);
					qb.setQueryType(18);
					String startdate_str = normalizeDateTime(ctx, ctx.getInput("startdate"));
					String enddate_str = normalizeDateTime(ctx, ctx.getInput("enddate"));
					
					// When the modified-date inputs are given, they override the older startdate
					// and enddate aliases.
					if(!CommonUtils.isEmpty(ctx.getInput("startmodifieddate"))) {
						startdate_str = normalizeDateTime(ctx, ctx.getInput("startmodifieddate"));
					}
					
					if(!CommonUtils.isEmpty(ctx.getInput("endmodifieddate"))) {
						enddate_str = normalizeDateTime(ctx, ctx.getInput("endmodifieddate"));
					}
			
					searchEntities(ctx, qb, startdate_str, enddate_str, startcount_str);
					
					// Lower-cases the type input before comparing it, then maps it to the
					// request's item type code. A value not in the list leaves the item type
					// unset.
					String type = ctx.getInput("type").toLowerCase();
					if(type.equals("all")) {
						qb.setItemType(0);
					} else if(type.equals("discount")) {
						qb.setItemType(5);
					} else if(type.equals("group")) {
						qb.setItemType(10);
					} else if(type.equals("inventory")) {
						qb.setItemType(2);
					} else if(type.equals("inventoryassembly")) {
						qb.setItemType(9);
					} else if(type.equals("noninventory")) {
						qb.setItemType(3);
					} else if(type.equals("othercharge")) {
						qb.setItemType(8);
					} else if(type.equals("payment")) {
						qb.setItemType(4);
					} else if(type.equals("salestax")) {
						qb.setItemType(6);
					} else if(type.equals("salestaxgroup")) {
						qb.setItemType(11);
					} else if(type.equals("service")) {
						qb.setItemType(1);
					} else if(type.equals("subtotal")) {
						qb.setItemType(7);
					}
					
					logSearch(ctx, qb);
					
					// Applies the same page-size rule as above again, now that the search criteria
					// are in place.
					if(pagesize > 0 && (startcount <= 0 || startcount > pagesize)) {
						qb.setPageSize(pagesize);
					}
					
					qb.search();
					
					// Stops at the end of the current page, or once counter reaches maxresults
					// when a limit is set.
					for (int i = 0; i < qb.getResultCount() && (startcount <= 0 || counter < startcount); i++) {
						ItemRecord item = new ItemRecord();
						item.config("EnforceMaxLength=False");
						item.importXML(qb.getResult(i));
						// Resets the context before each result's outputs are filled in.
						ctx.clear(null);
		
						// In lineitem mode only items with at least one item line produce a row.
						// In entity mode every item does.
						if((ctx.getInput("outputitem").equals("lineitem") && item.getItemLineCount() > 0) || 
								ctx.getInput("outputitem").equals("entity")) {
							counter = counter + 1;
							
							// Each row carries its count as the next-page token, except the final
							// row: when counter equals maxresults or no results remain, the token
							// is empty so the caller stops. For example, maxresults 3 gives tokens
							// "1", "2" and then "".
							if(startcount != counter && qb.getRemainingCount() != 0) {
								pushItem(ctx, item, counter+"");
							} else {
								pushItem(ctx, item, "");
							}
						} else if(qb.getRemainingCount() > 0 && ctx.getInput("outputitem").equals("lineitem")) {
							ctx.setOutput("rows@next", counter+"");
							ctx.pushItem();
						}
					}
					
					// Closes when the limit was reached, nothing remains, or there is no guid to
					// resume under. Otherwise the request stays in connections for the next call.
					if((startcount == counter && startcount != 0) || qb.getRemainingCount() == 0 || CommonUtils.isEmpty(guid)) {
						closeQBConnection(ctx, qb, guid);
					}
				} else {
					String name = ctx.getInput("name");
					if(CommonUtils.isEmpty(name)) {
						throw new QbException("Please enter the item's fullname to search for in QuickBooks.");
					}
					
					try {
						// Uses the record overloads of open and close. The finally block ends this
						// connection whether or not the item was found.
						openQBConnection(ctx, t);
						logRequest(ctx, t);
						t.getByName(name);
						pushItem(ctx,  t);
					} catch (Exception e) {
						// A not-found error yields an empty result instead of a failure. Any other
						// error goes on to the outer catch.
						if(notFound(e)) {
							//do nothing - empty result set
						} else {
							throw new QbException(e);
						}
					} finally {
						closeQBConnection(ctx, t);
					}
				}
			} else {
				// continue the paged search kept open under this connection guid
				qb = (QbSearchRequest) connections.get(guid);
				// pagesize and maxresults come from this call's inputs, so the caller must send
				// them again with the token. Without paging, or with no results remaining, the
				// stored request is only closed. If the token has already reached maxresults, the
				// request is closed without fetching another page.
				if(pagesize > 0 && qb.getRemainingCount() > 0) {
					if(startcount > 0 && Integer.parseInt(buffer) >= startcount) {
						closeQBConnection(ctx, qb, guid);
					} else {
						// Resumes counting from the token so the new rows continue the numbering,
						// for example "21", "22" after a first page that ended at "20".
						counter = Integer.parseInt(ctx.getInput("rows@next"));
						qb.fetchNextPage();	
					
						for(int i = 0; i < qb.getResultCount() && (startcount <= 0 || counter < startcount); i++) {
							ItemRecord item = new ItemRecord();
							item.config("EnforceMaxLength=False");
							item.importXML(qb.getResult(i));
							ctx.clear(null);
							
							if((ctx.getInput("outputitem").equals("lineitem") && item.getItemLineCount() > 0) || 
									ctx.getInput("outputitem").equals("entity")) {
								counter = counter + 1;
								
								if(startcount != counter && qb.getRemainingCount() != 0) {
									pushItem(ctx, item, counter+"");
								} else {
									pushItem(ctx, item, "");
								}
							} else if(qb.getRemainingCount() > 0 && ctx.getInput("outputitem").equals("lineitem")) {
								ctx.setOutput("rows@next", counter+"");
								ctx.pushItem();
							}
						}
						
						// No empty-guid check is needed here, because a continuation always has a
						// guid. Only the limit and the remaining count decide whether to close.
						if((startcount == counter && startcount != 0) || qb.getRemainingCount() == 0 ) {
							closeQBConnection(ctx, qb, guid);
						}
					}
				
				} else {
					closeQBConnection(ctx, qb, guid);
				}
			}
		} catch(Exception x) {
			// Holds every exception, including the RSBExceptions thrown above, so finally can
			// close whichever request qb refers to before rethrowing. The rethrown QbException
			// keeps only the message.
			ex = x;
		} finally {
			if(ex != null) {
				closeQBConnection(ctx, qb, guid);
				throw new QbException(ex.getMessage());
			}
		}
	}
	

	/**
	 * Builds the operation's metadata markup: the inherited namespace header and connection
	 * inputs, then this search's inputs with their defaults and allowed values, then the inherited
	 * output schema.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
				
		sb.append("<rsb:info              desc='Searches Items in QuickBooks by name and/or type.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		
		sb.append("<input name='name'               desc='Full or partial item name.' />");
		sb.append("<input name='type'               desc='Item type to search for.' required=true default='ALL'/>");
		sb.append("<input name='activestatus'       desc='Whether or not the item is active in the company file.' values='ALL, ACTIVE, INACTIVE, NA' default='ACTIVE' />");
		sb.append("<input name='isactive'            desc='Alternative method of specifying the active status. Insert true, t, 1, false, f, or 0.'/>");
		sb.append("<input name='startdate'          desc='An alias for startmodifieddate. This input is deprecated and will be removed in the next version.'/>");
		sb.append("<input name='enddate'            desc='An alias for endmodifieddate. This input is deprecated and will be removed in the next version.'/>");
		sb.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
		sb.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
		sb.append("<input name='maxresults'         desc='The maximum number of results to return.' />");
		sb.append("<input name='namematchtype'      desc='Type of match to perform on name.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
		sb.append("<input name='pagesize'           desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,lineitem'/>");
		sb.append("<input name='rows@next'          desc='Token identifying the next set of results.'/>");
		sb.append("<input name='connectionguid'     desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		
		sb.append(outputSchema);
		sb.append("</rsb:info>");
		
		return sb.toString();
	}
	
}
