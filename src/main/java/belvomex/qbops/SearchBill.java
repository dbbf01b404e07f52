/*
 * Searches QuickBooks bills and emits one output item per qualifying result, or resumes a paged
 * search that an earlier call left open. exec reads the inputs and uses rows@next, connectionguid
 * and the shared connections map to choose between a new search and a continuation. A new search
 * builds filters and calls search(); a continuation calls fetchNextPage() on the stored request.
 * Each qualifying result is loaded into a Bill and passed to pushBill with a resume token, and the
 * connection closes once the limit is reached or nothing remains. info returns the XML that
 * describes the operation's inputs and outputs.
 */
package belvomex.qbops;

import TalraVik.Bill;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

/**
 * The Search Bill operation searches for a vendor bill in Quickbooks.
 */

public class SearchBill extends BillBase implements RSBOperation
{	
	/**
	 * Initiates the SearchBill operation.
	 *
	 * @param context Options necessary to execute the search operation.
	 */

	public void exec(RSBContext context) throws RSBException
	{
		int maxesc = 0;									//Maximum number of results returned per search
		// Counts only records that pass the outputitem filter in a new search. It is compared with
		// maxesc to end the loop and to choose the token handed to pushBill.
		int iter = 0;							
		
		String nr = context.getInput("rows@next");		//Token identifying the next set of results.
		String cg = context.getInput("connectionguid"); //Guid used to connect to Quickbooks, needed to retrieve the next page of results.
		// Set by the catch block and read in finally, so cleanup and the rethrow happen in one
		// place.
		Exception capture = null;
		
		// Created before the try so finally always has a request to close. On a continuation it is
		// replaced by the request stored under cg.
		QbSearchRequest query = new QbSearchRequest();
		
		try
		{
			int ps = 0;									//Page size used for retrieving results in multiple pages.
			
			String qbxml = context.getInput("qbxmlversion");
			String m = context.getInput("maxresults");
			String p = context.getInput("pagesize");
			
			
			// An empty pagesize leaves ps at 0. A non-numeric value fails with QbException.
			if (!CommonUtils.isEmpty(p))
			{
				try
				{
					// The long from getAsLong is cast to int. With pagesize "25", ps becomes 25.
					ps = (int)belvomex.quickbooks.RSBUtils.getAsLong(p);
				}
				catch (Exception ex)
				{
					throw new QbException("A non-integral value was specified for PageSize, which must be an integer.");
				}
			}
			
			if (toDouble(qbxml) < 5)
			{
				ps = 0;
			}

			if (ps > 0)
			{
				// maxresults is parsed into maxesc only when paging is on. With ps 0, maxesc stays
				// 0 and the result loops run without a limit; m is still passed to searchTx.
				if (!CommonUtils.isEmpty(m))
				{
					maxesc = (int) belvomex.quickbooks.RSBUtils.getAsLong(m);
				}
				
				// query.setPageSize(ps) is called only when maxresults does not already fit in one page.
				// With ps 50, maxresults 20 skips the call, while 0 or 100 makes it.
				if (maxesc <= 0 || maxesc > ps)
				{
					query.setPageSize(ps);
				}
			}
			
			// Both rows@next and a cg present in connections mean a continuation. rows@next alone,
			// or with an unknown cg, is an error. A known cg without rows@next is also an error.
			// Anything else starts a new search.
			Boolean newSearch = true;
			
			if (!CommonUtils.isEmpty(nr) && !CommonUtils.isEmpty(cg) && connections.containsKey(cg))
			{
				newSearch = false;
			}
			else if (!CommonUtils.isEmpty(nr))
			{
				throw new RSBException("500", "Unable to retrieve next page of results from a closed connection.");
			}
			else if (!CommonUtils.isEmpty(cg) && connections.containsKey(cg))
			{
				throw new RSBException("500", "Attempted to retrieve next page of results without a starting point.");
			}
			
			if (newSearch)
			{
				// The request is stored under cg before openQBConnection runs. A later call with
				// the same cg and a rows@next token finds it here.
				connections.put(cg, query);
				openQBConnection(context, query, cg);
				// Query type 3 is the value resolveQueryType gives for "Bill".
				query.setQueryType(3);
				
				String refnum = context.getInput("referencenumber");
				String vendorname = context.getInput("vendorname");
				String vendorid = context.getInput("vendorid");
				String apname = context.getInput("accountspayable");
				String apid = context.getInput("accountspayableid");
				
				// Each date is first taken from the startdate and enddate inputs. A non-empty
				// starttxndate or endtxndate then replaces it; with startdate 2011-01-01 and
				// starttxndate 2011-02-01, the filter uses 2011-02-01.
				String startdate = normalizeDate(context.getInput("startdate"));
				String enddate = normalizeDate(context.getInput("enddate"));
				
				if (!CommonUtils.isEmpty(context.getInput("starttxndate")))
					startdate = normalizeDate(context.getInput("starttxndate"));
				
				if (!CommonUtils.isEmpty(context.getInput("endtxndate")))
					enddate = normalizeDate(context.getInput("endtxndate"));

				String startmod = normalizeDateTime(context, context.getInput("startmodifieddate"));
				String endmod = normalizeDateTime(context, context.getInput("endmodifieddate"));
				
				// searchTx receives the raw maxresults string m, separately from maxesc.
				searchTx(context, query, refnum, vendorname, vendorid, apname, apid, startdate, enddate, startmod, endmod, m);
				
				// paidstatus must be non-null. The query.setPaidStatus(0) below is overwritten by every branch
				// that follows.
				String paid = context.getInput("paidstatus").toLowerCase();
				
				query.setPaidStatus(0);
				if (paid.equals("all"))
				{
					query.setPaidStatus(1);
				}
				else if (paid.equals("paid"))
				{
					query.setPaidStatus(2);
				}
				else if (paid.equals("unpaid"))
				{
					query.setPaidStatus(3);
				}
				else
				{
					query.setPaidStatus(0);
				}
				
				// ispaid overrides paidstatus only when it holds one of six exact lowercase
				// values. "t" gives 2 and "0" gives 3, while "TRUE" leaves the paidstatus choice
				// in place.
				if (!CommonUtils.isEmpty(context.getInput("ispaid")))
				{
					String paid2 = context.getInput("ispaid");
					
					if (paid2.equals("true") || paid2.equals("t") || paid2.equals("1"))
					{
						query.setPaidStatus(2);
					}
					else if (paid2.equals("false") || paid2.equals("f") || paid2.equals("0"))
					{
						query.setPaidStatus(3);
					}
				}
				
				// Logged after every filter is set, and before the page size is applied a second
				// time.
				logSearch(context, query);
				
				// Same page-size condition as above, applied again after searchTx and the paid
				// status so it is the last setting made before query.search().
				if (ps > 0)
				{
					if (maxesc <= 0 || maxesc > ps)
					{
						query.setPageSize(ps);
					}
				}
				
				query.search();
				
				// The loop stops at the end of the page or when iter reaches a positive maxesc.
				// With maxesc 3, the loop exits right after the third qualifying push.
				for (int i = 0; i < query.getResultCount() && (maxesc <= 0 || iter < maxesc); i++)
				{
					Bill ret = new Bill();
					ret.config("EnforceMaxLength=False");
					ret.loadResult(query.getResult(i));
					// Outputs from the previous record are cleared before this one is considered.
					context.clear(null);
					
					// outputitem must be non-null. "transaction" always qualifies, while each
					// other value needs a non-zero count of its kind. With "lineitem", a bill with
					// no item lines is skipped.
					if ((context.getInput("outputitem").equals("lineitem") && ret.getItemLineCount() > 0)
						|| (context.getInput("outputitem").equals("expenseitem") && ret.getExpenseLineCount() > 0)
						|| (context.getInput("outputitem").equals("linkedtxn") && ret.getLinkedTxnCount() > 0)
						|| (context.getInput("outputitem").equals("transaction")) )
					{
						// iter is incremented before the limit check, so the record that makes
						// iter equal to maxesc receives the empty token.
						iter++;
						
						// The record that reaches the limit, or any record when query.getRemainingCount() is 0,
						// gets an empty third argument. Every other record gets the running count.
						if (maxesc == iter || query.getRemainingCount() == 0)
						{
							pushBill(context, ret, "");
						}
						else
						{
							pushBill(context, ret, "" + iter);
						}
					}
					else if (query.getRemainingCount() > 0)
					{
						// A skipped record still yields an item, carrying only rows@next with the
						// current count, while more results remain. A caller can therefore resume
						// even from a page with no qualifying records.
						context.setOutput("rows@next", "" + iter);
						context.pushItem();
					}
				}
				
				// && binds before ||. The connection closes when a non-zero limit is reached or
				// query.getRemainingCount() is 0. Otherwise it stays in connections for the next page.
				if (maxesc == iter && maxesc != 0 || query.getRemainingCount() == 0 || CommonUtils.isEmpty(cg))
				{
					// On a new search the connection also closes when cg is empty, because no
					// later call could find it in connections.
					closeQBConnection(context, query, cg);
				}
			}
			else
			{
				// The request stored by the first call is reused, so its filters and page size
				// carry over.
				query = (QbSearchRequest)connections.get(cg);
				
				// ps comes from this call's pagesize and qbxmlversion inputs, so a continuation
				// must supply them again to fetch more results.
				if (ps > 0 && query.getRemainingCount() > 0)
				{
					// The token is treated as the number of records already delivered. With maxesc
					// 10 and rows@next "10", no page is fetched and the else branch closes the
					// connection.
					if (maxesc <= 0 || Integer.parseInt(context.getInput("rows@next")) < maxesc)
					{
						// The count resumes from the token. A non-numeric rows@next throws
						// NumberFormatException, which the catch turns into a closed connection
						// and a QbException.
						int currentIter = Integer.parseInt(context.getInput("rows@next")); 
								
						// A continuation calls query.fetchNextPage() on the stored query instead of query.search().
						query.fetchNextPage();
						
						// Same filter and push logic as the first page, counting on from the token
						// value in currentIter instead of iter.
						for (int i = 0; i < query.getResultCount() && (maxesc <= 0 || currentIter < maxesc); i++)
						{
							Bill ret = new Bill();
							ret.config("EnforceMaxLength=False");
							ret.loadResult(query.getResult(i));
							context.clear(null);
							
							if ((context.getInput("outputitem").equals("lineitem") && ret.getItemLineCount() > 0)
									|| (context.getInput("outputitem").equals("expenseitem") && ret.getExpenseLineCount() > 0)
									|| (context.getInput("outputitem").equals("linkedtxn") && ret.getLinkedTxnCount() > 0)
									|| (context.getInput("outputitem").equals("transaction")) )
							{
								currentIter++;
								
								if (maxesc == currentIter || query.getRemainingCount() == 0)
								{
									pushBill(context, ret, "");
								}
								else
								{
									pushBill(context, ret, "" + currentIter);
								}
							}
							else if (query.getRemainingCount() > 0)
							{
								context.setOutput("rows@next", "" + currentIter);
								context.pushItem();
							}
						}
						
						// No empty-cg test is made here, since a continuation only runs with a
						// non-empty cg that is found in connections.
						if (maxesc == currentIter && maxesc != 0 || query.getRemainingCount() == 0)
						{
							closeQBConnection(context, query, cg);
						}
					}
					else
					{
						// The limit was already met by earlier pages, so the connection is closed
						// without fetching.
						closeQBConnection(context, query, cg);
					}
				}
				else
				{
					// A continuation without paging, or with query.getRemainingCount() at 0, only closes the
					// connection.
					closeQBConnection(context, query, cg);
				}
			}
		}
		catch(Exception ex)
		{
			// Every exception is held until finally. There the connection for cg is closed and a
			// QbException built from CommonUtils.getMessage(capture) is thrown, so callers never see the original exception
			// type.
			capture = ex;
		}
		finally
		{
			if (capture != null)
			{
				// query is either the fresh request or the stored one, depending on how far the
				// try block got before failing.
				closeQBConnection(context, query, cg);
				throw new QbException(CommonUtils.getMessage(capture));
			}
		}
	}
	
	/**
	Specifies the input, output, and description of the operation.

	@return XML describing the inputs and outputs of the SearchBill operation.
	*/

	public String info()
	{
		// The description is built by appending fragments in order and returned as one string.
		StringBuffer sb = new StringBuffer();
		
		// Opens the root element; its desc attribute is the summary shown for the operation, and
		// the element is closed after the last output.
		sb.append("<rsb:info                        " +
				"desc='Searches Bills in QuickBooks by ref number, transaction dates, paid status, account name, " +
				"and/or customer name.'>");

		// The shared namespaceHeader and connectionInputs fragments come before the
		// operation-specific inputs.
		sb.append(namespaceHeader);
		
		sb.append(connectionInputs);
		
		sb.append( "<input name='referencenumber'          " +
				"desc='Full or partial Bill reference number. This can be entered in the following formats: " +
				"refstartswith*, *refendswith, or just refcontains.' />");	

		sb.append( "<input name='vendorname'         " +
				"desc='Vendor name Bill are recorded under.'/>" );
		
		sb.append( "<input name='vendorid'           " +
				"desc='Vendor id Bills are recorded under.'/>" );
		
		sb.append( "<input name='accountspayable'    " +
				"desc='Reference to the Accounts Payable account.'/>" );
		
		sb.append( "<input name='accountspayableid'  " +
				"desc='Reference to the Accounts Payable account.'/>" );

		// Documented as aliases. In exec, a non-empty starttxndate or endtxndate takes precedence
		// over them.
		sb.append( "<input name='startdate'          " +
				"desc='An alias for starttxndate. This input is deprecated and will be removed in the next version.'/>" );
		
		sb.append( "<input name='enddate'            " +
				"desc='An alias for endtxndate. This input is deprecated and will be removed in the next version.'/>" );

		sb.append( "<input name='starttxndate'       " +
				"desc='Earliest transaction date to search for (ex: 2011-01-01).'/>");

		sb.append( "<input name='endtxndate'         " +
				"desc='Latest transaction date to search for (ex: 2011-03-03).'/>");
		
		sb.append( "<input name='startmodifieddate'  " +
				"desc='Earliest modified datetime to search for.'/>" );

		sb.append( "<input name='endmodifieddate'    " +
				"desc='Latest modified datetime to search for.'/>" );

		sb.append( "<input name='maxresults'         " +
				"desc='Maximum number of results to be returned from this search.'/>" );
		
		// The declared default is 'ALL'. exec lowercases the value before comparing, so "paid" and
		// "PAID" behave the same.
		sb.append( "<input name='paidstatus'         " +
				"desc='Limits the search to paid or unpaid transactions only. Possible values to be entered: ALL, PAID, UNPAID.' default = 'ALL'/>");

		sb.append("<input name='ispaid'              " +
				"desc='Alternative method of specifying the paid status. Insert true, t, 1, false, f, or 0.'/>");

		sb.append("<input name='includelinkedtxns'  " +
				"desc='Whether or not to include linked transactions in the response. Set to either true or false.' default='true'/>");

		sb.append("<input name='includelineitems'   " +
				"desc='Whether or not to include line items in the response. Set to either true or false.' default='true'/>");

		
		// The QBXML 5.0 requirement stated here matches the version check in exec that forces ps
		// to 0.
		sb.append("<input name='pagesize'           " +
				"desc='Page size used for retrieving results in multiple pages. Defaults to 0, which means results will be retrieved in one query. This requires QBXML Version 5.0 or higher to be used.' default='0'/>");
		
		// These four values are the exact strings exec compares when it decides whether a record
		// is pushed.
		sb.append("<input name='outputitem'         " +
				"desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>");
		
		// rows@next and connectionguid must both be present, with a known connection, for exec to
		// take the continuation path.
		sb.append("<input name='rows@next'          " +
				"desc='Token identifying the next set of results.'/>");
		
		sb.append("<input name='connectionguid'     " +
				"desc='A unique guid used to identify an individual connection to QuickBooks.'/>");
		
		
		// The outputs fall into three groups, for expense lines, item lines and linked
		// transactions, matching the expenseitem, lineitem and linkedtxn choices of outputitem.
		sb.append("<output name=expenseitemcount     \t           " +
				"desc='The count of expense lines.'/>" );
		
		sb.append("<output name=expensememo#                   " +
				"desc='A memo for this expense line.'/> ");
		
		sb.append("<output name=expenseaccount#                " +
				"desc='The account that this expense is being charged to.'/> ");
		
		sb.append("<output name=expenseaccountid#              " +
				"desc='The account that this expense is being charged to.'/> ");
		
		sb.append("<output name=expenseamount#                 " +
				"desc='The total amount of this expense line.'/> ");
		
		sb.append("<output name=expensebillablestatus#         " +
				"desc='The billing status of this expense line.'/> ");
		
		sb.append("<output name=expensecustomer#               " +
				"desc='The customer associated with this expense line.'/> ");
		
		sb.append("<output name=expensecustomerid#             " +
				"desc='The unique id of the customer associated with this expense line.'/> ");
		
		sb.append("<output name=expenseclass#                  " +
				"desc='The class name of this expense.'/> ");
		
		sb.append("<output name=expenseclassid#                " +
				"desc='The class name of this expense.'/> ");
		
		sb.append("<output name=expensetaxcode#                " +
				"desc='Sales tax information for this item.'/> ");
		
		sb.append("<output name=expensetaxcodeid#              " +
				"desc='Sales tax information for this item.'/> ");
		
		sb.append("<output name=expenselineid#                 " +
				"desc='The line id of this item. The lineId can be used to update this item.'/> ");
		
		sb.append("<output name=itemcount                        " +
				"desc='The count of line items.'/>" );
		
		sb.append("<output name=itemname#                      " +
				"desc='The item name.'/>");

		sb.append("<output name=itemid#                        " +
				"desc='The item id.'/>");

		sb.append("<output name=itemgroup#                     " +
				"desc='Item group name. Reference to a group of line items this item is part of.'/>");

		sb.append("<output name=itemgroupid#                   " +
				"desc='Item group name. Reference to a group of line items this item is part of.'/>");

		sb.append("<output name=itemdescription#               " +
				"desc='A description of the item.'/>");

		sb.append("<output name=itemquantity#                  " +
				"desc='The quantity of items or item group.'/>");

		sb.append("<output name=itemtaxcode#                   " +
				"desc='Sales tax information for this item.'/>");

		sb.append("<output name=itemtaxcodeid#                 " +
				"desc='Sales tax information for this item.'/>");

		sb.append("<output name=itemamount#                    " +
				"desc='Total amount for this item.'/>");

		sb.append("<output name=itemunitofmeasure#             " +
				"desc='Unit of measure describing the Quantity.'/>");
		
		sb.append("<output name=itemoverrideaccount#     \t\t\t " +
				"desc='An account which will override the default account for the line item.' />");
		
		sb.append("<output name=itemoverrideaccountid#     \t\t " +
				"desc='An account which will override the default account for the line item.' />");
		
		sb.append("<output name=itemcost#                      " +
				"desc='Unit cost for item.'/>");

		sb.append("<output name=itemcustomer#                  " +
				"desc='The name of the customer who ordered the item.'/>");

		sb.append("<output name=itemcustomerid#                " +
				"desc='The unique id of the customer who ordered the item..'/>");

		sb.append("<output name=itemclass#                     " +
				"desc='The class name of the item.'/>");

		sb.append("<output name=itemclassid#                   " +
				"desc='The class name of the item.'/>");

		sb.append("<output name=itemlineid#                    " +
				"desc='The line id of the item. This lineId can be used to update this item.'/>");
		
		sb.append("<output name=itembillablestatus#            " +
				"desc='Billing status of this item.'/>");

		sb.append("<output name=transactionid#                   " +
				"desc='ID of a linked transaction.'/>");

		sb.append("<output name=transactiontype#               " +
				"desc='Type of a linked transaction.'/>");

		sb.append("<output name=transactionreferencenumber#    " +
				"desc='Reference number of a linked transaction.'/>");

		sb.append("<output name=transactionlinktype#           " +
				"desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>");

		sb.append("<output name=transactionamount#             " +
				"desc='Amount of a linked transaction.'/>");

		sb.append("<output name=transactiondate#               " +
				"desc='Date of a linked transaction.'/>");
		
		// Closes the root element opened at the start of info.
		sb.append("</rsb:info>");
		
		return sb.toString();
	}
	
}
