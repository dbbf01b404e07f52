/*
 * Maps request inputs onto a CreditMemo object and turns a loaded or saved CreditMemo back into
 * output rows. Header inputs go through getOtherData and line items through getItemData. In
 * getItemData, job type 1 edits existing lines by line id and item_behavior (ADD, DELETE, UPDATE),
 * while job type 0 clears the line list and rebuilds it from the input rows. updateCustomFields
 * writes custom fields between two reloads of the transaction. On output, pushCreditMemo logs the
 * response and emits either one row holding header, linked-transaction and line data, or one row
 * per line item or per linked transaction, each repeating the header fields.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.CreditMemo;
import quickbookscore.LineGroup;
import TalraVik.QbException;
import TalraVik.CustomerRecord;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/**
 * Helpers called here without a definition, such as inputAddress, outputAddress, normalizeDate,
 * openQBConnection and getJobType, come from QBBase or its supertypes.
 */
public class CreditMemoBase extends QBBase {
  /**
   * Describes output columns by name. Names ending in # are per-line values written once per line
   * item. The billing, shipping and item custom-field parts are spliced in from QBBase helpers and
   * itemCustomFieldOutputSpec when the class is initialised.
   */
  public static String outputSpec =
      "<output name=referencenumber            desc='Transaction reference number.'/>" +
      "<output name=id                       desc='The transaction ID.'/>" +
      "<output name=customername             desc='Customer name this transaction is recorded under.'/>" +
      "<output name=date                     desc='The transaction date.'/>" +
      "<output name=shipmethod               desc='The shipping method.'/>" +
      "<output name=shipdate                 desc='The shipping date.'/>" +
      "<output name=memo                     desc='A memo regarding this transaction.'/>" +
      "<output name=amount                   desc='Total amount for this transaction.'/>" +
      "<output name=fob                      desc='Freight on board.'/>" +
      "<output name=template                 desc='The name of an existing template to apply to the transaction.'/>" +
      "<output name=templateid               desc='The ID of an existing template to apply to the transaction.'/>" +
      "<output name=customersalestax         desc='Reference to sales tax information for the customer.'/>" +
      "<output name=customersalestaxid       desc='Reference to sales tax information for the customer.'/>" +
      "<output name=class                    desc='A reference to the class of transaction.'/>" +
      "<output name=classid                  desc='A reference to the class of transaction.'/>" +
      "<output name=exchangerate             desc='Indicates the exchange rate for the transaction.'/>" +
      "<output name=message                  desc='A message to the customer.'/>" +
      "<output name=salesrep                 desc='Reference to (initials of) sales rep.'/>" +
      QBBase.getOutputAddrInfo("billing", "CreditMemo", "billing ") +
      QBBase.getOutputAddrInfo("shipping", "CreditMemo", "shipping ") +

      "<output name=subtotal                 desc='The gross subtotal. This does not include tax/amount already paid.'/>" +
      "<output name=tax                      desc='Total sales tax applied to this transaction.'/>" +
      "<output name=taxitem                 desc='The agency or group sales tax is paid to.'/>" +
      "<output name=taxitemid               desc='The agency or group sales tax is paid to.'/>" +
      "<output name=taxpercent               desc='Percentage charged for sales tax.'/>" +
      "<output name=itemcount                desc='The count of line items.'/>" +
      "<output name=itemid#                  desc='The item ID.'/>" +
      "<output name=itemlineid#              desc='Identification number of the transaction line, used for Updates.'/>" +
      "<output name=itemname#                desc='The name of the item.'/>" +
      "<output name=itemgroup#               desc='The item group name. Reference to a group of line items this item is a part of.'/>" +
      "<output name=itemdescription#         desc='A description of the item.'/>" +
      "<output name=itemunitofmeasure#       desc='Unit of measure describing the Quantity.'/>" +
      "<output name=itemratepercent#         desc='A markup or discount percentage.'/>" +
      "<output name=itemclass#               desc='Reference to the class of the item.'/>" +
      "<output name=itemservicedate#         desc='For Items that represent a service, ServiceDate refers to the date of service.'/>" +
      "<output name=itemoverrideaccount#     desc='An account which will override the default account for the line item.'/>" +
      "<output name=itemquantity#            desc='The quantity of the Item or ItemGroup specified in this line.'/>" +
      "<output name=itemrate#                desc='The unit rate charged for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
      "<output name=itemtaxcode#             desc='Sales tax information for this item (taxable or non-taxable).'/>" +
      "<output name=itempricelevel#          desc='Item price level name. This must exist in QuickBooks (Price Level list).'/>" +
      "<output name=itemother1#              desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
      "<output name=itemother2#              desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
      "<output name=itemamount#              desc='Total amount for this item.'/>" +
      "<output name=iteminventorysiteid#     desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +
      "<output name=iteminventorysitename#   desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +
      "<output name=itemserialnumber#        desc='The serial number of this item. This needs QBXML version at least 11.0.'/>" +
      "<output name=itemlotnumber#           desc='The lot number of this item. This needs QBXML version at least 11.0.'/>" +
      itemCustomFieldOutputSpec;

  /**
   * Extends outputSpec with transactionOutputSpec, the status, terms and receivable columns, audit
   * columns such as timecreated and editsequence, and the header custom fields, so it is a
   * superset of outputSpec.
   */
  public static String extendedOutputSpec = outputSpec +
      transactionOutputSpec +
      "<output name=ispending                desc='Transaction status (whether this transaction has been completed or it is still pending).'/>" +
      "<output name=ponumber                 desc='The purchase order number.'/>" +
      "<output name=terms                    desc='The payment terms.'/>" +
      "<output name=termsid                  desc='The payment terms.'/>" +
      "<output name=accountsreceivable       desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
      "<output name=accountsreceivableid     desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
      "<output name=includelinkedtxns        desc='Indicates whether to include linked transactions in the response.'/>" +
      "<output name=istobeprinted            desc='Indicates whether or not the transaction is to be printed.'/>" +
      "<output name=istobeemailed            desc='Indicates whether or not the transaction is to be emailed.'/>" +
      "<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
      "<output name=creditremaining          desc='Remaining credit.'/>" +
      "<output name=duedate                  desc='Date when credit is due.'/>" +

      "<output name='txnnumber'              desc='The transaction number.' />" +
      "<output name=timecreated              desc='The time the creditmemo was created.'/>" +
      "<output name=timemodified             desc='The time the creditmemo was modified.'/>" +
      "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>" +
      customFieldOutputSpec;

  /**
   * Built on each call rather than stored, because the itemlineid and item_behavior inputs are
   * included only when getJobType() returns 1, the update mode in which getItemData matches rows
   * to lines by line id and behavior.
   */
  protected String getInTxCommon() {
    return "<input name=date                 desc='Transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format). Required when adding a transaction (Credit Memo, Invoice, etc.) using QuickBooks Online.'/>" +
        "<input name=shipmethod                   desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>" +
        "<input name=shipdate                  desc='Shipping date (in in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
        getInputAddrInfo("billing", "CreditMemo", "billing ") +
        getInputAddrInfo("shipping", "CreditMemo", "shipping ") +
        "<input name=memo                      desc='Memo regarding this transaction.'/>" +
        "<input name=fob                       desc='Freight on board.'/>" +
        "<input name=template                  desc='The name of an existing template to apply to the transaction.'/>" +
        "<input name=templateid                desc='The ID of an existing template to apply to the transaction.'/>" +
        "<input name=customersalestax          desc='Reference to sales tax information for the customer.'/>" +
        "<input name=customersalestaxid        desc='Reference to sales tax information for the customer.'/>" +
        "<input name=class                     desc='A reference to the class of transaction.'/>" +
        "<input name=classid                   desc='A reference to the class of transaction.'/>" +
        "<input name=exchangerate              desc='Indicates the exchange rate for the transaction.'/>" +
        "<input name=taxitem                   desc='The agency or group sales tax is paid to.'/>" +
        "<input name=taxitemid                 desc='The agency or group sales tax is paid to.'/>" +
        "<input name=message                   desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>" +
        "<input name=messageid                 desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>" +
        "<input name=salesrep                  desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +
        "<input name=salesrepid                desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +
        "<input name=itemname#                 desc='Item name. Item must exist in QuickBooks (in Item list). For item group, leave empty.'/>" +
        "<input name=itemid#                   desc='Item id. Item must exist in QuickBooks (in Item list). For item group, leave empty.'/>" +
        "<input name=itemgroup#                desc='Item group name. Reference to a group of line items.'/>" +
        "<input name=itemgroupid#              desc='Item group id. Reference to a group of line items.'/>" +
        "<input name=itemdescription#          desc='A description of the item.'/>" +
        "<input name=itemunitofmeasure#        desc='Unit of measure describing the Quantity.'/>" +
        "<input name=itemratepercent#          desc='A markup or discount percentage.'/>" +
        "<input name=itemclass#                desc='Reference to the class of the item.'/>" +
        "<input name=itemclassid#              desc='Reference to the class of the item.'/>" +
        "<input name=itemservicedate#          desc='For Items that represent a service, ServiceDate refers to the date of service.'/>" +
        "<input name=itemoverrideaccount#      desc='An account which will override the default account for the line item.'/>" +
        "<input name=itemrate#                 desc='The unit rate charged for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
        "<input name=itemamount#               desc='This property represents the total amount of a transaction line. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
        "<input name=iteminventorysiteid#      desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +
        "<input name=iteminventorysitename#    desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +
        "<input name=itemserialnumber#         desc='The serial number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>" +
        "<input name=itemlotnumber#            desc='The lot number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>" +
        "<input name=itemtaxcode#              desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>" +
        "<input name=itemtaxcodeid#            desc='Item tax code id.'/>" +
        "<input name=itempricelevel#           desc='Item price level name. This must exist in QuickBooks (Price Level list).'/>" +
        "<input name=itempricelevelid#         desc='Item price level name. This must exist in QuickBooks (Price Level list).'/>" +
        "<input name=itemother1#               desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
        "<input name=itemother2#               desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
        (getJobType() == 1 ? "<input name=itemlineid#      desc='Identification number of the transaction line, used for Updates.' />" : "") +
        (getJobType() == 1 ? "<input name=item_behavior#    desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
        "<input name=itemquantity#             desc='The quantity of the Item or ItemGroup specified in this line.'/>";
  }

  /**
   * Puts the credit-memo-only inputs (purchase order, terms, receivable account, print/email/tax
   * flags, due date, pending status) ahead of the shared list from getInTxCommon, so the job-type
   * dependent item inputs still come last.
   */
  protected String getInCreditMemoInfo() {
    return "<input name=ponumber             desc='The purchase order number.'/>" +
        "<input name=terms                     desc='Terms of payment, predefined within QuickBooks (in Terms List).'/>" +
        "<input name=termsid                   desc='Terms of payment, predefined within QuickBooks (in Terms List).'/>" +
        "<input name=accountsreceivable        desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
        "<input name=accountsreceivableid      desc='A reference to the Accounts Receivable account where the money received from this transaction will go.'/>" +
        "<input name=includelinkedtxns         desc='Indicates whether to include linked transactions in the response.'/>" +
        "<input name=istobeprinted             desc='Indicates whether or not the transaction is to be printed.'/>" +
        "<input name=istobeemailed             desc='Indicates whether or not the transaction is to be emailed.'/>" +
        "<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
        "<input name=duedate                   desc='Date when credit is due (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
        "<input name=ispending                 desc='Boolean indicating the transaction status (whether this transaction has been completed or it is still pending).'/>" +
        getInTxCommon();
  }

  /**
   * Copies header inputs onto batch. When a customer name or id is given, that customer is loaded
   * first so its billing and shipping addresses become the starting addresses, and only afterwards
   * are address inputs applied through inputAddress. Every other field is set only when its input
   * is present, so an absent input leaves whatever batch already holds.
   */
  protected void getOtherData(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    // name and id start empty rather than null so the emptiness test below also covers the case
    // where neither input was supplied.
    String name = "";
    String id = "";
    if (!CommonUtils.isEmpty(ctx.getInput("customername"))) {
      name = ctx.getInput("customername");
      batch.setCustomerName(name);
    }
    if (!CommonUtils.isEmpty(ctx.getInput("customerid"))) {
      id = ctx.getInput("customerid");
      batch.setCustomerId(id);
    }
    // Name wins over id for the lookup: with customername=Walk-in and customerid=80-1 both given,
    // loadByName("Walk-in") runs and the id is only stored on batch.
    if (!CommonUtils.isEmpty(name) || !CommonUtils.isEmpty(id)) {
      // The lookup uses its own CustomerRecord, configured with the same qbxmlversion and, when
      // conn is given, the same connection string as the request.
      CustomerRecord request = new CustomerRecord();
      try {
        request.setQBXMLVersion(ctx.getInput("qbxmlversion"));
        request.config("IgnoreQBOEWarnings=True");
        request.config("EnforceMaxLength=False");
        String serviceuri = ctx.getInput("conn");
        if (!CommonUtils.isEmpty(serviceuri)) {
          request.setConnectionString(serviceuri);
        }
        // The connection must be open before loadByName or loadById, and the finally block closes
        // it whether the load succeeds or throws.
        openQBConnection(ctx, request);

        if (!CommonUtils.isEmpty(name)) {
          request.loadByName(name);
        } else {
          request.loadById(id);
        }

        batch.setBillingAddress(request.getBillingAddress());
        batch.setShippingAddress(request.getShippingAddress());
      } finally {
        // Errors from closing are swallowed so they cannot replace an exception thrown by the
        // load, nor fail a lookup that already filled in the addresses.
        try {
          closeQBConnection(ctx, request);
        } catch (Exception e) {
        }
      }
    }
    // Runs after the lookup so inputAddress receives the customer's address, or batch's existing
    // one when no lookup happened, together with the prefix; its result replaces the batch
    // address.
    batch.setBillingAddress(inputAddress(ctx, "billing", batch.getBillingAddress()));
    batch.setShippingAddress(inputAddress(ctx, "shipping", batch.getShippingAddress()));

    // From here on, fields guarded only by a null check accept an empty string and pass it to the
    // setter. The boolean flags use isEmpty instead, so an empty input leaves the flag untouched.
    if (ctx.getInput("accountsreceivable") != null) {
      batch.setAccountsReceivable(ctx.getInput("accountsreceivable"));
    }
    if (ctx.getInput("accountsreceivableid") != null) {
      batch.setAccountsReceivableId(ctx.getInput("accountsreceivableid"));
    }

    // istobeprinted, includelinkedtxns and ispending go through RSBUtils.getAsBool into typed
    // setters. istobeemailed and istaxincluded are written as extraField strings via
    // CommonUtils.parseBool with false as the fallback argument.
    if (!CommonUtils.isEmpty(ctx.getInput("istobeprinted"))) {
      batch.setToBePrinted(RSBUtils.getAsBool(ctx.getInput("istobeprinted")));
    }
    if (!CommonUtils.isEmpty(ctx.getInput("istobeemailed"))) {
      batch.extraField("IsToBeEmailed=" + CommonUtils.parseBool(ctx.getInput("istobeemailed"), false));
    }
    if (!CommonUtils.isEmpty(ctx.getInput("includelinkedtxns"))) {
      batch.setIncludeLinkedTxns(RSBUtils.getAsBool(ctx.getInput("includelinkedtxns")));
    }
    if (ctx.getInput("istaxincluded") != null) {
      batch.extraField("IsTaxIncluded=" + CommonUtils.parseBool(ctx.getInput("istaxincluded"), false));
    }
    if (ctx.getInput("taxitem") != null) {
      batch.setTaxItem(ctx.getInput("taxitem"));
    }
    if (ctx.getInput("taxitemid") != null) {
      batch.setTaxItemId(ctx.getInput("taxitemid"));
    }
    if (ctx.getInput("referencenumber") != null) {
      batch.setReferenceNumber(ctx.getInput("referencenumber"));
    }
    if (!CommonUtils.isEmpty(ctx.getInput("ispending"))) {
      batch.setPending(RSBUtils.getAsBool(ctx.getInput("ispending")));
    }
    // Dates are passed through normalizeDate rather than stored as typed; the input descriptions
    // allow yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy and MM/dd/yyyy.
    if (ctx.getInput("date") != null) {
      batch.setTxnDate(normalizeDate(ctx.getInput("date")));
    }
    if (ctx.getInput("shipdate") != null) {
      batch.setShipDate(normalizeDate(ctx.getInput("shipdate")));
    }
    if (ctx.getInput("duedate") != null) {
      batch.setDueDate(normalizeDate(ctx.getInput("duedate")));
    }
    if (ctx.getInput("shipmethod") != null) {
      batch.setShipMethod(ctx.getInput("shipmethod"));
    }
    if (ctx.getInput("shipmethodid") != null) {
      batch.setShipMethodId(ctx.getInput("shipmethodid"));
    }
    if (ctx.getInput("terms") != null) {
      batch.setTerms(ctx.getInput("terms"));
    }
    if (ctx.getInput("termsid") != null) {
      batch.setTermsId(ctx.getInput("termsid"));
    }
    if (ctx.getInput("memo") != null) {
      batch.setMemo(ctx.getInput("memo"));
    }
    // Fields with no typed setter are sent as Name=value strings through extraField, and
    // pushTransaction reads the same names back (TemplateName, ClassName, FOB and so on), so a
    // rename here must be mirrored there.
    if (ctx.getInput("template") != null) {
      batch.extraField("TemplateName=" + ctx.getInput("template"));
    }
    if (ctx.getInput("templateid") != null) {
      batch.extraField("TemplateId=" + ctx.getInput("templateid"));
    }
    if (ctx.getInput("customersalestax") != null) {
      batch.extraField("CustomerSalesTaxName=" + ctx.getInput("customersalestax"));
    }
    if (ctx.getInput("customersalestaxid") != null) {
      batch.extraField("CustomerSalesTaxId=" + ctx.getInput("customersalestaxid"));
    }
    if (ctx.getInput("class") != null) {
      batch.extraField("ClassName=" + ctx.getInput("class"));
    }
    if (ctx.getInput("classid") != null) {
      batch.extraField("ClassId=" + ctx.getInput("classid"));
    }
    if (ctx.getInput("exchangerate") != null) {
      batch.extraField("ExchangeRate=" + ctx.getInput("exchangerate"));
    }
    if (ctx.getInput("fob") != null) {
      batch.extraField("FOB=" + ctx.getInput("fob"));
    }
    if (ctx.getInput("ponumber") != null) {
      batch.setPONumber(ctx.getInput("ponumber"));
    }
    if (ctx.getInput("message") != null) {
      batch.setCustomerMessage(ctx.getInput("message"));
    }
    if (ctx.getInput("messageid") != null) {
      batch.setCustomerMessageId(ctx.getInput("messageid"));
    }
    if (ctx.getInput("salesrep") != null) {
      batch.setSalesRep(ctx.getInput("salesrep"));
    }
    if (ctx.getInput("salesrepid") != null) {
      batch.setSalesRepId(ctx.getInput("salesrepid"));
    }
  }

  /**
   * Applies the item inputs to batch's line list. In update mode (job type 1) each input row is
   * matched to an existing line by itemlineid and handled according to item_behavior. In add mode
   * (job type 0) the list is cleared and one line is appended per input row. Group lines are
   * handled through LineGroup objects and merged back after the row loop; then optional pruning of
   * unmentioned lines and a final non-empty check run.
   */
  protected void getItemData(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    // items
    String[] itemlines = null;
    Vector vecgroups = new Vector();

    int count = 0;

    // Before any change, the existing line ids are snapshotted into itemlines for the
    // deleteabsentlines step. Each existing line with a group id is wrapped in a LineGroup built
    // from its aggregate and collected into vecgroups, which updateGroup receives.
    if (getJobType() == 1) {
      itemlines = new String[batch.getItemCount()];
      for (int i = 0; i < batch.getItemCount(); i++) {
        itemlines[i] = batch.getItemLineId(i);

        // update item group
        if (!CommonUtils.isEmpty(batch.getItemGroupId(i))) {// found the item group
          LineGroup group = new LineGroup();
          group.setGroupType(1);
          group.setQBXMLVersion(batch.getQBXMLVersion());
          group.setAggregate(
              batch.getItemAggregate(i));

          vecgroups.add(group);
        }
      }

      // In update mode the row count is the number of item_behavior inputs, so item inputs at
      // indexes beyond that count are never read.
      count = ctx.getInputCount("item_behavior");
    } else if (getJobType() == 0) {
      RSBItem tmpitem = ctx.getInputItem();

      // In add mode the row count is the largest count among all item* attributes. With itemname
      // given three times and itemquantity twice, count is 3.
      String[] attrs = tmpitem.listAttrs("item*");
      count = 0;
      for (int i = 0; i < attrs.length; i++) {
        if (tmpitem.getAttrCount(attrs[i]) > count) {
          count = tmpitem.getAttrCount(attrs[i]);
        }
      }

      // Clearing the list means an add never keeps lines already on batch; every line comes from
      // the input rows.
      batch.resetItems();
    }

    // Comma-terminated list of the line ids referred to by update and delete rows and by existing
    // groups, used by the deleteabsentlines check.
    String lineids = "";
    for (int i = 0; i < count; i++) {
      String lineid = ctx.getInput("itemlineid", i);
      String name = ctx.getInput("itemname", i);
      String id = ctx.getInput("itemid", i);
      String group = ctx.getInput("itemgroup", i);
      String groupid = ctx.getInput("itemgroupid", i);
      String description = ctx.getInput("itemdescription", i);
      String unitofmeasure = ctx.getInput("itemunitofmeasure", i);
      String ratepercent = ctx.getInput("itemratepercent", i);
      String itemclass = ctx.getInput("itemclass", i);
      String classid = ctx.getInput("itemclassid", i);
      String servicedate = ctx.getInput("itemservicedate", i);
      String overrideaccount = ctx.getInput("itemoverrideaccount", i);
      String overrideaccountid = ctx.getInput("itemoverrideaccountid", i);
      String rate = ctx.getInput("itemrate", i);
      String amount = ctx.getInput("itemamount", i);
      String taxcode = ctx.getInput("itemtaxcode", i);
      String taxcodeid = ctx.getInput("itemtaxcodeid", i);
      String pricelevel = ctx.getInput("itempricelevel", i);
      String pricelevelid = ctx.getInput("itempricelevelid", i);
      String other1 = ctx.getInput("itemother1", i);
      String other2 = ctx.getInput("itemother2", i);
      String quantity = ctx.getInput("itemquantity", i);
      String siteid = ctx.getInput("iteminventorysiteid", i);
      String sitename = ctx.getInput("iteminventorysitename", i);
      String serialnumber = ctx.getInput("itemserialnumber", i);
      String lotnumber = ctx.getInput("itemlotnumber", i);

      // item_behavior is read in both modes but only acted on in update mode.
      String behavior = ctx.getInput("item_behavior", i);

      // index is the position in batch's line list that this row writes to. Starting it at the row
      // number is right in add mode, because after resetItems each row appends exactly one line,
      // so row i lands at position i.
      int index = i;

      // updating items
      if (getJobType() == 1) {
        // An empty behavior on any update row aborts the whole method with a QbException.
        if (CommonUtils.isEmpty(behavior)) {
          throw new QbException("The item_behavior must be specified for Update items.");
        }
        // update an item of group
        if (!CommonUtils.isEmpty(group) || !CommonUtils.isEmpty(groupid) || !CommonUtils.isEmpty(lineid)) {
          if (updateGroup(vecgroups, 1, ctx, i)) {
            continue;
          }
        }

        // An ADD row appends a new line marked with line id -1. With four existing lines, index
        // becomes 4, the slot addItem then creates.
        if (behavior.toUpperCase().equals("ADD")) {
          lineid = "-1";
          index = batch.getItemCount();

          batch.addItem();
        } else {
          // Every non-ADD row needs an existing line id. The linear search below maps it to the
          // line's current position, so earlier deletions that shifted positions do not misdirect
          // later rows.
          if (CommonUtils.isEmpty(lineid)) {
            throw new QbException("The itemlineid must be specified for update or delete line items.");
          }
          lineids += lineid + ",";

          int j = 0;
          for (; j < batch.getItemCount(); j++) {
            if (lineid.equals(batch.getItemLineId(j))) {
              index = j;
              break;
            }
          }
          // j reaches getItemCount() only when the loop found no match, which is how an unknown
          // line id is detected.
          if (j == batch.getItemCount()) {
            throw new QbException("The line item of lineid " + lineid + " can not be found.");
          }
        }
        // A deleted line needs no field updates, so the row ends here.
        if (behavior.toUpperCase().equals("DELETE")) {
          batch.removeItem(index);
          continue;
        } else if (behavior.toUpperCase().equals("UPDATE")) {
          // For UPDATE, null group, group id, name and id inputs are filled from the existing
          // line, so the group-or-item decision below follows the line's current kind; an empty
          // string input is not replaced.
          if (group == null) {
            group = batch.getItemGroup(index);
          }
          if (groupid == null) {
            groupid = batch.getItemGroupId(index);
          }
          if (name == null) {
            name = batch.getItemName(index);
          }
          if (id == null) {
            id = batch.getItemId(index);
          }
        }
        // update item lines
        batch.setItemLineId(index, lineid);
      }
      // creating items
      else if (getJobType() == 0) {
        batch.addItem();
      }

      // A row counts as a group when it names a group or group id; otherwise it is treated as an
      // item line. Quantity and unit of measure are the only values written for both kinds.
      boolean isgrp = false;
      if (!CommonUtils.isEmpty(group) || !CommonUtils.isEmpty(groupid)) {
        isgrp = true;
      } else if (!CommonUtils.isEmpty(name) || !CommonUtils.isEmpty(id)) {
        isgrp = false;
      }

      // Set common values
      if (!CommonUtils.isEmpty(quantity)) {
        batch.setItemQuantity(index, quantity);
      }
      if (check(unitofmeasure)) {
        batch.setItemUnitOfMeasure(index, unitofmeasure);
      }

      // Set either item group or item values
      if (isgrp) {
        if (!CommonUtils.isEmpty(group)) {
          batch.setItemGroup(index, group);
        }
        if (!CommonUtils.isEmpty(groupid)) {
          batch.setItemGroupId(index, groupid);
        }
      } else {
        if (!CommonUtils.isEmpty(name)) {
          batch.setItemName(index, name);
        }
        if (!CommonUtils.isEmpty(id)) {
          batch.setItemId(index, id);
        }
        if (check(description)) {
          batch.setItemDescription(index, description);
        }
        if (check(itemclass)) {
          batch.setItemClass(index, itemclass);
        }
        if (check(classid)) {
          batch.setItemClassId(index, classid);
        }
        if (check(servicedate)) {
          batch.setItemServiceDate(index, normalizeDate(servicedate));
        }
        if (check(overrideaccount)) {
          batch.setItemOverrideAccount(index, overrideaccount);
        }
        if (check(overrideaccountid)) {
          batch.setItemOverrideAccountId(index, overrideaccountid);
        }
        if (!CommonUtils.isEmpty(amount)) {
          batch.setItemAmount(index, amount);
        }
        if (check(taxcode)) {
          batch.setItemTaxCode(index, taxcode);
        }
        if (check(taxcodeid)) {
          batch.setItemTaxCodeId(index, taxcodeid);
        }
        if (check(other1)) {
          batch.setItemOther1(index, other1);
        }
        if (check(other2)) {
          batch.setItemOther2(index, other2);
        }

        // Inventory site, serial and lot numbers have no typed setter, so they go through
        // extraField with the line index in the key, e.g. LineItems[2].SerialNumber=SN-7 for index
        // 2; pushItemLines reads the same keys back.
        if (check(siteid)) {
          batch.extraField("LineItems[" + index + "].InventorySiteId=" + siteid);
        }
        if (check(sitename)) {
          batch.extraField("LineItems[" + index + "].InventorySiteName=" + sitename);
        }
        if (check(serialnumber)) {
          batch.extraField("LineItems[" + index + "].SerialNumber=" + serialnumber);
        }
        if (check(lotnumber)) {
          batch.extraField("LineItems[" + index + "].LotNumber=" + lotnumber);
        }

        // specify one of: rate, rate percent, price level, price level id
        if (!CommonUtils.isEmpty(rate)) {
          // Only the first non-empty value is sent: with itemrate=5.00 and itempricelevel=Retail
          // both given, only the rate is set.
          batch.setItemRate(index, rate);
        } else if (!CommonUtils.isEmpty(ratepercent)) {
          batch.setItemRatePercent(index, ratepercent);
        } else if (!CommonUtils.isEmpty(pricelevel)) {
          batch.setItemPriceLevel(index, pricelevel);
        } else if (!CommonUtils.isEmpty(pricelevelid)) {
          batch.setItemPriceLevelId(index, pricelevelid);
        }
      }
      // When updating a line without an explicit amount,
      // compute the amount from rate and quantity
      if (getJobType() == 1 &&
          behavior.toUpperCase().equals("UPDATE") &&
          (!CommonUtils.isEmpty(rate) || (CommonUtils.isEmpty(ratepercent) &&
          CommonUtils.isEmpty(pricelevel) && CommonUtils.isEmpty(pricelevelid))) &&
          CommonUtils.isEmpty(amount)) {
        // Runs only for UPDATE rows that supplied no amount and either supplied a rate or supplied
        // none of rate percent, price level and price level id, so a line priced by percent or
        // level is left alone. Rate and quantity are read back from batch, merging new inputs with
        // stored ones: a stored rate of 2.50 with a new quantity of 4 gives an amount of 10,
        // formatted by toString.
        double r = 0, qty = 0;
        double calcAmt = 0;
        r = toDouble(batch.getItemRate(index));
        qty = toDouble(batch.getItemQuantity(index));

        // negative values are not allowed
        if (r >= 0 && qty >= 0) {
          calcAmt = r * qty;
          batch.setItemAmount(index, toString(calcAmt));
        }

      }
    }

    // Groups in vecgroups are merged back after the row loop. A group with a real line id has its
    // aggregate written onto the matching line and its id added to lineids. A group whose line id
    // is -1 is appended as a new line at the end, since idx holds the count before addItem.
    if (getJobType() == 1) {
      for (int j = 0; j < vecgroups.size(); j++) {
        int idx = batch.getItemCount();
        LineGroup grp = (LineGroup) vecgroups.get(j);

        String lineid = grp.getLineId();
        if (!lineid.equals("-1")) {
          lineids += lineid + ",";
          for (int i = 0; i < idx; i++) {
            if (lineid.equals(batch.getItemLineId(i))) {
              batch.setItemAggregate(i, grp.getAggregate());
              break;
            }
          }
        } else {
          batch.addItem();
          batch.setItemAggregate(idx, grp.getAggregate());
        }
      }
    }

    // Pruning runs only in update mode, and only when deleteabsentlines contains
    // creditmemolineitems, matched case-insensitively as a substring. Each snapshotted line id
    // that no row or group referred to is removed.
    if (getJobType() == 1 &&
        !CommonUtils.isEmpty(ctx.getInput("deleteabsentlines")) && ctx.getInput("deleteabsentlines").toLowerCase().contains("creditmemolineitems")) {
      for (int e = 0; e < itemlines.length; e++) {
        String lineid = itemlines[e];
        // Wrapping both sides in commas makes the match exact: with lineids "12-A,15-B," the test
        // searches ",12-A,15-B," for ",5-B," and finds nothing, although 5-B is a substring of
        // 15-B.
        if (("," + lineids).indexOf("," + lineid + ",") == -1) {
          for (int i = 0; i < batch.getItemCount(); i++) {
            if (lineid.equals(batch.getItemLineId(i))) {
              batch.removeItem(i);
              break;
            }
          }
        }
      }
    }

    // This check runs after deletes and pruning, so any mix of DELETE rows and deleteabsentlines
    // that would leave no lines fails here.
    if (getJobType() == 1 &&
        batch.getItemCount() == 0) {
      throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
    }
  }

  /**
   * Writes custom fields from customfield_name and customfield_value inputs paired by index. Names
   * that are empty are skipped, and a missing value is written as an empty string. The second
   * reload happens only when at least one field was added; with no names, nothing is reloaded at
   * all.
   */
  protected void updateCustomFields(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    boolean round = false;

    int count = 0;

    count = ctx.getInputCount("customfield_name");
    // reload the transaction by its id before and after writing the custom fields
    if (count > 0) {
      batch.reload(batch.getTxnId());
    }
    for (int i = 0; i < count; i++) {
      String name = ctx.getInput("customfield_name", i);
      if (!CommonUtils.isEmpty(name)) {
        String value = ctx.getInput("customfield_value", i);
        batch.addCustomField(name, value != null ? value : "");
        round = true;
      }
    }
    if (round) {
      batch.reload(batch.getTxnId());
    }
  }

  /**
   * Convenience overload that passes an empty rows@next value.
   */
  protected void pushCreditMemo(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    pushCreditMemo(ctx, batch, "");
  }

  /**
   * Logs the response, then picks the row layout from the outputitem input, held in the local
   * named customername. lineitem gives one row per line item and linkedtxn one row per linked
   * transaction, each repeating the header fields. Anything else gives a single row with the
   * header plus linked-transaction and line outputs. Any exception from these steps, RSBException
   * included, is rethrown wrapped in a QbException.
   */
  protected void pushCreditMemo(RSBContext ctx, CreditMemo batch, String nextrows)
      throws RSBException {
    try {
      logResponse(ctx, batch);

      String customername = ctx.getInput("outputitem");
      if (!CommonUtils.isEmpty(customername) && customername.equals("lineitem")) {
        pushItemLines(ctx, batch, true, nextrows);
      } else if (!CommonUtils.isEmpty(customername) && customername.equals("linkedtxn")) {
        pushTxnLines(ctx, batch, true, nextrows);
      } else {
        pushTransaction(ctx, batch);
        // In the single-row layout the helpers run with pushItem false, so they only set outputs,
        // and the single pushItem call below emits everything together.
        pushTxnLines(ctx, batch, false, nextrows);
        pushItemLines(ctx, batch, false, nextrows);

        ctx.setOutput("rows@next", nextrows);
        ctx.pushItem();
      }
    } catch (Exception ex) {
      throw new QbException(ex);
    }
  }

  /**
   * Sets the header outputs from batch, and is called again for each pushed row in the per-line
   * layouts. Dates and creation or modification times are set only when non-empty, so an empty
   * value leaves the output unset; other fields are written as returned. Fields stored through
   * extraField in getOtherData are read back by the same names, and custom fields are parsed from
   * the raw response XML last.
   */
  private void pushTransaction(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    ctx.setOutput("id", batch.getTxnId());
    ctx.setOutput("referencenumber", batch.getReferenceNumber());
    ctx.setOutput("accountsreceivable", batch.getAccountsReceivable());
    ctx.setOutput("accountsreceivableid", batch.getAccountsReceivableId());
    // Boolean and numeric getters are concatenated with an empty string, giving text such as true
    // or false.
    ctx.setOutput("includelinkedtxns", "" + batch.isIncludeLinkedTxns());
    ctx.setOutput("istobeprinted", "" + batch.isToBePrinted());
    ctx.setOutput("istobeemailed", batch.extraField("IsToBeEmailed"));
    ctx.setOutput("istaxincluded", batch.extraField("IsTaxIncluded"));
    ctx.setOutput("customername", batch.getCustomerName());
    ctx.setOutput("customerid", batch.getCustomerId());
    if (!CommonUtils.isEmpty(batch.getTxnDate())) {
      ctx.setOutput("date", batch.getTxnDate());
    }
    if (!CommonUtils.isEmpty(batch.getShipDate())) {
      ctx.setOutput("shipdate", batch.getShipDate());
    }
    if (!CommonUtils.isEmpty(batch.getDueDate())) {
      ctx.setOutput("duedate", batch.getDueDate());
    }
    ctx.setOutput("shipmethod", batch.getShipMethod());
    ctx.setOutput("shipmethodid", batch.getShipMethodId());
    ctx.setOutput("terms", batch.getTerms());
    ctx.setOutput("termsid", batch.getTermsId());
    ctx.setOutput("memo", batch.getMemo());
    ctx.setOutput("ponumber", batch.getPONumber());
    ctx.setOutput("ispending", "" + batch.isPending());
    ctx.setOutput("message", batch.getCustomerMessage());
    ctx.setOutput("messageid", batch.getCustomerMessageId());
    ctx.setOutput("itemcount", "" + batch.getItemCount());
    ctx.setOutput("tax", batch.getSalesTaxTotal());
    ctx.setOutput("taxitem", batch.getTaxItem());
    ctx.setOutput("taxitemid", batch.getTaxItemId());
    ctx.setOutput("taxpercent",batch.extraField("SalesTaxPercentage"));
    ctx.setOutput("amount", "" + batch.getAmount());
    ctx.setOutput("subtotal", "" + batch.getSubtotal());
    ctx.setOutput("fob", batch.extraField("FOB"));
    ctx.setOutput("template", batch.extraField("TemplateName"));
    ctx.setOutput("templateid", batch.extraField("TemplateId"));
    ctx.setOutput("customersalestax", batch.extraField("CustomerSalesTaxName"));
    ctx.setOutput("customersalestaxid", batch.extraField("CustomerSalesTaxId"));
    ctx.setOutput("class", batch.extraField("ClassName"));
    ctx.setOutput("classid", batch.extraField("ClassId"));
    ctx.setOutput("exchangerate", batch.extraField("ExchangeRate"));
    ctx.setOutput("salesrep", batch.getSalesRep());
    ctx.setOutput("salesrepid", batch.getSalesRepId());
    ctx.setOutput("creditremaining", batch.extraField("CreditRemaining"));

    ctx.setOutput("editsequence", batch.extraField("EditSequence"));
    ctx.setOutput("txnnumber", batch.extraField("TransactionNumber"));
    if (!CommonUtils.isEmpty(batch.extraField("TimeCreated"))) {
      ctx.setOutput("timecreated", batch.extraField("TimeCreated"));
    }
    if (!CommonUtils.isEmpty(batch.extraField("TimeModified"))) {
      ctx.setOutput("timemodified", batch.extraField("TimeModified"));
    }

    // billing address
    outputAddress(ctx, "billing", batch.getBillingAddress());
    // shipping address
    outputAddress(ctx, "shipping", batch.getShippingAddress());

    // transactioncount equals the number of linked transactions that pushTxnLines iterates over.
    int count = batch.getLinkedTxnCount();
    ctx.setOutput("transactioncount", "" + count);

    int icount = batch.getItemCount();
    ctx.setOutput("itemcount", "" + icount);

    parseCustomField(ctx, batch.getResponseXml());
  }

  /**
   * Writes the transaction# outputs for each linked transaction. With pushItem true, each linked
   * transaction becomes its own row: header fields are set again, rows@next is attached and the
   * row is pushed. With pushItem false, the values are only set and the caller pushes them.
   */
  private void pushTxnLines(RSBContext ctx, CreditMemo batch, boolean pushItem, String nextrow)
      throws RSBException {
    for (int i = 0; i < batch.getLinkedTxnCount(); i++) {
      ctx.setOutput("transactionid#", "" + batch.getLinkedTxnId(i));
      if (!CommonUtils.isEmpty(batch.getLinkedTxnDate(i))) {
        ctx.setOutput("transactiondate#", batch.getLinkedTxnDate(i));
      }
      ctx.setOutput("transactionlinktype#", "" + batch.getLinkedTxnLinkType(i));
      ctx.setOutput("transactionreferencenumber#", "" + batch.getLinkedTxnReferenceNumber(i));
      ctx.setOutput("transactiontype#", "" + batch.getLinkedTxnType(i));
      ctx.setOutput("transactionamount#", "" + batch.getLinkedTxnAmount(i));

      if (pushItem) {
        pushTransaction(ctx, batch);

        ctx.setOutput("rows@next", nextrow);
        ctx.pushItem();
      }
    }
  }

  /**
   * Writes the item# outputs for each line. A plain line yields one row. A group line yields a row
   * for the group itself, with its amount taken from the LineGroup, followed by one row per child
   * line whose values come from the group's aggregate and whose group name and id are the group's.
   * With pushItem false, the same outputs are set but not pushed.
   */
  private void pushItemLines(RSBContext ctx, CreditMemo batch, boolean pushItem, String nextrow)
      throws RSBException {
    for (int i = 0; i < batch.getItemCount(); i++) {
      ctx.setOutput("itemid#", batch.getItemId(i));
      ctx.setOutput("itemlineid#", batch.getItemLineId(i));

      ctx.setOutput("itemunitofmeasure#", batch.getItemUnitOfMeasure(i));
      ctx.setOutput("itemratepercent#", batch.getItemRatePercent(i));
      ctx.setOutput("itemclass#", batch.getItemClass(i));
      ctx.setOutput("itemclassid#", batch.getItemClassId(i));
      ctx.setOutput("itemservicedate#", batch.getItemServiceDate(i));
      ctx.setOutput("itemoverrideaccount#", batch.getItemOverrideAccount(i));
      ctx.setOutput("itemoverrideaccountid#", batch.getItemOverrideAccountId(i));
      ctx.setOutput("itemname#", batch.getItemName(i));
      ctx.setOutput("itemgroup#", batch.getItemGroup(i));
      ctx.setOutput("itemgroupid#", batch.getItemGroupId(i));
      ctx.setOutput("itemquantity#", batch.getItemQuantity(i));
      ctx.setOutput("itemrate#", batch.getItemRate(i));
      ctx.setOutput("itemdescription#", batch.getItemDescription(i));
      ctx.setOutput("itemtaxcode#", batch.getItemTaxCode(i));
      ctx.setOutput("itemtaxcodeid#", batch.getItemTaxCodeId(i));
      ctx.setOutput("itemother1#", batch.getItemOther1(i));
      ctx.setOutput("itemother2#", batch.getItemOther2(i));
      ctx.setOutput("iteminventorysiteid#", batch.extraField("LineItems[" + i + "].InventorySiteId"));
      ctx.setOutput("iteminventorysitename#", batch.extraField("LineItems[" + i + "].InventorySiteName"));
      ctx.setOutput("itemserialnumber#", batch.extraField("LineItems[" + i + "].SerialNumber"));
      ctx.setOutput("itemlotnumber#", batch.extraField("LineItems[" + i + "].LotNumber"));

      // A non-empty group name marks a group line; its aggregate is parsed into a fresh LineGroup
      // to reach the child lines.
      if (!CommonUtils.isEmpty(batch.getItemGroup(i))) {
        LineGroup grp = new LineGroup();
        grp.setGroupType(1);
        grp.setQBXMLVersion(batch.getQBXMLVersion());
        grp.setAggregate(
            batch.getItemAggregate(i));

        ctx.setOutput("itemamount#", grp.getAmount());
        // The group row calls getItemCustomField with the extra true argument, whereas child and
        // plain lines use the two-argument form.
        ctx.setOutput("itemcustomfield#", getItemCustomField(ctx, batch.getItemAggregate(i), true));

        if (pushItem) {
          pushTransaction(ctx, batch);

          ctx.setOutput("rows@next", nextrow);
          ctx.pushItem();
        }

        // Child rows overwrite the same item# outputs the group row just set, so when pushItem is
        // true the group row must be pushed before this loop starts.
        for (int k = 0; k < grp.getLineCount(); k++) {
          ctx.setOutput("itemamount#", grp.getItemAmount(k));
          ctx.setOutput("itemid#", grp.getItemId(k));
          ctx.setOutput("itemlineid#", grp.getItemLineId(k));

          ctx.setOutput("itemunitofmeasure#", grp.getItemUnitOfMeasure(k));
          ctx.setOutput("itemratepercent#", grp.getItemRatePercent(k));
          ctx.setOutput("itemclass#", grp.getItemClass(k));
          ctx.setOutput("itemclassid#", grp.getItemClassId(k));
          ctx.setOutput("itemservicedate#", grp.getItemServiceDate(k));
          ctx.setOutput("itemoverrideaccount#", grp.getItemOverrideAccount(k));
          ctx.setOutput("itemoverrideaccountid#", grp.getItemOverrideAccountId(k));
          ctx.setOutput("itemname#", grp.getItemName(k));
          ctx.setOutput("itemgroup#", grp.getGroupName());
          ctx.setOutput("itemgroupid#", grp.getGroupId());
          ctx.setOutput("itemquantity#", grp.getItemQuantity(k));
          ctx.setOutput("itemrate#", grp.getItemRate(k));
          ctx.setOutput("itemdescription#", grp.getItemDescription(k));

          ctx.setOutput("itemtaxcode#", grp.getItemTaxCode(k));
          ctx.setOutput("itemtaxcodeid#", grp.getItemTaxCodeId(k));

          ctx.setOutput("itemother1#", grp.getItemOther1(k));
          ctx.setOutput("itemother2#", grp.getItemOther2(k));
          ctx.setOutput("itemcustomfield#", getItemCustomField(ctx, grp.getItemAggregate(
              k)));

          if (pushItem) {
            pushTransaction(ctx, batch);

            ctx.setOutput("rows@next", nextrow);
            ctx.pushItem();
          }
        }
      } else {
        ctx.setOutput("itemcustomfield#", getItemCustomField(ctx, batch.getItemAggregate(i)));
        ctx.setOutput("itemamount#", batch.getItemAmount(i));

        if (pushItem) {
          pushTransaction(ctx, batch);

          ctx.setOutput("rows@next", nextrow);
          ctx.pushItem();
        }
      }
    }
  }

  /**
   * Appends the request XML to the file named by logfile, when one is given. Each entry starts
   * with CRLF, a timestamp in yyyy-MM-dd'T'HH:mm:ss.SSSZ form, a tab, the verbosity (2 when unset)
   * and another tab. Then comes a label by job type: Update request for 1, Add request for 0,
   * otherwise only the class name with no XML.
   */
  protected void logRequest(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    // logging
    String logfile = ctx.getInput("logfile");
    if (!CommonUtils.isEmpty(logfile)) {
      String v = ctx.getInput("verbosity");
      if (CommonUtils.isEmpty(v)) {
        v = "2";
      }
      String message;
      String ts = CommonUtils.formatDate(
          CommonUtils.now(),
          "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      message = "\r\n" + ts + "\t" + v + "\t";
      if (getJobType() == 1) {
        message += "Update request:\r\n" + batch.getRequestXml() + "\r\n";
      } else if (getJobType() == 0) {
        message += "Add request:\r\n" + batch.getRequestXml() + "\r\n";
      } else {
        message += CommonUtils.getClassName(this) + " request sent]\r\n";
      }
      CommonUtils.appendToFile(ctx, message, logfile);
    }
  }

  /**
   * Uses the same entry layout as logRequest but is always labelled Response and carries the
   * response XML. pushCreditMemo calls it before building any output, so the response is logged
   * even when output building then fails.
   */
  protected void logResponse(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    // logging
    String logfile = ctx.getInput("logfile");
    if (!CommonUtils.isEmpty(logfile)) {
      String v = ctx.getInput("verbosity");
      if (CommonUtils.isEmpty(v)) {
        v = "2";
      }
      String ts;
      ts = CommonUtils.formatDate(
          CommonUtils.now(),
          "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      String message = "\r\n" + ts + "\t" + v + "\t" + "Response:" +
          "\r\n" + batch.getResponseXml() + "\r\n";
      CommonUtils.appendToFile(ctx, message, logfile);
    }
  }

  /**
   * Passes the recordtofile input on to the request configuration.
   */
  protected void checkRecordToFile(RSBContext ctx, CreditMemo batch)
      throws RSBException {
    // The value is wrapped in double quotes inside the config string, so recordtofile=out.xml
    // becomes RecordToFile="out.xml"; an empty or absent input adds nothing.
    String rtf = ctx.getInput("recordtofile");
    if (!CommonUtils.isEmpty(rtf)) {
      batch.extraField("RecordToFile=\"" + rtf + "\"");
    }
  }
}
