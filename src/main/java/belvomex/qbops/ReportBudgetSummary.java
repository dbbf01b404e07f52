/*
 * Runs a QuickBooks budget summary report through the shared Report flow. exec parses five budget
 * inputs into fields and then calls sendRequest. getRawXmlCore writes the report type, fiscal year
 * and criterion after the opening BudgetSummaryReportQueryRq tag. The getRawXml override inserts
 * the column and row summaries just before the closing tag.
 */
package belvomex.qbops;

import TalraVik.BudgetReportType;
import TalraVik.BudgetCriterion;
import TalraVik.SummarizeBudgetRowsBy;
import TalraVik.SummarizeBudgetColumnsBy;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;
import belvomex.quickbooks.RSBUtils;

public class ReportBudgetSummary extends Report implements RSBOperation
{
	/**
	 * Only budgetReportType is reset by exec; the other fields keep a value parsed by an earlier
	 * call when the matching input is empty.
	 */
	private BudgetReportType budgetReportType = BudgetReportType.DEFAULT;
	/**
	 * When fiscalyear is empty on the first call this stays 0 and is sent as a FiscalYear of 0.
	 */
	private int fiscalYear = 0;
	private BudgetCriterion budgetCriterion = BudgetCriterion.DEFAULT;
	private SummarizeBudgetColumnsBy budgetColumnSummary = SummarizeBudgetColumnsBy.DEFAULT;
	private SummarizeBudgetRowsBy budgetRowSummary = SummarizeBudgetRowsBy.DEFAULT;

	public void exec(RSBContext context) throws RSBException
	{
		String reportType = context.getInput("reporttype");
		budgetReportType = BudgetReportType.DEFAULT;
		if (!CommonUtils.isEmpty(reportType))
			budgetReportType = BudgetReportType.parse(reportType);

		String fyear = context.getInput("fiscalyear");
		if (!CommonUtils.isEmpty(fyear))
			fiscalYear = RSBUtils.getAsInt(fyear);

		String bcriterion = context.getInput("budgetcriterion");
		if (!CommonUtils.isEmpty(bcriterion))
			budgetCriterion = BudgetCriterion.parse(bcriterion);

		String scby = context.getInput("summarizebudgetcolumnsby");
		if (!CommonUtils.isEmpty(scby))
			budgetColumnSummary = SummarizeBudgetColumnsBy.parse(scby);

		String srby = context.getInput("summarizebudgetrowsby");
		if (!CommonUtils.isEmpty(srby))
			budgetRowSummary = SummarizeBudgetRowsBy.parse(srby);

		sendRequest(context);
	}

	public String info()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info desc='Generates budget reports.'>");
		buf.append(QBBase.namespaceHeader);
		buf.append(QBBase.connectionInputs);

		// Inputs shared with Report, such as reportperiod and classlists, are not listed but are
		// still read by processInputs.
		buf.append("<input name=reporttype                 desc='The type of the report.'  values='" + BudgetReportType.getValueList() + "' default='" + BudgetReportType.DEFAULT.getName().toUpperCase() +"' req=true />");
		buf.append("<input name=fiscalyear                 desc='Specify the fiscal year of the budget to be queried.(Int)'  req=true />");
		buf.append("<input name=budgetcriterion            desc='What this budget covers.' values='" + BudgetCriterion.getValueList() + "' default='" + BudgetCriterion.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=summarizebudgetcolumnsby   desc='Summarizebudgetcolumnsby determines which data the report calculates and how the columns will be labeled across the top of the report.' values='" + SummarizeBudgetColumnsBy.getValueList() + "' default='" + SummarizeBudgetColumnsBy.DEFAULT.getName().toUpperCase() + "' />");
		buf.append("<input name=summarizebudgetrowsby      desc='How you want rows to be labeled in the report. For example, if you set the value to Account, the row labels of the report might be Checking, Savings, and so on.'  values='" + SummarizeBudgetRowsBy.getValueList() + "'  default='" + SummarizeBudgetRowsBy.DEFAULT.getName().toUpperCase() + "' />");

		buf.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />");
		buf.append("<output name=column_value#             desc='The data in this cell of the report.' />");

		buf.append("</rsb:info>");

		return buf.toString();
	}

	/**
	 * The first three elements are always written in this fixed order, ahead of the shared filters. Any
	 * input left empty is sent with its DEFAULT value.
	 */
	@Override
	protected void getRawXmlCore(StringBuffer buffer)
	{
		budgetReportType.writeXml(buffer);
		buffer.append("<FiscalYear >" + fiscalYear + "</FiscalYear>");
		budgetCriterion.writeXml(buffer);
	}

	/**
	 * The two summaries close the request, after the report period and class filter.
	 */
	@Override
	protected String getRawXml(String qbxmlVersion)
	{
		// Built in a separate buffer so both summaries land after everything the base class
		// writes, including any SummarizeColumnsBy from the shared summarizecolumnsby input.
		StringBuffer summaries = new StringBuffer();
		budgetColumnSummary.writeXml(summaries);
		budgetRowSummary.writeXml(summaries);
		String end = "</" + getReportName() + "Rq>";
		// String.replace swaps every occurrence of the closing request tag; the base class appends
		// it once, so the result is the summaries, then that tag, then the closing QBXMLMsgsRq and
		// QBXML tags.
		return super.getRawXml(qbxmlVersion).replace(end, summaries + end);
	}

	@Override
	protected String getReportName()
	{
		// Names the BudgetSummaryReportQueryRq request and the BudgetSummaryReportQueryRs reply
		// path.
		return "BudgetSummaryReportQuery";
	}
}
