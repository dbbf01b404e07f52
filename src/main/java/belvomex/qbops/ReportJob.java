/*
 * Runs and describes the job report operation, following the same shape as the general summary
 * operation. exec turns the reporttype input into a JobReportType, falling back to
 * JobReportType.DEFAULT, stores it in a field and then calls the inherited sendRequest. info lists
 * the accepted inputs and the two outputs as one XML string, and the two overrides give the type's
 * XML and the fixed query name. The reportType field is the only state kept; each exec call
 * replaces it.
 */
package belvomex.qbops;

import TalraVik.AccountType;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.DetailLevel;
import TalraVik.EntityType;
import TalraVik.ItemType;
import TalraVik.JobReportType;
import TalraVik.ListType;
import TalraVik.PostingStatus;
import TalraVik.SummarizeBy;
import TalraVik.SummarizeColumnsBy;
import TalraVik.TransactionType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/*
 * The class that implements BelvoMex 'ReportJob' operation.
 * The ReportJob generates the Job Reports.
 */

public class ReportJob extends Report implements RSBOperation {
	/**
	 * The value at construction matches the default that info advertises for reporttype, and exec
	 * resets the field to it on every call, so the two must change together.
	 */
	private JobReportType reportType = JobReportType.DEFAULT;
	
	/**
	 * Resolves the report type first and only then sends the request, so the field holds this
	 * call's choice while sendRequest runs.
	 */
	public void exec(RSBContext context) throws RSBException {
		String name = context.getInput("reporttype");
		// A null or empty reporttype is not an error: the field gets the default even though
		// info() lists the input as required.
		reportType = JobReportType.DEFAULT;
		if (!CommonUtils.isNullOrEmpty(name)) {
			// Text that fromValue cannot match is handled inside fromValue. If it throws, exec
			// ends before sendRequest.
			reportType = JobReportType.fromValue(name);
		}
		
		// Placed after the assignment so that getRawXmlCore, if sendRequest calls it, appends the
		// type chosen by this call.
		sendRequest(context);
	}

	/**
	 * Produces the same kind of description as the general summary operation: the shared header
	 * and connection inputs, enum-backed inputs with choices from getAllNames and upper-cased
	 * defaults, and the same two outputs.
	 */
	public String info() {
	    	StringBuffer buf = new StringBuffer();
	    	buf.append("<rsb:info desc='Generates the Job Reports'>");			
	    	buf.append(QBBase.namespaceHeader);	
	    	buf.append(QBBase.connectionInputs);	

			// The default shown comes from JobReportType.DEFAULT, the same constant exec falls
			// back to when reporttype is empty, even though req='true' is advertised.
			buf.append("<input name=reporttype                 desc='The type of the report.' "
					+ " values='" + JobReportType.getAllNames() + "'" 
					+ " default='" + JobReportType.DEFAULT.getValue().toUpperCase() + "'"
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
					
			// The two halves of the desc text are joined by + on one line, which produces the same
			// string as writing it whole.
			buf.append("<input name=accountlists               desc='The list elements to report on. For LISTIDLIST and " + "FULLNAMELIST, use a comma-separated list.'"
					+ "/>");			
			
			buf.append("<input name=entitytype                 desc='Allows the user to query for a specified name type.' "
					+ " values='" + EntityType.getAllNames() + "'" 
					+ " default='" + EntityType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />"); 
					
			buf.append("<input name=entitylisttype             desc='Allows the user to query for specific list elements.' "
					+ " values='" + ListType.getAllNames() + "'"
					+ " default='" + ListType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");
					
			buf.append("<input name=entitylists                desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'"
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
			
			buf.append("<input name=transactiontypes#          desc='A list of the transaction types you want the report to cover.' "
					+ " values='" + TransactionType.getAllNames() + "'" 
					+ " default='" + TransactionType.DEFAULT.getValue().toUpperCase() + "'"
					+ " />");	
					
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

			// The choices come from SummarizeColumnsBy, while the default comes from
			// SummarizeBy.DEFAULT. The apostrophe is written as &apos; so that it does not end the
			// single-quoted desc.
			buf.append("<input name=summarizecolumnsby         desc='SummarizeColumnsBy determines which data the report calculates and "
					+ "how the columns will be labeled across the top of the report. For example, if you set the value to TwoWeek, "
					+ "the report&apos;s column labels might be Feb 10-23, 02, Feb 24-Mar9, 02, and so on.' "
					+ " values='" + SummarizeColumnsBy.getAllNames() + "'"
					+ " default='" + SummarizeBy.DEFAULT.getValue().toUpperCase() + "'"
					+ " />"); 	
			
			buf.append("<input name=includesubcolumns          desc='Determines whether to include any subcolumn information.'"
					+ " values='TRUE,FALSE'"
					+ " default='FALSE'"
					+ "/>");							

			// postingstatus is the last input. Unlike the general summary operation, this one
			// lists no reportcalendar, returnrows, returncolumns or reportbasis.
			buf.append("<input name=postingstatus              desc='Allows you to query for posting reports, non-posting reports, or reports that "
					+ "are either one.' "
					+ " values='" + PostingStatus.getAllNames() + "'"
					+ " default='" + PostingStatus.DEFAULT.getValue().toUpperCase() + "'"
					+ "/>"); 				
					
			// The output descriptions are identical to those of the other two report operations.
			buf.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />"); 	
			buf.append("<output name=column_value#             desc='The data in this cell of the report.' />");  			
			
	    	buf.append("</rsb:info>");
	    	return buf.toString();
	}
	
	@Override
	protected void getRawXmlCore(StringBuffer buf) {	
			// Delegates the XML for the chosen type to appendXml and adds nothing around it.
			reportType.appendXml(buf);
	}

	@Override
	protected String getReportName() {
		// The fixed name identifying this operation's query, distinct from those of the sibling
		// report operations.
		return "JobReportQuery";
	}					
}
