/*
 * Builds a qbXML report request from the operation inputs, sends it over a QuickBooks connection
 * and turns the reply into pushed output items. sendRequest drives the flow: processInputs fills
 * the filter fields, getRawXml assembles the request with subclass elements from getRawXmlCore,
 * and the reply is loaded into responseDoc. parseTitleSection then fills titleColumns from the
 * ColDesc elements, outputTitle pushes one item per title row, and outputRow pushes one item per
 * ReportData child. Subclasses supply the report name, which sets both the request element and the
 * reply path. They may also set asOfFilter before sendRequest so that a reportasof input can take
 * effect.
 */
package belvomex.qbops;

import TalraVik.ReportAsOfFilter;
import TalraVik.ReturnOption;
import TalraVik.ListType;
import TalraVik.AccountType;
import TalraVik.ClassFilter;
import TalraVik.ReportCalendar;
import TalraVik.DetailLevel;
import TalraVik.ReportBasis;
import TalraVik.ReturnElement;
import TalraVik.TransactionTypeFilter;
import TalraVik.ItemFilter;
import TalraVik.IncludeAccounts;
import TalraVik.DateMacroFilter;
import TalraVik.SummarizeColumnsBy;
import TalraVik.QbXmlDocument;
import quickbookscore.XmlNavigator;
import TalraVik.DateRangeFilter;
import TalraVik.CommonUtils;
import TalraVik.DateMacro;
import TalraVik.EntityFilter;
import TalraVik.QbException;
import TalraVik.TransactionType;
import TalraVik.AccountFilter;
import TalraVik.PostingStatus;
import TalraVik.IncludeColumn;
import TalraVik.TitleColumn;
import TalraVik.ItemType;
import TalraVik.ReportAsOf;
import TalraVik.SummarizeRowsBy;
import TalraVik.EntityType;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

/**
 * Base class for operations that build a QuickBooks report query from the
 * operation inputs, send it and output the title and data rows of the report.
 */
public abstract class Report extends QBBase {

	/**
	 * Each filter field stays null until processInputs finds a non-empty matching input, and
	 * getRawXml writes only the non-null ones.
	 */
	private DateMacroFilter dateMacroFilter = null;
	private DateRangeFilter periodFilter = null;
	private AccountFilter accountFilter = null;
	private EntityFilter entityFilter = null;
	private ItemFilter itemFilter = null;
	private ClassFilter classFilter = null;
	private TransactionTypeFilter transactionTypeFilter = null;
	private DateRangeFilter modifiedDateFilter = null;
	private DateMacroFilter modifiedDateMacroFilter = null;
	private DetailLevel detailLevel = null;
	private PostingStatus postingStatus = null;
	private IncludeAccounts includeAccounts = null;
	private ReportBasis reportBasis = null;
	/**
	 * Holds the parsed reply; set in sendRequest and read by every parsing helper below through
	 * setXPath.
	 */
	private XmlNavigator responseDoc = null;
	private boolean includeSubcolumns = false;
	private ReportCalendar reportCalendar = null;
	private ReturnElement returnColumns = null;
	private ReturnElement returnRows = null;
	/**
	 * Holds one TitleColumn per ColDesc element of the reply; its size also sets how many
	 * column_value slots outputRow blanks for each row.
	 */
	private Vector titleColumns = null;
	private Vector titleRowTypes = null;
	private Vector sectionList = null;

	/**
	 * These are package-private so subclasses can set them; processInputs applies reportasof only
	 * when a subclass has already created asOfFilter.
	 */
	ReportAsOfFilter asOfFilter = null;
	SummarizeColumnsBy summarizeColumns = null;
	SummarizeRowsBy summarizeRows = null;
	/**
	 * Starts empty and only grows; processInputs appends each new parsed column in input order.
	 */
	Vector includeColumns = new Vector();

	/**
	 * Passed to replaceAll in xmlDecode, so it is read as a regular expression and each match
	 * becomes a question mark.
	 */
	private static String unreadableChars = "\u00A1\u00A4 ";


	protected String getRawXml(String qbxmlVersion)
	{	
		// An empty qbxmlversion input gives a header version of 3.0; any other value is escaped
		// with xmlEncode, so 13.0 stays 13.0 and a quote becomes &quot;.
		StringBuffer queryBuffer = new StringBuffer();
		//setup XML document header
		queryBuffer.append("<?xml version=\"1.0\" ?>");
		//xml version

		queryBuffer.append("<?qbxml version=\"" + (CommonUtils.isEmpty(qbxmlVersion) ? "3.0" : xmlEncode(qbxmlVersion)) + "\" ?>");
		queryBuffer.append("<QBXML>");
		//request type
		queryBuffer.append("<QBXMLMsgsRq onError=\"stopOnError\">");

		// The element name is the report name plus Rq, for example AgingReportQueryRq;
		// getRawXmlCore writes the report-specific elements right after it, ahead of every shared
		// filter.
		queryBuffer.append("<" + getReportName() + "Rq>");

		getRawXmlCore(queryBuffer);
		
		// An explicit date range is used unless a date macro other than the default is set
		if(periodFilter != null && periodFilter.hasRange() && ((dateMacroFilter == null) || (dateMacroFilter.getMacro() == DateMacro.DEFAULT)))
			periodFilter.writeXml(queryBuffer);

		else if(dateMacroFilter != null)
			dateMacroFilter.writeXml(queryBuffer);

		// A filter whose input was empty is null and leaves no element; the rest follow in a fixed
		// order, so moving a block changes where its element sits in the request.
		if(accountFilter != null)
			accountFilter.writeXml(queryBuffer);

		if(entityFilter != null)
			entityFilter.writeXml(queryBuffer);

		if(itemFilter != null)
			itemFilter.writeXml(queryBuffer);

		if(classFilter != null)
			classFilter.writeXml(queryBuffer);

		if((transactionTypeFilter != null))
			transactionTypeFilter.writeXml(queryBuffer);

		// Same choice as for the report period: when modifieddaterange gives a range and
		// modifieddaterangemacro is empty or DEFAULT, the range is written, while a non-default
		// macro wins and the range is dropped. A range filter with no range falls through to the
		// macro, if there is one.
		if(modifiedDateFilter != null && modifiedDateFilter.hasRange() && ((modifiedDateMacroFilter == null) || (modifiedDateMacroFilter.getMacro() == DateMacro.DEFAULT)))
			modifiedDateFilter.writeXml(queryBuffer);
		else if(modifiedDateMacroFilter != null)
			modifiedDateMacroFilter.writeXml(queryBuffer);

		if(detailLevel != null)
			detailLevel.writeXml(queryBuffer);

		if(postingStatus != null)
			postingStatus.writeXml(queryBuffer);

		if (summarizeColumns != null)
			summarizeColumns.writeXml(queryBuffer);

		if (summarizeRows != null)
			summarizeRows.writeXml(queryBuffer);

		// Unlike the other options this is a plain flag, so the element is written only when
		// includesubcolumns parsed to true.
		if (includeSubcolumns)
			queryBuffer.append("<IncludeSubcolumns>true</IncludeSubcolumns>");

		if (reportCalendar != null)
			reportCalendar.writeXml(queryBuffer);

		if (returnRows != null)
			returnRows.writeXml(queryBuffer);

		if (returnColumns != null)
			returnColumns.writeXml(queryBuffer);

		// Each IncludeColumn is written as its own element, in the order processInputs added them.
		if(includeColumns.size() > 0)
			for(int i = 0; i < includeColumns.size(); i++)
				((IncludeColumn)includeColumns.elementAt(i)).writeXml(queryBuffer);

		if (includeAccounts != null)
			includeAccounts.writeXml(queryBuffer);

		if (asOfFilter != null)
			asOfFilter.writeXml(queryBuffer);

		if (reportBasis != null)
			reportBasis.writeXml(queryBuffer);

		// Tags close in the reverse order of opening; ReportBudgetSummary relies on this exact
		// closing request tag to splice in its summaries.
		queryBuffer.append("</" + getReportName() + "Rq>");
		queryBuffer.append("</QBXMLMsgsRq>");
		queryBuffer.append("</QBXML>");

		return(queryBuffer.toString());
	}

	/**
	 * Writes the report's own leading elements; getRawXml calls it once per request while the
	 * request tag is open.
	 */
	protected abstract void getRawXmlCore(StringBuffer buffer);

	/**
	 * Prefix shared by request and reply names: AgingReportQuery gives the AgingReportQueryRq
	 * element and the AgingReportQueryRs path built by getBaseXPath.
	 */
	protected abstract String getReportName();

	/**
	 * Inputs are read first, then fireCompleteInputs runs, then the connection is set up and the
	 * request built, so any field set by those steps is in place before getRawXml reads it.
	 */
	protected void sendRequest(RSBContext context) throws RSBException
	{
		processInputs(context);
		fireCompleteInputs();

		QbXmlDocument qb = new QbXmlDocument();

		// The connection string is set only when conn is non-empty.
		String conn = context.getInput("conn");
		if (!CommonUtils.isEmpty(conn))
			qb.setConnectionString(conn);

		// Holds the reply text returned by wrap so it can be read after the connection is closed.
		String[] outval = {""};
		
		String recordToFile = context.getInput("recordtofile");
		if (!CommonUtils.isEmpty(recordToFile))
			qb.config("RecordToFile=\"" + recordToFile + "\""); 	

		try
		{					
			qb.config("IgnoreQBOEWarnings=True");
			
			// The same input feeds both setQBXMLVersion and getRawXml, so the header version
			// follows it; when the input is empty the header falls back to 3.0.
			String qbxmlVersion = context.getInput("qbxmlversion");
			qb.setQBXMLVersion(qbxmlVersion);

			qb.config("AuthFlags=15");

			openQBConnection(context, qb);
			
			outval[0] = qb.wrap(getRawXml(qbxmlVersion));
		}
		finally
		{
			// Runs even when opening the connection or wrap throws, and the exception still leaves
			// sendRequest; the reply is parsed only after the connection is closed.
			closeQBConnection(context, qb);
		}

		try
		{
			responseDoc = new XmlNavigator();
			responseDoc.setBuildDom(true);
			responseDoc.config("CacheContent=true");
			responseDoc.setInputData(outval[0]);
		}
		catch (Exception e)
		{}

		// Title parsing must come before outputRow, which blanks titleColumns.size() columns for
		// each row and would fail on the still-null vector.
		parseTitleSection(context);
		outputTitle(context);

		outputRow(context);
	}

	protected void processInputs(RSBContext context) throws RSBException
	{
		// Each input is read once; an empty one leaves the matching field untouched, so it stays
		// null unless a subclass or an earlier call set it.
		String reportPeriod = context.getInput("reportperiod");
		if (!CommonUtils.isEmpty(reportPeriod))
		{
			periodFilter = new DateRangeFilter("ReportPeriod", "FromReportDate", "ToReportDate");
			periodFilter.setRange(reportPeriod);
		}

		String modifiedDateRange = context.getInput("modifieddaterange");
		if (!CommonUtils.isEmpty(modifiedDateRange))
		{
			modifiedDateFilter = new DateRangeFilter("ReportModifiedDateRangeFilter", "FromReportModifiedDate", "ToReportModifiedDate");
			modifiedDateFilter.setRange(modifiedDateRange);
		}

		String reportDateMacro = context.getInput("reportdaterangemacro");
		if (!CommonUtils.isEmpty(reportDateMacro))
		{
			dateMacroFilter = new DateMacroFilter(DateMacro.DEFAULT, "ReportDateMacro");
			dateMacroFilter.setMacro(DateMacro.parse(reportDateMacro));
		}

		String modifiedDateMacro = context.getInput("modifieddaterangemacro");
		if (!CommonUtils.isEmpty(modifiedDateMacro))
		{
			modifiedDateMacroFilter = new DateMacroFilter(DateMacro.DEFAULT, "ReportModifiedDateRangeMacro");
			modifiedDateMacroFilter.setMacro(DateMacro.parse(modifiedDateMacro));
		}

		String accountType = context.getInput("accounttype");
		if (!CommonUtils.isEmpty(accountType))
		{
			accountFilter = new AccountFilter();
			accountFilter.setAccountType(AccountType.parse(accountType));
		}

		// accounttype and accountlists both build accountFilter; when both are given, the later
		// block replaces the filter, so only the list is sent. The entity and item inputs follow
		// the same rule.
		String accountLists = context.getInput("accountlists");
		if (!CommonUtils.isEmpty(accountLists))
		{
			// The list type is read only when a list is given.
			String accountListType = context.getInput("accountlisttype");
			accountFilter = new AccountFilter();
			accountFilter.setListType(ListType.parse(accountListType));
			accountFilter.setList(accountLists);
		}

		String entityType = context.getInput("entitytype");
		if (!CommonUtils.isEmpty(entityType))
		{
			entityFilter = new EntityFilter();
			entityFilter.setEntityType(EntityType.parse(entityType));
		}

		String entityLists = context.getInput("entitylists");
		if (!CommonUtils.isEmpty(entityLists))
		{
			String entityListType = context.getInput("entitylisttype");
			entityFilter = new EntityFilter();
			entityFilter.setListType(ListType.parse(entityListType));
			entityFilter.setList(entityLists);
		}

		String itemType = context.getInput("itemtype");
		if (!CommonUtils.isEmpty(itemType))
		{
			itemFilter = new ItemFilter();
			itemFilter.setItemType(ItemType.parse(itemType));
		}

		String itemLists = context.getInput("itemlists");
		if (!CommonUtils.isEmpty(itemLists))
		{
			String itemListType = context.getInput("itemlisttype");
			itemFilter = new ItemFilter();
			itemFilter.setListType(ListType.parse(itemListType));
			itemFilter.setList(itemLists);
		}

		String classLists = context.getInput("classlists");
		if (!CommonUtils.isEmpty(classLists))
		{
			String classListType = context.getInput("classlisttype");
			classFilter = new ClassFilter("ReportClassFilter");
			classFilter.setListType(ListType.parse(classListType));
			classFilter.setList(classLists);
		}

		// Numbered inputs are 1-based: with a count of 2, the names read are transactiontypes#1
		// and transactiontypes#2.
		int transactionTypeCount = context.getInputCount("transactiontypes");
		if (transactionTypeCount > 0)
		{
			for (int i = 0; i < transactionTypeCount; i++)
			{
				String transactionType = context.getInput("transactiontypes#" + (i+1));
				if (!CommonUtils.isEmpty(transactionType))
				{
					transactionTypeFilter = new TransactionTypeFilter();
					transactionTypeFilter.setTransactionType(TransactionType.parse(transactionType));
				}
			}
		}

		// Columns are read from includecolumn#1 upward; empty entries are skipped, and a column
		// already in includeColumns, compared with equals, is not added again.
		int includeColumnCount = context.getInputCount("includecolumn");

		if(includeColumnCount > 0)
		{
			for(int i = 0; i < includeColumnCount; i++)
			{
				String includeColumn = context.getInput("includecolumn#" + (i+1));
				if (!CommonUtils.isEmpty(includeColumn))
				{
					IncludeColumn column = IncludeColumn.parse(includeColumn);
					if(!includeColumns.contains(column))
						includeColumns.add(column);
				}
			}
		}

		String detailLevelInput = context.getInput("detaillevel");
		if (!CommonUtils.isEmpty(detailLevelInput))
			detailLevel = DetailLevel.parse(detailLevelInput);

		String postingStatusInput = context.getInput("postingstatus");
		if (!CommonUtils.isEmpty(postingStatusInput))
			postingStatus = PostingStatus.parse(postingStatusInput);

		String summarizeRowsBy = context.getInput("summarizerowsby");
		if (!CommonUtils.isEmpty(summarizeRowsBy))
			summarizeRows = SummarizeRowsBy.parse(summarizeRowsBy);

		String summarizeColumnsBy = context.getInput("summarizecolumnsby");
		if (!CommonUtils.isEmpty(summarizeColumnsBy))
			summarizeColumns = SummarizeColumnsBy.parse(summarizeColumnsBy);

		// Parsed to a boolean; an empty input keeps the current value, which is false by default.
		String includeSubcolumnsInput = context.getInput("includesubcolumns");
		if (!CommonUtils.isEmpty(includeSubcolumnsInput))
			includeSubcolumns = RSBUtils.getAsBool(includeSubcolumnsInput);

		String reportCalendarInput = context.getInput("reportcalendar");
		if (!CommonUtils.isEmpty(reportCalendarInput))
			reportCalendar = ReportCalendar.parse(reportCalendarInput);

		String returnRowsInput = context.getInput("returnrows");
		if (!CommonUtils.isEmpty(returnRowsInput))
		{
			returnRows = new ReturnElement("ReturnRows");
			returnRows.setValue(ReturnOption.parse(returnRowsInput));
		}

		String returnColumnsInput = context.getInput("returncolumns");
		if (!CommonUtils.isEmpty(returnColumnsInput))
		{
			returnColumns = new ReturnElement("ReturnColumns");
			returnColumns.setValue(ReturnOption.parse(returnColumnsInput));
		}

		String includeAccountsInput = context.getInput("includeaccounts");
		if (!CommonUtils.isEmpty(includeAccountsInput))
			includeAccounts = IncludeAccounts.parse(includeAccountsInput);

		String reportBasisInput = context.getInput("reportbasis");
		if (!CommonUtils.isEmpty(reportBasisInput))
			reportBasis = ReportBasis.parse(reportBasisInput);

		// Applied only when a subclass created asOfFilter before calling sendRequest; otherwise
		// this input is ignored.
		String reportAsOf = context.getInput("reportasof");
        if (!CommonUtils.isEmpty(reportAsOf) && asOfFilter != null)
			asOfFilter.setAsOf(ReportAsOf.parse(reportAsOf));
	}

	/**
	 * Hook that runs after all inputs are parsed and before the connection opens and the request
	 * is built; it does nothing here.
	 */
	protected void fireCompleteInputs() throws QbException
	{}

	private void parseTitleSection(RSBContext context)
	{

		String numColTitleRowXpath = getBaseXPath() + "/NumColTitleRows";

		int curCount = 1;
		try{
			curCount = RSBUtils.getAsInt(getXText(numColTitleRowXpath));
		}catch( Exception e) {}

		// go is cleared only in the catch, so the walk over ColDesc[1], ColDesc[2] and on ends at
		// the first index for which the try block throws; the inner loop over ColTitle ends the
		// same way.
		boolean go = true;
		int i = 0;

		String colDescXpath = getBaseXPath() + "/ColDesc";

		// One-element array that tryGetXAttr writes the attribute value into.
		String obtainer[] = {""};

		titleColumns = new Vector();
		titleRowTypes = new Vector();

		do
		{
			String testXpath = colDescXpath + "[" + (i+1) + "]";		
			try
			{
				responseDoc.setXPath(testXpath);
				TitleColumn col = new TitleColumn();
				boolean go1 = true;
				int k = 0;
				String titleXPath = testXpath + "/ColTitle";
				do
				{
					String tt = titleXPath + "[" + (k+1) + "]";
					try
					{
						responseDoc.setXPath(tt);
						int ll = i;
						// A ColTitle with no value attribute still adds an empty title, so each
						// title keeps its row position: ColTitle[1] with value Amount and a bare
						// ColTitle[2] give the titles Amount and an empty string.
						if (tryGetXAttr(tt, "value", obtainer))
							col.titles.add(obtainer[0]);
						else
							col.titles.add("");
						k++;
					}
					catch (Exception e)
					{
						go1 = false;
					}
				} while (go1);
				titleColumns.add(col);
				titleRowTypes.add("TitleData");

				i++;
			}
			catch (Exception e)
			{
				go = false;
			}
		} while (go);
	}

	private void outputTitle(RSBContext context) throws RSBException
	{
		// With no ColDesc in the reply, no title item is pushed.
		if (titleColumns.size() > 0)
		{
			// The number of title rows is taken from the first column, and each column j then
			// supplies its title i to column_value index j; three columns of two titles each push
			// two items of three values.
			int ll = ((TitleColumn)titleColumns.elementAt(0)).titles.size();
			for (int i = 0; i < ll; i++)
			{
				for (int j = 0; j < titleColumns.size(); j++)
				{
					context.setOutput("column_value", (String)((TitleColumn)titleColumns.elementAt(j)).titles.elementAt(i), j);
				}
				context.setOutput("rowtype", (String)titleRowTypes.elementAt(i));

				context.pushItem();
			}
		}
	}

	private void outputRow(RSBContext context) throws RSBException
	{
		//Scroll down to ReportData element
		String rowXPath = getBaseXPath() + "/ReportData/";
		int i = 0;
		int j = 0;

		// The child count of ReportData sets how many items are pushed; each child is then
		// addressed by its 1-based position.
		responseDoc.setXPath(rowXPath);
		int secLength = responseDoc.getChildCount();

		//For each child element...
		for (i = 0; i < secLength; i++)
		{
			responseDoc.setXPath(rowXPath + "[" + (i+1) + "]");
			// A row leaves its empty cells out, so each column starts empty rather than with the
			// value of the row before.
			for (j = 0; j < titleColumns.size(); j++)
				context.setOutput("column_value", "", j);

			String rowType = responseDoc.getElementName();
			if (responseDoc.getElementName().equals("TextRow"))
			{
				// A TextRow carries a single value attribute, which goes in the first column.
				context.setOutput("column_value", responseDoc.getAttribute("value"), 0);
				context.setOutput("rowtype", rowType);
			}
			else
			{

				int cols = responseDoc.getChildCount();
				String baseXpath = rowXPath + "[" + (i+1) + "]";
				for (j = 0; j < cols; j++)
				{
					// Cells are addressed by position under the row; only ColData children set a
					// value, while every child sets rowtype.
					responseDoc.setXPath(baseXpath + "/[" + (j+1) + "]");
					if (responseDoc.getElementName().equals("ColData"))
					{
						String s = responseDoc.getAttribute("colID");
						// colID is 1-based while column_value indexes from 0: colID 3 with value
						// 12.50 sets index 2.
						context.setOutput("column_value", responseDoc.getAttribute("value"), RSBUtils.getAsInt(s)-1);
					}
					context.setOutput("rowtype", rowType);
				}
			}

			// One item is pushed per ReportData child, whether it was a TextRow or a row of cells.
			context.pushItem();
		}
	}

	private String getXText(String xpath)
	{
		// Returns the decoded text of the node at xpath, or an empty string if any step throws.
		String retVal = "";
		try
		{
			responseDoc.setXPath(xpath);
			retVal = xmlDecode(responseDoc.getText());
		}
		catch (Exception e)
		{}

		return retVal;
	}

	private boolean tryGetXAttr(String xpath, String name, String [] outVal)
	{
		boolean retVal = false;
		// Reset first, so a missing attribute or an exception leaves an empty string, which
		// parseTitleSection adds as an empty title.
		outVal[0] = "";
		try
		{
			responseDoc.setXPath(xpath);

			int attCount = responseDoc.getAttributeCount();
			String attText = "";
			// Every attribute is checked by exact, case-sensitive name, and the loop does not stop
			// at a match.
			for (int i = 0; i < attCount; i++)
			{
				attText = responseDoc.getAttributeValue(i);

				if (responseDoc.getAttributeName(i).equals(name))
				{
					outVal[0] = xmlDecode(attText);
					retVal = true;
				}
			}
		}
		catch (Exception e)
		{}

		return retVal;
	}

	private String getBaseXPath()
	{
		// For AgingReportQuery this is /QBXML/QBXMLMsgsRs/AgingReportQueryRs/ReportRet, the root
		// of every title and row path above.
		return "/QBXML/QBXMLMsgsRs/" + getReportName() + "Rs/ReportRet";
	}

	/**
	 * Escapes the five characters that are special in XML, so a&b becomes a&amp;b.
	 */
	private static String xmlEncode(String text)
	{
		// Called only for the qbxml version in the request header.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String xmlDecode(String text)
	{
		String nul = "";

		// replaceAll takes regular expressions; the entity patterns hold no special characters, so
		// they match literally.
		return text
			      .replaceAll("&amp;","&")
			      .replaceAll("&apos;","'")
			      .replaceAll("&quot;","\"")
			      .replaceAll("&lt;","<")
			      .replaceAll("&gt;",">")
				  .replaceAll(unreadableChars,"?");
	}

	/**
	 * Holds one column's values in an array sized at construction, with name, qualifier,
	 * description and index set separately. As a non-static inner class, each instance belongs to
	 * an enclosing Report.
	 */
	class ColumnInfo
	{
		private int size;
		private String[] values;
		private String name;
		private String qualifier;
		private String description;
		private int index;

		public ColumnInfo(int size)
		{
			this.size = size;
			// All slots of values start as null.
			values = new String[size];
		}

		public String[] getValues()
		{
			// Returns the internal array itself, so writes through it change this ColumnInfo.
			return values;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * @return Returns the index.
		 */
		public int getIndex()
		{
			return index;
		}

		/**
		 * @param index The index to set.
		 */
		public void setIndex(int index)
		{
			this.index = index;
		}

		/**
		 * @return the qualifier
		 */
		public String getQualifier()
		{
			return qualifier;
		}

		/**
		 * @param qualifier the qualifier to set
		 */
		public void setQualifier(String qualifier)
		{
			this.qualifier = qualifier;
		}

		/**
		 * @return the description
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * @param description the description to set
		 */
		public void setDescription(String description)
		{
			this.description = description;
		}
	}
}
