/*
 * Helpers shared by inventory adjustment operations: XML fragments that describe their inputs and
 * outputs, and methods that move data between the context and an InventoryAdjustmentRequest. Input
 * flows into the request through getOtherData, getItemData and checkRecordToFile. Output flows
 * back through pushInventoryAdjustment, which logs the response, then writes header fields via
 * pushTransaction and per-line fields via pushAdjustments. logRequest and logResponse append
 * timestamped entries to the file named by the logfile input. Settings without typed setters, such
 * as the inventory site, lot numbers and the record-to-file path, go through request.config
 * strings.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.InventoryAdjustmentRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

/**
 * normalizeDate and getJobType, used below, are inherited members.
 */
public class InventoryAdjustmentBase extends QBBase
{
    /**
     * Input declarations for an rsb:info descriptor; names ending in # are read per line by
     * getItemData, where index i of each of them belongs to the same adjustment line.
     */
    public static String inventoryAdjustmentInputSpec =
        "<input name=referencenumber          desc='The transaction reference number.'/>" +
        "<input name=account                  desc='The name of the Expense or Income account from which the " +
        "Inventory Adjustment affects. Either account or accountid must be specified.'/>"+
        "<input name=accountid                desc='The id of the Expense or Income account from which the " +
        "Inventory Adjustment affects. Either account or accountid must be specified.'/>"+
        "<input name=class                    desc='A reference to the class of transaction.'/>"+
        "<input name=classid                  desc='A reference to the class of transaction.'/>"+
        "<input name=customername             desc='The name of the customer on the inventory adjustment.'/>"+
        "<input name=customerid               desc='The id of the customer on the inventory adjustment.'/>"+
        "<input name=memo                     desc='A memo regarding this transaction.'/>"+
        "<input name=inventorysite            desc='The name of the inventory site on the inventory adjustment.'/>"+
        "<input name=inventorysiteid          desc='The id of the inventory site on the inventory adjustment.'/>"+
        "<input name=date                     desc='The date of the transaction.'/>"+
        "<input name=itemid#                  desc='The item identifier.'/>"+
        "<input name=itemname#                desc='The item name.'/>"+
        "<input name=itemnewquantity#         desc='The new quantity for this adjustment.'/>"+
        "<input name=itemnewvalue#            desc='New value of this adjustment.'/>"+
        "<input name=itemquantitydiff#        desc='The change in quantity for this adjustment.'/>"+
        "<input name=itemlotnumber#           desc='The lot number for this adjustment.'/>";

    /**
     * Output declarations matching what pushTransaction writes once per row and what
     * pushAdjustments writes per line under the # names, with itemcount giving the number of
     * lines.
     */
    public static String inventoryAdjustmentOutputSpec =
        "<output name=referencenumber          desc='The transaction reference number.'/>"+
        "<output name=id                       desc='The unique identifier for the inventory adjustment.'/>"+
        "<output name=account                  desc='The name of the Expense or Income account from which the Inventory Adjustment affects.'/>"+
        "<output name=accountid                desc='The id of the Expense or Income account from which the Inventory Adjustment affects.'/>"+
        "<output name=class                    desc='A reference to the class of transaction.'/>"+
        "<output name=classid                  desc='A reference to the class of transaction.'/>"+
        "<output name=customername             desc='The name of the customer on the inventory adjustment.'/>"+
        "<output name=customerid               desc='The id of the customer on the inventory adjustment.'/>"+
        "<output name=memo                     desc='A memo regarding this transaction.'/>"+
        "<output name=inventorysite            desc='The name of the inventory site on the inventory adjustment.'/>"+
        "<output name=inventorysiteid          desc='The id of the inventory site on the inventory adjustment.'/>"+
        "<output name=date                     desc='The date of the transaction.'/>"+
        "<output name=itemcount                desc='The count of line items.'/>"+
        "<output name=itemid#                  desc='The item identifier.'/>"+
        "<output name=itemname#                desc='The item name.'/>"+
        "<output name=itemlineid#              desc='The line id of the item.'/>"+
        "<output name=itemnewquantity#         desc='The new quantity for this adjustment.'/>"+
        "<output name=itemnewvalue#            desc='New value of this adjustment.'/>"+
        "<output name=itemquantitydiff#        desc='The change in quantity for this adjustment.'/>"+
        "<output name=itemvaluediff#           desc='The change in total value for this adjustment.'/>"+
        "<output name=itemlotnumber#           desc='The lot number for this adjustment.'/>"+
        "<output name=timecreated              desc='The time the invoice was created.'/>" +
        "<output name=timemodified             desc='The time the invoice was modified.'/>" +
        "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>";

    /**
     * Copies each optional header input that is present into the request; the test is for null
     * only, so an empty string is still set, whereas getItemData skips blank values.
     */
    protected void getOtherData(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        if (context.getInput("referencenumber") != null)
        {
            request.setReferenceNumber(context.getInput("referencenumber"));
        }
        if (context.getInput("class") != null)
        {
            request.setClassName(context.getInput("class"));
        }
        if (context.getInput("classid") != null)
        {
            request.setClassId(context.getInput("classid"));
        }
        if (context.getInput("customername") != null)
        {
            request.setCustomerName(context.getInput("customername"));
        }
        if (context.getInput("customerid") != null)
        {
            request.setCustomerId(context.getInput("customerid"));
        }
        if (context.getInput("memo") != null)
        {
            request.setMemo(context.getInput("memo"));
        }
        // "Key=value" sets a raw field; a bare "Key" reads it back.
        if (context.getInput("inventorysite") != null)
        {
            // The inventory site has no typed setter here, so it goes through the raw
            // InventorySiteName field, which pushTransaction later reads back.
            request.config("InventorySiteName=" + context.getInput("inventorysite"));
        }
        if (context.getInput("inventorysiteid") != null)
        {
            request.config("InventorySiteId=" + context.getInput("inventorysiteid"));
        }
        if (context.getInput("date")!= null)
        {
            // The date passes through normalizeDate before it is set, so the request receives the
            // normalized form rather than the raw input.
            request.setDate(normalizeDate(context.getInput("date")));
        }
    }
    /**
     * Adds one adjustment line per index and fills only its non-blank fields, so a line may carry
     * just a name or just an ID.
     */
    protected void getItemData(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        int numItemID = context.getInputCount("itemid");
        int numItemName = context.getInputCount("itemname");
        // The line count is the larger of the itemid and itemname counts, so a line is created
        // even when only one of the two is given; with 3 IDs and 2 names, lim is 3 and three lines
        // are added.
        int lim = (numItemID > numItemName) ? numItemID : numItemName;
        for (int i = 0; i < lim; i++)
        {
            String itemname = context.getInput("itemname", i);
            String itemid = context.getInput("itemid", i);
            String itemquantity = context.getInput("itemnewquantity", i);
            String itemvalue = context.getInput("itemnewvalue", i);
            String itemquantitydiff = context.getInput("itemquantitydiff", i);
            String itemlotnumber = context.getInput("itemlotnumber", i);
            // addItem runs before the setters so that index i exists; the indexes line up only if
            // the request held no lines when this method started.
            request.addItem();
            if (!CommonUtils.isBlank(itemname))
            {
                request.setItemName(i, itemname);
            }
            if (!CommonUtils.isBlank(itemid))
            {
                request.setItemId(i, itemid);
            }
            if (!CommonUtils.isBlank(itemquantity))
            {
                request.setItemNewQuantity(i, itemquantity);
            }
            if (!CommonUtils.isBlank(itemvalue))
            {
                request.setItemNewValue(i, itemvalue);
            }
            if (!CommonUtils.isBlank(itemquantitydiff))
            {
                request.setItemQuantityDiff(i, itemquantitydiff);
            }
            if (!CommonUtils.isBlank(itemlotnumber))
            {
                // The lot number is set through the indexed raw field Adjustments[i].LotNumber,
                // the same key pushAdjustments reads back.
                request.config("Adjustments[" + i + "].LotNumber=" + itemlotnumber);
            }

        }
    }

    /**
     * Writes the header fields of the current output row; date, timecreated and timemodified are
     * written only when non-blank, while the other fields are written as returned.
     */
    private void pushTransaction(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        context.setOutput("id", request.getId());
        context.setOutput("referencenumber", request.getReferenceNumber());
        context.setOutput("account", request.getAccount());
        context.setOutput("accountid", request.getAccountId());
        context.setOutput("class", request.getClassName());
        context.setOutput("classid", request.getClassId());
        context.setOutput("customername", request.getCustomerName());
        context.setOutput("customerid", request.getCustomerId());
        context.setOutput("memo", request.getMemo());
        if (!CommonUtils.isBlank(request.getDate()))
        {
            context.setOutput("date",request.getDate());
        }
        context.setOutput("inventorysite", request.config("InventorySiteName"));
        context.setOutput("inventorysiteid", request.config("InventorySiteId"));

        if (!CommonUtils.isBlank(request.config("TimeCreated")))
        {
            context.setOutput("timecreated", request.config("TimeCreated"));
        }

        if (!CommonUtils.isBlank(request.config("TimeModified")))
        {
            context.setOutput("timemodified", request.config("TimeModified"));
        }

        context.setOutput("editsequence", request.config("EditSequence"));

        int itemCount = request.getItemCount();
        // The count is written as text, so two lines give "2".
        context.setOutput("itemcount", "" + itemCount);
    }
    /**
     * Writes each line's values under the # names; with bPushTransaction true every line also gets
     * the header fields and rows@next and is pushed as its own row, otherwise the lines accumulate
     * in the current row for the caller to push.
     */
    private void pushAdjustments(RSBContext context, InventoryAdjustmentRequest request, boolean bPushTransaction, String nextLink) throws RSBException
    {
        for (int i = 0; i < request.getItemCount(); i++)
        {
            context.setOutput("itemid#", request.getItemId(i));
            context.setOutput("itemname#", request.getItemName(i));
            context.setOutput("itemlineid#", request.getItemLineId(i));
            context.setOutput("itemnewquantity#",request.getItemNewQuantity(i));
            context.setOutput("itemnewvalue#", request.getItemNewValue(i));
            context.setOutput("itemquantitydiff#", request.getItemQuantityDiff(i));
            context.setOutput("itemvaluediff#", request.getItemValueDiff(i));
            context.setOutput("itemlotnumber#", request.config("Adjustments[" + i + "].LotNumber"));
            if (bPushTransaction)
            {
                pushTransaction(context, request);
                context.setOutput("rows@next", nextLink);
                context.pushItem();
            }

        }
    }

    /**
     * Same as the three-argument form with an empty next link.
     */
    protected void pushInventoryAdjustment(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        pushInventoryAdjustment (context, request, "");
    }

    /**
     * Logs the response, then emits rows according to outputitem: "lineitem" yields one row per
     * line, and any other value, including blank, yields a single row with the header and all
     * lines, so a two-line adjustment gives two pushItem calls versus one.
     */
    protected void pushInventoryAdjustment(RSBContext context, InventoryAdjustmentRequest request, String nextLink) throws RSBException
    {
        try
        {
            logResponse(context, request);
            String outputitem = context.getInput("outputitem");
            // The isBlank test comes first, so equals is never called on a null input.
            if (!CommonUtils.isBlank(outputitem) && outputitem.equals("lineitem"))
            {
                pushAdjustments(context, request, true, nextLink);
            }
            else
            {
                pushTransaction(context, request);
                pushAdjustments(context, request, false, nextLink);
                context.setOutput("rows@next", nextLink);
                context.pushItem();
            }
    }
    catch (Exception e)
    {
        // Every exception from logging or output, checked or not, leaves this method wrapped in a
        // QbException.
        throw new QbException (e);
        }
    }
    /**
     * Logs only when the logfile input is non-blank; each entry starts with a timestamp and the
     * verbosity, which defaults to "2" when not given.
     */
    protected void logRequest(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        String logfile = context.getInput("logfile");
        if (!CommonUtils.isBlank(logfile))
        {
            String verbosity = context.getInput("verbosity");
            if (CommonUtils.isBlank(verbosity))
            {
                verbosity = "2";
            }
            String sDate = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String outtext = "\r\n" + sDate + "\t" +  verbosity + "\t";
            // A job type of 0 logs the full request XML under "Add request"; any other type logs
            // only the class name, so request contents reach the log only in the first case.
            if (getJobType() == 0)
            {
                outtext = outtext + "Add request:\r\n" + request.getRequestXml() + "\r\n";
            }
            else
            {
                outtext = outtext + CommonUtils.getClassName(this) + " request sent\r\n";
            }
            CommonUtils.writeLog(context, outtext, logfile);
        }
    }

    /**
     * Uses the same timestamp and verbosity prefix as logRequest, followed by the full response
     * XML; pushInventoryAdjustment calls it before any output is written.
     */
    protected void logResponse(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        String logfile = context.getInput("logfile");
        if (!CommonUtils.isBlank(logfile))
        {
            String verbosity = context.getInput("verbosity");
            if (CommonUtils.isBlank(verbosity))
            {
                verbosity = "2";
            }
            String sDate = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String outtext = "\r\n" + sDate + "\t" +  verbosity + "\tResponse:\r\n";
            String responseXml = request.getResponseXml();
            outtext = outtext + responseXml + "\r\n";
            CommonUtils.writeLog(context, outtext, logfile);
        }
    }
    /**
     * When recordtofile is non-blank, passes it to the RecordToFile raw field wrapped in double
     * quotes; otherwise the request is left unchanged.
     */
    protected void checkRecordToFile(RSBContext context, InventoryAdjustmentRequest request) throws RSBException
    {
        String recordToFile = context.getInput("recordtofile");
        if (!CommonUtils.isBlank(recordToFile))
        {
            request.config("RecordToFile=\"" + recordToFile + "\"");
        }
    }
}
