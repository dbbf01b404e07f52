/*
 * Converts between the inputs and outputs of an RSBContext and a SalesReceipt transaction object,
 * and publishes the input and output field schemas for sales receipt operations. On the way in,
 * getOtherData copies header fields and getItemData builds or edits the line list. getJobType()
 * chooses the path: 0 adds, rebuilding every line, and 1 updates, applying a per-row item_behavior
 * to existing lines and groups. updateCustomFields stages custom field values on the transaction.
 * On the way out, pushSalesReceipt logs the raw response and emits either one row per transaction
 * or one row per line item through pushTransaction and pushItemLines, while logRequest and
 * logResponse append timestamped entries to a caller-supplied log file.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import quickbookscore.XmlNavigator;
import TalraVik.QbException;
import quickbookscore.LineGroup;
import TalraVik.SalesReceipt;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

public class SalesReceiptBase extends QBBase {
    /**
     * Built once at class initialization by concatenating fragments, including the billing and
     * shipping address outputs and the item and transaction custom field specs from the base
     * class. Names ending in "#" are the per-line values that pushItemLines sets for each line
     * item; the rest are transaction-level values set by pushTransaction.
     */
    public static String outputSchema = "<output name=referencenumber                desc='Transaction reference number.'/>"
            + "<output name=id                       desc='Transaction ID.'/>"
            + "<output name=customername             desc='Customer name this transaction is recorded under.'/>"
            + "<output name=customerid               desc='Customer name this transaction is recorded under.'/>"
            + "<output name=date                     desc='Transaction date.'/>"
            + "<output name=shipmethod                  desc='Shipping method.'/>"
            + "<output name=shipmethodid                desc='Shipping method.'/>"
            + "<output name=shipdate                 desc='Shipping date.'/>"
            + "<output name=memo                     desc='Memo regarding this transaction.'/>"
            + "<output name=fob                      desc='Freight on board.'/>"
            + "<output name=totalamount              desc='Total amount for this transaction.'/>"
            + "<output name=message                  desc='Message to customer.'/>"
            + "<output name=salesrep             desc='Reference to (initials of) sales rep.'/>"
            + "<output name=salesrepid               desc='Reference to (initials of) sales rep.'/>"
            + "<output name=class                    desc='A reference to the class of transaction.'/>"
            + "<output name=classid                  desc='A reference to the class of transaction.'/>"
            + getOutputAddrInfo("billing", "SalesReceipt", "billing ")
            + getOutputAddrInfo("shipping", "SalesReceipt", "shipping ")
            + "<output name=subtotal                 desc='Gross subtotal. This does not include tax/amount already paid.'/>"
            + "<output name=tax                      desc='Total sales tax applied to this transaction.'/>"
            + "<output name=taxitem                 desc='The agency or group sales tax is paid to.'/>"
            + "<output name=taxitemid               desc='The agency or group sales tax is paid to.'/>"
            + "<output name=taxpercent               desc='Percentage charged for sales tax.'/>"
            + "<output name=itemcount                desc='The count of line items.'/>"
            + "<output name=itemid#                  desc='Item id.'/>"
            + "<output name=itemname#                desc='Item name.'/>"
            + "<output name=itemlineid#              desc='The line id of the item. This lineId can be used to update this item.'/>"
            + "<output name=itemgroup#               desc='Item group name. Reference to a group of line items this item is part of.'/>"
            + "<output name=itemgroupid#             desc='Item group id. Reference to a group of line items this item is part of.'/>"
            + "<output name=itemdescription#         desc='Item description.'/>"
            + "<output name=itemquantity#            desc='Item quantity.'/>"
            + "<output name=itemother1#              desc='Standard QuickBooks Custom Field available for transaction line items.'/>"
            + "<output name=itemother2#              desc='Standard QuickBooks Custom Field available for transaction line items.'/>"
            + "<output name=itemrate#                desc='Item rate.'/>"
            + "<output name=itemratepercent#         desc='Line item field: A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>"
            + "<output name=itemtaxcode#             desc='Sales tax information for this item (taxable or non-taxable).'/>"
            + "<output name=itemtaxcodeid#           desc='Sales tax information for this item (taxable or non-taxable).'/>"
            + "<output name=itemamount#              desc='Total amount for this item.'/>"
            + "<output name=itemservicedate#         desc='For Items that represent a service, ServiceDate refers to the date of service.'/>"
            + "<output name=itemunitofmeasure#       desc='Unit of measure describing the Quantity.'/>"
            + "<output name=itemclass#               desc='Line item field: Reference to the class of the item.'/>"
            + "<output name=itemclassid#             desc='Line item field: Reference to the class of the item.'/>"
            + "<output name=itemoverrideaccount#     desc='An account which will override the default account for the line item.'/>"
            + "<output name=itemoverrideaccountid#   desc='An account which will override the default account for the line item.'/>"
            + "<output name=iteminventorysiteid#     desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>"
            + "<output name=iteminventorysitename#   desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>"
            + "<output name=itemserialnumber#        desc='The serial number of this item. This needs QBXML version at least 11.0.'/>"
            + "<output name=itemlotnumber#           desc='The lot number of this item. This needs QBXML version at least 11.0.'/>"
            + itemCustomFieldOutputSpec
            + "<output name=ispending                desc='Transaction status (whether this transaction has been completed or it is still pending).'/>"
            + "<output name=checknumber              desc='Check number.'/>"
            + "<output name=paymentmethod                  desc='Payment method.'/>"
            + "<output name=paymentmethodid                desc='Payment method.'/>"
            + "<output name=depositaccount                desc='Account name where this payment is deposited.'/>"
            + "<output name=depositaccountid              desc='Account id where this payment is deposited.'/>"
            + "<output name=duedate                  desc='Appears in a variety of transactions. The date when payment is due.'/>"
            + "<output name=istobeprinted            desc='Indicates whether or not the transaction is to be printed. If set to true, the \"To Be Printed\" box in the QuickBooks user interface will be checked.'/>"
            + "<output name=istobeemailed            desc='Whether this invoice is to be emailed.'/>"
            + "<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
            + "<output name=customertaxcode          desc='The tax code specific to this customer.'/>"
            + "<output name=customertaxcodeid        desc='The tax code specific to this customer.'/>"
            + "<output name=txnnumber                desc='The transaction number.'/>"
            + "<output name=template                 desc='Template used by this transaction.'/>"
            + "<output name=templateid               desc='Template used by this transaction.'/>"
            + "<output name=timecreated              desc='The time the Salesreceipt was created.'/>"
            + "<output name=timemodified             desc='The time the Salesreceipt was modified.'/>"

            + "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>"
            + customFieldOutputSpec;

    /**
     * Built on each call rather than once because its content depends on getJobType(): only when
     * it returns 1 are itemlineid# and item_behavior# offered, matching getItemData, which
     * requires a behavior on every update row and a line id for non-ADD rows.
     */
    protected String getInSalesReceiptInfo() {
        // The date, duedate, shipdate and itemservicedate values listed here are passed through
        // normalizeDate by getOtherData and getItemData before being stored on the transaction.
        return "<input name=paymentmethod                   desc='Payment method, predefined within QuickBooks (Payment Method List).'/>"
                + "<input name=paymentmethodid                 desc='Payment method, predefined within QuickBooks (Payment Method List).'/>"
                + "<input name=checknumber               desc='Check number if payment is made by a check.'/>"
                + "<input name=depositaccount                 desc='Account name where money will be deposited to. This account must exist in QuickBooks (in Chart of Accounts).'/>"
                + "<input name=depositaccountid               desc='Account id where money will be deposited to. This account must exist in QuickBooks (in Chart of Accounts).'/>"
                + "<input name=duedate                   desc='Appears in a variety of transactions. The date when payment is due.'/>"
                + "<input name=istobeprinted             desc='Indicates whether or not the transaction is to be printed. If set to true, the \"To Be Printed\" box in the QuickBooks user interface will be checked.'/>"
                + "<input name=istobeemailed             desc='Whether this invoice is to be emailed.'/>"
                + "<input name=ispending                 desc='Transaction status (whether this transaction has been completed or it is still pending). True or False.'/>"
                + "<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
                + "<input name=date                      desc='Transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>"
                + "<input name=shipmethod                   desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>"
                + "<input name=shipmethodid                 desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>"

                + "<input name=shipdate                  desc='Shipping date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>"
                + getInputAddrInfo("billing", "SalesReceipt", "billing ")
                + getInputAddrInfo("shipping", "SalesReceipt", "shipping ")
                + "<input name=memo                      desc='Memo regarding this transaction.'/>"
                + "<input name=taxitem                   desc='The agency or group sales tax is paid to.'/>"
                + "<input name=taxitemid                 desc='The agency or group sales tax is paid to.'/>"
                + "<input name=fob                       desc='Freight on board.'/>"
                + "<input name=message                   desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>"
                + "<input name=salesrep              desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>"
                + "<input name=salesrepid                desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>"
                + "<input name=class                     desc='A reference to the class of transaction.'/>"
                + "<input name=classid                   desc='A reference to the class of transaction.'/>"
                + "<input name=itemname#                desc='The name of the item. The item must exist in QuickBooks and it should be entered exactly as it shows in Item list.'/>"
                + (getJobType() == 1 ? "<input name=itemlineid#                       desc='The line id of the item. This lineId used to update this item.' />" : "")
                + (getJobType() == 1 ? "<input name=item_behavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "")
                + "<input name=itemgroup#           desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>"
                + "<input name=itemgroupid#             desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>"
                + "<input name=itemdescription#         desc='Item description.'/>"
                + "<input name=itemother1#              desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version to be 6.0 or higher.'/>"
                + "<input name=itemother2#              desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version to be 6.0 or higher.'/>"
                + "<input name=itemrate#                desc='Item rate. Enter in the form of dollars and cents (i.e. 1.00).'/>"
                + "<input name=itemratepercent#         desc='Line item field: A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>"
                + "<input name=itemamount#              desc='Item amount. Enter in the form of dollars and cents (i.e. 1.00).'/>"
                + "<input name=iteminventorysiteid#     desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>"
                + "<input name=iteminventorysitename#   desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>"
                + "<input name=itemserialnumber#        desc='The serial number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>"
                + "<input name=itemlotnumber#           desc='The lot number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>"
                + "<input name=itemservicedate#         desc='For Items that represent a service, ServiceDate refers to the date of service.'/>"
                + "<input name=itemunitofmeasure#       desc='Unit of measure describing the Quantity. Requires QBXML Version to be 7.0 or higher.'/>"
                + "<input name=itemclass#               desc='Line item field: Reference to the class of the item.'/>"
                + "<input name=itemclassid#             desc='Line item field: Reference to the class of the item.'/>"
                + "<input name=itemoverrideaccount#     desc='An account which will override the default account for the line item.'/>"
                + "<input name=itemtaxcode#             desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>"
                + "<input name=itemtaxcodeid#           desc='Item tax code name.'/>"
                + "<input name=itempricelevel#          desc='Item price level name. This must exist in QuickBooks (Price Level list).'/>"
                + "<input name=itemquantity#            desc='Item quantity.'/>";
    }

    /**
     * Copies paired customfield_name/customfield_value inputs onto the transaction, the i-th value
     * going with the i-th name. Rows whose name is blank are skipped entirely, and a missing value
     * is stored as an empty string.
     */
    protected void updateCustomFields(RSBContext context, SalesReceipt trans) throws RSBException {
        int count = context.getInputCount("customfield_name");
        boolean bCustomFields = false;

        // The custom field update is started before the loop whenever any name rows exist, and
        // started again after the loop only if at least one non-blank name was actually added.
        if (count > 0)
            trans.startCustomFieldUpdate(trans.getId());

        // The row count comes from customfield_name alone, so customfield_value entries beyond
        // that count are never read.
        for (int i = 0; i < count; i++) {
            String fieldName = context.getInput("customfield_name", i);

            if (!CommonUtils.isBlank(fieldName)) {
                String fieldValue = context.getInput("customfield_value", i);
                // The null guard lets a name without a matching value still be sent, with an empty
                // value.
                trans.addCustomField(fieldName, fieldValue != null ? fieldValue : "");
                bCustomFields = true;
            }
        }

        if (bCustomFields) {
            trans.startCustomFieldUpdate(trans.getId());
        }
    }

    /**
     * Overload for callers with no continuation value: rows@next is written as the empty string.
     */
    protected void pushSalesReceipt(RSBContext context, SalesReceipt trans) throws RSBException {
        pushSalesReceipt(context, trans, "");
    }

    /**
     * The same nextRow value is written into rows@next on every row pushed, whichever output mode
     * is chosen.
     */
    protected void pushSalesReceipt(RSBContext context, SalesReceipt trans, String nextRow) throws RSBException {
        try {
            // The raw response is logged first, so it reaches the log even if building the outputs
            // afterwards fails.
            logResponse(context, trans);

            String outputItem = context.getInput("outputitem");
            // Only the exact lowercase value "lineitem" selects per-line output; the blank check
            // keeps equals from being called on a null input. Any other value, including
            // "LineItem", falls to the one-row-per-transaction branch.
            if (!CommonUtils.isBlank(outputItem) && outputItem.equals("lineitem")) {
                // In line-item mode pushItemLines pushes every row itself, each with the
                // transaction fields set, so nothing is pushed here.
                pushItemLines(context, trans, true, nextRow);
            } else {
                // Transaction fields go first; pushItemLines with false only sets the # outputs
                // and pushes nothing, so the single pushItem below emits one row holding both the
                // header and the line values.
                pushTransaction(context, trans);
                pushItemLines(context, trans, false, nextRow);

                context.setOutput("rows@next", nextRow);
                context.pushItem();
            }
        } catch (Exception ex) {
            // Every exception raised in this block, including those from logging and from the
            // context calls, is rethrown wrapped in QbException.
            throw new QbException(ex);
        }
    }

    /**
     * Sets the transaction-level outputs and never pushes a row itself. It runs once per
     * transaction in the default mode and once per pushed row in line-item mode.
     */
    private void pushTransaction(RSBContext context, SalesReceipt trans) throws RSBException {
        context.setOutput("id", trans.getId());
        context.setOutput("referencenumber", trans.getReferenceNumber());
        context.setOutput("customername", trans.getCustomerName());
        context.setOutput("customerid", trans.getCustomerId());
        // Dates, and the creation and modification times further down, are set only when
        // non-blank, so a blank value leaves the output unset.
        if (!CommonUtils.isBlank(trans.getDate()))
            context.setOutput("date", trans.getDate());
        if (!CommonUtils.isBlank(trans.getDueDate()))
            context.setOutput("duedate", trans.getDueDate());
        if (!CommonUtils.isBlank(trans.getShipDate()))
            context.setOutput("shipdate", trans.getShipDate());
        outputAddress(context, "billing", trans.getBillingAddress());
        outputAddress(context, "shipping", trans.getShippingAddress());
        context.setOutput("memo", trans.getMemo());
        // Values without a typed accessor are read through field() by property name; getOtherData
        // writes the same names with "Name=value" strings.
        context.setOutput("fob", trans.field("FOB"));
        // Booleans and numbers become strings by concatenation with "", so a true pending flag is
        // output as "true".
        context.setOutput("ispending", "" + trans.isPending());
        context.setOutput("shipmethod", trans.getShipMethod());
        context.setOutput("shipmethodid", trans.getShipMethodId());
        context.setOutput("paymentmethod", trans.getPaymentMethod());
        context.setOutput("paymentmethodid", trans.getPaymentMethodId());
        context.setOutput("depositaccount", trans.getDepositAccount());
        context.setOutput("depositaccountid", trans.getDepositAccountId());
        context.setOutput("checknumber", trans.getCheckNumber());
        context.setOutput("message", trans.getMessage());
        context.setOutput("messageid", trans.getMessageId());
        context.setOutput("salesrep", trans.getSalesRep());
        context.setOutput("salesrepid", trans.getSalesRepId());
        context.setOutput("class", trans.field("ClassName"));
        context.setOutput("classid", trans.field("ClassId"));


        context.setOutput("exchangerate", trans.field("ExchangeRate"));
        context.setOutput("istobeemailed", trans.field("IsToBeEmailed"));
        context.setOutput("istaxincluded", trans.field("IsTaxIncluded"));
        context.setOutput("itemcount", "" + trans.getItemCount());
        context.setOutput("tax", trans.getTax());
        context.setOutput("taxitem", trans.getTaxItem());
        context.setOutput("taxitemid", trans.getTaxItemId());
        context.setOutput("taxpercent", trans.field("SalesTaxPercentage"));
        context.setOutput("totalamount", "" + trans.getTotalAmount());

        context.setOutput("subtotal", "" + trans.getSubtotal());
        context.setOutput("template", trans.field("TemplateName"));
        context.setOutput("templateid", trans.field("TemplateId"));
        if (!CommonUtils.isBlank(trans.field("TimeCreated")))
            context.setOutput("timecreated", trans.field("TimeCreated"));
        if (!CommonUtils.isBlank(trans.field("TimeModified")))
            context.setOutput("timemodified", trans.field("TimeModified"));
        context.setOutput("txnnumber", trans.field("TransactionNumber"));
        context.setOutput("customertaxcode", trans.field("CustomerSalesTaxName"));
        context.setOutput("customertaxcodeid", trans.field("CustomerSalesTaxId"));
        context.setOutput("istobeprinted", "" + trans.isToBePrinted());
        //parse trans.text
        XmlNavigator parser = new XmlNavigator();
        // Parses the full response text of the transaction as XML; the EnforceMaxLength=False
        // option is set before parse so that it applies to this parse.
        parser.setOption("EnforceMaxLength=False");
        parser.parse(trans.text());
        // Replaces the istobeemailed output set earlier from field("IsToBeEmailed") with the
        // IsToBeEmailed element value read from the XML text; this later value is the one the row
        // carries.
        context.setOutput("istobeemailed", parser.getValue("IsToBeEmailed"));

        context.setOutput("editsequence", trans.field("EditSequence"));

        int itemCount = trans.getItemCount();
        context.setOutput("itemcount", "" + itemCount);

        // Transaction-level custom fields are pulled from the same response text by the inherited
        // parseCustomField.
        parseCustomField(context, trans.text());
    }

    /**
     * Sets per-line outputs for each line of the transaction, and expands a line whose group name
     * is non-blank through LineGroup into its component lines. When outputItemLineOnly is true it
     * pushes one row for each plain line, one for each group line and one for each group
     * component; for example, one plain line plus a group of three components gives 1 + 1 + 3 = 5
     * rows. When false it only sets outputs and leaves pushing to the caller.
     */
    private void pushItemLines(RSBContext context, SalesReceipt trans, boolean outputItemLineOnly, String nextRow) throws RSBException {
        for (int i = 0; i < trans.getItemCount(); i++) {
            context.setOutput("itemid#", trans.getLineId(i));
            context.setOutput("itemname#", trans.getLineName(i));
            context.setOutput("itemlineid#", trans.getLineLineId(i));
            context.setOutput("itemgroup#", trans.getLineGroupName(i));
            context.setOutput("itemgroupid#", trans.getLineGroupId(i));
            context.setOutput("itemquantity#", trans.getLineQuantity(i));
            context.setOutput("itemrate#", trans.getLineRate(i));
            context.setOutput("itemratepercent#", trans.getLineRatePercent(i));
            context.setOutput("itemunitofmeasure#", trans.getLineUnitOfMeasure(i));
            context.setOutput("itemclass#", trans.getLineClass(i));
            context.setOutput("itemclassid#", trans.getLineClassId(i));
            context.setOutput("itemservicedate#", trans.getLineServiceDate(i));
            context.setOutput("itemoverrideaccount#", trans.getLineOverrideAccount(i));
            context.setOutput("itemoverrideaccountid#", trans.getLineOverrideAccountId(i));
            context.setOutput("itemdescription#", trans.getLineDescription(i));
            context.setOutput("itemtaxcode#", trans.getLineTaxCode(i));
            context.setOutput("itemtaxcodeid#", trans.getLineTaxCodeId(i));
            context.setOutput("itemother1#", trans.getLineOther1(i));
            context.setOutput("itemother2#", trans.getLineOther2(i));

            // Inventory site, serial and lot values have no typed accessors and are read by
            // indexed property path, e.g. "LineItems[2].SerialNumber" for the third line.
            context.setOutput("iteminventorysiteid#", trans.field("LineItems[" + i + "].InventorySiteId"));
            context.setOutput("iteminventorysitename#", trans.field("LineItems[" + i + "].InventorySiteName"));
            context.setOutput("itemserialnumber#", trans.field("LineItems[" + i + "].SerialNumber"));
            context.setOutput("itemlotnumber#", trans.field("LineItems[" + i + "].LotNumber"));

            // A non-blank group name marks a group line, whose components are parsed from its own
            // text.
            if (!CommonUtils.isBlank(trans.getLineGroupName(i))) {
                //this item is a group
                LineGroup group = new LineGroup();
                // Uses the same mode 6 that getItemData uses for group lines; setSource receives
                // the text of all lines before parse reads this group's own line text.
                group.setMode(6);
                group.setSource(trans.getLinesText());
                group.parse(trans.getLineText(i));
                // The group line's amount output is the group total; the loop below replaces it
                // with each component's own amount.
                context.setOutput("itemamount#", group.getTotalAmount());

                // In line-item mode the group line itself is pushed first as its own row, carrying
                // the group total, before any of its components.
                if (outputItemLineOnly) {
                    pushTransaction(context, trans);
                    context.setOutput("rows@next", nextRow);
                    context.pushItem();
                }
                // Each component replaces the line outputs set above, while itemgroup# and
                // itemgroupid# carry the parent group's name and id on every component row.
                for (int j = 0; j < group.getCount(); j++) {
                    context.setOutput("itemamount#", group.getLineAmount(j));
                    context.setOutput("itemid#", group.getLineItemId(j));
                    context.setOutput("itemname#", group.getLineName(j));
                    context.setOutput("itemlineid#", group.getLineId(j));
                    context.setOutput("itemgroup#", group.getGroupName());
                    context.setOutput("itemgroupid#", group.getGroupId());
                    context.setOutput("itemquantity#", group.getQuantity(j));
                    context.setOutput("itemrate#", group.getRate(j));
                    context.setOutput("itemratepercent#", group.getRatePercent(j));
                    context.setOutput("itemunitofmeasure#", group.getUnitOfMeasure(j));
                    context.setOutput("itemclass#", group.getClassName(j));
                    context.setOutput("itemclassid#", group.getClassId(j));
                    context.setOutput("itemservicedate#", group.getServiceDate(j));
                    context.setOutput("itemoverrideaccount#", group.getOverrideAccount(j));
                    context.setOutput("itemoverrideaccountid#", group.getOverrideAccountId(j));
                    context.setOutput("itemdescription#", group.getDescription(j));
                    context.setOutput("itemtaxcode#", group.getTaxCode(j));
                    context.setOutput("itemtaxcodeid#", group.getTaxCodeId(j));
                    context.setOutput("itemother1#", group.getOther1(j));
                    context.setOutput("itemother2#", group.getOther2(j));
                    // Custom fields of a component are looked up by the key LineGroup returns for
                    // that component, whereas plain lines pass their full line text.
                    context.setOutput("itemcustomfield#", getItemCustomField(context, group.getLineCustomFieldKey(j)));

                    // One row per component in line-item mode, with the header outputs set again
                    // by pushTransaction before each push.
                    if (outputItemLineOnly) {
                        pushTransaction(context, trans);
                        context.setOutput("rows@next", nextRow);
                        context.pushItem();
                    }
                }
            } else {
                // Plain line: custom fields are read from its own line text, and its amount comes
                // straight from the transaction.
                context.setOutput("itemcustomfield#", getItemCustomField(context, trans.getLineText(i)));
                context.setOutput("itemamount#", trans.getLineAmount(i));
                if (outputItemLineOnly) {
                    pushTransaction(context, trans);
                    context.setOutput("rows@next", nextRow);
                    context.pushItem();
                }
            }
        }
    }

    /**
     * Copies transaction header inputs onto the SalesReceipt. Most fields are tested with != null,
     * so an input that is present but empty is still passed on. ispending and istobeprinted are
     * tested with isBlank instead, because their values go through RSBUtils.getAsBool.
     */
    protected void getOtherData(RSBContext context, SalesReceipt trans) throws RSBException {
        try {
            if (context.getInput("referencenumber") != null)
                trans.setReferenceNumber(context.getInput("referencenumber"));
            if (!CommonUtils.isBlank(context.getInput("ispending")))
                trans.setPending(RSBUtils.getAsBool(context.getInput("ispending")));
            if (!CommonUtils.isBlank(context.getInput("istobeprinted")))
                trans.setToBePrinted(RSBUtils.getAsBool(context.getInput("istobeprinted")));
            // Dates are passed through normalizeDate before being stored, as are duedate and
            // shipdate below.
            if (context.getInput("date") != null)
                trans.setDate(normalizeDate(context.getInput("date")));
            if (context.getInput("duedate") != null)
                trans.setDueDate(normalizeDate(context.getInput("duedate")));
            if (context.getInput("shipdate") != null)
                trans.setShipDate(normalizeDate(context.getInput("shipdate")));
            if (context.getInput("shipmethod") != null)
                trans.setShipMethod((context.getInput("shipmethod")));
            if (context.getInput("memo") != null)
                trans.setMemo(context.getInput("memo"));
            // Fields without setters are assigned through field() with a "Name=value" string, e.g.
            // a fob input of "ABC" becomes field("FOB=ABC").
            if (context.getInput("fob") != null)
                trans.field("FOB=" + context.getInput("fob"));
            if (context.getInput("checknumber") != null)
                trans.setCheckNumber(context.getInput("checknumber"));
            if (context.getInput("paymentmethod") != null)
                trans.setPaymentMethod(context.getInput("paymentmethod"));
            if (context.getInput("paymentmethodid") != null)
                trans.setPaymentMethodId(context.getInput("paymentmethodid"));
            if (context.getInput("depositaccount") != null)
                trans.setDepositAccount(context.getInput("depositaccount"));
            if (context.getInput("depositaccountid") != null)
                trans.setDepositAccountId(context.getInput("depositaccountid"));

            if (context.getInput("message") != null)
                trans.setMessage(context.getInput("message"));
            if (context.getInput("messageid") != null)
                trans.setMessageId(context.getInput("messageid"));
            if (context.getInput("salesrep") != null)
                trans.setSalesRep(context.getInput("salesrep"));
            if (context.getInput("salesrepid") != null)
                trans.setSalesRepId(context.getInput("salesrepid"));
            if (context.getInput("class") != null)
                trans.field("ClassName=" + context.getInput("class"));
            if (context.getInput("classid") != null)
                trans.field("ClassId=" + context.getInput("classid"));
            if (context.getInput("exchangerate") != null)
                trans.field("ExchangeRate=" + context.getInput("exchangerate"));
            if (context.getInput("templateid") != null)
                trans.field("TemplateId=" + context.getInput("templateid"));
            if (context.getInput("templatename") != null)
                trans.field("TemplateName=" + context.getInput("templatename"));
            // The value is parsed with CommonUtils.parseBool using false as the fallback argument,
            // and the parsed result is concatenated into the assignment string.
            if (context.getInput("istobeemailed") != null)
                trans.field("IsToBeEmailed=" + CommonUtils.parseBool(context.getInput("istobeemailed"), false));
            // istaxincluded is copied as given, without boolean parsing.
            if (context.getInput("istaxincluded") != null)
                trans.field("IsTaxIncluded=" + context.getInput("istaxincluded"));
            if (context.getInput("taxitem") != null)
                trans.setTaxItem(context.getInput("taxitem"));
            if (context.getInput("taxitemid") != null)
                trans.setTaxItemId(context.getInput("taxitemid"));
        } catch (Exception ex) {
            // Any failure while setting fields is rethrown wrapped in QbException.
            throw new QbException(ex);
        }
    }

    /**
     * Applies item inputs to the transaction's line list. With job type 0 it clears the lines and
     * appends one new line per input row. With job type 1 it edits existing lines: each row needs
     * an item_behavior of ADD, UPDATE or DELETE, rows are matched to lines by itemlineid, group
     * rows may be taken by updateGroup, and parsed group lines are written back afterwards. An
     * update that leaves no lines is rejected.
     */
    protected void getItemData(RSBContext context, SalesReceipt trans) throws RSBException {
        // Snapshot of the line ids present before any edit, used at the end to find lines the
        // request did not mention; filled only for job type 1.
        String[] lineIds = null;
        // Parsed LineGroup objects for the existing group lines, in line order; updateGroup
        // receives this list, and after the row loop each group is written back as raw text.
        Vector groupLines = new Vector();
        // Number of input rows to process: the item_behavior count for updates, and the largest
        // repeat count of any item* input for adds.
        int iItemInputCount = 0;
        if (getJobType() == 1) {
            lineIds = new String[trans.getItemCount()];
            for (int j = 0; j < trans.getItemCount(); j++) {
                lineIds[j] = trans.getLineLineId(j);
                // Only lines carrying a group id are parsed into groups, and their text is read
                // before any row is applied.
                if (!CommonUtils.isBlank(trans.getLineGroupId(j))) {
                    LineGroup group = new LineGroup();
                    group.setMode(6);
                    group.setSource(trans.getLinesText());
                    group.parse(trans.getLineText(j));
                    groupLines.add(group);
                }
            }
            // Updates process exactly as many rows as item_behavior values were given, so item
            // inputs at positions beyond that count are never read.
            iItemInputCount = context.getInputCount("item_behavior");
        } else if (getJobType() == 0) {
            RSBItem item = context.getInputItem();
            // Rows are counted as the highest repeat count over all item* inputs; e.g. three
            // itemname values and two itemquantity values give three rows.
            String[] allInputAttr = item.listAttrs("item*");
            for (int i = 0; i < allInputAttr.length; i++) {
                if (item.getAttrCount(allInputAttr[i]) > iItemInputCount)
                    iItemInputCount = item.getAttrCount(allInputAttr[i]);
            }
            // Add mode rebuilds the list from scratch, so after clearing, the line appended for
            // row i sits at index i, matching itemIndex.
            trans.clearLines();
        }

        // Comma-terminated list of the line ids this request touched, e.g. "12,15,", read at the
        // end to decide which original lines are absent.
        String updateItemlineids = "";

        for (int i = 0; i < iItemInputCount; i++) {
            // Adds keep index i. ADD rows in an update move it to the end of the list, and UPDATE
            // and DELETE rows replace it with the index of the line whose line id matches.
            int itemIndex = i;
            String itemName = context.getInput("itemname", i);
            String itemId = context.getInput("itemid", i);
            String lineId = context.getInput("itemlineid", i);
            String groupName = context.getInput("itemgroup", i);
            String groupId = context.getInput("itemgroupid", i);
            String description = context.getInput("itemdescription", i);
            String quantity = context.getInput("itemquantity", i);
            String other1 = context.getInput("itemother1", i);
            String other2 = context.getInput("itemother2", i);
            String rate = context.getInput("itemrate", i);
            String ratePercent = context.getInput("itemratepercent", i);
            String priceLevel = context.getInput("itempricelevel", i);
            String priceLevelId = context.getInput("itempricelevelid", i);
            String taxCode = context.getInput("itemtaxcode", i);
            String taxCodeId = context.getInput("itemtaxcodeid", i);
            String amount = context.getInput("itemamount", i);
            String serviceDate = context.getInput("itemservicedate", i);
            String uom = context.getInput("itemunitofmeasure", i);
            String className = context.getInput("itemclass", i);
            String classId = context.getInput("itemclassid", i);

            String overrideAccount = context.getInput("itemoverrideaccount", i);
            String overrideAccountId = context.getInput("itemoverrideaccountid", i);

            String invSiteId = context.getInput("iteminventorysiteid", i);
            String invSiteName = context.getInput("iteminventorysitename", i);
            String serialNum = context.getInput("itemserialnumber", i);
            String lotNum = context.getInput("itemlotnumber", i);

            // Only used for job type 1; every later use of behavior sits behind a getJobType() ==
            // 1 test, so in add mode it is never dereferenced.
            String behavior = context.getInput("item_behavior", i);

            if (getJobType() == 1) {
                // Guarantees a non-blank behavior, so the toUpperCase calls below never run on
                // null.
                if (CommonUtils.isBlank(behavior)) {
                    throw new QbException("The item_behavior must be specified for Update items.");
                }

                // Rows naming a group or giving a line id are first offered to updateGroup with
                // mode 6 and row index i; when it returns true, the rest of the loop body is
                // skipped for this row.
                if (!CommonUtils.isBlank(groupName) || !CommonUtils.isBlank(groupId) || !CommonUtils.isBlank(lineId)) {
                    if (updateGroup(groupLines, 6, context, i))
                        continue;
                }

                // Behavior is compared case-insensitively by upper-casing, so "update" and
                // "Update" both mean UPDATE. Every behavior other than ADD needs an existing line
                // id and goes through the lookup below.
                if (!behavior.toUpperCase().equals("ADD")) {
                    //update or delete item
                    if (CommonUtils.isBlank(lineId))
                        throw new QbException("The itemlineid must be specified for update or delete line items.");

                    // Recorded before the lookup, so both updated and deleted lines count as
                    // mentioned for the deleteabsentlines pass.
                    updateItemlineids += lineId + ",";

                    boolean blFound = false;
                    // Linear search by line id over the current lines; earlier DELETE or ADD rows
                    // may already have changed positions, so the index is looked up rather than
                    // taken from i.
                    for (int j = 0; j < trans.getItemCount(); j++) {
                        if (lineId.equals(trans.getLineLineId(j))) {
                            itemIndex = j;
                            blFound = true;
                            break;
                        }
                    }

                    // An unknown line id aborts the whole item update instead of skipping the row.
                    if (!blFound)
                        throw new QbException("The line item of lineid " + lineId + " can not be found.");
                } else {
                    // "-1" is the line id given to a new line; the group write-back loop below
                    // tests the same "-1" value to tell new groups from existing ones.
                    lineId = "-1";
                    // The new line is appended, so its index is the count before addLine; e.g.
                    // with 4 lines the new line lands at index 4.
                    itemIndex = trans.getItemCount();
                    trans.addLine();
                }

                if (behavior.toUpperCase().equals("DELETE")) {
                    // The line is removed at its found index, and nothing else is set for this
                    // row.
                    trans.removeLine(itemIndex);
                    continue;
                }

                // On UPDATE, names and ids that were not supplied at all (null, not merely blank)
                // are taken from the existing line, so the group-or-item test below sees what the
                // line already holds.
                if (behavior.toUpperCase().equals("UPDATE")) {
                    if (groupName == null) {
                        groupName = trans.getLineGroupName(itemIndex);
                    }
                    if (groupId == null) {
                        groupId = trans.getLineGroupId(itemIndex);
                    }
                    if (itemName == null) {
                        itemName = trans.getLineName(itemIndex);
                    }
                    if (itemId == null) {
                        itemId = trans.getLineId(itemIndex);
                    }
                }

                // Writes the line id back: the matched existing id for UPDATE, or "-1" for ADD.
                trans.setLineLineId(itemIndex, lineId);


            } else if (getJobType() == 0) {
                // Add mode: one new line per row, appended at index i after the earlier
                // clearLines.
                trans.addLine();
            }

            boolean blGroup = false;
            // A group name or id makes this a group row; otherwise it is handled as an item row
            // whether or not an item name or id is present.
            if (!CommonUtils.isBlank(groupName) || !CommonUtils.isBlank(groupId)) {
                blGroup = true;
            } else if (!CommonUtils.isBlank(itemName) || !CommonUtils.isBlank(itemId)) {
                blGroup = false;
            }

            // Quantity and unit of measure apply to both group and item rows; every other field
            // below is set only on item rows.
            if (!CommonUtils.isBlank(quantity)) {
                trans.setLineQuantity(itemIndex, quantity);
            }

            if (check(uom)) {
                trans.setLineUnitOfMeasure(itemIndex, uom);
            }

            if (blGroup) {
                if (!CommonUtils.isBlank(groupName)) {
                    trans.setLineGroupName(itemIndex, groupName);
                }

                if (!CommonUtils.isBlank(groupId)) {
                    trans.setLineGroupId(itemIndex, groupId);
                }
            } else {
                if (!CommonUtils.isBlank(itemName)) {
                    trans.setLineName(itemIndex, itemName);
                }

                if (!CommonUtils.isBlank(itemId)) {
                    trans.setLineItemId(itemIndex, itemId);
                }

                if (check(description)) {
                    trans.setLineDescription(itemIndex, description);
                }

                if (check(className)) {
                    trans.setLineClass(itemIndex, className);
                }
                if (check(classId)) {
                    trans.setLineClassId(itemIndex, classId);
                }

                if (!CommonUtils.isBlank(amount)) {
                    trans.setLineAmount(itemIndex, amount);
                }

                if (check(taxCode)) {
                    trans.setLineTaxCode(itemIndex, taxCode);
                }

                if (check(taxCodeId)) {
                    trans.setLineTaxCodeId(itemIndex, taxCodeId);
                }

                if (check(other1)) {
                    trans.setLineOther1(itemIndex, other1);
                }

                if (check(other2)) {
                    trans.setLineOther2(itemIndex, other2);
                }

                // Service dates go through normalizeDate, like the header dates in getOtherData.
                if (check(serviceDate)) {
                    serviceDate = normalizeDate(serviceDate);
                    trans.setLineServiceDate(itemIndex, serviceDate);
                }

                if (check(overrideAccount)) {
                    trans.setLineOverrideAccount(itemIndex, overrideAccount);
                }

                if (check(overrideAccountId)) {
                    trans.setLineOverrideAccountId(itemIndex, overrideAccountId);
                }

                // Inventory site, serial and lot values are written by indexed property path, e.g.
                // "LineItems[3].LotNumber=L1" for the fourth line.
                if (check(invSiteId)) {
                    trans.field("LineItems[" + itemIndex + "].InventorySiteId" + "=" + invSiteId);
                }

                if (check(invSiteName)) {
                    trans.field("LineItems[" + itemIndex + "].InventorySiteName" + "=" + invSiteName);
                }

                if (check(serialNum)) {
                    trans.field("LineItems[" + itemIndex + "].SerialNumber" + "=" + serialNum);
                }

                if (check(lotNum)) {
                    trans.field("LineItems[" + itemIndex + "].LotNumber" + "=" + lotNum);
                }


                // Pricing comes from the first non-blank of rate, rate percent, price level and
                // price level id, and the rest are ignored; e.g. rate "2.50" with ratepercent "10"
                // sets only the rate.
                if (!CommonUtils.isBlank(rate)) {
                    trans.setLineRate(itemIndex, rate);
                } else if (!CommonUtils.isBlank(ratePercent)) {
                    trans.setLineRatePercent(itemIndex, ratePercent);
                } else if (!CommonUtils.isBlank(priceLevel)) {
                    trans.setLinePriceLevel(itemIndex, priceLevel);
                } else if (!CommonUtils.isBlank(priceLevelId)) {
                    trans.setLinePriceLevelId(itemIndex, priceLevelId);
                }
            }

            // On UPDATE with no explicit amount, the amount is recomputed from the line's current
            // rate and quantity when a rate was given or when no other pricing input was given;
            // e.g. rate 2.50 and quantity 4 give 10. Rows priced by percent or price level keep
            // the amount the line already had.
            if (getJobType() == 1
                    && behavior.toUpperCase().equals("UPDATE")
                    && (!CommonUtils.isBlank(rate) || (CommonUtils.isBlank(ratePercent)
                    && CommonUtils.isBlank(priceLevel) && CommonUtils.isBlank(priceLevelId)))
                    && CommonUtils.isBlank(amount)) {

                //recompute the amount from rate and quantity
                double rate1 = 0;
                double qty1 = 0;

                rate1 = toDouble(trans.getLineRate(itemIndex));
                qty1 = toDouble(trans.getLineQuantity(itemIndex));

                // Only a non-negative rate and quantity produce a new amount; if either is
                // negative the amount is left unchanged.
                if (rate1 >= 0 && qty1 >= 0) {
                    trans.setLineAmount(itemIndex, toString(rate1 * qty1));
                }
            }
        }

        // After all rows, the cached groups are written back: an existing group replaces the text
        // of the line with the same line id, and a group whose line id is "-1" is appended as a
        // new line.
        if (getJobType() == 1) {
            //add/update the line groups
            for (int i = 0; i < groupLines.size(); i++) {
                // Taken before any append, so for a new group it is also the index of the line
                // that addLine creates.
                int iCount = trans.getItemCount();
                LineGroup group = (LineGroup) groupLines.get(i);

                String groupId = group.getLineId();
                // Existing groups are recorded as touched, so the deleteabsentlines pass keeps
                // them.
                if (!groupId.equals("-1")) {
                    updateItemlineids += groupId + ",";
                    for (int j = 0; j < iCount; j++) {
                        // Matched by line id, because deletions during the row loop may have
                        // shifted positions.
                        if (groupId.equals(trans.getLineLineId(j))) {
                            trans.setLineText(j, group.getRawText());
                            break;
                        }
                    }
                } else {
                    trans.addLine();
                    trans.setLineText(iCount, group.getRawText());
                }
            }

            // Runs only when deleteabsentlines contains "salesreceiptlineitems", compared after
            // lower-casing, so "SalesReceiptLineItems" alone or inside a longer list both match.
            if (getJobType() == 1 &&
                    !CommonUtils.isBlank(context.getInput("deleteabsentlines")) &&
                    context.getInput("deleteabsentlines").toLowerCase().contains("salesreceiptlineitems")) {
                for (int j = 0; j < lineIds.length; j++) {
                    // Each original line whose id is absent from the touched list is removed;
                    // wrapping both sides in commas makes id "1" match ",1," but not ",11,", so an
                    // id that is a prefix of another is never taken for it.
                    String oldId = lineIds[j];
                    boolean blDelete = false;
                    // match whole entries of the comma separated id list
                    if (("," + updateItemlineids).indexOf("," + oldId + ",") == -1) {
                        blDelete = true;
                    }

                    if (blDelete) {
                        //delete this line
                        for (int t = 0; t < trans.getItemCount(); t++) {
                            // Searches by id on each pass because earlier removals shift indexes,
                            // and stops at the first match.
                            if (oldId.equals(trans.getLineLineId(t))) {
                                trans.removeLine(t);
                                break;
                            }
                        }
                    }
                }
            }

            // Applies to every update, with or without deleteabsentlines: if the edits leave no
            // lines, the update is refused.
            if (trans.getItemCount() == 0) {
                throw new QbException("You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");
            }
        }
    }

    /**
     * Appends the outgoing request to the file named by the logfile input, and writes nothing when
     * that input is blank. Each entry starts on a new CRLF line with the timestamp and verbosity
     * separated by tabs, verbosity defaulting to "2".
     */
    protected void logRequest(RSBContext context, SalesReceipt trans) throws RSBException {
        String logfile = context.getInput("logfile");
        if (!CommonUtils.isBlank(logfile)) {
            String verbose = context.getInput("verbosity");
            if (CommonUtils.isBlank(verbose))
                verbose = "2";

            // Timestamp with milliseconds and zone offset, formatted with an ISO-8601-style
            // pattern.
            String date = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String dateVerbose = "\r\n" + date + "\t" + verbose + "\t";

            String buf = null;
            // Update (1) and add (0) log the full request text; any other job type logs only a
            // one-line note with the class name.
            if (getJobType() == 1)
                buf = dateVerbose + "Update request:\r\n" + trans.requestText() + "\r\n";
            else if (getJobType() == 0)
                buf = dateVerbose + "Add request:\r\n" + trans.requestText() + "\r\n";
            else
                buf = dateVerbose + CommonUtils.getClassName(this) + " request sent\r\n";

            CommonUtils.writeLog(context, buf, logfile);
        }
    }

    /**
     * Uses the same entry layout as logRequest but logs the full response text; pushSalesReceipt
     * calls it before building any outputs.
     */
    protected void logResponse(RSBContext context, SalesReceipt trans) throws RSBException {
        String logfile = context.getInput("logfile");
        if (!CommonUtils.isBlank(logfile)) {
            String verbose = context.getInput("verbosity");
            if (CommonUtils.isBlank(verbose))
                verbose = "2";

            String date = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String buf = "\r\n" + date + "\t" + verbose + "\t" + "Response:\r\n" + trans.text() + "\r\n";

            CommonUtils.writeLog(context, buf, logfile);
        }
    }
}
