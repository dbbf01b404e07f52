/*
 * Runs the time report operation in the same way as the payroll summary one, but uses
 * TimeReportType as the report-type enum and publishes a much longer output description. exec
 * resets reportType, replaces it with the parsed reporttype input when one is given, and then
 * calls the inherited sendRequest. getRawXmlCore hands the XML body to the chosen TimeReportType,
 * and getReportName returns TimeReportQuery. Unlike the payroll operation, info omits the account,
 * modified-date, detail-level and posting-status inputs.
 */
package belvomex.qbops;

import TalraVik.ReportCalendar;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.ItemType;
import TalraVik.ListType;
import TalraVik.EntityType;
import TalraVik.ReturnOption;
import TalraVik.SummarizeColumnsBy;
import TalraVik.SummarizeBy;
import TalraVik.TimeReportType;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class ReportTime extends Report implements RSBOperation
{
    /**
     * Instance state written by exec and read by getRawXmlCore. Its initial value only matters if
     * getRawXmlCore is reached before any exec call.
     */
    private TimeReportType reportType = TimeReportType.ALL;
    
    /**
     * Only reporttype is read here; none of the other inputs published by info() is read in this
     * method.
     */
    public void exec(RSBContext ctx) throws RSBException 
    {
        // A missing or blank input is accepted despite req='true' in info(), and the request goes
        // out with the default reportType.
        String rs = ctx.getInput("reporttype");
        // Resetting first means a blank input on a reused instance yields ALL instead of the
        // previous call's type.
        reportType = TimeReportType.ALL;
        // Only a non-blank value reaches fromName, and this method does no further check of the
        // value it parses.
        if (!CommonUtils.isBlank(rs))
            reportType = TimeReportType.fromName(rs);
        
        // Runs after reportType is final on both paths, whether the default was kept or the input
        // was parsed.
        sendRequest(ctx);
    }

    /**
     * Returns the descriptor as one string. Each append adds one element, and the append order is
     * the order in which inputs and outputs appear in the descriptor.
     */
    public String info() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info desc='Generates reports includes summary and detail reports related by time.'>");
        sb.append(QBBase.namespaceHeader);
        sb.append(QBBase.connectionInputs);
        // The advertised default is taken from TimeReportType.ALL, the same constant exec falls
        // back to for a blank input. The value list comes from TimeReportType, not ReportType.
        sb.append("<input name=reporttype                 desc='The type of the report.'  values='"+ TimeReportType.valueList() + "' default='"+TimeReportType.ALL.defaultValue().toUpperCase()+"' req='true'/>");
        sb.append("<input name=reportperiod               desc='Report date range in the format (fromdate:todate), and either value may be omitted for an open ended range (e.g. 2009-12-25:). Supported date format: yyyy-MM-dd.' />");
        sb.append("<input name=reportdaterangemacro       desc='Use a predefined date range.' values='"+ DateMacro.valueList() + "' default='"+DateMacro.ALL.defaultValue().toUpperCase()+"' />");
        // The entity, item and class filters each pair a list-type input with a free-text input.
        // The list-type input draws its values from ListType and defaults to LIST_ID; the
        // free-text input holds comma-separated elements.
        sb.append("<input name=entitytype                 desc='Allows the user to query for a specified name type.'  values='"+ EntityType.valueList() + "' default='"+EntityType.ALL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=entitylisttype             desc='Allows the user to query for specific list elements.'  values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=entitylists                desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.' />");
        sb.append("<input name=itemtype                   desc='Allows the user to query for a specified item type.'  values='"+ ItemType.valueList() + "' default='"+ItemType.ALL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=itemlisttype               desc='Allows the user to query for specific list elements.'  values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=itemlists                  desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
        sb.append("<input name=classlisttype              desc='Allows the user to query for a specified class.'  values='"+ ListType.valueList() + "' default='"+ListType.LIST_ID.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=classlists                 desc='The list elements to report on. For LISTIDLIST and FULLNAMELIST, use a comma-separated list.'/>");
        // The value list is drawn from SummarizeBy and the default from SummarizeColumnsBy.NONE,
        // so the two can drift apart if either enum changes.
        sb.append("<input name=summarizecolumnsby         desc='SummarizeColumnsBy determines which data the report calculates and how the columns will be labeled across the top of the report. For example, if you set the value to TwoWeek, the report&apos;s column labels might be Feb 10-23, 02, Feb 24-Mar9, 02, and so on.'  values='"+ SummarizeBy.valueList() + "' default='"+SummarizeColumnsBy.NONE.defaultValue().toUpperCase()+"' />");
        // Uses a literal TRUE/FALSE value list with FALSE as default, rather than an enum.
        sb.append("<input name=includesubcolumns          desc='Determines whether to include any subcolumn information.' values='TRUE,FALSE' default='FALSE'/>");
        sb.append("<input name=reportcalendar             desc='Specifies the type of year that will be used for this report.' values='"+ ReportCalendar.valueList() + "' default='"+ReportCalendar.FISCAL.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=returnrows                 desc='Specifies whether you want the report to include only rows with active information, only rows with nonzero values, or all rows regardless of their content or active status.' values='"+ ReturnOption.valueList() + "' default='"+ReturnOption.ACTIVE.defaultValue().toUpperCase()+"' />");
        sb.append("<input name=returncolumns              desc='Specifies whether you want the report to include only columns with active information, only columns with nonzero values, or all columns regardless of their content or active status.' values='"+ ReturnOption.valueList() + "' default='"+ReturnOption.ACTIVE.defaultValue().toUpperCase()+"' />");
                                                         
        // Report-level outputs: the title, subtitle and basis, followed by counts of rows, columns
        // and column-title rows.
        sb.append("<output name=reporttitle               desc='The main title for this report.' />");
        sb.append("<output name=reportsubtitle            desc='No UI field map data found for this element' />");
        sb.append("<output name=reportbasis               desc='The reportbasis can be: cash, the report bases income and expenses on the dates when money changed hands; accrual, the report bases income on the dates when customers were invoiced and bases expenses on the dates when bills were entered; none, the report uses the default ReportBasis, which is either the QuickBooks Preference setting or the QuickBooks default for a given type of report. In a report response, the SDK returns rbNone for reports that do not support ReportBasis. (The 1099 report, for example, has its own basis for generation.).' />");
        sb.append("<output name=numrows                   desc='The number of rows in the report.' />");
        sb.append("<output name=numcolumns                desc='The number of columns in the report.' /> />");
        sb.append("<output name=numcoltitlerows           desc='The number of rows to allocate for column titles.' />");
        
        // Per-column metadata; the # in each name stands for the column position, as the
        // descriptions say.
        sb.append("<output name=column_coltype#           desc='The type of data that the #(th) column contains. ' />");
        sb.append("<output name=column_datatype#          desc='The #(th) column&apos;s data type: IDTYPE, STRTYPE, and so on. ' />");
        // Each row kind (title, text, data, subtotal, total) gets its own name prefix, a rownumber
        // counted from 1 at the top, and numbered value# cells.
        sb.append("<output name=titlerow_value#           desc='The data in the cell of the report. ' />");
        sb.append("<output name=titlerow_rownumber        desc='The row number. Rows are numbered from top to bottom, starting with 1. ' />");
        
        sb.append("<output name=textrow_rownumber         desc='The row number. Rows are numbered from top to bottom, starting with 1.' />");
        sb.append("<output name=textrow_value#            desc='The data in the cell of the report.' />");
        
        sb.append("<output name=datarow_rowNumber         desc='The row number. Rows are numbered from top to bottom, starting with 1.' />");
        // Data rows, unlike title and text rows, also carry a rowtype and a rowdatavalue.
        sb.append("<output name=datarow_rowtype           desc='The type of data that this row contains.' />");
        sb.append("<output name=datarow_rowdatavalue      desc='The data in the row of the report.'  />");
        sb.append("<output name=datarow_value#            desc='The data in the cell of the report' />");

        // Subtotal rows repeat the four data-row fields under their own prefix, and total rows
        // below do the same.
        sb.append("<output name=subtotalrow_rownumber     desc='The row number. Rows are numbered from top to bottom, starting with 1.' />");
        sb.append("<output name=subtotalrow_rowtype       desc='The type of data that this row contains.' />");
        sb.append("<output name=subtotalrow_rowdatavalue  desc='The data in the row of the report.' />");
        sb.append("<output name=subtotalrow_value#        desc='The value in this cell of the report.' />");
        
        sb.append("<output name=totalrow_rownumber        desc='The row number. Rows are numbered from top to bottom, starting with 1.' />");
        sb.append("<output name=totalrow_rowtype          desc='The type of data that this row contains.' />");
        sb.append("<output name=totalrow_rowdatavalue     desc='The data in this row of the report.' />");
        sb.append("<output name=totalrow_value#           desc='The data in this cell of the report.' />");
        
        
        // Must be appended last so that every element added above sits inside rsb:info.
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     * Unlike the payroll report, the body comes from a TimeReportType, so the report types
     * accepted here are a different set from that operation's.
     */
    @Override
    protected void getRawXmlCore(StringBuffer sb) 
    {
        reportType.appendRawXml(sb);
    }

    /**
     * A fixed query name; it does not depend on reportType, which only shapes the XML body.
     */
    @Override
    protected String getReportName() 
    {
        return "TimeReportQuery";
    }
}
