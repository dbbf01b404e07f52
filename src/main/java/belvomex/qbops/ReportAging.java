/*
 * Runs a QuickBooks aging report through the shared Report flow. exec resets the aging type, takes
 * it from the reporttype input when that is non-empty, and creates a fresh asOfFilter before
 * calling sendRequest so that processInputs can apply reportasof to it. getRawXmlCore writes the
 * aging type as the first element of the AgingReportQueryRq request, ahead of the shared filters.
 * info describes the accepted inputs and the outputs to callers.
 */
package belvomex.qbops;

import TalraVik.ReportAsOfFilter;
import TalraVik.ListType;
import TalraVik.AccountType;
import TalraVik.DetailLevel;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.TransactionType;
import TalraVik.PostingStatus;
import TalraVik.IncludeColumn;
import TalraVik.ItemType;
import TalraVik.ReportAsOf;
import TalraVik.AgingReportType;
import TalraVik.EntityType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class ReportAging extends Report implements RSBOperation
{
	private AgingReportType agingType = AgingReportType.DEFAULT;
	private ReportAsOfFilter agingAsOf = new ReportAsOfFilter(ReportAsOf.DEFAULT, "ReportAgingAsOf");

	public void exec(RSBContext context) throws RSBException
	{
		String reportType = context.getInput("reporttype");
		// Reset at the start of each exec, so a value parsed in an earlier call never carries over
		// when reporttype is empty.
		agingType = AgingReportType.DEFAULT;
		if (!CommonUtils.isEmpty(reportType))
			agingType = AgingReportType.parse(reportType);

		// Created before sendRequest because processInputs sets reportasof only on an existing
		// asOfFilter. getRawXml writes any non-null asOfFilter, so even with reportasof empty the
		// element is sent holding ReportAsOf.DEFAULT. A new instance each call keeps an earlier
		// reportasof from being reused.
		asOfFilter = new ReportAsOfFilter(ReportAsOf.DEFAULT, "ReportAgingAsOf");

		sendRequest(context);
	}

	public String info()
	{
		// Value lists and defaults come from the enum types, so they follow any change there.
		// Inputs not listed here, such as summarizerowsby or reportbasis, are still read by
		// processInputs when supplied.
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info desc='Generates QuickBooks aging reports.'>");
		buf.append(QBBase.namespaceHeader);
		buf.append(QBBase.connectionInputs);

		buf.append("<input name=reporttype                 desc='The type of the report.'  values='" + AgingReportType.getValueList() + "' default='" + AgingReportType.DEFAULT.getName().toUpperCase() + "' req='true'/>");
		buf.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");
		buf.append("<input name=reportdaterangemacro       desc='Use a predefined date range.' values='" + DateMacro.getValueList() + "' default='" + DateMacro.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=accounttype                desc='Allows the user to query for a specified account type.'  values='" + AccountType.getValueList() + "' default='" + AccountType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=accountlisttype            desc='Allows the user to query for specific list elements.'   values='" + ListType.getValueList() + "' default='" + ListType.DEFAULT.getName().toUpperCase() + "'/>");
		buf.append("<input name=accountlists               desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
		buf.append("<input name=entitytype                 desc='Allows the user to query for a specified name type.'  values='" + EntityType.getValueList() + "' default='" + EntityType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=entitylisttype             desc='Allows the user to query for specific list elements.'  values='" + ListType.getValueList() + "' default='" + ListType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=entitylists                desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.' />");
		buf.append("<input name=itemtype                   desc='Allows the user to query for a specified item type.'  values='" + ItemType.getValueList() + "' default='" + ItemType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=itemlisttype               desc='Allows the user to query for specific list elements.'  values='" + ListType.getValueList() + "' default='" + ListType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=itemlists                  desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
		buf.append("<input name=classlisttype              desc='Allows the user to query for a specified class.'  values='" + ListType.getValueList() + "' default='" + ListType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=classlists                 desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
		// The trailing # marks a numbered input, which processInputs reads as transactiontypes#1,
		// transactiontypes#2 and so on; includecolumn# works the same way.
		buf.append("<input name=transactiontypes#          desc='A list of the transaction types you want the report to cover.'  values='" + TransactionType.getValueList() + "' default='" + TransactionType.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=modifieddaterange          desc='Modified date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");
		buf.append("<input name=modifieddaterangemacro     desc='Use a predefined modified date range.' values='" + DateMacro.getValueList() + "' default='" + DateMacro.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=detaillevel                desc='The level of detail to include in the report.'  values='" + DetailLevel.getValueList() + "' default='" + DetailLevel.DEFAULT.getName().toUpperCase() + "'/>");
		buf.append("<input name=postingstatus              desc='Allows you to query for posting reports, non-posting reports, or reports that are either one.'  values='" + PostingStatus.getValueList() + "' default='" + PostingStatus.DEFAULT.getName().toUpperCase() + "'/>");
		buf.append("<input name=includecolumn#             desc='A list of enum values showing which columns you want the report to return.' values='" + IncludeColumn.getValueList() + "' default='" + IncludeColumn.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=reportasof                 desc='The report will return open balance information up to the reportopenbalanceasof date.' values='" + ReportAsOf.getValueList() + "' default='" + ReportAsOf.DEFAULT.getName().toUpperCase() + "' /> ");

		// rowtype holds the element name of each ReportData child, or TitleData for title items;
		// column_value# is indexed from 0 by column position.
		buf.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />");
		buf.append("<output name=column_value#             desc='The data in this cell of the report.' />");

		buf.append("</rsb:info>");

		return buf.toString();
	}

	@Override
	protected void getRawXmlCore(StringBuffer buffer)
	{
		// getRawXml calls this right after the opening request tag, so the aging type always
		// precedes the filters; with reporttype empty it is AgingReportType.DEFAULT.
		agingType.writeXml(buffer);
	}

	@Override
	protected String getReportName()
	{
		// Names the AgingReportQueryRq request and the AgingReportQueryRs reply path built by
		// getBaseXPath.
		return "AgingReportQuery";
	}
}
