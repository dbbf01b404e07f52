/*
 * Maps request inputs onto an Invoice for add and update jobs, and writes invoices back out as
 * output rows. The outputColumns field and getInItemLineInfo describe the columns. getOtherData
 * copies the header inputs, getItemData builds or edits the line items depending on getJobType (0
 * for add, 1 for update), and updateCustomFields applies custom field name/value pairs.
 * pushInvoice then emits one or more rows through pushTransaction, pushTxnLines and pushItemLines,
 * which all write into the same RSBContext output before each pushItem. logRequest, logResponse
 * and checkRecordToFile read optional inputs that control logging and recording.
 */
package belvomex.qbops;

import quickbookscore.LineGroup;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.Invoice;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/**
 * Its only field of its own is the static outputColumns, so state passes through the RSBContext
 * and the Invoice handed to each call, and getJobType selects the add or update behaviour in
 * several methods.
 */
public class InvoiceBase extends QBBase{

  /**
   * Static column catalogue, built once at class load by joining fixed entries with the billing
   * and shipping blocks from getOutputAddrInfo and the two custom field spec strings. Names ending
   * in # are the repeated per-row columns, the same names that pushItemLines and pushTxnLines
   * write. The other names are header columns written by pushTransaction.
   */
  public static String outputColumns =                  
                                          
  //the output columns
  "<output name=referencenumber            desc='The transaction reference number.'/>" +
  "<output name=id                       desc='The unique identifier for the invoice.'/>" +
  "<output name=customername             desc='The name of the customer on the invoice.'/>" +
  "<output name=customerid               desc='The id of the customer on the invoice.'/>" +
  "<output name=account                  desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
  "<output name=accountid                desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
  "<output name=includelinkedtxns        desc='Indicates whether to include linked transactions in the response.' />" +
  "<output name=linktotxnid              desc='The LinkToTxnId property allows you to link to an entire transaction, pulling in all of its line items.'/>" +
  "<output name=date                     desc='The date of the transaction.'/>" +
  "<output name=shipmethod                  desc='The shipping method associated with the invoice.'/>"+
  "<output name=shipmethodid                desc='The shipping method associated with the invoice.'/>"+
  "<output name=shipdate                 desc='The shipping date associated with the invoice.'/>" +
  "<output name=memo                     desc='A memo regarding this transaction.'/>" +
  "<output name=amount                  desc='The total amount for this invoice.'/>"+
  "<output name=fob                      desc='Freight on board.'/>"+
  "<output name=message                  desc='A message to the customer to appear in the invoice.'/>"+
  "<output name=messageid                desc='A message to the customer to appear in the invoice.'/>"+
  "<output name=salesrep                 desc='A reference to (initials of) sales rep.'/>" +
  "<output name=salesrepid               desc='A reference to (initials of) sales rep.'/>" +
  "<output name=class                    desc='A reference to the class of transaction.'/>" +
  "<output name=classid                  desc='A reference to the class of transaction.'/>"+
  getOutputAddrInfo("billing", "Invoice", "billing ") + 
  getOutputAddrInfo("shipping", "Invoice", "shipping ") +
  "<output name=subtotal                 desc='The gross subtotal of the invoice. This does not include tax/amount already paid.'/>"+
  "<output name=tax                      desc='The total sales tax applied to this transaction.'/>"+
  "<output name=taxitem                 desc='The agency or group sales tax is paid to.'/>" +
  "<output name=taxitemid               desc='The agency or group sales tax is paid to.'/>" +
  "<output name=taxpercent               desc='The percentage charged for sales tax.'/>" +
  "<output name=itemcount                desc='The count of line items.'/>" +
  "<output name=itemid#                  desc='The item identifier.'/>" +
  "<output name=itemname#                desc='The item name.'/>" +
  "<output name=itemlineid#              desc='The line id of the item. This lineId can be used to update this item.'/>" + 
  "<output name=itemunitofmeasure#       desc='Unit of measure describing the Quantity.'/>" +
  "<output name=itemclass#               desc='Reference to the class of the item.'/>" +
  "<output name=itemclassid#             desc='Reference to the class of the item.'/>" +
  "<output name=itemlinktotxnid#         desc='A link to an existing SalesOrder transaction.'/>" +
  "<output name=itemlinktotxnlineid#     desc='A link to a specific line of an existing SalesOrder transaction.'/>" +
  "<output name=itemoverrideaccount#     desc='An account which will override the default account for the line item.'/>" +
  "<output name=itemservicedate#         desc='For Items that represent a service, ServiceDate refers to the date of service.'/>" +
  "<output name=itemratepercent#         desc='A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>" +
  "<output name=itemgroup#               desc='Item group name. Reference to a group of line items this item is part of.'/>" +
  "<output name=itemgroupid#             desc='Item group id. Reference to a group of line items this item is part of.'/>" +
  "<output name=itemdescription#         desc='A description of the item.'/>" + 
  "<output name=itemquantity#            desc='The quantity of the Item or ItemGroup specified in this line.'/>" +
  "<output name=itemrate#                desc='The unit rate charged for this item.'/>" +
  "<output name=itemtaxcode#             desc='Sales tax information for this item (taxable or non-taxable).'/>" +
  "<output name=itemtaxcodeid#           desc='Sales tax information for this item (taxable or non-taxable).'/>" +
  "<output name=itemamount#              desc='Total amount for this item.'/>" +
  "<output name=itemother1#              desc='The Other1 field of this lineitem. QBXMLVersion must be set to 6.0 or higher.'/>" +
  "<output name=itemother2#              desc='The Other2 field of this lineitem. QBXMLVersion must be set to 6.0 or higher.'/>" +
  "<output name=iteminventorysiteid#     desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +
  "<output name=iteminventorysitename#   desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +
  "<output name=itemserialnumber#        desc='The serial number of this item. This needs QBXML version at least 11.0.'/>" +
  "<output name=itemlotnumber#           desc='The lot number of this item. This needs QBXML version at least 11.0.'/>" +
  itemCustomFieldOutputSpec +          
  "<output name=transactionid#                   desc='The ID of the linked transaction.'/>" +
  "<output name=transactiontype#                 desc='The type of the linked transaction.'/>" +
  "<output name=transactionreferencenumber#            desc='The reference number of the linked transaction.'/>" +
  "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>" +
  "<output name=transactionamount#               desc='The amount of the linked transaction.'/>" +
  "<output name=transactiondate#                 desc='The date of the linked transaction.'/>" +
  "<output name=txnnumber                desc='The transaction number.'/>" +
  "<output name=template                 desc='The template used by this transaction.'/>" + 
  "<output name=templateid               desc='The template used by this transaction.'/>" + 
  "<output name=istaxincluded            desc='Determines if tax is included in the transaction amount.'/>" +
  "<output name=suggesteddiscountamount  desc='A suggested discount amount for the Invoice.'/>"+
  "<output name=suggesteddiscountdate    desc='A suggested discount date for the Invoice.'/>"+
  "<output name=exchangerate             desc='Currency exchange rate for this invoice.'/>"+
  "<output name=balanceinhomecurrency    desc='Balance remaining in units of the home currency.'/>"+
  "<output name=currencyname             desc='Name of the currency code used for this invoice.'/>"+
  "<output name=currencyid               desc='Id of the currency code used for this invoice.'/>"+
  "<output name=ponumber                 desc='The purchase order number.'/>"+
  "<output name=duedate                  desc='The date when payment is due.'/>"+
  "<output name=terms                    desc='The payment terms.'/>"+
  "<output name=appliedamount            desc='The total amount of applied credits and payments.'/>"+
  "<output name=balance                  desc='The unpaid amount for this sale.'/>"+
  "<output name=customertaxcode          desc='The tax code specific to this customer.'/>"+
  "<output name=customertaxcodeid        desc='The tax code specific to this customer.'/>"+
  "<output name=istobeprinted            desc='Whether this invoice is to be printed.'/>"+
  "<output name=istobeemailed            desc='Whether this invoice is to be emailed.'/>"+
  "<output name=ispaid                   desc='Whether this invoice has been paid in full.'/>"+
  "<output name=ispending                desc='The transaction status (whether this transaction has been completed or it is still pending).'/>"+
  "<output name=isfinancecharge          desc='Whether this invoice includes a finance charge.'/>" +
  "<output name=timecreated              desc='The time the invoice was created.'/>"+
  "<output name=timemodified             desc='The time the invoice was modified.'/>"+
  "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>" +
  "<output name=other\t\t                 desc='Other data associated with the invoice. QBXMLVersion must be set to 6.0 or higher.'/>" +
  customFieldOutputSpec; 
  
  
  /**
   * Built on each call rather than stored statically, because the item_behavior# and itemlineid#
   * entries appear only when getJobType returns 1, so an add job never lists them. The
   * isfinancecharge values listed here are the exact strings getOtherData recognises, and the date
   * inputs are the ones getOtherData and getItemData pass through normalizeDate.
   */
  protected String getInItemLineInfo(){
    return                  
    "<input name=ponumber             desc='The purchase order number.'/>"+
    "<input name=terms                     desc='The terms of payment, predefined within QuickBooks (Terms List).'/>"+
    "<input name=duedate                   desc='The date when payment is due (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>"+
    "<input name=account                   desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
    "<input name=accountid                 desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
    "<input name=ispending                 desc='The transaction status (whether this transaction has been completed or it is still pending). True or False.'/>"+
    "<input name=isfinancecharge           desc='Indicates whether a finance-charge item has been added to this invoice.' values='NotSet,IsFinanceCharge,NotFinanceCharge' />" +
    "<input name=istobeemailed             desc='Whether this invoice is to be emailed.'/>"+
    "<input name=includelinkedtxns         desc='Indicates whether to include linked transactions in the response.' />" +
    "<input name=istobeprinted             desc='Whether this invoice is to be printed.'/>"+
    "<input name=linktotxnid               desc='The LinkToTxnId property allows you to link to an entire transaction, pulling in all of its line items.'/>" +
    "<input name=taxitem                   desc='The agency or group sales tax is paid to.'/>" +
    "<input name=taxitemid                 desc='The agency or group sales tax is paid to.'/>" +
    "<input name=customertaxcode           desc='The tax code specific to this customer.'/>"+
    "<input name=customertaxcodeid         desc='The tax code specific to this customer.'/>"+
    "<input name=istaxincluded             desc='Determines if tax is included in the transaction amount.'/>" +
    "<input name=template                  desc='A reference to a template specifying how to print the transaction.'/>" + 
    "<input name=templateid                desc='A reference to a template specifying how to print the transaction.'/>" + 
    "<input name=exchangerate              desc='Currency exchange rate for this invoice.'/>"+
    "<input name=balanceinhomecurrency     desc='Balance remaining in units of the home currency.'/>"+
    "<input name=currencyname              desc='Name of the currency code used for this invoice.'/>"+
    "<input name=currencyid                desc='Id of the currency code used for this invoice.'/>"+
    "<input name=fob                       desc='Freight on board.'/>"+
    "<input name=date                      desc='The transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>"+
    "<input name=shipmethod                   desc='The shipping method associated with the invoice. This must exist in QuickBooks (in Ship Via List).'/>"+
    "<input name=shipmethodid                 desc='The shipping method associated with the invoice. This must exist in QuickBooks (in Ship Via List).'/>"+
    "<input name=shipdate                  desc='The shipping date associated with the invoice. (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
    getInputAddrInfo("billing", "Invoice", "billing ") +
    getInputAddrInfo("shipping", "Invoice", "shipping ") +
    "<input name=memo                      desc='A memo regarding this transaction.'/>"+
    "<input name=template                  desc='The template of the invoice.' />" +
    "<input name=templateid                desc='The template of the invoice.' />" +
    "<input name=message                   desc='A message to customer to appear in the invoice. This must exist in QuickBooks (in Customer Message list).'/>"+
    "<input name=messageid                 desc='A message to customer to appear in the invoice. This must exist in QuickBooks (in Customer Message list).'/>"+
    "<input name=salesrep                  desc='A reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +
    "<input name=salesrepid                desc='A reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +
    "<input name=class                     desc='A reference to the class of transaction.'/>" +
    "<input name=classid                   desc='A reference to the class of transaction.'/>"+
    "<input name=other\t\t \t\t\t           desc='Other data associated with the invoice. QBXMLVersion must be set to 6.0 or higher.'/>" +
    (getJobType() == 1 ? "<input name=item_behavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
    (getJobType() == 1 ? "<input name=itemlineid#              desc='The line id of the item. This lineId can be used to update this item.'/>" : "") +
    "<input name=itemunitofmeasure#       desc='Unit of measure describing the Quantity. QBXMLVersion must be set to 7.0 or higher.'/>" +
    "<input name=itemclass#               desc='Reference to the class of the item.'/>" +
    "<input name=itemclassid#             desc='Reference to the class of the item.'/>" +
    "<input name=itemlinktotxnid#         desc='A link to an existing SalesOrder transaction. QBXMLVersion must be set to 6.0 or higher.'/>" +
    "<input name=itemlinktotxnlineid#     desc='A link to a specific line of an existing SalesOrder transaction. QBXMLVersion must be set to 6.0 or higher.'/>" +
    "<input name=itemoverrideaccount#     desc='An account which will override the default account for the line item.'/>" +
    "<input name=itemoverrideaccountid#   desc='An account which will override the default account for the line item.'/>" +
    "<input name=itemservicedate#         desc='For Items that represent a service, ServiceDate refers to the date of service.'/>" +
    "<input name=itemratepercent#         desc='A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>" +
    "<input name=itemname#                desc='The item name. Item must exist in QuickBooks (in Item list).'/>" +
    "<input name=itemid#                  desc='The item id. Item must exist in QuickBooks (in Item list).'/>" +
    "<input name=itemgroup#               desc='The item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>" +
    "<input name=itemgroupid#             desc='The item group id. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>" +
    "<input name=itemdescription#         desc='A description of the item.'/>" + 
    "<input name=itemrate#                desc='The unit rate charged for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
    "<input name=itemamount#              desc='The total amount for the item. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
    "<input name=iteminventorysiteid#     desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +
    "<input name=iteminventorysitename#   desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +
    "<input name=itemserialnumber#        desc='The serial number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>" +
    "<input name=itemlotnumber#           desc='The lot number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>" +
    "<input name=itemtaxcode#             desc='The item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>" +
    "<input name=itemtaxcodeid#           desc='The item tax code id.'/>" +
    "<input name=itempricelevel#          desc='The item price level name. This must exist in QuickBooks (Price Level list).'/>" +
    "<input name=itemquantity#            desc='The quantity of the Item or ItemGroup specified in this line.'/>" +
    "<input name=itemother1#              desc='The Other1 field of this lineitem. QBXMLVersion must be set to 6.0 or higher.'/>" +
    "<input name=itemother2#              desc='The Other2 field of this lineitem. QBXMLVersion must be set to 6.0 or higher.'/>";
  }
 
  
  
  /**
   * Copies header-level inputs onto the invoice, with one independent check per input. Most inputs
   * are applied whenever they are non-null, so an empty string still reaches its setter. The
   * boolean, currency, exchange-rate and other inputs are skipped when empty. Properties with no
   * setter used here go through invoice.config as a Key=value string, and pushTransaction reads
   * them back by the same key.
   */
  protected void getOtherData(RSBContext ctx, Invoice invoice) throws RSBException{

          if(ctx.getInput("referencenumber") != null)
          invoice.setRefNumber( ctx.getInput("referencenumber"));
          // Boolean inputs go through RSBUtils.getAsBool only when non-empty, so an empty
          // ispending leaves the flag as it was instead of forcing a value.
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("ispending")))
            invoice.setIsPending(RSBUtils.getAsBool(ctx.getInput("ispending")));
          // Dates go through normalizeDate instead of being set raw; the same is done for
          // shipdate, duedate and each line's service date in getItemData.
          if (ctx.getInput("date") != null)
            invoice.setTxnDate(normalizeDate(ctx.getInput("date")));
          if(ctx.getInput("shipdate")  != null)
              invoice.setShipDate(normalizeDate(ctx.getInput("shipdate")));
          if(ctx.getInput("duedate") != null)
              invoice.setDueDate(normalizeDate(ctx.getInput("duedate")));
          if(ctx.getInput("shipmethod")  != null)
            invoice.setShipMethodName( ctx.getInput("shipmethod"));
          if(ctx.getInput("shipmethodid")  != null)
            invoice.setShipMethodId( ctx.getInput("shipmethodid"));
          // Name and id variants are checked independently; if both terms and termsid are given,
          // both setters run.
          if(ctx.getInput("terms")  != null)
              invoice.setTermsName(ctx.getInput("terms"));
          if(ctx.getInput("termsid")  != null)
              invoice.setTermsId(ctx.getInput("termsid"));
          if(ctx.getInput("memo")  != null)
            invoice.setMemo( ctx.getInput("memo"));
          if(ctx.getInput("ponumber") != null)
              invoice.setPONumber(ctx.getInput("ponumber"));
          // FOB is set through config, and pushTransaction reads it back with config("FOB").
          if(ctx.getInput("fob")  != null)
            invoice.config("FOB=" + ctx.getInput("fob"));
          if(ctx.getInput("message")  != null)
            invoice.setCustomerMessageName( ctx.getInput("message"));
          if(ctx.getInput("messageid") != null)
            invoice.setCustomerMessageId(ctx.getInput("messageid"));
          if(ctx.getInput("salesrep")  != null)
            invoice.setSalesRepName( ctx.getInput("salesrep"));
          if(ctx.getInput("salesrepid")  != null)
            invoice.setSalesRepId( ctx.getInput("salesrepid"));
          // Class name and id are config keys too, read back in pushTransaction as ClassName and
          // ClassId with the same spelling.
          if(ctx.getInput("class")  != null)
            invoice.config("ClassName="+ ctx.getInput("class"));
          if(ctx.getInput("classid")  != null)
            invoice.config("ClassId="+ ctx.getInput("classid"));
          if(ctx.getInput("taxitem")  != null)
              invoice.setTaxItemName(ctx.getInput("taxitem"));
          if(ctx.getInput("taxitemid")  != null)
              invoice.setTaxItemId( ctx.getInput("taxitemid"));
          // The customer tax code pair is stored under CustomerSalesTaxName and
          // CustomerSalesTaxId, the keys pushTransaction outputs as customertaxcode and
          // customertaxcodeid.
          if(ctx.getInput("customertaxcode")!= null)
            invoice.config("CustomerSalesTaxName=" + ctx.getInput("customertaxcode"));
          if(ctx.getInput("customertaxcodeid")!= null)
            invoice.config("CustomerSalesTaxId=" + ctx.getInput("customertaxcodeid"));
          if(ctx.getInput("linktotxnid") != null)
              invoice.setLinkToTxnId(ctx.getInput("linktotxnid"));
          if (ctx.getInput("account")!= null)
            invoice.setARAccountName(ctx.getInput("account"));
          if (ctx.getInput("accountid")!= null)
            invoice.setARAccountId(ctx.getInput("accountid"));
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("includelinkedtxns")))
            invoice.setIncludeLinkedTxns(RSBUtils.getAsBool(ctx.getInput("includelinkedtxns")));
          // Unlike the other flags, istobeemailed is parsed with CommonUtils.parseBool with a
          // false default and stored as text through config. pushTransaction parses it back the
          // same way.
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("istobeemailed")))
            invoice.config("IsToBeEmailed=" + CommonUtils.parseBool(ctx.getInput("istobeemailed"),false))                          ;
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("istobeprinted")))
             invoice.setIsToBePrinted(RSBUtils.getAsBool(ctx.getInput("istobeprinted")));
          if (check(ctx.getInput("template")))
            invoice.setTemplateName(ctx.getInput("template"));
          if (check(ctx.getInput("templateid")))
            invoice.setTemplateId(ctx.getInput("templateid"));
          // IsTaxIncluded is forwarded as the raw input text, with no parsing as a boolean.
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("istaxincluded")))
            invoice.config("IsTaxIncluded=" + ctx.getInput("istaxincluded"));

          // Currency inputs are forwarded verbatim through config, and only when non-empty;
          // exchangerate gets no numeric check here.
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("exchangerate")))
            invoice.config("ExchangeRate=" + ctx.getInput("exchangerate"));
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("balanceinhomecurrency")))
            invoice.config("BalanceInHomeCurrency=" + ctx.getInput("balanceinhomecurrency"));
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("currencyname")))
            invoice.config("CurrencyName=" + ctx.getInput("currencyname"));
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("currencyid")))
            invoice.config("CurrencyId=" + ctx.getInput("currencyid"));
          if (!CommonUtils.isNullOrEmpty(ctx.getInput("other")))
            invoice.config("Other=" + ctx.getInput("other"));
          
          // finance charge: 0 = not set, 1 = finance charge, 2 = no finance charge
          if (ctx.getInput("isfinancecharge") != null)
          {
            // Only the three exact, case-sensitive strings are mapped. Any other value, such as
            // "notset" in lowercase, leaves the finance charge as it was. pushTransaction applies
            // the reverse mapping.
            String value = ctx.getInput("isfinancecharge");
            if (value.equals("NotSet"))
                invoice.setFinanceCharge(0);
            else if (value.equals("IsFinanceCharge"))
                invoice.setFinanceCharge(1);
            else if (value.equals("NotFinanceCharge"))
                invoice.setFinanceCharge(2);
          }  
  }
  
  /**
   * Applies the item# inputs to the invoice's line items. For an add job it clears the lines and
   * appends one per input row. For an update job it edits the existing lines in place, guided by
   * item_behavior# and itemlineid#. It then merges group lines back, optionally deletes lines the
   * request did not mention, and rejects an invoice left with no lines. Row i of every item input
   * is read with ctx.getInput(name, i), so values at the same index describe the same line.
   */
  @SuppressWarnings("unchecked")
  protected void getItemData(RSBContext ctx, Invoice invoice) throws RSBException{
    // Snapshot of the line ids present before any edit. It is filled only for updates and is used
    // at the end to find lines the request never mentioned.
    String[]itemLineIds = null;
    // Holds one LineGroup for each existing line that has a group id, built from that line's
    // aggregate before any edit. updateGroup receives it for each row, and the pass after the main
    // loop writes each group's aggregate back onto the invoice.
    Vector<LineGroup> groupLines = new Vector<LineGroup>();
    // Number of input rows the main loop visits. For updates it is the count of item_behavior
    // values, so item inputs beyond that count are never read. For adds it is the longest of the
    // item* attribute lists.
    int itemcount = 0;
    // job type 1 is an update, 0 is an add
    if (getJobType() == 1)
    {
      // Sized from the line count before the loop, so its indexes match the invoice's lines only
      // at this moment; later code uses only the ids it holds.
      itemLineIds = new String[invoice.getLineItemCount()];
      
      for (int i = 0; i < invoice.getLineItemCount(); i++)
      {
          itemLineIds[i] = invoice.getLineItemLineId(i);
          
          // Here a line counts as grouped when it has a group id. Txn type 3 is the same value
          // passed to updateGroup and set again in pushItemLines.
          if (!CommonUtils.isNullOrEmpty(invoice.getLineItemGroupId(i)))
          {
            LineGroup lineItemGroup = new LineGroup();
            lineItemGroup.setTxnType(3);
            lineItemGroup.setConnectionString(invoice.getConnectionString());
            lineItemGroup.setAggregate(invoice.getLineItemAggregate(i));
            groupLines.add(lineItemGroup);
          }
      }
      // Update rows are driven by item_behavior, which is why that input is required for every row
      // handled below.
      itemcount = ctx.getInputCount("item_behavior");  
    }else if (getJobType() == 0) {
        // The row count for an add is the largest value count among attributes matching item*.
        // Example: itemname with three values and itemquantity with two give itemcount 3, because
        // the loop keeps the largest getAttrCount seen.
        RSBItem itemInfo = ctx.getInputItem();
        String[] itemElements = itemInfo.listAttrs("item*");
        itemcount = 0;  
        for (int t = 0; t < itemElements.length; ++t)
            if (itemInfo.getAttrCount(itemElements[t]) > itemcount)
                itemcount = itemInfo.getAttrCount(itemElements[t]);
        
        // Existing lines are cleared, so an add builds its line list only from the input rows, and
        // row i becomes line index i.
        invoice.clearLineItems();
    }

    // Comma-terminated list of the line ids the request referred to, such as "12,13,". It is kept
    // in this form for the whole-id search in the deleteabsentlines step.
    String lines = "";
    for(int i = 0; i<itemcount; i++){
        String itemName = ctx.getInput("itemname", i);
        String itemId = ctx.getInput("itemid", i);
        String itemLineId = ctx.getInput("itemlineid", i);
        String itemUnitOfMeasure = ctx.getInput("itemunitofmeasure", i);
        String itemClass = ctx.getInput("itemclass", i);
        String itemClassId = ctx.getInput("itemclassid", i);
        String itemLinkToTxnId = ctx.getInput("itemlinktotxnid", i);
        String itemLinkToTxnLineId = ctx.getInput("itemlinktotxnlineid", i);
        String itemOverrideAccount = ctx.getInput("itemoverrideaccount", i);
        String itemOverrideAccountId = ctx.getInput("itemoverrideaccountid", i);
        String itemServiceDate = ctx.getInput("itemservicedate", i);
        String itemRatePercent = ctx.getInput("itemratepercent", i);
        String itemPriceLevel = ctx.getInput("itempricelevel", i);
        String itemPriceLevelId = ctx.getInput("itempricelevelid", i);
        String itemGroup = ctx.getInput("itemgroup", i);
        String itemGroupId = ctx.getInput("itemgroupid", i);
        String itemDescription = ctx.getInput("itemdescription", i);
        String itemQuantity =  ctx.getInput("itemquantity", i);
        String itemRate = ctx.getInput("itemrate", i);
        String itemTaxCode = ctx.getInput("itemtaxcode", i);
        String itemTaxCodeId = ctx.getInput("itemtaxcodeid", i);
        String itemAmount = ctx.getInput("itemamount", i);
        String itemOther1 = ctx.getInput("itemother1", i);
        String itemOther2 = ctx.getInput("itemother2", i);
        String itemInventorySiteId = ctx.getInput("iteminventorysiteid", i);
        String itemInventorySiteName = ctx.getInput("iteminventorysitename", i);
        String itemSerialNumber = ctx.getInput("itemserialnumber", i);
        String itemLotNumber = ctx.getInput("itemlotnumber", i);
        // The behaviour is read for add jobs too, but only the update branches use it.
        String behavior = ctx.getInput("item_behavior", i);
        
        // Starts as the row number, which is correct for adds because the lines were cleared and
        // one is appended per row. Update rows overwrite it with the index found for their line
        // id, or with the index of the appended line.
        int itemLineIndex = i;
        if (getJobType() == 1)
        {  
          // Every update row must state its behaviour. The check runs before any change for this
          // row, but earlier rows have already been applied to the invoice.
          if (CommonUtils.isNullOrEmpty(behavior))
              throw new QbException("The item_behavior must be specified for Update items.");
          // Rows that name a group, a group id or a line id are first offered to updateGroup along
          // with the group list. When it returns true, the row is treated as handled and none of
          // the line logic below runs for it.
          if((!CommonUtils.isNullOrEmpty(itemGroup) || !CommonUtils.isNullOrEmpty(itemGroupId) || !CommonUtils.isNullOrEmpty(itemLineId)) 
              && updateGroup(groupLines, 3, ctx, i))
              continue;  
          
          // Any behaviour other than ADD, compared case-insensitively, targets an existing line
          // and needs its line id. The line is located by a linear scan of the current lines, not
          // the snapshot.
          if (!behavior.toUpperCase().equals("ADD"))
          {
            if (CommonUtils.isNullOrEmpty(itemLineId))
              throw new QbException("The itemlineid must be specified for update or delete line items.");
           
            // Recording the id marks the line as mentioned, so the deleteabsentlines step keeps
            // it. Deleted lines are recorded as well, so that step does not look for them again.
            lines = lines + itemLineId + ",";
            int j = 0;
            for (j = 0; j < invoice.getLineItemCount(); ++j)
            {
              if (itemLineId.equals(invoice.getLineItemLineId(j)))
              {
                itemLineIndex = j;
                break;
              }
            }
              
            // j equals the count only when the scan ended without a match, which includes an
            // invoice with no lines at all.
            if (j == invoice.getLineItemCount())
              throw new QbException("The line item of lineid " + itemLineId + " can not be found.");
            
          }else{
              // A new line gets the id "-1" and is appended, so its index is the count taken just
              // before addLineItem. Example: with 4 lines, the new line gets index 4.
              itemLineId = "-1";
              itemLineIndex = invoice.getLineItemCount();   
              invoice.addLineItem();
          }
            
          
          if (behavior.toUpperCase().equals("DELETE"))
          {
            // Deleting shifts later lines down by one. Later rows look their line up again by id,
            // so they still reach the right line, and the snapshot in itemLineIds holds ids, not
            // indexes.
            invoice.deleteLineItem(itemLineIndex);  
            continue;
          }
            
          if (behavior.toUpperCase().equals("UPDATE"))
          {
              // For UPDATE, missing group, group id, name and id are filled from the existing
              // line, so the classification below keeps treating the line as the same kind. Only
              // null counts as missing here; an empty string from the input is kept and treated as
              // absent below.
              if(itemGroup == null)
                itemGroup = invoice.getLineItemGroupName(itemLineIndex);
              if(itemGroupId == null)
                itemGroupId = invoice.getLineItemGroupId(itemLineIndex);
              
              if(itemName == null)
               itemName = invoice.getLineItemName(itemLineIndex);
              if(itemId == null)
               itemId = invoice.getLineItemId(itemLineIndex);
           }
          
          // The line id is written back: the found id for an existing line, or "-1" for an added
          // one.
          invoice.setLineItemLineId(itemLineIndex, itemLineId);
         
          
        } else if (getJobType() == 0)
             invoice.addLineItem();
            
        // Each row is classified once. A group or group id makes it a group line. Otherwise, a row
        // with neither name nor id but with itemlinktotxnid is a link line. Everything else is a
        // plain item line.
        boolean isItemGroup = false;
        boolean isLink = false;
        if (CommonUtils.isNullOrEmpty(itemGroup) && CommonUtils.isNullOrEmpty(itemGroupId))
        {
          if (CommonUtils.isNullOrEmpty(itemName) && CommonUtils.isNullOrEmpty(itemId))
          {
              if (!CommonUtils.isNullOrEmpty(itemLinkToTxnId))
                isLink = true;
          }
          else
            isItemGroup = false;
          
        }else
          isItemGroup = true;
        
        // Quantity and unit of measure apply to every kind of line, so they are set before the
        // kind-specific branches.
        if (!CommonUtils.isNullOrEmpty(itemQuantity))
            invoice.setLineItemQuantity(itemLineIndex, itemQuantity);
        
        if (check(itemUnitOfMeasure))
            invoice.setLineItemUnitOfMeasure(itemLineIndex, itemUnitOfMeasure);
        
        // Link lines are filled in only for add jobs. In an update, a link-only row fails this
        // test and, since it is not a group, is handled by the plain item branch.
        if(isLink && getJobType() == 0){
            if (check(itemLinkToTxnId))
              invoice.setLineItemLinkToTxnId(itemLineIndex, itemLinkToTxnId);
            
            if (check(itemLinkToTxnLineId))
              invoice.setLineItemLinkToTxnLineId(itemLineIndex, itemLinkToTxnLineId);
             
            if (!CommonUtils.isNullOrEmpty(itemAmount))
                invoice.setLineItemAmount(itemLineIndex, itemAmount);
        }else if(isItemGroup){
            // A group line receives only its group reference from these inputs; its member lines
            // are not set here.
            if (!CommonUtils.isNullOrEmpty(itemGroup))
              invoice.setLineItemGroupName(itemLineIndex, itemGroup);
            if (!CommonUtils.isNullOrEmpty(itemGroupId))
              invoice.setLineItemGroupId(itemLineIndex, itemGroupId);
        }else{  
          
            // Plain item line: each field is set only when given, so in an update the line's other
            // fields keep their current values.
            if (!CommonUtils.isNullOrEmpty(itemName))
                invoice.setLineItemName(itemLineIndex, itemName);
            if (!CommonUtils.isNullOrEmpty(itemId))
                invoice.setLineItemId(itemLineIndex, itemId);
            if (check(itemDescription))
                invoice.setLineItemDescription(itemLineIndex, itemDescription);

            if (check(itemClass))
                invoice.setLineItemClassName(itemLineIndex, itemClass);
            if (check(itemClassId))
                invoice.setLineItemClassId(itemLineIndex, itemClassId);
            
            if (check(itemServiceDate))
            invoice.setLineItemServiceDate(itemLineIndex, normalizeDate(itemServiceDate));
            
            if (check(itemOverrideAccount))
              invoice.setLineItemOverrideAccountName(itemLineIndex, itemOverrideAccount);
            if (check(itemOverrideAccountId))
              invoice.setLineItemOverrideAccountId(itemLineIndex, itemOverrideAccountId);
         
            
            if (!CommonUtils.isNullOrEmpty(itemAmount))
              invoice.setLineItemAmount(itemLineIndex, itemAmount);
            
            if (check(itemTaxCode))
              invoice.setLineItemTaxCodeName(itemLineIndex, itemTaxCode);

            if (check(itemTaxCodeId))
              invoice.setLineItemTaxCodeId(itemLineIndex, itemTaxCodeId);
            
            if (check(itemOther1))
              invoice.setLineItemOther1(itemLineIndex, itemOther1);
            
            if (check(itemOther2))
              invoice.setLineItemOther2(itemLineIndex, itemOther2);
            
            // Inventory site, serial and lot number use indexed config keys of the form
            // LineItems[n].Key=value, and pushItemLines reads them back with the same keys.
            if (check(itemInventorySiteId))
              invoice.config("LineItems[" + itemLineIndex + "].InventorySiteId=" + itemInventorySiteId);
            if (check(itemInventorySiteName))
              invoice.config("LineItems[" + itemLineIndex + "].InventorySiteName=" + itemInventorySiteName);
            
            if (check(itemSerialNumber))
              invoice.config("LineItems[" + itemLineIndex + "].SerialNumber=" + itemSerialNumber);
            if (check(itemLotNumber))
              invoice.config("LineItems[" + itemLineIndex + "].LotNumber=" + itemLotNumber);
            
            // Only one pricing input is applied, in this order of precedence: rate, rate percent,
            // price level name, price level id. Example: a row with both itemrate 5.00 and
            // itemratepercent 10 sets only the rate.
            if (!CommonUtils.isNullOrEmpty(itemRate))
              invoice.setLineItemRate(itemLineIndex, itemRate);
            else if (!CommonUtils.isNullOrEmpty(itemRatePercent))
              invoice.setLineItemRatePercent(itemLineIndex, itemRatePercent);
            else if (!CommonUtils.isNullOrEmpty(itemPriceLevel))
              invoice.setLineItemPriceLevelName(itemLineIndex, itemPriceLevel);
            else if (!CommonUtils.isNullOrEmpty(itemPriceLevelId))
              invoice.setLineItemPriceLevelId(itemLineIndex, itemPriceLevelId);
          
            // For an UPDATE row with no amount, the amount is recomputed when a rate was given, or
            // when no rate percent or price level was given either. Rate and quantity are read
            // back from the line after the setters above have run. Example: rate 2.5 and quantity
            // 4 give 10.0, which is passed through toString.
            if (getJobType() == 1 && behavior.toUpperCase().equals("UPDATE") && CommonUtils.isNullOrEmpty(itemAmount)
                && (!CommonUtils.isNullOrEmpty(itemRate) || (CommonUtils.isNullOrEmpty(itemRatePercent)
                && CommonUtils.isNullOrEmpty(itemPriceLevel) && CommonUtils.isNullOrEmpty(itemPriceLevelId))))
            {
             double rate = 0.0, quality = 0.0;
              
              double oldRate = toDouble(invoice.getLineItemRate(itemLineIndex));
              double oldQuality = toDouble(invoice.getLineItemQuantity(itemLineIndex));
              
              // A negative rate or quantity skips the recomputation and leaves the amount as it
              // was.
              if (oldRate >= 0 && oldQuality >= 0)
                  invoice.setLineItemAmount(itemLineIndex, toString(oldRate * oldQuality));
               
            }   
        }
    }
    
    // After all rows, the group lines collected before the loop are merged back. An existing group
    // line gets its group's aggregate copied onto the line with the same id. A group whose line id
    // is "-1" is appended as a new line.
    if (getJobType() == 1)
    {
      for (int i = 0; i < groupLines.size(); ++i)
      {
        // The count is taken again for each group, because appending a group line below grows it.
        // For an appended group, ccount is then the new line's index.
        int ccount = invoice.getLineItemCount();
        LineGroup group = (LineGroup)groupLines.get(i);
        
        String id = group.getTxnLineId();
        // Existing group ids are added to lines, so those lines survive the deleteabsentlines
        // step. An id that matches no current line is skipped silently.
        if (!id.equals("-1"))
        {
            lines = lines + id + ",";
            for (int j = 0; j < ccount; ++j)
            {
              if (id.equals(invoice.getLineItemLineId(j)))
              {
                  invoice.setLineItemAggregate(j, group.getAggregate());
                  break;
              }
            }
        } else{
          // Appending first and then setting the aggregate at ccount relies on ccount being the
          // count before this append.
          invoice.addLineItem();
          invoice.setLineItemAggregate(ccount, group.getAggregate());
        }
      } // for
      

      // Lines from the snapshot that the request never mentioned are removed only when the
      // deleteabsentlines input contains invoicelineitems, in any letter case.
      if (getJobType() == 1 && !CommonUtils.isNullOrEmpty(ctx.getInput("deleteabsentlines")) )
          if(ctx.getInput("deleteabsentlines").toLowerCase().contains("invoicelineitems"))
          for (int i = 0; i < itemLineIds.length; ++i)
          {  
              String id = itemLineIds[i];
              
              // Prefixing a comma fences every id in lines with commas, so the search matches
              // whole ids only. Example: lines "12,134," becomes ",12,134,", and id 13 searches
              // for ",13,", which is not found. The line with id 13 is deleted even though "13"
              // appears inside "134".
              if (("," + lines).indexOf("," + id + ",") == -1)
              {
                  // The line is found again by id, because earlier deletions in this loop shift
                  // the indexes.
                  for (int j = 0; j < invoice.getLineItemCount(); ++j)
                  {    
                    if (id.equals(invoice.getLineItemLineId(j)))
                    {
                       invoice.deleteLineItem(j);
                       break;
                    }  
                    
                  }//for
              }// if  
         }
      
      // Checked after all adds, deletes and merges, so an update whose net effect removes every
      // line is rejected. The invoice object has already been modified when this throws.
      if (invoice.getLineItemCount() == 0)
          throw new QbException("You may not delete the last Line Item in a Transaction. " + 
              "If you need to delete the transaction, perform a delete using the Transaction Id.");
        
        
      
    }
  }
  
  /**
   * Applies customfield_name#/customfield_value# pairs. When any names are supplied,
   * invoice.updateCustomFields is called with the transaction id before the values are set. It is
   * called again afterwards if at least one non-empty name was set. Empty names are skipped, and a
   * missing value is sent as an empty string.
   */
  protected void updateCustomFields(RSBContext ctx, Invoice invoice) throws RSBException
  {
    int count = ctx.getInputCount("customfield_name");
    // err becomes true once any non-empty name is seen, and it gates the second updateCustomFields
    // call.
    boolean err = false;
    
    // With no customfield_name inputs, neither updateCustomFields call is made.
    if (count > 0)
        invoice.updateCustomFields(invoice.getTxnId());  
    
    for (int i = 0; i < count; i++)
    {
      String field = ctx.getInput("customfield_name",i);
      if (CommonUtils.isNullOrEmpty(field))
        continue;
      else
        err = true;
      
      String value = ctx.getInput("customfield_value", i);
      if (value == null)
        value = "";
      invoice.setCustomField(field, value);
    }
    
    
    if(err)
      invoice.updateCustomFields(invoice.getTxnId());   
  }
  
    
  /**
   * Same as the three-argument form with an empty next link.
   */
  protected void pushInvoice(RSBContext ctx, Invoice invoice) throws RSBException
  {
    pushInvoice(ctx, invoice, "");
  }  
  
  /**
   * Logs the response, then writes rows according to outputitem. "lineitem" gives one row per line
   * item, plus one per member of a group line. "linkedtxn" gives one row per linked transaction.
   * Any other value gives a single row carrying the header, linked transaction and item columns.
   * In the first two modes each row repeats the header columns and the next link, and an invoice
   * with no lines or no linked transactions pushes no row.
   */
  protected void pushInvoice(RSBContext ctx, Invoice invoice, String next) throws RSBException
  { 
    try {
      // The response is logged before any output is written, so it is logged even if writing the
      // rows then fails.
      logResponse(ctx, invoice);
      
      String outputItemOps = ctx.getInput("outputitem");
      
      // The comparison is exact and case-sensitive, so "LineItem" falls through to the single-row
      // output.
      if (!CommonUtils.isNullOrEmpty(outputItemOps) && outputItemOps.equals("lineitem"))
      {              
        pushItemLines(ctx, invoice, true, next);
      }else if (!CommonUtils.isNullOrEmpty(outputItemOps) && outputItemOps.equals("linkedtxn"))
      {             
        pushTxnLines(ctx, invoice, true, next);
      }else{
          // Header columns come first, then the repeated # columns. pushItem runs once at the end,
          // so all of them land in the same row.
          pushTransaction(ctx, invoice);
          pushTxnLines(ctx, invoice, false, next);
          pushItemLines(ctx, invoice, false, next);
                    
          //the next link
          ctx.setOutput("rows@next", next);
          
          //push item
          ctx.pushItem();
          
      }  
      
    } catch (Exception e) {
      // Every exception raised while logging or writing, including those from the push helpers, is
      // wrapped in a new QbException.
      throw new QbException(e);
    }    
    
  }
    
	/**
	 * Writes every header column from the invoice into the current output row without pushing it.
	 * Callers decide when the row is pushed, and the row-per-line modes call this again before
	 * each push.
	 */
	private void pushTransaction(RSBContext ctx, Invoice invoice) throws RSBException
	{
            ctx.setOutput("id",  invoice.getTxnId());   
            ctx.setOutput("referencenumber", invoice.getRefNumber());
            ctx.setOutput("customername", invoice.getCustomerName());
            ctx.setOutput("customerid", invoice.getCustomerId());
            // Dates, the suggested discount date, other and the time stamps are written only when
            // non-empty; the remaining columns are written even when empty.
            if(!CommonUtils.isNullOrEmpty(invoice.getTxnDate()))
            	ctx.setOutput("date", invoice.getTxnDate());
            if(!CommonUtils.isNullOrEmpty(invoice.getShipDate()))
                ctx.setOutput("shipdate", invoice.getShipDate());
            if(!CommonUtils.isNullOrEmpty(invoice.getDueDate()))  
                ctx.setOutput("duedate", invoice.getDueDate());
            ctx.setOutput("shipmethod", invoice.getShipMethodName());
            ctx.setOutput("shipmethodid", invoice.getShipMethodId());
            ctx.setOutput("terms", invoice.getTermsName());
            ctx.setOutput("termsid", invoice.getTermsId());
            
            ctx.setOutput("memo", invoice.getMemo());
            ctx.setOutput("salesrep", invoice.getSalesRepName());
            ctx.setOutput("salesrepid", invoice.getSalesRepId());
            ctx.setOutput("class", invoice.config("ClassName"));
            ctx.setOutput("classid", invoice.config("ClassId")); 
            ctx.setOutput("ponumber", invoice.getPONumber());
            // Boolean getters are turned into text by concatenating with an empty string, giving
            // "true" or "false".
            ctx.setOutput("ispending", "" + invoice.isPending());
            ctx.setOutput("ispaid", "" + invoice.isPaid());
            ctx.setOutput("account", invoice.getARAccountName());
            ctx.setOutput("accountid", invoice.getARAccountId());
            ctx.setOutput("istaxincluded", invoice.config("IsTaxIncluded"));
      
            ctx.setOutput("suggesteddiscountamount", invoice.config("SuggestedDiscountAmount"));
            if(!CommonUtils.isNullOrEmpty(invoice.config("SuggestedDiscountDate")))
              ctx.setOutput("suggesteddiscountdate", invoice.config("SuggestedDiscountDate"));
            
            ctx.setOutput("exchangerate", invoice.config("ExchangeRate"));
            ctx.setOutput("balanceinhomecurrency", invoice.config("BalanceInHomeCurrency"));
            ctx.setOutput("currencyname", invoice.config("CurrencyName"));
            ctx.setOutput("currencyid", invoice.config("CurrencyId"));
            ctx.setOutput("fob", invoice.config("FOB"));
            ctx.setOutput("linktotxnid", invoice.getLinkToTxnId());
            ctx.setOutput("includelinkedtxns", "" + invoice.isIncludeLinkedTxns());
            if (!CommonUtils.isNullOrEmpty(invoice.config("other")))
              ctx.setOutput("other", invoice.config("other"));
            
            // Reverse of the mapping in getOtherData; a value other than 0, 1 or 2 writes no
            // isfinancecharge column.
            if (invoice.getFinanceCharge() == 0)
                ctx.setOutput("isfinancecharge", "NotSet");
            else if (invoice.getFinanceCharge() == 1)
                ctx.setOutput("isfinancecharge", "IsFinanceCharge");
            else if (invoice.getFinanceCharge() == 2)
                ctx.setOutput("isfinancecharge", "NotFinanceCharge");
            
            // output the addresses
            outputAddress(ctx, "billing", invoice.getBillingAddress());
            outputAddress(ctx, "shipping", invoice.getShippingAddress());
            
            // the amount
            double itemSubtotle = 0.0;
            double tax = 0;
            if (!invoice.getSubtotal().equals(""))
                itemSubtotle = toDouble(invoice.getSubtotal());

            if (!invoice.getSalesTaxTotal().equals(""))
                tax = toDouble(invoice.getSalesTaxTotal());
            
            ctx.setOutput("amount", "" + (itemSubtotle + tax));
            ctx.setOutput("message", invoice.getCustomerMessageName());
            ctx.setOutput("messageid", invoice.getCustomerMessageId());
            
            // subtotal and tax are written as the invoice's own strings, not the parsed values
            // used for amount.
            ctx.setOutput("subtotal", invoice.getSubtotal());
            ctx.setOutput("balance", invoice.getBalanceRemaining());
            ctx.setOutput("tax", invoice.getSalesTaxTotal());
            ctx.setOutput("taxitem", invoice.getTaxItemName());
            ctx.setOutput("taxitemid", invoice.getTaxItemId());
            ctx.setOutput("taxpercent",invoice.config("SalesTaxPercentage"));
            ctx.setOutput("template", invoice.getTemplateName());
            ctx.setOutput("templateid", invoice.getTemplateId());
            ctx.setOutput("istobeprinted", "" + invoice.isToBePrinted());
                    
            ctx.setOutput("appliedamount", invoice.getAppliedAmount());
            ctx.setOutput("customertaxcode", invoice.config("CustomerSalesTaxName"));
            ctx.setOutput("customertaxcodeid", invoice.config("CustomerSalesTaxId"));
            
            ctx.setOutput("txnnumber", invoice.config("TransactionNumber"));
            if(!CommonUtils.isNullOrEmpty(invoice.config("TimeCreated")))
            	ctx.setOutput("timecreated", invoice.config("TimeCreated"));
            if(!CommonUtils.isNullOrEmpty(invoice.config("TimeModified")))
            	ctx.setOutput("timemodified", invoice.config("TimeModified"));
            // The stored IsToBeEmailed text is parsed back with a false default, matching how
            // getOtherData wrote it.
            ctx.setOutput("istobeemailed", "" + CommonUtils.parseBool(invoice.config("IsToBeEmailed"),false));
            ctx.setOutput("editsequence", invoice.config("EditSequence"));
            
            // transactioncount and itemcount are header columns, so they are written in every row
            // alongside the repeated columns.
            int txnCount = invoice.getLinkedTxnCount();
            ctx.setOutput("transactioncount", "" + txnCount);
            int count = invoice.getLineItemCount();
            ctx.setOutput("itemcount", "" + count);
            
            // Custom fields are taken from the response aggregate through parseCustomField, not
            // from the inputs.
            parseCustomField(ctx, invoice.getResponseAggregate());
	}
	
	/**
	 * Writes the transaction# columns for each linked transaction. With pushTransaction true, each
	 * linked transaction becomes its own row, headed by pushTransaction's columns and the next
	 * link. With false, nothing is pushed here and the row is left for the caller.
	 */
	private void pushTxnLines(RSBContext ctx, Invoice invoice, boolean pushTransaction, String next) throws RSBException
	{
        for (int i = 0; i < invoice.getLinkedTxnCount(); i++)
        {
            ctx.setOutput("transactionid#", invoice.getLinkedTxnId(i));
            ctx.setOutput("transactiondate#", invoice.getLinkedTxnDate(i));
            ctx.setOutput("transactionlinktype#", invoice.getLinkedTxnLinkType(i));
            ctx.setOutput("transactionreferencenumber#", "" + invoice.getLinkedTxnRefNumber(i));
            ctx.setOutput("transactiontype#", "" + invoice.getLinkedTxnType(i));
            ctx.setOutput("transactionamount#", invoice.getLinkedTxnAmount(i));
            
            // Header columns are rewritten before each push, so every linked transaction row
            // carries the full header.
            if (pushTransaction)
            {
              pushTransaction(ctx, invoice);
              ctx.setOutput("rows@next", next);
              ctx.pushItem();
              
            }
        }
	}
	
	/**
	 * Writes the item# columns for each line item. A line with a group name expands into a row for
	 * the group line itself, with the group's total as its amount, followed by one row for each
	 * member item read from a LineGroup built on the line's aggregate. With pushTransaction false,
	 * nothing is pushed and the caller pushes the single row.
	 */
	private void pushItemLines(RSBContext ctx, Invoice invoice, boolean pushTransaction, String next) throws RSBException
	{
      for (int i = 0; i < invoice.getLineItemCount(); ++i)
      {
          ctx.setOutput("itemid#", invoice.getLineItemId(i));
          ctx.setOutput("itemlineid#", invoice.getLineItemLineId(i));
          ctx.setOutput("itemname#", invoice.getLineItemName(i));
          ctx.setOutput("itemgroup#", invoice.getLineItemGroupName(i));
          ctx.setOutput("itemgroupid#", invoice.getLineItemGroupId(i));
          ctx.setOutput("itemquantity#", invoice.getLineItemQuantity(i));
          ctx.setOutput("itemrate#", invoice.getLineItemRate(i));
          ctx.setOutput("itemdescription#", invoice.getLineItemDescription(i));
          ctx.setOutput("itemtaxcode#", invoice.getLineItemTaxCodeName(i));
          ctx.setOutput("itemtaxcodeid#", invoice.getLineItemTaxCodeId(i));
          ctx.setOutput("itemunitofmeasure#", invoice.getLineItemUnitOfMeasure(i));
          ctx.setOutput("itemratepercent#", invoice.getLineItemRatePercent(i));
          
          ctx.setOutput("itemclass#", invoice.getLineItemClassName(i));
          ctx.setOutput("itemclassid#", invoice.getLineItemClassId(i));
          if(!CommonUtils.isNullOrEmpty(invoice.getLineItemServiceDate(i)))
              ctx.setOutput("itemservicedate#", invoice.getLineItemServiceDate(i));
          ctx.setOutput("itemoverrideaccount#", invoice.getLineItemOverrideAccountName(i));
          ctx.setOutput("itemoverrideaccountid#", invoice.getLineItemOverrideAccountId(i));
          
          ctx.setOutput("itemlinktotxnid#", invoice.getLineItemLinkToTxnId(i));
          ctx.setOutput("itemlinktotxnlineid#", invoice.getLineItemLinkToTxnLineId(i));
          
          ctx.setOutput("itemother1#", invoice.getLineItemOther1(i));
          ctx.setOutput("itemother2#", invoice.getLineItemOther2(i));
          
          // Inventory site, serial and lot number come from the indexed config keys set in
          // getItemData, using the outer line index i.
          ctx.setOutput("iteminventorysiteid#", invoice.config("LineItems[" + i + "].InventorySiteId"));
          ctx.setOutput("iteminventorysitename#", invoice.config("LineItems[" + i + "].InventorySiteName"));
          ctx.setOutput("itemserialnumber#", invoice.config("LineItems[" + i + "].SerialNumber"));
          ctx.setOutput("itemlotnumber#",invoice.config("LineItems[" + i + "].LotNumber"));
          
            // Grouped lines are recognised here by group name, whereas getItemData collects groups
            // by group id.
            if (!CommonUtils.isNullOrEmpty(invoice.getLineItemGroupName(i)))
            {//the group line item     
                  // Txn type 3 and the invoice's connection string match the LineGroup set up in
                  // getItemData, and the group reads its members from this line's aggregate.
                  LineGroup group = new LineGroup();  
                  group.setTxnType(3);
                  group.setConnectionString(invoice.getConnectionString());
                  
                  group.setAggregate(invoice.getLineItemAggregate(i));
                  
                  // The group row's amount is the group total from LineGroup, not the line's own
                  // amount.
                  ctx.setOutput("itemamount#", group.getTotalAmount());
                //custom field
                  ctx.setOutput("itemcustomfield#", getItemCustomField(ctx, invoice.getLineItemAggregate(i), true));
                
                  // The group row is pushed before its members, so in row-per-line output the
                  // group precedes its member items.
                  if (pushTransaction)
                  {
                    pushTransaction(ctx, invoice);
                    ctx.setOutput("rows@next", next);
                    ctx.pushItem();
                    
                  }
                  
                // Member rows overwrite the item columns with each member's values but keep the
                // group's name and id. The link columns are taken from the outer line i rather
                // than from the member.
                for (int j = 0; j < group.getItemCount(); j++)
                { 
                   ctx.setOutput("itemamount#", group.getItemAmount(j));
                   ctx.setOutput("itemid#", group.getItemId(j));
                   ctx.setOutput("itemlineid#", group.getItemLineId(j));
                   ctx.setOutput("itemname#", group.getItemName(j));
                   ctx.setOutput("itemgroup#", group.getGroupName());
                   ctx.setOutput("itemgroupid#", group.getGroupId());
                   ctx.setOutput("itemquantity#", group.getItemQuantity(j));
                   ctx.setOutput("itemrate#", group.getItemRate(j));
                   ctx.setOutput("itemdescription#", group.getItemDescription(j));
                   ctx.setOutput("itemtaxcode#", group.getItemTaxCodeName(j));
                   ctx.setOutput("itemunitofmeasure#", group.getItemUnitOfMeasure(j));
                   ctx.setOutput("itemratepercent#", group.getItemRatePercent(j));
                   ctx.setOutput("itemclass#", group.getItemClassName(j));
                   ctx.setOutput("itemclassid#", group.getItemClassId(j));
                   ctx.setOutput("itemservicedate#", group.getItemServiceDate(j));
                   ctx.setOutput("itemoverrideaccount#", group.getItemOverrideAccountName(j));
                   ctx.setOutput("itemoverrideaccountid#", group.getItemOverrideAccountId(j));
                   ctx.setOutput("itemlinktotxnid#", invoice.getLineItemLinkToTxnId(i));
                   ctx.setOutput("itemlinktotxnlineid#", invoice.getLineItemLinkToTxnLineId(i));
                   ctx.setOutput("itemother1#", group.getItemOther1(j));
                   ctx.setOutput("itemother2#", group.getItemOther2(j));
                   ctx.setOutput("itemcustomfield#", getItemCustomField(ctx, group.getItemAggregate(j)));
                   // Each member row is pushed with a fresh copy of the header columns and the
                   // next link.
                   if (pushTransaction)
                   {
                     pushTransaction(ctx,invoice);
                     ctx.setOutput("rows@next", next);
                     ctx.pushItem();
                     
                   }
                }//for   
            }else{//no group line
              
              // A plain line's custom fields come from its own aggregate, without the extra true
              // argument passed for group lines.
              ctx.setOutput("itemcustomfield#", getItemCustomField(ctx, invoice.getLineItemAggregate(i)));
              
              // The amount is written after the custom field column so that both are in place
              // before a possible push below.
              ctx.setOutput("itemamount#", invoice.getLineItemAmount(i));  
              if (pushTransaction)
              {
                 pushTransaction(ctx, invoice);
                 ctx.setOutput("rows@next", next);
                 ctx.pushItem();
                 
              }
            }//else  
        }//for  
	}
    

    //LOG for request package
   protected void logRequest(RSBContext ctx, Invoice invoice) throws RSBException
   {
    // Logging happens only when a logfile input is given. Each entry starts with a CRLF, then a
    // timestamp, a tab, the verbosity and another tab, followed by the request description.
    String logFileName = ctx.getInput("logfile");
    if (!CommonUtils.isNullOrEmpty(logFileName))
    {
      // Verbosity is copied into the entry text as given, and defaults to "2" when absent or
      // empty.
      String verbosity = ctx.getInput("verbosity");
      
      if(CommonUtils.isNullOrEmpty(verbosity))
        verbosity = "2";
      
      // The timestamp includes milliseconds and the zone offset, using the pattern shown.
      String dvalue = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      String msg = "\r\n" + dvalue +"\t" + verbosity +"\t";
      
      // Update and add jobs log the full request aggregate; any other job type logs only the class
      // name.
      if (getJobType() == 1)
          msg = msg + "Update request:\r\n" + invoice.getRequestAggregate() + "\r\n";
      else if (getJobType() == 0)
          msg = msg + "Add request:\r\n" + invoice.getRequestAggregate() + "\r\n";
      else
         msg = msg  + CommonUtils.getClassName(this) + " request sent\r\n";
      
      // The finished entry is handed to CommonUtils.writeLog with the file name from the logfile
      // input.
      CommonUtils.writeLog(ctx,  msg, logFileName);
    }  
   }
   
   //LOG for response QBXML packages
   protected void logResponse(RSBContext ctx, Invoice invoice) throws RSBException
   {
    // Same entry layout as logRequest, always followed by the response aggregate whatever the job
    // type. pushInvoice calls this before writing any output.
    String logFileName = ctx.getInput("logfile");
    
    if (!CommonUtils.isNullOrEmpty(logFileName))
    {
      String verbosity = ctx.getInput("verbosity");
      if(CommonUtils.isNullOrEmpty(verbosity))
        verbosity = "2";
      
      String dvalue = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      // The response aggregate is placed on its own line after the "Response:" marker, followed by
      // a CRLF.
      String msg = "\r\n" + dvalue +"\t" + verbosity +"\tResponse:\r\n" + invoice.getResponseAggregate() + "\r\n";
      
      CommonUtils.writeLog(ctx,  msg, logFileName);
    }  
   }


  /**
   * Sets RecordToFile through config with the value wrapped in double quotes. Example: input
   * out.xml becomes RecordToFile="out.xml". Nothing is set when the input is empty.
   */
  protected void checkRecordToFile(RSBContext ctx, Invoice c) throws RSBException {
    String value = ctx.getInput("recordtofile");
    if (!CommonUtils.isNullOrEmpty(value))
        c.config("RecordToFile=\"" + value + "\"");
  }

}
