/*
 * Builds a general detail report request whose report type is chosen by the caller. exec reads the
 * reporttype input into the reportType field, resets the inherited asOfFilter to a fresh
 * open-balance filter and then calls the inherited sendRequest. getRawXmlCore lets the chosen
 * GeneralDetailReportType write its own XML, and getReportName supplies the query name. Unlike the
 * two custom report classes, this class adds no fireCompleteInputs check; info only returns the
 * descriptor of inputs and outputs.
 */
package belvomex.qbops;

import TalraVik.ReportAsOfFilter;
import TalraVik.ListType;
import TalraVik.AccountType;
import TalraVik.DetailLevel;
import TalraVik.ReportBasis;
import TalraVik.IncludeAccounts;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.SummarizeBy;
import TalraVik.TransactionType;
import TalraVik.PostingStatus;
import TalraVik.IncludeColumn;
import TalraVik.GeneralDetailReportType;
import TalraVik.ItemType;
import TalraVik.ReportAsOf;
import TalraVik.SummarizeRowsBy;
import TalraVik.EntityType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * reportType is written by exec and read by getRawXmlCore, so the type written depends on the most
 * recent exec call on this instance.
 */
public class ReportGeneralDetail extends Report implements RSBOperation
{
	/**
	 * Starts at DEFAULT, so getRawXmlCore has a type to write even before exec sets one; exec
	 * assigns it again on every call.
	 */
	private GeneralDetailReportType reportType = GeneralDetailReportType.DEFAULT;

	/**
	 * Returns a descriptor built from static values only; it neither reads nor sets reportType.
	 */
	public String info()
	{
		StringBuffer retVal = new StringBuffer();

		retVal
			.append("<rsb:info desc='Generates any of the supported QuickBooks detail reports'>");

		retVal.append(QBBase.namespaceHeader);

		retVal.append(QBBase.connectionInputs);

		// reporttype is the only input marked required in this descriptor, and it is the one input
		// exec reads directly.
		retVal
			.append("<input name=reporttype                 desc='The type of the report.'  values='"
				+ GeneralDetailReportType.valueList()
				+ "' default='"
				+ GeneralDetailReportType.DEFAULT
					.getName()
					.toUpperCase() + "' req='true'/>");

		retVal
			.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");

		// Each enumerated input lists the enum's valueList and advertises the DEFAULT name
		// upper-cased.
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
			.append("<input name=postingstatus              desc='Allows you to query for posting reports, non-posting reports, or reports that are either one.'  values='"
				+ PostingStatus.valueList()
				+ "' default='"
				+ PostingStatus.DEFAULT
					.getName()
					.toUpperCase() + "'/>");

		// Advertises SummarizeBy.NONE as the default without req, and no check in this class
		// rejects NONE, in contrast to the custom detail report.
		retVal
			.append("<input name=summarizerowsby            desc='Summarizerowsby (along with includecolumnlist, in most cases) determines what data is calculated for this report and controls how the rows are organized and labeled. For example, if you set the value to Account, the report&apos;s row labels might be \"Checking,\" \"Savings,\" and so on.' values='"
				+ SummarizeRowsBy.valueList()
				+ "' default='"
				+ SummarizeBy.NONE.getName()
					.toUpperCase() + "'  />");

		// Not marked required here, while the custom detail descriptor marks includecolumn#
		// req=true.
		retVal
			.append("<input name=includecolumn#             desc='A list of enum values showing which columns you want the report to return.' values='"
				+ IncludeColumn.valueList()
				+ "' default='"
				+ IncludeColumn.DEFAULT.getName()
					.toUpperCase() + "' />");

		retVal
			.append("<input name=includeaccounts            desc='Indicates whether this report should include all accounts or just those that are currently in use.' values='"
				+ IncludeAccounts.valueList()
				+ "' default='"
				+ IncludeAccounts.DEFAULT.getName()
					.toUpperCase() + "' />");

		// The open-balance wording matches the ReportOpenBalanceAsOf element name that exec gives
		// the filter.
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

		retVal
			.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />");

		retVal
			.append("<output name=column_value#             desc='The data in this cell of the report.' />");

		retVal
			.append("</rsb:info>");

		return retVal.toString();
	}

	/**
	 * Both fields are assigned before sendRequest, so anything sendRequest reads from them
	 * reflects this call's inputs rather than an earlier call's.
	 */
	public void exec(RSBContext context) throws RSBException
	{
		// The raw string from the context; the check below handles it being null or empty when no
		// reporttype is given.
		String reportTypeInput = context.getInput("reporttype");
		// Null or empty input gives the default. Only a non-empty name is passed to fromName.
		reportType = GeneralDetailReportType.DEFAULT;
		// Because reportType was reset just above, a blank input after an earlier call that picked
		// another type still yields DEFAULT.
		if (!CommonUtils.isNullOrEmpty(reportTypeInput))
		{
			// Conversion of the name is left entirely to fromName; no case folding or trimming
			// happens here.
			reportType = GeneralDetailReportType.fromName(reportTypeInput);
		}
		// Same fresh filter as the custom detail report: ReportAsOf.DEFAULT under
		// ReportOpenBalanceAsOf, replacing any earlier filter.
		asOfFilter = new ReportAsOfFilter(ReportAsOf.DEFAULT, "ReportOpenBalanceAsOf");
		sendRequest(context);
	}

	@Override
	protected void getRawXmlCore(StringBuffer xmlStr)
	{
		// Unlike the custom classes, which append a fixed literal, the element text comes from the
		// selected enum constant, so it changes with the reporttype input.
		reportType.appendXml(xmlStr);
	}

	@Override
	protected String getReportName()
	{
		// Fixed query name; only the type element inside varies between requests.
		return "GeneralDetailReportQuery";
	}
}
