/*
 * Builds a custom summary report request on the shared Report base class. exec hands the context
 * straight to the inherited sendRequest without touching asOfFilter, unlike the two detail report
 * classes, which reset it first. getRawXmlCore writes a fixed CustomSummary type element,
 * getReportName names the query, and fireCompleteInputs requires both a row grouping and a column
 * grouping other than NONE. info returns the descriptor of accepted inputs and produced outputs
 * and takes no part in the request path.
 */
package belvomex.qbops;

import TalraVik.ReturnOption;
import TalraVik.ListType;
import TalraVik.AccountType;
import TalraVik.ReportCalendar;
import TalraVik.DetailLevel;
import TalraVik.ReportBasis;
import TalraVik.SummarizeColumnsBy;
import TalraVik.DateMacro;
import TalraVik.SummarizeBy;
import TalraVik.QbException;
import TalraVik.TransactionType;
import TalraVik.PostingStatus;
import TalraVik.GeneralSummaryReportType;
import TalraVik.ItemType;
import TalraVik.SummarizeRowsBy;
import TalraVik.EntityType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Reads the inherited summarizeRows and summarizeColumns fields in fireCompleteInputs; neither is
 * assigned anywhere in this class.
 */
public class ReportCustomSummary extends Report implements RSBOperation
{

	/**
	 * No open-balance filter is assigned here, so asOfFilter keeps whatever value the Report base
	 * or an earlier caller left in it.
	 */
	public void exec(RSBContext context) throws RSBException
	{
		sendRequest(context);
	}

	/**
	 * Builds the descriptor by appending fragments in a fixed order; only static values from
	 * QBBase and the enum types are read, never instance fields.
	 */
	public String info()
	{
		StringBuffer retVal = new StringBuffer();

		retVal
			.append("<rsb:info desc='Generates a custom summary report.'>");

		retVal.append(QBBase.namespaceHeader);

		retVal.append(QBBase.connectionInputs);

		// Marked required; values and default come from GeneralSummaryReportType, with the default
		// upper-cased like every other enumerated input.
		retVal
			.append("<input name=reporttype                 desc='The type of the report.'  values='"
				+ GeneralSummaryReportType.valueList()
				+ "' default='"
				+ GeneralSummaryReportType.DEFAULT
					.getName()
					.toUpperCase() + "' req='true'/>");

		retVal
			.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");

		// Same pattern as each enumerated input in this method: values from valueList, default
		// from the enum's DEFAULT name in upper case.
		retVal
			.append("<input name=reportdaterangemacro       desc='Use a predefined date range.' values='"
				+ DateMacro.valueList()
				+ "' default='"
				+ DateMacro.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=accounttype                desc='Allows the user to query for a specified account type.'  values='"
				+ AccountType.valueList()
				+ "' default='"
				+ AccountType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=accountlisttype            desc='Allows the user to query for specific list elements.'   values='"
				+ ListType.valueList()
				+ "' default='"
				+ ListType.DEFAULT.getName()
					.toUpperCase() + "'/>");

		retVal
			.append("<input name=accountlists               desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");

		retVal
			.append("<input name=entitytype                 desc='Allows the user to query for a specified name type.'  values='"
				+ EntityType.valueList()
				+ "' default='"
				+ EntityType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=entitylisttype             desc='Allows the user to query for specific list elements.'  values='"
				+ ListType.valueList()
				+ "' default='"
				+ ListType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=entitylists                desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.' />");

		retVal
			.append("<input name=itemtype                   desc='Allows the user to query for a specified item type.'  values='"
				+ ItemType.valueList()
				+ "' default='"
				+ ItemType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=itemlisttype               desc='Allows the user to query for specific list elements.'  values='"
				+ ListType.valueList()
				+ "' default='"
				+ ListType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=itemlists                  desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");

		retVal
			.append("<input name=classlisttype              desc='Allows the user to query for a specified class.'  values='"
				+ ListType.valueList()
				+ "' default='"
				+ ListType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=classlists                 desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");

		// The trailing # belongs to the input name as written, as with column_value# in the
		// outputs.
		retVal
			.append("<input name=transactiontypes#          desc='A list of the transaction types you want the report to cover.'  values='"
				+ TransactionType.valueList()
				+ "' default='"
				+ TransactionType.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=modifieddaterange          desc='Modified date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");

		retVal
			.append("<input name=modifieddaterangemacro     desc='Use a predefined modified date range.' values='"
				+ DateMacro.valueList()
				+ "' default='"
				+ DateMacro.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=detaillevel                desc='The level of detail to include in the report.'  values='"
				+ DetailLevel.valueList()
				+ "' default='"
				+ DetailLevel.DEFAULT.getName()
					.toUpperCase() + "'/>");

		// Both grouping inputs advertise SummarizeBy.SUMMARY_DEFAULT as their default and are
		// marked req=true, while the detail report descriptors advertise SummarizeBy.NONE for
		// summarizerowsby.
		retVal
			.append("<input name=summarizecolumnsby         desc='SummarizeColumnsBy determines which data the report calculates and how the columns will be labeled across the top of the report. For example, if you set the value to TwoWeek, the report&apos;s column labels might be Feb 10-23, 02, Feb 24-Mar9, 02, and so on.'  values='"
				+ SummarizeColumnsBy.valueList()
				+ "' default='"
				+ SummarizeBy.SUMMARY_DEFAULT.getName()
					.toUpperCase() + "' req=true />");

		// Values come from SummarizeRowsBy, but the default shown is the shared SummarizeBy
		// constant, the same one used for summarizecolumnsby above.
		retVal
			.append("<input name=summarizerowsby            desc='SummarizeRowsBy (along with IncludeColumnList, in most cases) determines what data is calculated for this report and controls how the rows are organized and labeled. For example, if you set the value to srbAccount, the report&apos;s row labels might be Checking, Savings, and so on.'  values='"
				+ SummarizeRowsBy.valueList()
				+ "' default='"
				+ SummarizeBy.SUMMARY_DEFAULT.getName()
					.toUpperCase() + "' req=true />");

		// The only input here whose values are written out literally instead of coming from an
		// enum's valueList.
		retVal
			.append("<input name=includesubcolumns          desc='Determines whether to include any subcolumn information.' values='TRUE,FALSE' default='FALSE'/>");

		retVal
			.append("<input name=reportcalendar             desc='Specifies the type of year that will be used for this report.' values='"
				+ ReportCalendar.valueList()
				+ "' default='"
				+ ReportCalendar.DEFAULT
					.getName()
					.toUpperCase() + "' />");

		// Rows and columns share the ReturnOption choices and default, but they are separate
		// inputs and can be set to different values.
		retVal
			.append("<input name=returnrows                 desc='Specifies whether you want the report to include only rows with active information, only rows with nonzero values, or all rows regardless of their content or active status.' values='"
				+ ReturnOption.valueList()
				+ "' default='"
				+ ReturnOption.DEFAULT
					.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=returncolumns              desc='Specifies whether you want the report to include only columns with active information, only columns with nonzero values, or all columns regardless of their content or active status.' values='"
				+ ReturnOption.valueList()
				+ "' default='"
				+ ReturnOption.DEFAULT
					.getName()
					.toUpperCase() + "' />");

		// postingstatus comes late in this descriptor, after the calendar and return options,
		// unlike the detail report descriptors, where it follows detaillevel.
		retVal
			.append("<input name=postingstatus              desc='Allows you to query for posting reports, non-posting reports, or reports that are either one.'  values='"
				+ PostingStatus.valueList()
				+ "' default='"
				+ PostingStatus.DEFAULT
					.getName()
					.toUpperCase() + "'/>");

		// Uses the same description and the same ReportBasis values and default as the two detail
		// report descriptors.
		retVal
			.append("<input name=reportbasis                desc='If reportbasis is Cash, the report bases income and expenses on the dates when money changed hands; Accrual, the report bases income on the dates when customers were invoiced and bases expenses on the dates when bills were entered; None, the report uses the default ReportBasis, which is either the QuickBooks Preference setting or the QuickBooks default for a given type of report. In a report response, the SDK returns None for reports that do not support ReportBasis. (The 1099 report, for example, has its own basis for generation.)' values='"
				+ ReportBasis.valueList()
				+ "' default='"
				+ ReportBasis.DEFAULT
					.getName()
					.toUpperCase() + "' /> ");

		// Outputs are declared after all inputs and match those of the two detail report
		// descriptors.
		retVal
			.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />");

		retVal
			.append("<output name=column_value#             desc='The data in this cell of the report.' />");

		retVal
			.append("</rsb:info>");

		// Returns the assembled text; the buffer is local, so each call starts from an empty
		// buffer.
		return retVal.toString();
	}

	@Override
	protected void getRawXmlCore(StringBuffer xmlStr)
	{
		// Fixed literal: getRawXmlCore reads no input, so every request from this class carries
		// CustomSummary as its type element.
		xmlStr.append("<CustomSummaryReportType >CustomSummary</CustomSummaryReportType>");
	}

	@Override
	protected String getReportName()
	{
		// Query element name handed to the Report base; the detail classes return
		// CustomDetailReportQuery and GeneralDetailReportQuery.
		return "CustomSummaryReportQuery";
	}

	/**
	 * Checks rows before columns, so when both are missing or NONE the thrown message names
	 * summarizerowsby only.
	 */
	@Override
	protected void fireCompleteInputs() throws QbException
	{

		// SummarizeRowsBy. This value is mandatory and must NOT be NONE.
		if (summarizeRows == null || summarizeRows.getValue() == SummarizeBy.NONE)
		{
			// Null is tested first, so getValue is only called on a non-null summarizeRows.
			throw new QbException(
				"For CustomSummaryReport, a value other than 'NONE' must be specified for 'summarizerowsby'. ");
		}

		// Summarizecolumnsby. This value is mandatory and must NOT be NONE.
		if (summarizeColumns == null || summarizeColumns.getValue() == SummarizeBy.NONE)
		{
			// Reached only after the row check passed; a null summarizeColumns, or one holding
			// SummarizeBy.NONE, fails here.
			throw new QbException(
				"For CustomSummaryReport, a value other than 'NONE' must be specified for 'summarizecolumnsby'. ");
		}
	}

}
