/*
 * Moves a Check transaction between the named inputs and outputs of an RSBContext and a Check
 * record, for adding (job type 0) and updating (job type 1). getData copies the header inputs onto
 * the record. getLineItems and getExpenseItems then build the item and expense lines, or edit them
 * in place. During an update they match existing lines by line id and can remove lines the input
 * does not name. pushCheck later writes the record back, either as one row for the whole check or
 * as one row per line. The spec strings list the input and output names these methods use, and the
 * logging helpers append request and response XML to the file named by the logfile input.
 */
package belvomex.qbops;

import quickbookscore.BillableStatus;
import TalraVik.Check;
import TalraVik.CommonUtils;
import quickbookscore.LineGroup;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

public class CheckBase extends QBBase {
  /**
   * Output spec for the check header, followed by the address outputs from getOutputAddrInfo with
   * an empty prefix and the shared customFieldOutputSpec; pushTransaction sets these names.
   */
  public static final String outputCheckInfo = "<output name=id                                 desc='ID of the Check.'/>"
      + "<output name=account                          desc='The name of the account that funds are being drawn from.'/>"
      + "<output name=accountid                        desc='The id of the account that funds are being drawn from.'/>"
      + "<output name=amount                           desc='Amount of the transaction.'/>"
      + "<output name=memo                             desc='Date when payment is due.'/>"
      + "<output name=payee                            desc='The name of the payee for the Check.'/>"
      + "<output name=payeeid                          desc='The id of the payee for the Check.'/>"
      + "<output name=referencenumber                  desc='Reference number for the transaction.'/>"
      + "<output name=istobeprinted                    desc='Boolean indicating whether or not the transaction is to be printed.'/>"
      + "<output name=date                             desc='Date of the transaction.'/>"
      + "<output name=txnnumber                        desc='The transaction number.'/>"
      + "<output name=timecreated                      desc='The time the check was created.'/>"
      + "<output name=timemodified                     desc='The time the check was modified.'/>"
      + "<output name=currencyname                     desc='The name of the type of currency being used.'/>"
      + "<output name=currencyid                       desc='The unique id of the type of currency being used.'/>"
      + "<output name=exchangerate                     desc='Indicates the exchange rate for the transaction.' />"
      + "<output name=istaxincluded                    desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
      + getOutputAddrInfo("", "Check") + customFieldOutputSpec;
  /**
   * Item-line outputs; each name ending in "#" is one that pushItemLines sets again for every item
   * line and for every child line of an item group.
   */
  public static final String outputItemLineInfo = "<output name=itemcount                         desc='The count of line items.'/>"
      + "<output name=itemname#                       desc='The item name.'/>"
      + "<output name=itemid#                         desc='The item id.'/>"
      + "<output name=itemgroup#                      desc='Item group name. Reference to a group of line items this item is part of.'/>"
      + "<output name=itemgroupid#                    desc='Item group id. Reference to a group of line items this item is part of.'/>"
      + "<output name=itemdescription#                desc='A description of the item.'/>"
      + "<output name=itemquantity#                   desc='The quantity of items or item group.'/>"
      + "<output name=itemtaxcode#                    desc='Sales tax information for this item.'/>"
      + "<output name=itemtaxcodeid#                  desc='Sales tax information for this item.'/>"
      + "<output name=itemamount#                     desc='Total amount for this item.'/>"
      + "<output name=itemunitofmeasure#              desc='Unit of measure describing the Quantity.'/>"
      + "<output name=itemcost#                       desc='Unit cost for item.'/>"
      + "<output name=itemcustomer#                   desc='The name of the customer who ordered the item.'/>"
      + "<output name=itemcustomerid#                 desc='The id of the customer who ordered the item.'/>"
      + "<output name=itemclass#                      desc='The class name of this item.'/>"
      + "<output name=itemclassid#                    desc='The class id of this item.'/>"
      + "<output name=itemoverrideaccount#            desc='An account which will override the default account for the line item.' />"
      + "<output name=itemoverrideaccountid#          desc='An account which will override the default account for the line item.' />"
      + "<output name=itemlineid#                     desc='The line id of the item. This lineId can be used to update this item.'/>"
      + "<output name=itembillablestatus#             desc='Billing status of this item.'/>";

  /**
   * Expense-line outputs; apart from expenseitemcount, which pushTransaction sets,
   * pushExpenseLines sets each of these names once for every expense line of the record.
   */
  public static final String outputExpenseLineInfo = "<output name=expenseitemcount                   desc='The number of expense items associated with the Check.'/>"
      + "<output name=expensememo#                     desc='A memo for this expense line.'/> "

      + "<output name=expenseaccount#                  desc='The account that this expense line is being charged to.'/> "
      + "<output name=expenseaccountid#                desc='The account that this expense line is being charged to.'/> "

      + "<output name=expenseamount#                   desc='The total amount of this expense line.'/> "

      + "<output name=expensebillablestatus#           desc='The billing status of this expense line.'/> "

      + "<output name=expensecustomer#                 desc='The customer associated with this expense line.'/> "
      + "<output name=expensecustomerid#               desc='The customer associated with this expense line.'/> "

      + "<output name=expenseclass#                    desc='The class name of this expense.'/> "
      + "<output name=expenseclassid#                  desc='The class name of this expense.'/> "
      + "<output name=expensetaxcode#                  desc='Sales tax information for this item.'/> "
      + "<output name=expensetaxcodeid#                desc='Sales tax information for this item.'/> "
      + "<output name=expenselineid#                   desc='The line id of this item. The lineId can be used to update this item.'/> ";

  /**
   * Input spec for item lines. itemlineid and item_behavior are listed only when getJobType() is
   * 1. This matches getLineItems, which in that mode counts rows by item_behavior, requires it on
   * every row and requires itemlineid on every row that is not an ADD.
   */
  protected String getInItemLineInfo() {
    return "<input name=itemname#                    desc='The name of the kind of item.' />"
        + "<input name=itemid#                           desc='The id of the kind of item.' />"
        + "<input name=itemgroup#                        desc='The name of the group of line items.' />"
        + "<input name=itemgroupid#                      desc='The id of the group of line items.' />"
        + "<input name=itemdescription#                  desc='A description of the item.' />"
        + "<input name=itemquantity#                     desc='The quantity of items or item group.' />"
        + "<input name=itemtaxcode#                      desc='Sales tax information for this item. Needs QBXML Version 6.0 or higher.' />"
        + "<input name=itemtaxcodeid#                    desc='Sales tax information for this item. Needs QBXML Version 6.0 or higher.' />"
        + "<input name=itemamount#                       desc='The total amount of this item.' />"
        + "<input name=itemunitofmeasure#                desc='Unit of measure describing the Quantity. Needs QBXML Version 7.0 or higher' />"
        + "<input name=itemoverrideaccount#              desc='An account which will override the default account for the line item.' />"
        + "<input name=itemoverrideaccountid#            desc='An account which will override the default account for the line item.' />"
        + "<input name=itemcost#                         desc='Unit cost for an item.' />"
        + "<input name=itemcustomer#                     desc='The name of the customer who ordered the item. ' />"
        + "<input name=itemcustomerid#                   desc='The id of the customer who ordered the item. ' />"
        + "<input name=itemclass#                        desc='The class of item.' />"
        + "<input name=itemclassid#                      desc='The class of item.' />"
        + (getJobType() == 1 ? "<input name=itemlineid#     desc='The line id of the item. This lineId used to update this item.' />"
            : "")
        + (getJobType() == 1 ? "<input name=item_behavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>"
            : "")
        + "<input name=itembillablestatus#               desc='Billing status of this item.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />";
  }

  /**
   * Input spec for expense lines. expensebehavior is listed only for job type 1, where
   * getExpenseItems counts rows by it and rejects any row that lacks it.
   */
  protected String getInExpenseLineInfo() {
    return "<input name=expenseaccount#               desc='The account that this expense line is being charged to.'/>"
        + "<input name=expenseaccountid#                  desc='The account that this expense line is being charged to.'/>"
        + "<input name=expensememo#                       desc='A memo for this expense line.'/>"
        + "<input name=expenseamount#                     desc='The total amount of this expense line.' />"
        + "<input name=expensebillablestatus#             desc='The billing status of this expense line. '  values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />"
        + "<input name=expensecustomer#                   desc='The customer associated with this expense line.' />"
        + "<input name=expensecustomerid#                 desc='The customer associated with this expense line.' />"
        + "<input name=expenseclass#                      desc='The class name of this expense. ' />"
        + "<input name=expenseclassid#                    desc='The class id of this expense. ' />"
        + "<input name=expensetaxcode#                    desc='Sales tax information for this item. Only available in international editions of QuickBooks.' />"
        + "<input name=expensetaxcodeid#                  desc='Sales tax information for this item. Only available in international editions of QuickBooks.' />"
        + (getJobType() == 1 ? "<input name=expensebehavior#  desc='The behavior for the expense. This is required for updating expenses. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>"
            : "")
        + "<input name=expenselineid#                     desc='The line id of this item. The lineId can be used to update this item.'/> ";
  }

  /**
   * Header inputs read by getData, plus the address inputs from getInputAddrInfo with an empty
   * prefix.
   */
  protected String getInCheckInfo() {
    return "<input name=account          desc='The name of the account funds are being drawn from.' />"
        + "<input name=accountid             desc='The id of the account funds are being drawn from.'/>"
        + "<input name=date                  desc='Date of transaction.' />"
        + "<input name=memo                  desc='Memo for the check.'/>"
        + "<input name=payee                 desc='The name of the payee of check.'/>"
        + "<input name=payeeid               desc='The id of the payee of check.'/>"
        + "<input name=referencenumber       desc='Reference number for the transaction.'/>"
        + "<input name=istobeprinted         desc='Boolean indicating whether or not the transaction is to be printed.' />"
        + "<input name=applychecktotxnid     desc='Identifies the transaction to be paid by this check.' />"
        + "<input name=applychecktotxnamount desc='The amount of the transaction to be paid by this check.' />"
        + "<input name=currencyname          desc='The name of the type of currency being used.'/>"
        + "<input name=currencyid            desc='The unique id of the type of currency being used.'/>"
        + "<input name=exchangerate          desc='Indicates the exchange rate for the transaction.' />"
        + "<input name=istaxincluded         desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
        + getInputAddrInfo("", "Check");
  }

  /**
   * Copies each header input onto the record only when check accepts the value, so an input that
   * is left out does not change the record's existing value during an update. Fields that have no
   * typed setter are passed as "Name=value" strings through property.
   */
  protected void getData(RSBContext context, Check qbrecord) throws RSBException {
    String value;
    value = context.getInput("account");
    if (check(value)) {
      qbrecord.setAccountName(value);
    }

    value = context.getInput("accountid");
    if (check(value)) {
      qbrecord.setAccountId(value);
    }

    // Unlike the other header fields, the address is reassigned every time, with whatever
    // inputAddress returns for the record's current address.
    qbrecord.setAddress(inputAddress(context, "", qbrecord.getAddress()));

    value = context.getInput("memo");
    if (check(value)) {
      qbrecord.setMemo(value);
    }

    value = context.getInput("payee");
    if (check(value)) {
      qbrecord.setPayeeName(value);
    }

    value = context.getInput("payeeid");
    if (check(value)) {
      qbrecord.setPayeeId(value);
    }

    value = context.getInput("referencenumber");
    if (check(value)) {
      qbrecord.setReferenceNumber(value);
    }

    value = context.getInput("istobeprinted");
    if (check(value)) {
      qbrecord.setToBePrinted(RSBUtils.getAsBool(value));
    }

    value = context.getInput("istaxincluded");
    if (check(value)) {
      // The raw value goes through CommonUtils.formatBoolean with false as the second argument
      // before it is stored as IsTaxIncluded.
      qbrecord.property("IsTaxIncluded=" + CommonUtils.formatBoolean(value, false));
    }

    value = context.getInput("currencyname");
    if (check(value)) {
      qbrecord.property("CurrencyName=" + value);
    }

    value = context.getInput("currencyid");
    if (check(value)) {
      qbrecord.property("CurrencyId=" + value);
    }

    value = context.getInput("exchangerate");
    if (check(value)) {
      qbrecord.property("ExchangeRate=" + value);
    }

    value = context.getInput("applychecktotxnid");
    if (check(value)) {
      qbrecord.property("ApplyCheckToTxnId=" + value);
    }

    value = context.getInput("applychecktotxnamount");
    if (check(value)) {
      qbrecord.property("ApplyCheckToTxnAmount=" + value);
    }

    value = context.getInput("date");
    if (check(value)) {
      // The date goes through normalizeDate before it is stored.
      qbrecord.setDate(normalizeDate(value));
    }

    // Item lines are handled before expense lines, and both run before the guard below, so the
    // guard sees the line counts after any deletions.
    getLineItems(context, qbrecord);

    getExpenseItems(context, qbrecord);

    // In update mode, a request that leaves the check with no item lines and no expense lines is
    // rejected. For example, deleting the only item line of a check that has no expense lines
    // throws here.
    if (getJobType() == 1 && qbrecord.getExpenseLineCount() == 0 && qbrecord.getItemLineCount() == 0) {
      throw new QbException("You may not delete the last Line Item in a Transaction. "
          + "If you need to delete the transaction, perform a delete using the Transaction Id.");
    }
  }

  /**
   * The number of rows comes from customfield_name. The record is synced once before any field is
   * set, if there are rows, and synced again only if at least one row had a non-empty name.
   */
  protected void updateCustomFields(RSBContext context, Check checkRecord)
      throws RSBException {
    String cname;
    String cvalue;

    boolean updated = false;
    int customRowNum = context.getInputCount("customfield_name");
    if (customRowNum > 0) {
      checkRecord.syncCustomFields(checkRecord.getId());
    }
    for (int i = 0; i < customRowNum; i++) {
      cname = context.getInput("customfield_name", i);
      if (!CommonUtils.isEmpty(cname)) {
        cvalue = context.getInput("customfield_value", i);
        // A missing value becomes an empty string, so the field is still set. For example, a name
        // of Region with no value sets Region to "".
        if (cvalue == null) {
          cvalue = "";
        }
        checkRecord.setCustomField(cname, cvalue);
        updated = true;
      }
    }
    if (updated) {
      checkRecord.syncCustomFields(checkRecord.getId());
    }
  }

  /**
   * Pushes the check with an empty rows@next value.
   */
  protected void pushCheck(RSBContext context, Check qbrecord) throws RSBException {
    pushCheck(context, qbrecord, "");
  }

  /**
   * The response is logged first. outputitem then chooses the row shape: expenseitem gives one row
   * per expense line, lineitem gives one row per item line, and anything else gives a single row.
   * In the per-line modes a check with no lines of that kind pushes no row; a check with two
   * expense lines and outputitem=expenseitem pushes two rows.
   */
  protected void pushCheck(RSBContext context, Check qbrecord, String row_next)
      throws RSBException {
    logResponse(context, qbrecord);
    String outputItem = context.getInput("outputitem");
    // The isEmpty test comes before equals, so equals is never called on a null outputitem.
    if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("expenseitem")) {
      pushExpenseLines(context, qbrecord, true, row_next);
    } else if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("lineitem")) {
      pushItemLines(context, qbrecord, true, row_next);
    } else {
      pushTransaction(context, qbrecord);
      pushExpenseLines(context, qbrecord, false, row_next);
      pushItemLines(context, qbrecord, false, row_next);
      context.setOutput("rows@next", row_next);
      context.pushItem();
    }
  }

  /**
   * Sets the header outputs. In per-line modes it runs before each pushItem, so every row repeats
   * the check's header fields. date, timecreated and timemodified are set only when they are
   * non-empty, and custom fields are read from the response XML.
   */
  private void pushTransaction(RSBContext context, Check qbrecord) throws RSBException {
    context.setOutput("id", qbrecord.getId());
    context.setOutput("account", qbrecord.getAccountName());
    context.setOutput("accountid", qbrecord.getAccountId());
    outputAddress(context, "", qbrecord.getAddress());
    context.setOutput("amount", qbrecord.getAmount());
    context.setOutput("memo", qbrecord.getMemo());
    context.setOutput("payee", qbrecord.getPayeeName());
    context.setOutput("payeeid", qbrecord.getPayeeId());
    context.setOutput("referencenumber", qbrecord.getReferenceNumber());
    context.setOutput("istobeprinted", "" + qbrecord.isToBePrinted());
    context.setOutput("istaxincluded", "" + qbrecord.property("IsTaxIncluded"));
    context.setOutput("currencyname", qbrecord.property("CurrencyName"));
    context.setOutput("currencyid", qbrecord.property("CurrencyId"));
    context.setOutput("exchangerate", "" + qbrecord.property("ExchangeRate"));
    if (!CommonUtils.isEmpty(qbrecord.getDate())) {
      context.setOutput("date", qbrecord.getDate());
    }
    context.setOutput("txnnumber", qbrecord.property("TransactionNumber"));
    if (!CommonUtils.isEmpty(qbrecord.property("TimeCreated"))) {
      context.setOutput("timecreated", qbrecord.property("TimeCreated"));
    }
    if (!CommonUtils.isEmpty(qbrecord.property("TimeModified"))) {
      context.setOutput("timemodified", qbrecord.property("TimeModified"));
    }
    // These counts are of the record's top-level lines. An item group counts as one line, even
    // though pushItemLines expands it into its child lines.
    int itemCount = qbrecord.getItemLineCount();
    context.setOutput("itemcount", "" + itemCount);
    int expenseCount = qbrecord.getExpenseLineCount();
    context.setOutput("expenseitemcount", "" + expenseCount);
    parseCustomField(context, qbrecord.getResponseXml());
  }

  /**
   * With perRow, each expense line completes its own row with the header and rows@next. Without
   * perRow, it only sets the per-line outputs and leaves pushItem to the caller.
   */
  private void pushExpenseLines(RSBContext context, Check qbrecord, boolean perRow,
      String row_next) throws RSBException {
    for (int i = 0; i < qbrecord.getExpenseLineCount(); i++) {
      context.setOutput("expensememo#", qbrecord.getExpenseMemo(i));
      context.setOutput("expenseaccount#", qbrecord.getExpenseAccountName(i));
      context.setOutput("expenseaccountid#", qbrecord.getExpenseAccountId(i));
      context.setOutput("expenseamount#", qbrecord.getExpenseAmount(i));
      // The billable status is passed through BillableStatus.convert, the same converter
      // getExpenseItems applies to the input value.
      context.setOutput("expensebillablestatus#", BillableStatus.convert(qbrecord.getExpenseBillableStatus(i)));
      context.setOutput("expensecustomer#", qbrecord.getExpenseCustomerName(i));
      context.setOutput("expensecustomerid#", qbrecord.getExpenseCustomerId(i));
      context.setOutput("expenseclass#", qbrecord.getExpenseClassName(i));
      context.setOutput("expenseclassid#", qbrecord.getExpenseClassId(i));
      context.setOutput("expensetaxcode#", qbrecord.getExpenseTaxCode(i));
      context.setOutput("expensetaxcodeid#", qbrecord.getExpenseTaxCodeId(i));
      context.setOutput("expenselineid#", qbrecord.getExpenseLineId(i));
      if (perRow) {
        pushTransaction(context, qbrecord);
        context.setOutput("rows@next", row_next);
        context.pushItem();
      }
    }
  }

  /**
   * Sets the item outputs for each top-level line. A group line is expanded with LineGroup into
   * its child lines, and each child also becomes a row when perRow is set.
   */
  private void pushItemLines(RSBContext context, Check qbrecord, boolean perRow,
      String row_next) throws RSBException {
    for (int i = 0; i < qbrecord.getItemLineCount(); i++) {
      context.setOutput("itemname#", qbrecord.getItemName(i));
      context.setOutput("itemid#", qbrecord.getItemId(i));
      context.setOutput("itemlineid#", qbrecord.getItemLineId(i));
      context.setOutput("itemgroup#", qbrecord.getItemGroupName(i));
      context.setOutput("itemgroupid#", qbrecord.getItemGroupId(i));
      context.setOutput("itemdescription#", qbrecord.getItemDescription(i));
      context.setOutput("itemquantity#", qbrecord.getItemQuantity(i));
      context.setOutput("itemtaxcode#", qbrecord.getItemTaxCode(i));
      context.setOutput("itemtaxcodeid#", qbrecord.getItemTaxCodeId(i));
      context.setOutput("itemunitofmeasure#", qbrecord.getItemUnitOfMeasure(i));
      context.setOutput("itemoverrideaccount#", qbrecord.getItemOverrideAccountName(i));
      context.setOutput("itemoverrideaccountid#", qbrecord.getItemOverrideAccountId(i));
      context.setOutput("itemcost#", qbrecord.getItemCost(i));
      context.setOutput("itemcustomer#", qbrecord.getItemCustomerName(i));
      context.setOutput("itemcustomerid#", qbrecord.getItemCustomerId(i));
      context.setOutput("itemclass#", qbrecord.getItemClassName(i));
      context.setOutput("itemclassid#", qbrecord.getItemClassId(i));
      context.setOutput("itembillablestatus#", BillableStatus.convert(qbrecord.getItemBillableStatus(i)));

      // A line with a group name is a group. Its raw group data is parsed by a LineGroup in mode 0
      // that uses the record's settings.
      if (!CommonUtils.isEmpty(qbrecord.getItemGroupName(i))) {
        LineGroup ll = new LineGroup();
        ll.setMode(0);
        ll.setSettings(qbrecord.getSettings());
        ll.setRawItems(qbrecord.getItemGroupRaw(i));
        // The group row reports the group's total amount, and in per-row mode that row is pushed
        // before any child row. A group with three children therefore yields four rows.
        context.setOutput("itemamount#", ll.getTotalAmount());
        if (perRow) {
          pushTransaction(context, qbrecord);
          context.setOutput("rows@next", row_next);
          context.pushItem();
        }
        // Each child overwrites every per-item output. Its group name and id come from the
        // LineGroup, so a child row names the group it belongs to.
        for (int j = 0; j < ll.getItemCount(); j++) {
          context.setOutput("itemamount#", ll.getItemAmount(j));
          context.setOutput("itemname#", ll.getItemName(j));
          context.setOutput("itemid#", ll.getItemId(j));
          context.setOutput("itemlineid#", ll.getItemLineId(j));
          context.setOutput("itemgroup#", ll.getGroupName());
          context.setOutput("itemgroupid#", ll.getGroupId());
          context.setOutput("itemdescription#", ll.getItemDescription(j));
          context.setOutput("itemquantity#", ll.getItemQuantity(j));
          context.setOutput("itemtaxcode#", ll.getItemTaxCode(j));
          context.setOutput("itemtaxcodeid#", ll.getItemTaxCodeId(j));
          context.setOutput("itemunitofmeasure#", ll.getItemUnitOfMeasure(j));
          context.setOutput("itemoverrideaccount#", ll.getItemOverrideAccountName(j));
          context.setOutput("itemoverrideaccountid#", ll.getItemOverrideAccountId(j));
          context.setOutput("itemcost#", ll.getItemCost(j));
          context.setOutput("itemcustomer#", ll.getItemCustomerName(j));
          context.setOutput("itemcustomerid#", ll.getItemCustomerId(j));
          context.setOutput("itemclass#", ll.getItemClassName(j));
          context.setOutput("itemclassid#", ll.getItemClassId(j));
          context.setOutput("itembillablestatus#", BillableStatus.convert(ll.getItemBillableStatus(j)));
          if (perRow) {
            pushTransaction(context, qbrecord);
            context.setOutput("rows@next", row_next);
            context.pushItem();
          }
        }
      } else {
        // A plain line reports its own amount, because only group lines get the group total.
        context.setOutput("itemamount#", qbrecord.getItemAmount(i));
        if (perRow) {
          pushTransaction(context, qbrecord);
          context.setOutput("rows@next", row_next);
          context.pushItem();
        }
      }
    }
  }

  /**
   * Builds or edits the record's item lines from the item inputs. In update mode each row is
   * matched to an existing line by itemlineid and applied according to item_behavior, and groups
   * changed through updateGroup are written back after the loop. Lines the input does not name can
   * then be removed through deleteabsentlines.
   */
  private void getLineItems(RSBContext context, Check qbrecord) throws RSBException {
    String item_value;
    String lineid;
    String group;
    String groupid;
    String item_name;
    String item_id;
    String item_desc;
    String item_qty;
    String item_uom;
    String item_cost;
    String item_amount;
    String item_cust;
    String item_custid;
    String item_class;
    String item_classid;
    String item_taxcode;
    String item_taxcodeid;
    String item_acct;
    String item_acctid;
    int i;

    int item_count = 0;
    String item_behavior;
    String delLineId = "";
    String[] lineIds = null;
    Vector itemGroups = new Vector();

    // job type 1 updates an existing check, job type 0 adds a new one
    if (getJobType() == 1) {
      // The line ids are copied before any edit. deleteabsentlines compares the input against this
      // list, so it works on the lines the check had when it arrived.
      lineIds = new String[qbrecord.getItemLineCount()];
      for (i = 0; i < qbrecord.getItemLineCount(); i++) {
        lineIds[i] = qbrecord.getItemLineId(i);
        // Each existing group line is parsed into a LineGroup and kept in itemGroups, where
        // updateGroup may change it before the write-back after the loop.
        if (!CommonUtils.isEmpty(qbrecord.getItemGroupId(i))) {
          LineGroup ll = new LineGroup();
          ll.setMode(0);
          ll.setSettings(qbrecord.getSettings());
          ll.setRawItems(qbrecord.getItemGroupRaw(i));
          itemGroups.add(ll);
        }
      }
      // In update mode, the number of rows is the number of item_behavior values.
      item_count = context.getInputCount("item_behavior");
    } else if (getJobType() == 0) {
      RSBItem inputItem = context.getInputItem();
      // Every item-prefixed attribute is checked. For example, three itemname values and two
      // itemamount values give three rows, and the rows with no itemamount simply get no amount.
      String names[] = inputItem.listAttrs("item*");
      // the item attribute with the most values gives the number of line items
      for (i = 0; i < names.length; i++) {
        if (inputItem.getAttrCount(names[i]) > item_count) {
          item_count = inputItem.getAttrCount(names[i]);
        }
      }
      // The add path starts from an empty list of item lines. Each row then appends exactly one
      // line, so the row index is also the line index.
      qbrecord.resetItemLines();
    }

    for (i = 0; i < item_count; i++) {
      lineid = context.getInput("itemlineid", i);
      item_name = context.getInput("itemname", i);
      item_id = context.getInput("itemid", i);
      item_desc = context.getInput("itemdescription", i);
      item_qty = context.getInput("itemquantity", i);
      item_uom = context.getInput("itemunitofmeasure", i);
      item_cost = context.getInput("itemcost", i);
      item_amount = context.getInput("itemamount", i);
      item_cust = context.getInput("itemcustomer", i);
      item_custid = context.getInput("itemcustomerid", i);
      item_class = context.getInput("itemclass", i);
      item_classid = context.getInput("itemclassid", i);
      item_taxcode = context.getInput("itemtaxcode", i);
      item_taxcodeid = context.getInput("itemtaxcodeid", i);
      item_value = context.getInput("itembillablestatus", i);
      item_acct = context.getInput("itemoverrideaccount", i);
      item_acctid = context.getInput("itemoverrideaccountid", i);
      group = context.getInput("itemgroup", i);
      groupid = context.getInput("itemgroupid", i);
      item_behavior = context.getInput("item_behavior", i);
      // The row index is the line index in add mode. In update mode it is replaced by the matched
      // index, or by the appended index for an ADD.
      int lineIndex = i;
      if (getJobType() == 1) {
        if (CommonUtils.isEmpty(item_behavior)) {
          throw new QbException("The item_behavior must be specified " + "for Update items.");
        }
        // A row that gives a group or a line id is first offered to updateGroup along with
        // itemGroups. If updateGroup returns true, the row has been handled and the rest of the
        // loop is skipped for it.
        if (!CommonUtils.isEmpty(group) || !CommonUtils.isEmpty(groupid)
            || !CommonUtils.isEmpty(lineid)) {
          if (updateGroup(itemGroups, 0, context, i)) {
            continue;
          }
        }

        // UPDATE and DELETE rows must name an existing line. Their id is added to the
        // comma-terminated delLineId list, which deleteabsentlines treats as lines the input
        // mentioned.
        if (!item_behavior.toUpperCase().equals("ADD")) {
          if (CommonUtils.isEmpty(lineid)) {
            throw new QbException("The itemlineid must be specified for "
                + "update or delete line items.");
          }
          delLineId += lineid + ",";
          int x = 0;
          // This is a linear search by line id; ending with x equal to the line count means no
          // line matched.
          while (x < qbrecord.getItemLineCount()) {
            if (lineid.equals(qbrecord.getItemLineId(x))) {
              lineIndex = x;
              break;
            }
            x++;
          }
          if (x == qbrecord.getItemLineCount()) {
            throw new QbException("The line item of lineid " + lineid + " can not be found.");
          }
        } else {
          // An ADD appends a new line at the end and gives it the line id "-1". The group
          // write-back below also treats "-1" as the mark of a new line.
          lineid = "-1";
          lineIndex = qbrecord.getItemLineCount();
          qbrecord.addItemLine();
        }
        // A DELETE removes the matched line and sets no fields. Later rows look up their line by
        // id, so the shift in line indexes after a removal does not affect them.
        if (item_behavior.toUpperCase().equals("DELETE")) {
          qbrecord.removeItemLine(lineIndex);
          continue;
        } else if (item_behavior.toUpperCase().equals("UPDATE")) {
          if (group == null) {
            group = qbrecord.getItemGroupName(lineIndex);
          }
          if (groupid == null) {
            groupid = qbrecord.getItemGroupId(lineIndex);
          }
          if (item_name == null) {
            item_name = qbrecord.getItemName(lineIndex);
          }
          if (item_id == null) {
            item_id = qbrecord.getItemId(lineIndex);
          }
        }
        // This stores the existing id for an UPDATE, or "-1" for an ADD.
        qbrecord.setItemLineId(lineIndex, lineid);

      } else if (getJobType() == 0) {
        qbrecord.addItemLine();
      }

      // A non-empty group name or group id makes the row a group line; otherwise it is treated as
      // an item line. A row with none of these four values still sets whatever item fields it
      // carries.
      boolean isGroupLineItem = false;
      if (!(CommonUtils.isEmpty(group) && CommonUtils.isEmpty(groupid))) {
        isGroupLineItem = true;
      } else if (!(CommonUtils.isEmpty(item_name) && CommonUtils.isEmpty(item_id))) {
        isGroupLineItem = false;
      }

      // Quantity and unit of measure apply to both kinds of line; every other field below is set
      // only on item lines.
      if (!CommonUtils.isEmpty(item_qty)) {
        qbrecord.setItemQuantity(lineIndex, item_qty);
      }
      if (check(item_uom)) {
        qbrecord.setItemUnitOfMeasure(lineIndex, item_uom);
      }
      if (isGroupLineItem) {
        if (!CommonUtils.isEmpty(group)) {
          qbrecord.setItemGroupName(lineIndex, group);
        }
        if (!CommonUtils.isEmpty(groupid)) {
          qbrecord.setItemGroupId(lineIndex, groupid);
        }
      } else {
        if (!CommonUtils.isEmpty(item_name)) {
          qbrecord.setItemName(lineIndex, item_name);
        }
        if (!CommonUtils.isEmpty(item_id)) {
          qbrecord.setItemId(lineIndex, item_id);
        }
        if (check(item_desc)) {
          qbrecord.setItemDescription(lineIndex, item_desc);
        }
        if (!CommonUtils.isEmpty(item_cost)) {
          qbrecord.setItemCost(lineIndex, item_cost);
        }
        if (!CommonUtils.isEmpty(item_amount)) {
          qbrecord.setItemAmount(lineIndex, item_amount);
        }
        if (check(item_cust)) {
          qbrecord.setItemCustomerName(lineIndex, item_cust);
        }
        if (check(item_custid)) {
          qbrecord.setItemCustomerId(lineIndex, item_custid);
        }
        if (check(item_class)) {
          qbrecord.setItemClassName(lineIndex, item_class);
        }
        if (check(item_classid)) {
          qbrecord.setItemClassId(lineIndex, item_classid);
        }
        if (check(item_taxcode)) {
          qbrecord.setItemTaxCode(lineIndex, item_taxcode);
        }
        if (check(item_taxcodeid)) {
          qbrecord.setItemTaxCodeId(lineIndex, item_taxcodeid);
        }
        if (!CommonUtils.isEmpty(item_value)) {
          // The input text is converted with BillableStatus.convert, the same converter used when
          // the status is output.
          qbrecord.setItemBillableStatus(lineIndex, BillableStatus.convert(item_value));
        }
        if (check(item_acct)) {
          qbrecord.setItemOverrideAccountName(lineIndex, item_acct);
        }
        if (check(item_acctid)) {
          qbrecord.setItemOverrideAccountId(lineIndex, item_acctid);
        }
      }

      // An UPDATE that gives no amount gets cost times quantity, read from the line after this
      // row's inputs were applied. For example, a cost of 2.5 and a quantity of 4 store 10.0
      // through toString. If either value is negative, the amount is left as it was.
      if (getJobType() == 1 && item_behavior.toUpperCase().equals("UPDATE")
          && CommonUtils.isEmpty(item_amount)) {
        double amount = 0.00;
        double rate = 0.00;
        double tempValue = 0.00;
        double qty = 0.00;
        tempValue = toDouble(qbrecord.getItemCost(lineIndex));
        qty = toDouble(qbrecord.getItemQuantity(lineIndex));

        if (tempValue >= 0 && qty >= 0) {
          amount = tempValue * qty;
          qbrecord.setItemAmount(lineIndex, toString(amount));
        }
      }
    }

    // Writes the group data held in itemGroups back into the record, one LineGroup at a time.
    if (getJobType() == 1) {
      for (i = 0; i < itemGroups.size(); i++) {
        int len = qbrecord.getItemLineCount();
        LineGroup ll = (LineGroup) itemGroups.get(i);
        lineid = ll.getLineId();
        // For an existing group, its line id is added to delLineId so deleteabsentlines keeps it,
        // and its raw items are copied into the line with the same id.
        if (!lineid.equals("-1")) {
          delLineId += lineid + ",";
          for (int j = 0; j < len; j++) {
            if (lineid.equals(qbrecord.getItemLineId(j))) {
              qbrecord.setItemGroupRaw(j, ll.getRawItems());
              break;
            }
          }
        } else {
          // len was read before addItemLine, so it is the index of the newly appended line that
          // receives the new group's raw items.
          qbrecord.addItemLine();
          qbrecord.setItemGroupRaw(len, ll.getRawItems());
        }
      }

      if (getJobType() == 1) {
        // If deleteabsentlines contains checklineitems, in any case, each original line whose id
        // no row named is removed.
        if (!CommonUtils.isEmpty(context.getInput("deleteabsentlines"))) {
          int k = 0;
          if (context.getInput("deleteabsentlines").toLowerCase().contains("checklineitems")) {
            for (int j = 0; j < lineIds.length; j++) {
              String ll = lineIds[j];
              // Both sides are wrapped in commas so that only a whole id matches. With delLineId
              // "12-A,3-B," the search text is ",12-A,3-B,", which contains ",3-B," but not
              // ",2-A,".
              if (("," + delLineId).indexOf("," + ll + ",") == -1) {
                for (k = 0; k < qbrecord.getItemLineCount(); k++) {
                  if (ll.equals(qbrecord.getItemLineId(k))) {
                    qbrecord.removeItemLine(k);
                    break;
                  }
                }
              }
            }
          }
        }
        // If rows were given and no item line is left, ClearItemLinesFlag is set on the record.
        if (item_count > 0 && qbrecord.getItemLineCount() == 0) {
          qbrecord.property("ClearItemLinesFlag=True");
        }
      }
    }

  }

  /**
   * Builds or edits the expense lines in the same way as getLineItems but without groups. An
   * UPDATE does not fill missing values from the existing line and does not recompute the amount.
   */
  private void getExpenseItems(RSBContext context, Check qbrecord) throws RSBException {
    String acctid;
    String acct;
    String memo;
    String amount;
    String bill_status;
    String customer;
    String customerId;
    String cls;
    String clsId;
    String taxcode;
    String taxcodeId;
    String item_behavior;
    String expenseLineId;
    int i;
    int expense_count = 0;
    String delExpenseId = "";
    String[] expenseIds = null;
    if (getJobType() == 1) {
      // Snapshot of the original expense line ids, used by deleteabsentlines after the loop.
      expenseIds = new String[qbrecord.getExpenseLineCount()];
      for (i = 0; i < qbrecord.getExpenseLineCount(); i++) {
        expenseIds[i] = qbrecord.getExpenseLineId(i);
      }
      // In update mode, the number of rows is the number of expensebehavior values.
      expense_count = context.getInputCount("expensebehavior");
    } else if (getJobType() == 0) {
      RSBItem inputItem = context.getInputItem();
      // In add mode, the expense attribute with the most values sets the row count; for example,
      // two expenseaccount values and one expenseamount value give two lines.
      String names[] = inputItem.listAttrs("expense*");

      // the expense attribute with the most values gives the number of expense lines
      for (i = 0; i < names.length; i++) {
        if (inputItem.getAttrCount(names[i]) > expense_count) {
          expense_count = inputItem.getAttrCount(names[i]);
        }
      }
      // Starting from no expense lines makes each row's index the index of the line it appends.
      qbrecord.resetExpenseLines();
    }

    for (i = 0; i < expense_count; i++) {
      acct = context.getInput("expenseaccount", i);
      acctid = context.getInput("expenseaccountid", i);
      memo = context.getInput("expensememo", i);
      amount = context.getInput("expenseamount", i);
      bill_status = context.getInput("expensebillablestatus", i);
      customer = context.getInput("expensecustomer", i);
      customerId = context.getInput("expensecustomerid", i);
      cls = context.getInput("expenseclass", i);
      clsId = context.getInput("expenseclassid", i);
      taxcode = context.getInput("expensetaxcode", i);
      taxcodeId = context.getInput("expensetaxcodeid", i);
      expenseLineId = context.getInput("expenselineid", i);
      item_behavior = context.getInput("expensebehavior", i);
      int lineIndex = i;

      if (getJobType() == 1) {
        if (CommonUtils.isEmpty(item_behavior)) {
          throw new QbException("The expensebehavior must be specified " + "for Update items.");
        }

        // UPDATE and DELETE rows must give expenselineid. The id is recorded in delExpenseId and
        // must match an existing expense line, or an error is thrown.
        if (!item_behavior.toUpperCase().equals("ADD")) {
          if (CommonUtils.isEmpty(expenseLineId)) {
            throw new QbException("The expenselineid must be specified for "
                + "update or delete line items.");
          }
          delExpenseId += expenseLineId + ",";
          int x = 0;
          while (x < qbrecord.getExpenseLineCount()) {
            if (expenseLineId.equals(qbrecord.getExpenseLineId(x))) {
              lineIndex = x;
              break;
            }
            x++;
          }
          if (x == qbrecord.getExpenseLineCount()) {
            throw new QbException("The expense item of lineid " + expenseLineId
                + " can not be found.");
          }
        } else {
          // An ADD appends an expense line at the end and gives it the id "-1".
          expenseLineId = "-1";
          lineIndex = qbrecord.getExpenseLineCount();
          qbrecord.addExpenseLine();
        }
        // A DELETE removes the matched line and skips the field setters below.
        if (item_behavior.toUpperCase().equals("DELETE")) {
          qbrecord.removeExpenseLine(lineIndex);
          continue;
        }
        qbrecord.setExpenseLineId(lineIndex, expenseLineId);

      } else if (getJobType() == 0) {
        qbrecord.addExpenseLine();
      }

      // Each field is set only when its input is non-empty or accepted by check, so an UPDATE
      // changes only the fields it supplies.
      if (!CommonUtils.isEmpty(acct)) {
        qbrecord.setExpenseAccountName(lineIndex, acct);
      }
      if (!CommonUtils.isEmpty(acctid)) {
        qbrecord.setExpenseAccountId(lineIndex, acctid);
      }
      if (check(memo)) {
        qbrecord.setExpenseMemo(lineIndex, memo);
      }
      if (!CommonUtils.isEmpty(amount)) {
        qbrecord.setExpenseAmount(lineIndex, amount);
      }
      if (!CommonUtils.isEmpty(bill_status)) {
        // The billable status text is converted with BillableStatus.convert before it is stored.
        qbrecord.setExpenseBillableStatus(lineIndex, BillableStatus.convert(bill_status));
      }
      if (check(customer)) {
        qbrecord.setExpenseCustomerName(lineIndex, customer);
      }
      if (check(customerId)) {
        qbrecord.setExpenseCustomerId(lineIndex, customerId);
      }
      if (check(cls)) {
        qbrecord.setExpenseClassName(lineIndex, cls);
      }
      if (check(clsId)) {
        qbrecord.setExpenseClassId(lineIndex, clsId);
      }
      if (check(taxcode)) {
        qbrecord.setExpenseTaxCode(lineIndex, taxcode);
      }
      if (check(taxcodeId)) {
        qbrecord.setExpenseTaxCodeId(lineIndex, taxcodeId);
      }
    }
    // If deleteabsentlines contains checkexpenselines, in any case, each original expense line
    // that no row named is removed. The check uses the same comma-wrapped match as the item lines.
    if (getJobType() == 1) {
      if (!CommonUtils.isEmpty(context.getInput("deleteabsentlines"))) {
        int k = 0;
        if (context.getInput("deleteabsentlines").toLowerCase().contains("checkexpenselines")) {
          for (int j = 0; j < expenseIds.length; j++) {
            String ll = expenseIds[j];
            if (("," + delExpenseId).indexOf("," + ll + ",") == -1) {
              for (k = 0; k < qbrecord.getExpenseLineCount(); k++) {
                if (ll.equals(qbrecord.getExpenseLineId(k))) {
                  qbrecord.removeExpenseLine(k);
                  break;
                }
              }
            }
          }
        }
      }
      // If rows were given and no expense line is left, ClearExpenseLinesFlag is set on the
      // record.
      if (expense_count > 0 && qbrecord.getExpenseLineCount() == 0) {
        qbrecord.property("ClearExpenseLinesFlag=True");
      }
    }

  }

  /**
   * Does nothing unless a logfile input is given. Verbosity defaults to "2", and the timestamp
   * comes from CommonUtils.currentTime.
   */
  protected void logRequest(RSBContext context, Check qbrecord) throws RSBException {
    String logfile = context.getInput("logfile");
    if (!CommonUtils.isEmpty(logfile)) {
      String vstr = context.getInput("verbosity");
      if (CommonUtils.isEmpty(vstr)) {
        vstr = "2";
      }

      String ts = CommonUtils.formatTimestamp(CommonUtils.currentTime(),
          "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      // Each entry starts on a new CRLF line with the timestamp, a tab, the verbosity and a tab,
      // followed by the label and the request XML.
      String req = "\r\n" + ts + "\t" + vstr + "\t";
      if (getJobType() == 1) {
        req += "Update request:\r\n" + qbrecord.getRequestXml() + "\r\n";
      } else if (getJobType() == 0) {
        req += "Add request:\r\n" + qbrecord.getRequestXml() + "\r\n";
      } else {
        // For job types other than 0 and 1, only the operation name is logged, not the request
        // XML.
        req += CommonUtils.getOperationName(this) + " request sent\r\n";
      }
      CommonUtils.appendToLog(context, req, logfile);
    }
  }

  /**
   * Logs the response XML in the same format as logRequest; pushCheck calls it before any output
   * is written.
   */
  protected void logResponse(RSBContext context, Check qbrecord) throws RSBException {
    String logfile = context.getInput("logfile");
    if (!CommonUtils.isEmpty(logfile)) {
      String vstr = context.getInput("verbosity");
      if (CommonUtils.isEmpty(vstr)) {
        vstr = "2";
      }

      String ts = CommonUtils.formatTimestamp(CommonUtils.currentTime(),
          "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      String req = "\r\n" + ts + "\t" + vstr + "\t" + "Response:\r\n" + qbrecord.getResponseXml() + "\r\n";
      CommonUtils.appendToLog(context, req, logfile);
    }
  }

  /**
   * When recordtofile is given, its value is wrapped in double quotes in the RecordToFile
   * property; for example, out.xml becomes RecordToFile="out.xml".
   */
  protected void checkRecordToFile(RSBContext context, Check qbrecord) throws RSBException {
    String value;
    value = context.getInput("recordtofile");
    if (!CommonUtils.isEmpty(value)) {
      qbrecord.property("RecordToFile=\"" + value + "\"");
    }
  }

}
