/*
 * Builds a custom transaction detail report request on top of the shared Report base class. exec
 * installs a fresh open-balance filter in the inherited asOfFilter field and then hands the
 * context to the inherited sendRequest. The three overrides supply what is specific to this
 * report: getRawXmlCore writes a fixed report-type element, getReportName names the query element,
 * and fireCompleteInputs refuses a missing or NONE row grouping. info is separate from that path
 * and only returns the descriptor text listing the inputs and outputs this operation accepts.
 */
package belvomex.qbops;

import TalraVik.ReportAsOfFilter;
import TalraVik.ListType;
import TalraVik.AccountType;
import TalraVik.DetailLevel;
import TalraVik.ReportBasis;
import TalraVik.IncludeAccounts;
import TalraVik.DateMacro;
import TalraVik.SummarizeBy;
import TalraVik.QbException;
import TalraVik.TransactionType;
import TalraVik.PostingStatus;
import TalraVik.IncludeColumn;
import TalraVik.ItemType;
import TalraVik.ReportAsOf;
import TalraVik.SummarizeRowsBy;
import TalraVik.EntityType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * Shares the inherited fields asOfFilter and summarizeRows with the Report base; this class writes
 * asOfFilter in exec and reads summarizeRows in fireCompleteInputs.
 */
public class ReportCustomDetail extends Report implements RSBOperation
{

	/**
	 * Assigns a new open-balance filter on every call, before sendRequest. Each request therefore
	 * starts from ReportAsOf.DEFAULT under the element name ReportOpenBalanceAsOf, replacing
	 * whatever an earlier call left in the field.
	 */
	public void exec(RSBContext context) throws RSBException
	{
		asOfFilter = new ReportAsOfFilter(ReportAsOf.DEFAULT, "ReportOpenBalanceAsOf");
		sendRequest(context);
	}

	/**
	 * Returns a descriptor string assembled by plain concatenation; nothing in it reads instance
	 * fields, so it does not depend on any earlier exec call.
	 */
	public String info()
	{
		// The buffer is appended to in a fixed order, so the order of the appends below is the
		// order in which inputs appear in the descriptor.
		StringBuffer retVal = new StringBuffer();

		retVal
			.append("<rsb:info desc='Generates a Custom Transaction Detail report'>");

		// The shared namespace header and connection inputs from QBBase come first, ahead of the
		// report-specific inputs.
		retVal.append(QBBase.namespaceHeader);

		retVal.append(QBBase.connectionInputs);

		retVal
			.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");

		// Each enumerated input follows one pattern: values comes from the enum's valueList and
		// default is the enum DEFAULT's name upper-cased, so a DEFAULT named Today would be
		// advertised as TODAY.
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

		// The trailing # is part of the input name as written, the same as includecolumn# and
		// column_value# below.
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

		retVal
			.append("<input name=postingstatus              desc='Allows the user to query for posting reports, non-posting reports, or reports that are either one.'  values='"
				+ PostingStatus.valueList()
				+ "' default='"
				+ PostingStatus.DEFAULT
					.getName()
					.toUpperCase() + "'/>");

		// The listed values come from SummarizeRowsBy, but the advertised default is
		// SummarizeBy.NONE, which is the one value fireCompleteInputs rejects; with req=true the
		// caller has to supply a real grouping.
		retVal
			.append("<input name=summarizerowsby            desc='Summarizerowsby (along with includecolumnlist, in most cases) determines what data is calculated for this report and controls how the rows are organized and labeled. For example, if you set the value to Account, the reports row labels might be \"Checking,\" \"Savings,\" and so on.' values='"
				+ SummarizeRowsBy.valueList()
				+ "' default='"
				+ SummarizeBy.NONE.getName()
					.toUpperCase() + "'  req=true/>");

		// Also marked req=true, unlike every report-specific input before summarizerowsby.
		retVal
			.append("<input name=includecolumn#             desc='A list of enum values showing which columns you want the report to return.' values='"
				+ IncludeColumn.valueList()
				+ "' default='"
				+ IncludeColumn.DEFAULT.getName()
					.toUpperCase() + "' req=true />");

		retVal
			.append("<input name=includeaccounts            desc='Indicates whether this report should include all accounts or just those that are currently in use.' values='"
				+ IncludeAccounts.valueList()
				+ "' default='"
				+ IncludeAccounts.DEFAULT.getName()
					.toUpperCase() + "' />");

		// The description refers to the open-balance date, matching the ReportOpenBalanceAsOf
		// element name that exec passes to ReportAsOfFilter.
		retVal
			.append("<input name=reportasof                 desc='The report will return open balance information up to the reportopenbalanceasof date.' values='"
				+ ReportAsOf.valueList()
				+ "' default='"
				+ ReportAsOf.DEFAULT.getName().toUpperCase() + "' /> ");

		retVal
			.append("<input name=reportbasis                desc='If reportbasis is Cash, the report bases income and expenses on the dates when money changed hands; Accrual, the report bases income on the dates when customers were invoiced and bases expenses on the dates when bills were entered; None, the report uses the default ReportBasis, which is either the QuickBooks Preference setting or the QuickBooks default for a given type of report. In a report response, the SDK returns None for reports that do not support ReportBasis. (The 1099 report, for example, has its own basis for generation.)' values='"
				+ ReportBasis.valueList()
				+ "' default='"
				+ ReportBasis.DEFAULT
					.getName()
					.toUpperCase() + "' /> ");

		// Outputs are declared only after every input, just before the closing tag.
		retVal
			.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />");

		retVal
			.append("<output name=column_value#             desc='The data in this cell of the report.' />");

		retVal
			.append("</rsb:info>");

		return retVal.toString();
	}

	@Override
	protected void getRawXmlCore(StringBuffer xmlStr)
	{
		// The report type is a fixed literal here, so every request from this class asks for
		// CustomTxnDetail whatever the inputs are.
		xmlStr.append("<CustomDetailReportType >CustomTxnDetail</CustomDetailReportType>");
	}

	@Override
	protected String getReportName()
	{
		// Returned to the Report base as the query name; the other report classes return
		// CustomSummaryReportQuery and GeneralDetailReportQuery.
		return "CustomDetailReportQuery";
	}

	/**
	 * Rejects the inputs when summarizeRows is null or holds SummarizeBy.NONE; the null test comes
	 * first, so getValue is never called on null.
	 */
	@Override
	protected void fireCompleteInputs() throws QbException
	{
		// SummarizeRowsBy. This value is mandatory and must NOT be NONE.
		if (summarizeRows == null || summarizeRows.getValue() == SummarizeBy.NONE)
		{
			// Both cases, a null field and a NONE value, end here with the same message.
			throw new QbException(
				"For CustomDetailReport, a value other than 'NONE' must be specified for 'summarizeRowsBy'. ");
		}
	}
}
