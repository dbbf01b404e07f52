/*
 * Builds a QuickBooks TransactionQuery request as a QBXML string from the context's inputs, sends
 * it over a QuickBooks connection, and turns each TransactionQueryRs element of the reply into one
 * output item. exec opens the connection, appends filter elements in a fixed order (plain
 * reference and date fields, then filter for Entity, Account, Item and Class, then type and status
 * fields), hands the finished request to qb.wrap and passes the reply to pushResults, which reads
 * fields through valueAtXPath. User text placed in the request goes through escapeXml. info
 * describes the same inputs and outputs for callers.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.QbXmlDocument;
import TalraVik.CommonUtils;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class SearchTransactions extends QBBase implements RSBOperation {

  private static String operationName = "searchtransactions";

  public void exec(RSBContext context) throws RSBException {
    QbXmlDocument qb = new QbXmlDocument();

    String qbxmlVersion = context.getInput("qbxmlversion");
    ensureQbXmlVer(qbxmlVersion, 4.0);
    // The version is escaped because it lands inside the quoted version attribute of the qbxml
    // processing instruction, where a stray quote or angle bracket would break the document.
    String qbxmlRequest = "<?xml version=\"1.0\" ?><?qbxml version=\"" + escapeXml(qbxmlVersion) + "\"?>";
    qbxmlRequest += "<QBXML><QBXMLMsgsRq onError=\"stopOnError\">";
    qbxmlRequest += "<TransactionQueryRq>";

    try {
      // The connection is opened before any filter input is read, and the finally block closes it
      // whether the request succeeds, fails while being built, or fails in QuickBooks.
      openQBConnection(context, qb);
      String id = context.getInput("id");
      // A non-empty id short-circuits every other criterion: the request then holds only TxnID and
      // skips all the filter logic below.
      if (!CommonUtils.isNullOrEmpty(id)) {
        qbxmlRequest += xmlField("TxnID", escapeXml(id));
      }
      else {
        String maxResults = context.getInput("maxresults");
        if (!CommonUtils.isNullOrEmpty(maxResults)) {
          qbxmlRequest += xmlField("MaxReturned", escapeXml(maxResults));
        }

        String refNumber = context.getInput("referencenumber");
        if (!CommonUtils.isNullOrEmpty(refNumber)) {
          // A referencenumber with no match type adds no reference filter at all, so the reference
          // number is silently ignored in that case.
          String refNumberMatchType = context.getInput("referencenumbermatchtype");
          if (!CommonUtils.isNullOrEmpty(refNumberMatchType)) {
            // Upper-casing makes the match type case-insensitive, so "startswith" and "StartsWith"
            // both select the StartsWith branch.
            refNumberMatchType = refNumberMatchType.toUpperCase();
            if (refNumberMatchType.equals("EXACT")) {
              qbxmlRequest += xmlField("RefNumberCaseSensitive", escapeXml(refNumber));
            }
            else if (refNumberMatchType.equals("STARTSWITH")) {
              qbxmlRequest += xmlField("RefNumberFilter", new String[] {
                                       xmlField("MatchCriterion", "StartsWith"),
                                       xmlField("RefNumber", escapeXml(refNumber))});
            }
            else if (refNumberMatchType.equals("ENDSWITH")) {
              qbxmlRequest += xmlField("RefNumberFilter", new String[] {
                                       xmlField("MatchCriterion", "EndsWith"),
                                       xmlField("RefNumber", escapeXml(refNumber))});
            }
            else if (refNumberMatchType.equals("CONTAINS")) {
              qbxmlRequest += xmlField("RefNumberFilter", new String[] {
                                       xmlField("MatchCriterion", "Contains"),
                                       xmlField("RefNumber", escapeXml(refNumber))});
            }
            else if (refNumberMatchType.equals("RANGE")) {
              try {
                // The -1 limit keeps trailing empty parts, so "5:" gives From 5 and an empty To,
                // and "501:505" gives From 501 and To 505. A value with no colon such as "501"
                // yields a single element, ids[1] throws, and the catch reports an invalid range.
                String[] ids = refNumber.split(":", -1);
                qbxmlRequest += xmlField("RefNumberRangeFilter", new String[] {
                                         xmlField("FromRefNumber", escapeXml(ids[0])),
                                         xmlField("ToRefNumber", escapeXml(ids[1]))});
              }
              catch (Exception e) {
                throw new QbException("A matchtype of RANGE was specified, but an invalid range was specified in referencenumber: " + refNumber);
              }
            }
            else {
              // Exceptions raised inside the try, including this one, reach the outer catch below
              // and are rewrapped there unless notFound classifies them.
              throw new QbException("An unknown matchtype was specified: " + refNumberMatchType);
            }
          }
        }

        String modDateMacro = context.getInput("modifieddatemacro");
        String startModDate = normalizeDateTime(context, context.getInput("startmodifieddate"));
        String endModDate = normalizeDateTime(context, context.getInput("endmodifieddate"));
        // A date range is used only when at least one modified date is present and the macro is
        // "All". Otherwise the macro itself is sent, so macro ThisMonth plus dates sends DateMacro
        // ThisMonth, and macro All with no dates sends DateMacro All.
        if ((!CommonUtils.isNullOrEmpty(startModDate) || !CommonUtils.isNullOrEmpty(endModDate)) && modDateMacro.equalsIgnoreCase("All")) {
          // With both bounds the range is closed. With only one bound, one of the two branches
          // below writes a single From or To element, giving an open-ended range.
          if (!CommonUtils.isNullOrEmpty(startModDate) && !CommonUtils.isNullOrEmpty(endModDate)) {
            qbxmlRequest += xmlField("TransactionModifiedDateRangeFilter", 
                                      new String[] {
                                     xmlField("FromModifiedDate", escapeXml(startModDate)),
                                     xmlField("ToModifiedDate", escapeXml(endModDate))});
          }
          else if (!CommonUtils.isNullOrEmpty(startModDate)) {
            qbxmlRequest += xmlField("TransactionModifiedDateRangeFilter", 
                                      xmlField("FromModifiedDate", escapeXml(startModDate)));
          }
          else {
            qbxmlRequest += xmlField("TransactionModifiedDateRangeFilter", 
                                      xmlField("ToModifiedDate", escapeXml(endModDate)));
          }
        }
        else {
          qbxmlRequest += xmlField("TransactionModifiedDateRangeFilter", xmlField("DateMacro", escapeXml(modDateMacro)));
        }

        String basicDateamcro = context.getInput("transactiondatemacro");
        String startTxnDate = normalizeDate(context.getInput("starttxndate"));
        String endTxnDate = normalizeDate(context.getInput("endtxndate"));
        // Missing bounds become empty strings around the colon: a start S with no end gives "S:",
        // which splits into S and an empty To value. Both missing gives ":", which the condition
        // below treats as no range.
        String txnDate = (startTxnDate == null ? "" : startTxnDate) + ":" + (endTxnDate == null ? "" : endTxnDate);
        // As with modified dates, an explicit range wins only under the "All" macro. Any other
        // macro value is sent as a DateMacro and the dates are ignored.
        if (!CommonUtils.isNullOrEmpty(txnDate) && !txnDate.equals(":") && basicDateamcro.equalsIgnoreCase("All")) {
          try {
            String[] dates = txnDate.split(":", -1);
            qbxmlRequest += xmlField("TransactionDateRangeFilter", new String[] {
                                     xmlField("FromTxnDate", escapeXml(dates[0])),
                                     xmlField("ToTxnDate", escapeXml(dates[1]))});
          }
          catch (Exception e) {
            throw new QbException("A daterange was specified, but an invalid range was specified: " + txnDate);
          }
        }
        else {
          qbxmlRequest += xmlField("TransactionDateRangeFilter", xmlField("DateMacro", escapeXml(basicDateamcro)));
        }

        // Each call reads an input named after the lower-cased filter (entity, account, item,
        // class) and returns an empty string when nothing applies, so appending is harmless.
        qbxmlRequest += filter(context, "Entity");
        qbxmlRequest += filter(context, "Account");
        qbxmlRequest += filter(context, "Item");
        qbxmlRequest += filter(context, "Class");

        String typeFilter = context.getInput("type");
        if (!CommonUtils.isNullOrEmpty(typeFilter)) {
          qbxmlRequest += xmlField("TransactionTypeFilter", xmlField("TxnTypeFilter", escapeXml(typeFilter)));
        }

        String postingStatus = context.getInput("postingstatus");
        if (!CommonUtils.isNullOrEmpty(postingStatus)) {
          qbxmlRequest += xmlField("TransactionPostingStatusFilter", escapeXml(postingStatus));
        }

        String paidStatus = context.getInput("paidstatus");
        if (!CommonUtils.isNullOrEmpty(paidStatus)) {
          // Input values map onto the request values: ALL becomes Either, PAID becomes Closed and
          // UNPAID becomes Open. Any other value adds no paid-status filter.
          if (paidStatus.toUpperCase().equals("ALL")) {
            qbxmlRequest += xmlField("TransactionPaidStatusFilter", "Either");
          }
          else if (paidStatus.toUpperCase().equals("PAID")) {
            qbxmlRequest += xmlField("TransactionPaidStatusFilter", "Closed");
          }
          else if (paidStatus.toUpperCase().equals("UNPAID")) {
            qbxmlRequest += xmlField("TransactionPaidStatusFilter", "Open");
          }
        }
      }
      // The closing tags are appended after both the id branch and the filter branch, so each path
      // produces a complete document.
      qbxmlRequest += "</TransactionQueryRq></QBXMLMsgsRq></QBXML>";
      pushResults(context, qb.wrap(qbxmlRequest));
    }
    catch (Exception e) {
      // An error that notFound recognises ends the operation with no items and no exception.
      // Anything else is rethrown wrapped in QbException.
      if (!notFound(e)) {
        throw new QbException(e);
      }
    }
    finally {
      closeQBConnection(context, qb);
    }
  }

  /**
   * Returns the operation's descriptor: a static rsb:info block listing each input with its
   * description, allowed values and default, followed by each output. The base class supplies
   * namespaceHeader and connectionInputSpec.
   */
  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Performs a generic Transaction Query in QuickBooks. Allows broad searches, but does not return fully populated transactions. Not supported when using QuickBooks Online Edition.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputSpec);
    sb.append("<input name=qbxmlversion       desc='The version of QBXML used. It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 4.0.'  def='4.0' />");
    sb.append("<input name=id             \t\tdesc='Quickbooks-assigned ID for a single transaction. Overrides all other search criteria. Will return only 1 result.'/>");
    sb.append("<input name=referencenumber       \t\tdesc='The number for transaction (e.g.: Invoice #, PO #, etc.). Case sensitive. Use a colon (ex: 501:505) to input the referencenumber as a range.'/>");
    sb.append("<input name=referencenumbermatchtype       \t\tdesc='The type of match to perform with referencenumber. If setting RANGE, referencenumber should be in the form (from:to), and either value may be omitted for an open ended range (e.g. 5:).' values='EXACT,STARTSWITH,ENDSWITH,CONTAINS,RANGE' default='EXACT' />");
    sb.append("<input name=transactiondatemacro   desc='Filters results based on date of transaction.' values='All, LastCalendarQuarter, LastCalendarQuarterToDate, LastCalendarYear, LastCalendarYearToDate, LastFiscalQuarterToDate, LastFiscalYearToDate, LastMonthToDate, LastWeekToDate, NextCalendarQuarter, NextCalendarYear, NextFiscalQuarter, NextFiscalYear, NextFourWeeks, NextMonth, NextWeek, ThisCalendarQuarter, ThisCalendarQuarterToDate, ThisCalendarYear, ThisCalendarYearToDate, ThisFiscalQuarter, ThisFiscalYear, ThisMonth, ThisWeek, ThisWeekToDate, Today, Yesterday' default='All' />");
    sb.append("<input name=modifieddatemacro    \tdesc='Filters results based on the last modified date of transaction in Quickbooks. Overrides moddaterange.' values='All, LastCalendarQuarter, LastCalendarQuarterToDate, LastCalendarYear, LastCalendarYearToDate, LastFiscalQuarterToDate, LastFiscalYearToDate, LastMonthToDate, LastWeekToDate, NextCalendarQuarter, NextCalendarYear, NextFiscalQuarter, NextFiscalYear, NextFourWeeks, NextMonth, NextWeek, ThisCalendarQuarter, ThisCalendarQuarterToDate, ThisCalendarYear, ThisCalendarYearToDate, ThisFiscalQuarter, ThisFiscalYear, ThisMonth, ThisWeek, ThisWeekToDate, Today, Yesterday' default='All' />");
    sb.append("<input name=entity          \t\tdesc='The customer, employee, vendor, or other name associated with the transaction. '/>");
    sb.append("<input name=entitytype      \t\tdesc='The type of match to perform with entity. ID refers to Quickbooks-assigned ListID for entity. WithChildren returns results matching children of the entity as well (i.e., matches a customer and the jobs for that customer).' values='Name, ID, NameWithChildren, IDWithChildren' default='Name' />");
    sb.append("<input name=account         \t\tdesc='The account associated with the transaction. '/>");
    sb.append("<input name=accounttype     \t\tdesc='The type of match to perform with account.' values='Name, ID, NameWithChildren, IDWithChildren' default='Name' />");
    sb.append("<input name=item            \t\tdesc='An item appearing on the transaction. '/>");
    sb.append("<input name=itemtype        \t\tdesc='The type of match to perform with item.' values='Name, ID, NameWithChildren, IDWithChildren' default='Name' />");
    sb.append("<input name=class           \t\tdesc='The class applied to the transaction. '/>");
    sb.append("<input name=classtype       \t\tdesc='The type of match to perform with class.' values='Name, ID, NameWithChildren, IDWithChildren' default='Name' />");
    sb.append("<input name=maxresults     \t\tdesc='Maximum number of results to be returned from this search.'/>");
    sb.append("<input name=type         \t\t  desc='Type of transaction to return.' values='All, ARRefundCreditCard, Bill, BillPaymentCheck, BillPaymentCreditCard, BuildAssembly, Charge, Check, CreditCardCharge, CreditCardCredit, CreditMemo, Deposit, Estimate, InventoryAdjustment, Invoice, ItemReceipt, JournalEntry, LiabilityAdjustment, Paycheck, PayrollLiabilityCheck, PurchaseOrder, ReceivePayment, SalesOrder, SalesReceipt, SalesTaxPaymentCheck, Transfer, VendorCredit, YTDAdjustment' default='All'/>");
    sb.append("<input name=postingstatus   \t\tdesc='Posting status of transactions to return.' values='Either, NonPosting, Posting' default='Either' />");
    sb.append("<input name=paidstatus      \t\tdesc='Paid status of transactions to return.' values='ALL, PAID, UNPAID' default='ALL' />");
    sb.append("<input name=endmodifieddate     \tdesc='Latest modified date to search for. Limits the search to records modified on or before this date. Supported date format: yyyy-MM-dd.'/>");
    sb.append("<input name=startmodifieddate   \tdesc='Earliest modified date to search for. Limits the search to records modified on or after this date. Supported date format: yyyy-MM-dd.'/>");
    sb.append("<input name=endtxndate  \t      desc='Latest transaction date to search for. Limits the search to transactions with a date on or before TransactionDateEnd. Supported date format: yyyy-MM-dd.'/>");
    sb.append("<input name=starttxndate  \t    desc='Earliest transaction date to search for. Limits the search to transactions with a date on or after TransactionDateStart. Supported date format: yyyy-MM-dd.'/>");
    sb.append("<output name=type        \t\t  desc='The transaction type of the result.' />");
    sb.append("<output name=id          \t\t  desc='The Quickbooks-assigned unique ID of the transaction.' />");
    sb.append("<output name=timecreated       desc='The date the transaction was created in Quickbooks.' />");
    sb.append("<output name=timemodified      desc='The time the transaction was last modified in Quickbooks.' />");
    sb.append("<output name=entity        \t\tdesc='The name of the entity (customer, vendor, employee, other name) appearing on the transaction.' />");
    sb.append("<output name=entityid       \t\tdesc='The Quickbooks-assigned unique ID of the transaction entity.' />");
    sb.append("<output name=accountname    \t\tdesc='The name of the account appearing on the transaction.' />");
    sb.append("<output name=accountid      \t\tdesc='The Quickbooks-assigned unique ID of the transaction account.' />");
    sb.append("<output name=date        \t   \tdesc='The date of the transaction.' />");
    sb.append("<output name=referencenumber      \t\tdesc='The reference number (Invoice #, PO #, etc.) of the transaction.' />");
    sb.append("<output name=amount         \t\tdesc='The amount of the transaction.' />");
    sb.append("<output name=memo           \t\tdesc='The memo appearing on the transaction.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  /**
   * Builds one Transaction<filterName>Filter element from two inputs, the value input (the
   * lower-cased filter name) and its match-type input (the same name plus "type"). For example,
   * entity X with entitytype NameWithChildren gives a TransactionEntityFilter containing
   * FullNameWithChildren X. A value with no type, or no value, yields an empty string. An unknown
   * type throws.
   */
  String filter(RSBContext context, String filterName) throws RSBException {
    String rv = "";
    String input = context.getInput(filterName.toLowerCase());
    if(!CommonUtils.isNullOrEmpty(input)) {
      // The value is passed through CommonUtils.normalizeInput before being placed in the element,
      // unlike the other inputs, which go through escapeXml.
      input = CommonUtils.normalizeInput(input);
      String filterType = context.getInput(filterName.toLowerCase() + "type");
      if (!CommonUtils.isNullOrEmpty(filterType)) {
        // Upper-casing lets the four type names match in any letter case.
        filterType = filterType.toUpperCase();
        if (filterType.equals("ID")) {
          rv = xmlField("Transaction" + filterName + "Filter", xmlField("ListID", input));
        }
        else if (filterType.equals("IDWITHCHILDREN")) {
          rv = xmlField("Transaction" + filterName + "Filter", xmlField("ListIDWithChildren", input));
        }
        else if (filterType.equals("NAME")) {
          rv = xmlField("Transaction" + filterName + "Filter", xmlField("FullName", input));
        }
        else if (filterType.equals("NAMEWITHCHILDREN")) {
          rv = xmlField("Transaction" + filterName + "Filter", xmlField("FullNameWithChildren", input));
        }
        else {
          throw new QbException("An unknown " + filterName.toUpperCase() + "type was specified: " + filterType);
        }
      }
    }
    return rv;
  }

  /**
   * Parses the QBXML reply and pushes one output item per TransactionQueryRs element, in document
   * order.
   */
  void pushResults(RSBContext context, String qbxmlReturn) throws RSBException {
    QbXmlDocument qb = new QbXmlDocument();
    // EnforceMaxLength is turned off on the parser document before load, so loading follows that
    // setting.
    qb.config("EnforceMaxLength=False");
    qb.load(qbxmlReturn);
    String transactionQueryRsXPath = "/QBXML/QBXMLMsgsRs/" + "TransactionQueryRs/";
    qb.select(transactionQueryRsXPath);
    // Positions are 1-based, so the loop runs from 1 to the count inclusive, building paths such
    // as .../TransactionQueryRs/[2]/TxnID.
    int txnQueryRsCnt = qb.count();
    for (int i = 1; i <= txnQueryRsCnt; i++) {
      // valueAtXPath moves qb's selection on every call. Each path here is absolute, so the loop
      // does not depend on what was selected before.
      context.setOutput("id", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/TxnID"));
      context.setOutput("timecreated", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/TimeCreated"));
      context.setOutput("timemodified", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/TimeModified"));
      context.setOutput("type", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/TxnType"));
      context.setOutput("entity", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/EntityRef/FullName"));
      context.setOutput("entityid", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/EntityRef/ListID"));
      context.setOutput("accountname", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/AccountRef/FullName"));
      context.setOutput("accountid", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/AccountRef/ListID"));
      context.setOutput("date", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/TxnDate"));
      context.setOutput("referencenumber", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/RefNumber"));
      context.setOutput("amount", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/Amount"));
      // A field missing from a transaction comes back as an empty string rather than failing the
      // row, because valueAtXPath swallows the lookup error.
      context.setOutput("memo", valueAtXPath(qb, transactionQueryRsXPath + "[" + i + "]/Memo"));      
      // pushItem emits the outputs set above as one result record. Each row sets all twelve
      // outputs before it is pushed.
      context.pushItem();
    }
  }

  /**
   * Replaces the five XML-special characters with their entity references and copies everything
   * else unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null is passed through
   * as null.
   */
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // The builder starts at the input length and grows as needed when entities make the output
    // longer.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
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

  /**
   * Selects the given path and returns its value, or an empty string if the selection or the read
   * throws. Callers cannot tell a missing element from an empty one.
   */
  String valueAtXPath(QbXmlDocument qb, String xPath) {
    String rv = "";
    try {
      qb.select(xPath);
      rv = qb.getValue();
    }
    catch(Exception e) {
      // a missing element yields an empty value
    }
    return rv;
  }

}
