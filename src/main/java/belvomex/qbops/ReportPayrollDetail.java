/*
 * Runs and describes the payroll detail report operation. exec sets two pieces of state before
 * calling the inherited sendRequest: the reportType field, taken from the reporttype input or
 * PayrollDetailReportType.DEFAULT, and asOfFilter, a new ReportAsOfFilter built from fixed
 * arguments. info returns the XML list of accepted inputs and outputs. It drops transactiontypes,
 * summarizecolumnsby and includesubcolumns from the general summary list and adds summarizerowsby,
 * includecolumn#, includeaccounts and reportasof. The two overrides supply the type's XML and the
 * fixed query name.
 */
package belvomex.qbops;

import TalraVik.AccountType;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.DetailLevel;
import TalraVik.EntityType;
import TalraVik.IncludeAccounts;
import TalraVik.IncludeColumn;
import TalraVik.ItemType;
import TalraVik.ListType;
import TalraVik.PayrollDetailReportType;
import TalraVik.PostingStatus;
import TalraVik.ReportAsOfFilter;
import TalraVik.ReportAsOf;
import TalraVik.SummarizeBy;
import TalraVik.SummarizeRowsBy;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/*
 * The class that implements BelvoMex 'ReportPayrollDetail' operation.
 * The ReportPayrollDetail lets you query detail payroll reports.
 */
public class ReportPayrollDetail extends Report implements RSBOperation {
	/**
	 * Starts at the default type that info() advertises, like the other report operations. exec
	 * sets it again on every call: the reporttype input, or the default when that is empty.
	 */
	private PayrollDetailReportType reportType = PayrollDetailReportType.DEFAULT;
	/**
	 * Both assignments come before sendRequest, so a request always uses the type and as-of filter
	 * set by this call, never those left from an earlier one.
	 */
	public void exec(RSBContext context) throws RSBException {
		
		// A null or empty result is treated the same way by isNullOrEmpty below.
		String name = context.getInput("reporttype");
		// An empty or missing reporttype gives the default, also on a reused instance.
		reportType = PayrollDetailReportType.DEFAULT;
		if (!CommonUtils.isNullOrEmpty(name)) {
			// If fromValue throws, exec ends here, before asOfFilter is rebuilt and before any
			// request is sent.
			reportType = PayrollDetailReportType.fromValue(name);
		}
		
		// A new as-of filter is built on every call with ReportAsOf.DEFAULT and the
		// ReportOpenBalanceAsOf label, the open-balance date that the reportasof input describes.
		// It is assigned before sendRequest, like reportType.
		asOfFilter = new ReportAsOfFilter(ReportAsOf.DEFAULT, "ReportOpenBalanceAsOf");
			
		// Runs last, once reportType and asOfFilter both hold this call's values.
		sendRequest(context);
	}

	/**
	 * Builds the description as one unescaped string. The shared header and connection inputs come
	 * first, then the report inputs, each enum-backed one listing that enum's getAllNames as its
	 * choices and its DEFAULT value in upper case as the default, then the two outputs.
	 */
	public String info() {
	    	StringBuffer buf = new StringBuffer();
	    	buf.append("<rsb:info desc='Generates the QuickBooks payroll reports.'>");			
	    	buf.append(QBBase.namespaceHeader);		
	    	buf.append(QBBase.connectionInputs);	
			// The default shown is PayrollDetailReportType.DEFAULT, the value exec uses when
			// reporttype is empty, although req='true' is advertised.
			buf.append("<input name=reporttype                 desc='The type of the report.' "
					+ " values='" + PayrollDetailReportType.getAllNames() + "'" 
					+ " default='" + PayrollDetailReportType.DEFAULT.getValue().toUpperCase() + "'"
					+ " req='true'/>"); 	
			
			buf.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted "
					+	"for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.'"
					+ " />");	
					
			buf.append("<input name=reportdaterangemacro       desc='Use a predefined date range.'"	
					+ " values='" + DateMacro.getAllNames() + "'" 
					+ " default='" + DateMacro.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");	
					
			buf.append("<input name=accounttype                desc='Allows the user to query for a specified account type.' "
					+ " values='" + AccountType.getAllNames() + "'" 
					+ " default='" + AccountType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />"); 			
					
			buf.append("<input name=accountlisttype            desc='Allows the user to query for specific list elements.'  "
					+ " values='" + ListType.getAllNames() + "'"
					+ " default='" + ListType.DEFAULT.getValue().toUpperCase() + "'"
					+ "/>"); 			
					
			buf.append("<input name=accountlists               desc='The list elements to report on. For LISTIDLIST and "
					+ "FULLNAMELIST, use a comma-separated list.'"
					+ "/>");			
			
			buf.append("<input name=entitytype                 desc='Allows the user to query for a specified name type.' "
					+ " values='" + EntityType.getAllNames() + "'" 
					+ " default='" + EntityType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />"); 
					
			buf.append("<input name=entitylisttype             desc='Allows the user to query for specific list elements.' "
					+ " values='" + ListType.getAllNames() + "'"
					+ " default='" + ListType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");
					
			buf.append("<input name=entitylists                desc='The list elements to report on. For LISTIDLIST and "
					+ "FULLNAMELIST, use a comma-separated list.'"
					+" />");							
					
			buf.append("<input name=itemtype                   desc='Allows the user to query for a specified item type.' "
					+ " values='" + ItemType.getAllNames() + "'" 
					+ " default='" + ItemType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />"); 
					
			buf.append("<input name=itemlisttype               desc='Allows the user to query for specific list elements.' "
					+ " values='" + ListType.getAllNames() + "'"
					+ " default='" + ListType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");
					
			buf.append("<input name=itemlists                  desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'"
					+ "/>");				
					
			buf.append("<input name=classlisttype              desc='Allows the user to query for a specified class.' "
					+ " values='" + ListType.getAllNames() + "'"
					+ " default='" + ListType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />"); 
					
			buf.append("<input name=classlists                 desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'"
					+ "/>");					

			buf.append("<input name=modifieddaterange          desc='Modified date range in the format (fromdate:todate), and either value may be omitted "
					+	"for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.'"
					+ " />");			
					
			buf.append("<input name=modifieddaterangemacro     desc='Use a predefined modified date range.'"	
					+ " values='" + DateMacro.getAllNames() + "'" 
					+ " default='" + DateMacro.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");
					
			buf.append("<input name=detaillevel                desc='The level of detail to include in the report.' "
					+ " values='" + DetailLevel.getAllNames() + "'"
					+ " default='" + DetailLevel.DEFAULT.getValue().toUpperCase() + "'"
					+ "/>"); 

			// Up to this input the list matches the general summary operation, apart from the
			// missing transactiontypes. The payroll-specific inputs follow.
			buf.append("<input name=postingstatus              desc='Allows the user to query for posting reports, non-posting reports, or reports that "
					+ "are either one.' "
					+ " values='" + PostingStatus.getAllNames() + "'"
					+ " default='" + PostingStatus.DEFAULT.getValue().toUpperCase() + "'"
					+ "/>"); 		
					
			// The apostrophe in the description is written as &apos; because a bare one would end
			// the single-quoted desc attribute. The double quotes around the sample labels are
			// safe inside it.
			buf.append("<input name=summarizerowsby            desc='Summarizerowsby (along with includecolumnlist, in most cases) determines what data "
					+ "is calculated for this report and controls how the rows are organized and labeled. For example, if you set the value to "
					+ "Account, the report&apos;s row labels might be \"Checking,\" \"Savings,\" and so on.'"
					+ " values='" + SummarizeRowsBy.getAllNames() + "'" 
					+ " default='" + SummarizeBy.DEFAULT.getValue().toUpperCase() + "' "
					+ " />");	
					
			// includecolumn# takes its choices and default from IncludeColumn. The summarizerowsby
			// description above refers to it by the name includecolumnlist.
			buf.append("<input name=includecolumn#             desc='A list of enum values showing which columns you want the report to return.'"
					+ " values='" + IncludeColumn.getAllNames() + "'" 
					+ " default='" + IncludeColumn.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");				
				
			// includeaccounts lets a caller choose between all accounts and only those in use,
			// with IncludeAccounts supplying both the choices and the default.
			buf.append("<input name=includeaccounts            desc='Indicates whether this report should include all accounts or just those that are currently in use.'"
					+ " values='" + IncludeAccounts.getAllNames() + "'" 
					+ " default='" + IncludeAccounts.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");				
				
			// Describes the open-balance as-of choice, whose default matches the
			// ReportAsOf.DEFAULT that exec puts into the filter.
			buf.append("<input name=reportasof                 desc='The report will return open balance information up to the reportopenbalanceasof date.'"
					+ " values='" + ReportAsOf.getAllNames() + "'" 
					+ " default='" + ReportAsOf.DEFAULT.getValue().toUpperCase() + "'"
					+ " /> ");				
								
			// The row type output wraps its desc across two string pieces, but the text matches
			// the other operations' rowtype output.
			buf.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, "
								+"DataRow, SubtotalRow, or TotalRow.' />"); 	
			buf.append("<output name=column_value#             desc='The data in this cell of the report.' />");  			
			
	    	buf.append("</rsb:info>");	    	
	    	return buf.toString();
	}
	
	@Override
	protected void getRawXmlCore(StringBuffer buf) {	
			// Reads the field that exec set most recently on this instance and lets that type
			// write its own XML into the buffer.
			reportType.appendXml(buf);
	}

	@Override
	protected String getReportName() {
		// The fixed name for this operation's query, distinct from GeneralSummaryReportQuery and
		// JobReportQuery.
		return "PayrollDetailReportQuery";
	}
		
}
