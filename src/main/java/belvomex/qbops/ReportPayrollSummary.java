/*
 * Runs the payroll summary report operation. exec reads the reporttype input into the reportType
 * field and then calls the inherited sendRequest. info returns the XML descriptor that lists the
 * operation's inputs and outputs. The two overrides supply the report-specific pieces:
 * getReportName gives a fixed query name, and getRawXmlCore gives the element written by the
 * chosen report type. reportType is per-instance state shared by exec and getRawXmlCore, so it
 * holds whatever the most recent exec call chose.
 */
package belvomex.qbops;

import TalraVik.AccountType;
import TalraVik.ReportCalendar;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.DetailLevel;
import TalraVik.ItemType;
import TalraVik.ListType;
import TalraVik.EntityType;
import TalraVik.PostingStatus;
import TalraVik.ReportType;
import TalraVik.ReturnOption;
import TalraVik.SummarizeColumnsBy;
import TalraVik.SummarizeBy;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class ReportPayrollSummary extends Report implements RSBOperation 
{
    /**
     * Starts as ALL and is overwritten on every exec call. getRawXmlCore reads it, so once exec
     * has run, this initial value no longer matters.
     */
    private ReportType reportType = ReportType.ALL;
    
    /**
     * Reads only the reporttype input itself; no other input listed in info() is read in this
     * method. The field is assigned on every path before sendRequest is called.
     */
    public void exec(RSBContext ctx) throws RSBException 
    {
        // A missing or blank reporttype gives the default, even though info() lists the input as
        // required.
        String rs = ctx.getInput("reporttype");
        // The reset comes before the blank check so that a reporttype from an earlier exec on the
        // same instance does not carry into a later call that leaves the input blank.
        reportType = ReportType.ALL;
        if (!CommonUtils.isBlank(rs))
            reportType = ReportType.fromName(rs);
                
       // Called last, once reportType is settled on both the blank and non-blank paths.
       sendRequest(ctx);    
    }

    /**
     * Builds the descriptor by appending fixed strings in order. For enum-backed inputs, the
     * allowed values come from the enum's valueList() and the default is one chosen constant's
     * defaultValue() in upper case, so renaming an enum constant changes the published text.
     */
    public String info() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info desc='Generates the QuickBooks payroll summary reports.'>");
        sb.append(QBBase.namespaceHeader);
        sb.append(QBBase.connectionInputs);
        // The published default is taken from ReportType.ALL, the same constant exec falls back to
        // when the input is blank.
        sb.append("<input name=reporttype                 desc='The type of the report.'  values='"+ ReportType.valueList() + "' default='"+ReportType.ALL.defaultValue().toUpperCase()+"' req='true'/>");
        sb.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");
        sb.append("<input name=reportdaterangemacro       desc='Use a predefined date range.' values='"+ DateMacro.valueList() + "' default='"+DateMacro.ALL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=accounttype                desc='Allows the user to query for a specified account type.'  values='"+ AccountType.valueList() + "' default='"+AccountType.ALL.defaultValue().toUpperCase()+"' />");
        // The account, entity, item and class list-type inputs all share ListType's value list and
        // all default to LIST_ID. Each matching lists input carries the elements themselves as a
        // comma-separated string.
        sb.append("<input name=accountlisttype            desc='Allows the user to query for specific list elements.'   values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"'/>");
        sb.append("<input name=accountlists               desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
        sb.append("<input name=entitytype                 desc='Allows the user to query for a specified name type.'  values='"+ EntityType.valueList() + "' default='"+EntityType.ALL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=entitylisttype             desc='Allows the user to query for specific list elements.'  values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=entitylists                desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.' />");
        sb.append("<input name=itemtype                   desc='Allows the user to query for a specified item type.'  values='"+ ItemType.valueList() + "' default='"+ItemType.ALL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=itemlisttype               desc='Allows the user to query for specific list elements.'  values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=itemlists                  desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
        sb.append("<input name=classlisttype              desc='Allows the user to query for a specified class.'  values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=classlists                 desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
        sb.append("<input name=modifieddaterange          desc='Modified date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");
        sb.append("<input name=modifieddaterangemacro     desc='Use a predefined modified date range.' values='"+ DateMacro.valueList() + "' default='"+DateMacro.ALL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=detaillevel                desc='The level of detail to include in the report.'  values='"+ DetailLevel.valueList() + "' default='"+DetailLevel.ALL.defaultValue().toUpperCase()+"'/>");
        // The allowed values come from SummarizeBy, while the default comes from
        // SummarizeColumnsBy.NONE. Changing either enum does not update the other.
        sb.append("<input name=summarizecolumnsby         desc='SummarizeColumnsBy determines which data the report calculates and how the columns will be labeled across the top of the report. For example, if you set the value to TwoWeek, the report&apos;s column labels might be Feb 10-23, 02, Feb 24-Mar9, 02, and so on.'  values='"+ SummarizeBy.valueList() + "' default='"+SummarizeColumnsBy.NONE.defaultValue().toUpperCase()+"' />");
        // Uses a plain literal value list rather than an enum, with the literal FALSE as its
        // default.
        sb.append("<input name=includesubcolumns          desc='Determines whether to include any subcolumn information.' values='TRUE,FALSE' default='FALSE'/>");
        sb.append("<input name=reportcalendar             desc='Specifies the type of year that will be used for this report.' values='"+ ReportCalendar.valueList() + "' default='"+ReportCalendar.FISCAL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=returnrows                 desc='Specifies whether you want the report to include only rows with active information, only rows with nonzero values, or all rows regardless of their content or active status.' values='"+ ReturnOption.valueList() + "' default='"+ReturnOption.ACTIVE.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=returncolumns              desc='Specifies whether you want the report to include only columns with active information, only columns with nonzero values, or all columns regardless of their content or active status.' values='"+ ReturnOption.valueList() + "' default='"+ReturnOption.ACTIVE.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=postingstatus              desc='Allows you to query for posting reports, non-posting reports, or reports that are either one.'  values='"+ PostingStatus.valueList() + "' default='"+PostingStatus.ALL.defaultValue().toUpperCase()+"'/>");
        
        // Only two outputs are published here: a rowtype per row, and a numbered column_value#
        // family with one name per cell.
        sb.append("<output name=rowtype                   desc='The type of row being output. For example, TitleRow, TextRow, DataRow, SubtotalRow, or TotalRow.' />");
        sb.append("<output name=column_value#             desc='The data in this cell of the report.' />");
        
        // The closing tag must be appended last so that every input and output element sits inside
        // rsb:info.
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     * Hands the whole XML body to the selected report type, so this override's output varies with
     * reporttype and nothing else.
     */
    @Override
    protected void getRawXmlCore(StringBuffer sb) 
    {
        reportType.appendRawXml(sb);
    }

    /**
     * A fixed query name that does not depend on reportType; ReportTime fills the same slot with
     * TimeReportQuery.
     */
    @Override
    protected String getReportName() 
    {
        return "PayrollSummaryReportQuery";
    }
}
