/*
 * Describes and runs one report operation: exec reads the reporttype input into the reportType
 * field and then hands control to the inherited sendRequest, while info returns an XML description
 * of every input and output the operation accepts. The two overrides at the end supply pieces of
 * the request: getRawXmlCore writes the chosen type's XML into a buffer it is given, and
 * getReportName gives a fixed query name. reportType is the only state this class keeps between
 * calls. exec overwrites it each time, so two calls running at once on one instance would share
 * it.
 */
package belvomex.qbops;

import TalraVik.AccountType;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.DetailLevel;
import TalraVik.EntityType;
import TalraVik.GeneralSummaryReportType;
import TalraVik.ItemType;
import TalraVik.ListType;
import TalraVik.PostingStatus;
import TalraVik.ReportBasis;
import TalraVik.ReportCalendar;
import TalraVik.ReturnOption;
import TalraVik.SummarizeBy;
import TalraVik.SummarizeColumnsBy;
import TalraVik.TransactionType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/*
 * The class that implements BelvoMex 'ReportGeneralSummary' operation.
 * The ReportGeneralSummary generates the general summary reports.
 */

public class ReportGeneralSummary extends Report implements RSBOperation {
	/**
	 * Starts as the balance-sheet previous-year comparison, the same value info() advertises as
	 * the reporttype default, so change both together. exec sets it again on every call, so an
	 * empty reporttype on a reused instance gives this default too.
	 */
	private GeneralSummaryReportType reportType 
				= GeneralSummaryReportType.BALANCE_SHEET_PREV_YEAR_COMP;
		
	  public void exec(RSBContext context) throws RSBException {
		  // getInput may return null or an empty string. isNullOrEmpty treats both the same way,
		  // so neither reaches fromValue.
		  String rptType = context.getInput("reporttype");
		  // A null or empty reporttype gives the default instead of failing, even though info()
		  // marks the input as required.
		  reportType = GeneralSummaryReportType.BALANCE_SHEET_PREV_YEAR_COMP;
		  if (!CommonUtils.isNullOrEmpty(rptType)) {
			  // If fromValue throws for text it cannot match, the exception leaves exec before
			  // sendRequest, so no request is sent and reportType stays at the default set just
			  // above.
			  reportType = GeneralSummaryReportType.fromValue(rptType);
		  }
		  
		  // Runs only after reportType is settled, so anything sendRequest reads through
		  // getRawXmlCore sees the type from this call's input.
		  sendRequest(context);
	  }

	/**
	 * Builds the description as one string with no escaping. An rsb:info element holds the shared
	 * namespace header and connection inputs, then one input element per parameter, then two
	 * output elements. Each enum-backed input takes its choices from that enum's getAllNames and
	 * shows its default as the upper-cased getValue of the enum's DEFAULT, so the listed values
	 * and defaults follow the enums rather than text written here.
	 */
	public String info() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("<rsb:info desc='Generates the general Summary Reports'>");
    	// The shared header and connection inputs come before every report-specific input. They
    	// are the same two fragments that the job and payroll detail operations append in the same
    	// place.
    	buf.append(QBBase.namespaceHeader);			
    	buf.append(QBBase.connectionInputs);		
		// Every attribute value is wrapped in single quotes, so any description text added here
		// needs &apos; for an apostrophe.
		buf.append("<input name=reporttype                 desc='The type of the report.' "
				+ " values='" + GeneralSummaryReportType.getAllNames() + "'" 
				+ " default='" + GeneralSummaryReportType.BALANCE_SHEET_PREV_YEAR_COMP.getValue().toUpperCase() + "'"
				+ " req='true'/>"); 	
		
		// This input has no values or default. The fromdate:todate format appears only in the desc
		// text, and nothing in this class parses it.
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
				
		// accountlisttype, entitylisttype, itemlisttype and classlisttype all draw their choices
		// and default from ListType. Each is followed by a free-text lists input that holds the
		// elements it selects.
		buf.append("<input name=accountlisttype            desc='Allows the user to query for specific list elements.'  "
				+ " values='" + ListType.getAllNames() + "'"
				+ " default='" + ListType.DEFAULT.getValue().toUpperCase() + "'"
				+ "/>"); 			
				
		buf.append("<input name=accountlists               desc='The list elements to report on. For LISTIDLIST and " 
				+		"FULLNAMELIST, use a comma-separated list.'"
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
		
		// transactiontypes# lists TransactionType choices. The payroll detail operation does not
		// describe this input.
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

		// The choices come from SummarizeColumnsBy, but the default shown is SummarizeBy.DEFAULT's
		// value, so changing SummarizeColumnsBy alone does not change the advertised default.
		buf.append("<input name=summarizecolumnsby         desc='SummarizeColumnsBy determines which data the report calculates and "
				+ "how the columns will be labeled across the top of the report. For example, if you set the value to TwoWeek, "
				+ "the report&apos;s column labels might be Feb 10-23, 02, Feb 24-Mar9, 02, and so on.' "
				+ " values='" + SummarizeColumnsBy.getAllNames() + "'"
				+ " default='" + SummarizeBy.DEFAULT.getValue().toUpperCase() + "'"
				+ " />"); 	
		
		// This is the only input in this method whose choices and default are written literally
		// instead of coming from an enum.
		buf.append("<input name=includesubcolumns          desc='Determines whether to include any subcolumn information.'"
				+ " values='TRUE,FALSE'"
				+ " default='FALSE'"
				+ "/>");		

		// reportcalendar, returnrows, returncolumns and reportbasis appear in this operation's
		// description but not in the job report's.
		buf.append("<input name=reportcalendar             desc='Specifies the type of year that will be used for this report.'" 
				+ " values='" + ReportCalendar.getAllNames() + "'" 
				+ " default='" + ReportCalendar.DEFAULT.getValue().toUpperCase() + "'"
				+ " />");	
				
		buf.append("<input name=returnrows                 desc='Specifies whether you want the report to include only rows with active information, "
				+ "only rows with nonzero values, or all rows regardless of their content or active status.'" 
				+ " values='" + ReturnOption.getAllNames() + "'" 
				+ " default='" + ReturnOption.DEFAULT.getValue().toUpperCase() + "'"
				+ " />");			

		buf.append("<input name=returncolumns              desc='Specifies whether you want the report to include only columns with active information, "
				+ "only columns with nonzero values, or all columns regardless of their content or active status.'" 
				+ " values='" + ReturnOption.getAllNames() + "'" 
				+ " default='" + ReturnOption.DEFAULT.getValue().toUpperCase() + "'"
				+ " />");	

		buf.append("<input name=postingstatus              desc='Allows you to query for posting reports, non-posting reports, or reports that "
				+ "are either one.' "
				+ " values='" + PostingStatus.getAllNames() + "'"
				+ " default='" + PostingStatus.DEFAULT.getValue().toUpperCase() + "'"
				+ "/>"); 				
				
		buf.append("<input name=reportbasis                desc='If reportbasis is Cash, the report bases income and expenses on the dates when money changed hands; " 
				+ "Accrual, the report bases income on the dates when customers were invoiced and bases expenses on the dates when bills were entered; "
				+ "None, the report uses the default ReportBasis, which is either the QuickBooks Preference setting or the QuickBooks default for a given type of report. "
				+ "In a report response, the SDK returns None for reports that do not support ReportBasis. "
				+ "(The 1099 report, for example, has its own basis for generation.)'"
				+ " values='" + ReportBasis.getAllNames() + "'" 
				+ " default='" + ReportBasis.DEFAULT.getValue().toUpperCase() + "'"
				+ " /> ");				
				
		// The two outputs describe the returned rows: a row type such as DataRow or TotalRow, and
		// the value of each cell.
		buf.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />"); 	
		buf.append("<output name=column_value#             desc='The data in this cell of the report.' />");  			
		
    	// The closing tag must come last. Because fragments are concatenated in order, the order
    	// of the appends above is the order in which the description lists the inputs.
    	buf.append("</rsb:info>");
    	return buf.toString();
	}

	@Override
	protected void getRawXmlCore(StringBuffer buf) {	
			// Reads the field that exec last set, so the XML written reflects the most recent exec
			// on this instance. The type's own appendXml decides the element text.
			reportType.appendXml(buf);
	}

	@Override
	protected String getReportName() {
		// This query name is distinct from JobReportQuery and PayrollDetailReportQuery, which the
		// sibling operations return.
		return "GeneralSummaryReportQuery";
	}
				
}
