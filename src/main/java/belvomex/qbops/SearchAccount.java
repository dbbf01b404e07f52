/*
 * Searches QuickBooks accounts and pushes each match to the context as an output record. With
 * namematchtype EXACT it loads one account by full name through a QbAccount on its own connection.
 * Otherwise it fills a QbSearchRequest with date and account-type filters and passes it to
 * searchEntities, then opens a connection on it, runs the search, and converts up to maxresults
 * results into QbAccount objects. The outer finally closes the search request's connection on both
 * paths. info publishes the accepted inputs and appends the shared account output spec.
 */
package belvomex.qbops;

import TalraVik.QbAccount;
import TalraVik.QbSearchRequest;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class SearchAccount extends AccountBase implements RSBOperation 
{
	private static String operationName = "searchaccounts";
	
	public void exec(RSBContext ctx) throws RSBException 
	{
	    // Created before the try so the outer finally can always pass it to closeQBConnection,
	    // including on the EXACT path where no search runs.
	    QbSearchRequest req = new QbSearchRequest();

		try
		{
			// Compared with equals, so the check is case-sensitive. Only the exact text EXACT
			// takes the single-account path; exact, Exact or CONTAINS all run the search.
			String matchType = ctx.getInput("namematchtype");
	        QbAccount acct = new QbAccount();
	        // EXACT looks up a single account by full name; other match types run a search
	    	if (matchType.equals("EXACT"))
	    	{
	    		String fName = ctx.getInput("name");
	    		// A blank name is rejected before any connection is opened.
	    		if (CommonUtils.isBlank(fName))
	    			throw new QbException("Please enter the account's fullname to search for in QuickBooks.");
	    		
	    		try
	    		{
	            	openQBConnection(ctx, acct);

		 			logRequest(ctx, acct);
		 			acct.getByName(fName);
			    	pushAccount(ctx, acct);
	            }
	            catch (Exception ex)
	            {
	            	// A not-found error is swallowed, so an exact lookup for an unknown name ends
	            	// with no output rows and no error. Any other failure is wrapped in a
	            	// QbException.
	            	if (!notFound(ex))
	            		throw new QbException(ex);
	            }
	            finally
	            {
	            	// Closes the lookup's own connection whether the lookup succeeded, found
	            	// nothing, or threw.
	            	closeQBConnection(ctx, acct);
	            }
	    	}
	    	else {
	    	    req.setQueryType(19);
	    	    
	    		// The deprecated startdate and enddate aliases are normalized first. They are
	    		// replaced when startmodifieddate or endmodifieddate is non-blank, so when both
	    		// forms are supplied the newer inputs win.
	    		String startDate = normalizeDateTime(ctx, ctx.getInput("startdate"));
	    		String endDate = normalizeDateTime(ctx, ctx.getInput("enddate"));
	    		if (!CommonUtils.isBlank(ctx.getInput("startmodifieddate")))
	    			startDate = normalizeDateTime(ctx, ctx.getInput("startmodifieddate"));
	    		if (!CommonUtils.isBlank(ctx.getInput("endmodifieddate")))
	    			endDate = normalizeDateTime(ctx, ctx.getInput("endmodifieddate"));
	    		
	    		String rs = ctx.getInput("type");
	    		if (!CommonUtils.isBlank(rs))
	            {
	            	// The value is upper-cased, so type matching ignores case. Codes 1 to 16
	            	// follow the order of the type values list in info(). A non-blank value that
	            	// matches none of them sets no account type.
	            	String typeVal = rs.toUpperCase();
	            	if (typeVal.equals("ACCOUNTSPAYABLE"))
	            		req.setAccountType(1);
	            	else if (typeVal.equals("ACCOUNTSRECEIVABLE"))
	            		req.setAccountType(2);
	            	else if (typeVal.equals("BANK"))
	            		req.setAccountType(3);
	            	else if (typeVal.equals("COSTOFGOODSSOLD"))
	            		req.setAccountType(4);
	            	else if (typeVal.equals("CREDITCARD"))
	            		req.setAccountType(5);
	            	else if (typeVal.equals("EQUITY"))
	            		req.setAccountType(6);
	            	else if (typeVal.equals("EXPENSE"))
	            		req.setAccountType(7);
	            	else if (typeVal.equals("FIXEDASSET"))
	            		req.setAccountType(8);
	            	else if (typeVal.equals("INCOME"))
	            		req.setAccountType(9);
	            	else if (typeVal.equals("LONGTERMLIABILITY"))
	            		req.setAccountType(10);
	            	else if (typeVal.equals("OTHERASSET"))
	            		req.setAccountType(11);
	            	else if (typeVal.equals("OTHERCURRENTASSET"))
	            		req.setAccountType(12);
	            	else if (typeVal.equals("OTHERCURRENTLIABILITY"))
	            		req.setAccountType(13);
	            	else if (typeVal.equals("OTHEREXPENSE"))
	            		req.setAccountType(14);
	            	else if (typeVal.equals("OTHERINCOME"))
	            		req.setAccountType(15);
	            	else if (typeVal.equals("NONPOSTING"))
	            		req.setAccountType(16);                   
	            }
	    		
	            rs = ctx.getInput("maxresults");
				// Receives the chosen dates and the raw maxresults string before the connection on
				// req is opened.
				searchEntities(ctx, req, startDate, endDate, rs);
			
				openQBConnection(ctx, req);
	
				int searchResults = 0;
				int maxResults = 0;
				// A blank maxresults leaves maxResults at 0, which the loop treats as no limit,
				// and a negative value behaves the same way. The long is cast to int, so a value
				// past the int range wraps instead of failing.
				if (!CommonUtils.isBlank(rs))
					maxResults = (int)RSBUtils.getAsLong(rs);
	
				logSearch(ctx, req);
	
		    	req.search();
		    	// Stops at the result count or at maxResults pushed records, whichever comes
		    	// first. For example, maxresults=3 with 10 results pushes results 0, 1 and 2 and
		    	// then ends.
		    	for (int i = 0; i < req.getResultCount() && (maxResults<=0 || searchResults<maxResults); i++) 
				{
		    		// convert it to a query record
		    		acct = new QbAccount();
		    	
		    		// Each record gets a fresh QbAccount, so this filter must be added on every
		    		// pass.
		    		acct.config("EnforceMaxLength=False");
		    		acct.loadResult(req.getResult(i));
		        
		    		ctx.clear(null);
			 	
			    	// The counter grows only for records that are pushed, so the loop condition
			    	// compares maxResults with records actually emitted.
			    	searchResults++;
			    	pushAccount(ctx, acct);
				}
			}
		}//end of try
		finally
		{
		    closeQBConnection(ctx, req);
		}
	}

	/**
	 * activestatus and isactive are published here, but exec itself does not read them.
	 */
	public String info() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                        desc='Searches Accounts in QuickBooks by name.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name='name'               desc='Full or partial customer name.' />");
		sb.append("<input name='activestatus'       desc='Whether or not the account is active in the company file.' values='ALL, ACTIVE, INACTIVE, NA' default='ACTIVE' />");
		sb.append("<input name='isactive'      \t\t  desc='Alternative method of specifying the active status. Insert true, t, 1, false, f, or 0.'/>");
		sb.append("<input name='type'               desc='The type of Account.'  values='ACCOUNTSPAYABLE,ACCOUNTSRECEIVABLE,BANK,COSTOFGOODSSOLD,CREDITCARD,EQUITY,EXPENSE,FIXEDASSET,INCOME,LONGTERMLIABILITY,OTHERASSET,OTHERCURRENTASSET,OTHERCURRENTLIABILITY,OTHEREXPENSE,OTHERINCOME,NONPOSTING'/>");
		sb.append("<input name='startdate'          desc='An alias for startmodifieddate. This input is deprecated and will be removed in the next version.'/>");
		sb.append("<input name='enddate'            desc='An alias for endmodifieddate. This input is deprecated and will be removed in the next version.'/>");
		sb.append("<input name='startmodifieddate'  desc='Earliest modified datetime to search for.'/>");
		sb.append("<input name='endmodifieddate'    desc='Latest modified datetime to search for.'/>");
		sb.append("<input name='namematchtype'      desc='Type of match to perform on name.' values='EXACT, STARTSWITH, ENDSWITH, CONTAINS' default='CONTAINS' />");
		sb.append("<input name='maxresults'         desc='Maximum number of results to be returned from this search.'/>");
		sb.append(accountOutputSpec);
		sb.append("</rsb:info>");
		return sb.toString();	 	  
	}
}
