/*
 * Maps request inputs onto a CreditCardCharge and maps its contents back to output rows. getData
 * is the inbound path: it copies the header inputs, then calls getLineItems and getExpenseItems.
 * Those either rebuild the line lists from scratch (job type 0, logged as an add) or edit the
 * existing lines by per-line behavior and line id (job type 1, logged as an update). pushCCCharge
 * is the outbound path: it logs the response, then, depending on the outputitem input, emits one
 * combined row or one row per item or expense line through pushTransaction, pushItemLines and
 * pushExpenseLines. The get*Info methods and the static strings describe the accepted inputs and
 * the produced outputs under the same field names.
 */
package belvomex.qbops;

import quickbookscore.BillableStatus;
import TalraVik.CreditCardCharge;
import TalraVik.CommonUtils;
import quickbookscore.LineGroup;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * Every branch in this class keys on getJobType(): 1 selects the editing of existing lines, 0 the
 * add handling that starts from empty line lists, and logRequest falls back to a generic message
 * for any other value.
 */
public class CCChargeBase extends QBBase {
	/**
	 * Output spec for item lines; apart from itemcount, each name ends in # and is set once per
	 * line, and once per group sub-line, by pushItemLines.
	 */
	public static final String itemOutputInfo = 
		"<output name=itemcount                      desc='The count of line items.'/>" +
		"<output name=itemname#                      desc='The item name.'/>" +
		"<output name=itemid#                        desc='The item id.'/>" +
		"<output name=itemgroup#                     desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemgroupid#                   desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemdescription#               desc='A description of the item.'/>" +
		"<output name=itemquantity#                  desc='The quantity of items or item group.'/>" +
		"<output name=itemtaxcode#                   desc='Sales tax information for this item.'/>" +
		"<output name=itemtaxcodeid#                 desc='Sales tax information for this item.'/>" +
		"<output name=itemamount#                    desc='Total amount for this item.'/>" +
		"<output name=itemunitofmeasure#             desc='Unit of measure describing the Quantity.'/>" +
		"<output name=itemoverrideaccount#     \t\t\t desc='An account which will override the default account for the line item.' />" +
		"<output name=itemoverrideaccountid#     \t\t desc='An account which will override the default account for the line item.' />" +
		"<output name=itemcost#                      desc='Unit cost for item.'/>" +
		"<output name=itemcustomer#                  desc='The name of the customer who ordered the item.'/>" +
		"<output name=itemcustomerid#                desc='The unique id of the customer who ordered the item..'/>" +
		"<output name=itemclass#                     desc='The class name of the item.'/>" +
		"<output name=itemclassid#                   desc='The class name of the item.'/>" +
		"<output name=itemlineid#                    desc='The line id of the item. This lineId can be used to update this item.'/>" +
		"<output name=itembillablestatus#            desc='Billing status of this item.'/>" ;
	
	/**
	 * Output spec for expense lines; the #-suffixed names are the ones pushExpenseLines sets for
	 * each expense line, while expenseitemcount comes from pushTransaction.
	 */
	public static final String expenseOutputInfo = 
		"<output name=expenseitemcount     \t           desc='The count of expense lines.'/>" +
		"<output name=expensememo#                   desc='A memo for this expense line.'/> " +
		"<output name=expenseaccount#                desc='The account that this expense is being charged to.'/> " +
		"<output name=expenseaccountid#              desc='The account that this expense is being charged to.'/> " +
		"<output name=expenseamount#                 desc='The total amount of this expense line.'/> " +
		"<output name=expensebillablestatus#         desc='The billing status of this expense line.'/> " +
		"<output name=expensecustomer#               desc='The customer associated with this expense line.'/> " +
		"<output name=expensecustomerid#             desc='The unique id of the customer associated with this expense line.'/> " +
		"<output name=expenseclass#                  desc='The class name of this expense.'/> " +
		"<output name=expenseclassid#                desc='The class name of this expense.'/> " +
		"<output name=expensetaxcode#                desc='Sales tax information for this item.'/> " +
		"<output name=expensetaxcodeid#              desc='Sales tax information for this item.'/> " +
		"<output name=expenselineid#                 desc='The line id of this item. The lineId can be used to update this item.'/> " ;
		
	/**
	 * Full output spec: the header fields set by pushTransaction, then customFieldOutputSpec from
	 * QBBase, then the expense and item specs, so one list covers every output name this class
	 * sets.
	 */
	public static final String transactionOutputInfo =
		"<output name=id           \t\t            desc='The refId of the record.'/>" +
		"<output name=accountid                   desc='The account id, reference to the bank or credit card company.'/>" +
		"<output name=accountname                 desc='The account name, reference to the bank or credit card company.'/>" +
		"<output name=memo                        desc='Memo to appear on internal reports only.'/>" +
		"<output name=payeeid                     desc='The payee id, reference to entity from whom merchandise was purchased.'/>" +
		"<output name=payeename                   desc='The payee name, reference to entity from whom merchandise was purchased.'/>" +
		"<output name=referencenumber             desc='Reference number for the transaction.'/>" +
		"<output name=date                        desc='Date of transaction.'/>" +
		"<output name=amount                      desc='The amount of transaction.'/>" +
		"<output name=exchangerate                desc='Exchange Rate is the market price for which this currency can be exchanged " +
		   "for the currency used by the QuickBooks company file as the &apos;home&apos; currency.'/>" +
		"<output name=istaxincluded               desc='Determines if tax is included in the transaction amount. Only available " +
		   "in international editions of QuickBooks.'/>" +
		"<output name=timemodified                desc='When the transaction was modified.'/>" +
		"<output name=timecreated                 desc='When the transaction was created.'/>"	+	
		customFieldOutputSpec + 
		expenseOutputInfo + itemOutputInfo;

	/**
	 * Built per call rather than held as a constant because itemlineid and item_behavior are only
	 * offered for job type 1; in that mode getLineItems requires item_behavior on every line and
	 * itemlineid on every non-ADD line.
	 */
	protected String getInItemLineInfo(){
		return
			"<input name=itemname#     \t\t\t\t    desc='The name of the kind of item.' />" +
			"<input name=itemid#     \t\t\t\t            desc='The id of the kind of item.' />" +
			"<input name=itemgroup#     \t\t\t\t        desc='The name of the group of line items.' />" +
			"<input name=itemgroupid#     \t\t\t\t      desc='The id of the group of line items.' />" +
			"<input name=itemdescription#     \t\t\t    desc='A description of the item.' />" +
			"<input name=itemquantity#     \t\t\t\t      desc='The quantity of items or item group.' />" +
			"<input name=itemtaxcode#     \t\t\t        desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />" +
			"<input name=itemtaxcodeid#     \t\t\t\t    desc='Sales tax information for this item. This requires QBXML Version 6.0 or higher.' />" +
			"<input name=itemamount#     \t\t\t\t        desc='The total amount of this item.' />" +
			"<input name=itemunitofmeasure#     \t\t    desc='Unit of measure describing the Quantity. This requires QBXML Version 7.0 or higher.' />" +
			"<input name=itemoverrideaccount#     \t    desc='An account which will override the default account for the line item.' />" +  
			"<input name=itemoverrideaccountid#         desc='An account which will override the default account for the line item.' />" +
			"<input name=itemcost#     \t\t\t\t          desc='Unit cost for an item.' />" +
			"<input name=itemcustomer#     \t\t\t\t      desc='The name of the customer who ordered the item. ' />" +
			"<input name=itemcustomerid#     \t\t\t\t    desc='The unique id of the customer who ordered the item. ' />" +
			"<input name=itemclass#     \t\t\t\t        desc='The class of item.' />" +
			"<input name=itemclassid#     \t\t\t\t      desc='Unique id for the class of item.' />" +
			(this.getJobType() == 1 ? "<input name=itemlineid#     desc='The line id of the item. This lineId used to update this item.' />" : "") +
			(this.getJobType() == 1 ? "<input name=item_behavior#   desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
			"<input name=itembillablestatus#     \t\t\t\tdesc='Billing status of this item.' values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />"
			;
	
	}
	/**
	 * Expense counterpart of getInItemLineInfo; only expensebehavior depends on job type 1, while
	 * expenselineid is listed for every job type even though getExpenseItems only uses it on the
	 * update path.
	 */
	protected String getInExpenseLineInfo(){
		
		return "<input name=expenseaccount#            desc='The account that this expense is being charged to.'/>" +
		"<input name=expenseaccountid#               desc='The account that this expense is being charged to.'/>" +
		"<input name=expensememo#                    desc='A memo for this expense line.'/>" +
		"<input name=expenseamount#     \t           desc='The total amount of this expense line.' />" +
		"<input name=expensebillablestatus#     \t\t desc='The billing status of this expense line. '  values='EMPTY,BILLABLE,NOTBILLABLE,HASBEENBILLED' />" +
		"<input name=expensecustomer#     \t\t\t\t   desc='The customer associated with this expense line.' />" +
		"<input name=expensecustomerid#     \t\t\t\t desc='The unique id of the customer associated with this expense line.' />" +
		"<input name=expenseclass#     \t\t\t\t       desc='The class name of this expense. ' />" +
		"<input name=expenseclassid#     \t\t\t\t     desc='The class name of this expense. ' />" +
		"<input name=expensetaxcode#     \t\t\t\t     desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />" +
		"<input name=expensetaxcodeid#     \t\t\t\t   desc='Sales tax information for this item. Needs QuickBooks 2007 or higher.' />" +
		
		(getJobType() == 1 ? "<input name=expensebehavior#  desc='The behavior for the expense. This is required for updating expenses. There are three behaviors: Add, Delete and Update.' values='ADD," +
		
		
		"DELETE,UPDATE'/>" : "")+
		
		"<input name=expenselineid#                  desc='The line id of this item. The lineId can be used to update this item.'/> " ;
		
	}

	/**
	 * Header input spec followed by the custom field, expense and item specs; because of the two
	 * method calls at the end, the result also depends on the job type.
	 */
	protected String getInCCChargeInfo(){
		
		return "<input name=accountid             desc='The account id, reference to the bank or credit card company.'/>" +
		"<input name=accountname                desc='The account name, reference to the bank or credit card company.'/>" +
		"<input name=memo                       desc='Memo to appear on internal reports only.'/>" +
		"<input name=payeeid                    desc='The payee id, reference to entity from whom merchandise was purchased.'/>" +
		"<input name=payeename                  desc='The payee name, reference to entity from whom merchandise was purchased.'/>" +
		"<input name=referencenumber            desc='Reference number for the transaction.'/>" +
		"<input name=date                       desc='The date of the transaction. The standard formatting for dates is " +
		   "YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.' />" +
		"<input name=exchangerate               desc='Exchange Rate is the market price for which this currency can be exchanged " +
		   "for the currency used by the QuickBooks company file as the &apos;home&apos; currency.'/>" +
		"<input name=istaxincluded              desc='Determines if tax is included in the transaction amount. Only available " +
		   "in international editions of QuickBooks.'/>" + customFieldInputSpec		+ getInExpenseLineInfo() + getInItemLineInfo()  ; 
				
		
	}
	/**
	 * Order matters: header fields first, then item lines, then expense lines, and only once both
	 * lists are final does the update path check that at least one line remains. Inputs that don't
	 * pass check() leave the request's current value as it is.
	 */
	protected void getData(RSBContext ctx, CreditCardCharge request) throws RSBException {
		
		 String inputTmp = ctx.getInput("accountid");
         if (check(inputTmp)) {
                 request.setAccountId(inputTmp);
         }
 
         inputTmp = ctx.getInput("accountname");
         if (check(inputTmp)) {
                 request.setAccountName(inputTmp);
         }
 
         inputTmp = ctx.getInput("memo");
         if (check(inputTmp)) {
                 request.setMemo(inputTmp);
         }
 
         inputTmp = ctx.getInput("payeeid");
         if (check(inputTmp)) {
                 request.setPayeeId(inputTmp);
         }
 
         inputTmp = ctx.getInput("payeename");
         if (check(inputTmp)) {
                 request.setPayeeName(inputTmp);
         }
 
         inputTmp = ctx.getInput("referencenumber");
         if (check(inputTmp)) {
                 request.setReferenceNumber(inputTmp);
         }
                 
         inputTmp = ctx.getInput("date");
         if (check(inputTmp)) {
                 // The date passes through normalizeDate from QBBase before it is set.
                 request.setDate(normalizeDate(inputTmp));
         }
         inputTmp = ctx.getInput("tax1total");
         if (check(inputTmp)) {
                 // Tax totals, exchange rate and the tax-included flag have no typed setters here
                 // and go in as "Key=value" extra fields; pushTransaction reads ExchangeRate and
                 // IsTaxIncluded back under the same keys.
                 request.extraField("Tax1Total="+ inputTmp);
         }
         inputTmp = ctx.getInput("tax2total");
         if (check(inputTmp)) {
                 request.extraField("Tax2Total="+ inputTmp);
         }
         
         inputTmp = ctx.getInput("exchangerate");
         if (check(inputTmp)) {
             request.extraField("ExchangeRate="+ inputTmp);
         }
 
         inputTmp = ctx.getInput("istaxincluded");
         if (check(inputTmp)) {
                 // The flag goes through CommonUtils.parseBoolean with false as the second
                 // argument, so the stored text is that boolean result rather than the raw input.
                 request.extraField("IsTaxIncluded="+ CommonUtils.parseBoolean(inputTmp, false));
         }
         
         // Parse lineitems
         getLineItems(ctx, request);
         
         getExpenseItems(ctx, request);
         // Checked after both lists are processed, so DELETE behaviors and deleteabsentlines
         // removals all count; an update that leaves zero item lines and zero expense lines is
         // refused with a pointer to deleting by transaction id.
         if(this.getJobType()== 1){
			if (request.getExpenseCount() == 0 && request.getItemCount() == 0) {
				throw new QbException("You may not delete the last Line Item in a Transaction. " +
			       "If you need to delete the transaction, perform a delete using the Transaction Id.");
			}
         }
	}
	/**
	 * Applies the item* inputs to the request's item lines. On job type 1 it first records every
	 * existing line id and turns each existing group line into a LineGroup, so that updateGroup
	 * can edit groups separately; the loop count is the number of item_behavior inputs. On job
	 * type 0 the count is the largest value count of any item* input, and existing lines are
	 * cleared so each pass appends one new line. After the loop, the update path writes group
	 * changes back, optionally deletes unmentioned lines and flags an emptied list.
	 */
	private void getLineItems(RSBContext ctx, CreditCardCharge request) throws RSBException {
		int i;
		// Snapshot of the line ids before any edit; the deleteabsentlines pass walks this array,
		// not the edited list, so only ids present at the start are candidates for removal.
		String[] curItemLineIds = null;
		int count = 0;
		// Comma-terminated list of line ids named by non-ADD behaviors or written back from
		// groups, e.g. "12-A,13-B,".
		String processedIds = "";
		// One LineGroup per existing line that has a group id, each bound to the transaction key
		// and that line's key; updateGroup receives this list together with kind 0.
		Vector newItemGroups = new Vector();
		
		if(this.getJobType() == 1){
			curItemLineIds = new String[request.getItemCount()];
			for( i = 0; i < request.getItemCount(); i++){
				curItemLineIds[i] = request.getItemLineId(i);
				if (!CommonUtils.isEmpty(request.getItemGroupId(i))) {
					LineGroup newItemGrp = new LineGroup();
					newItemGrp.setKind(0);
					newItemGrp.setTransactionKey(request.getTransactionKey());
					newItemGrp.setItemLineKey(request.getItemLineKey(i));
					newItemGroups.add(newItemGrp);
				}
			}
			count = ctx.getInputCount("item_behavior");
		}
		else if(this.getJobType() == 0){
			RSBItem inputItem = ctx.getInputItem();
			// Lines may supply different subsets of fields, so the widest one sets the line count;
			// for example, itemname with 3 values and itemquantity with 2 gives a count of 3.
			String[] fields = inputItem.listAttrs("item*");
			count = 0;
			
			for(i = 0; i < fields.length; i++){
				int tmp = inputItem.getAttrCount(fields[i]);
				if(tmp > count)
					count = tmp;
			}
			// Clearing first means an add never keeps lines already on the request; every pass
			// below calls addItemLine, so loop position i is also the line's index.
			request.clearItemLines();
			
		}
		
		// Inputs are read by position i; on the update path, position i is the i-th item_behavior
		// entry and not necessarily the i-th line on the request.
		for (i = 0; i < count; i++) {
			
			String itemLineId = ctx.getInput("itemlineid", i);
			
			String itemName = ctx.getInput("itemname", i);
			String itemId = ctx.getInput("itemid", i);
			String itemDescription = ctx.getInput("itemdescription", i);
			String itemQuantity = ctx.getInput("itemquantity", i);
			String itemUnitOfMeasure = ctx.getInput("itemunitofmeasure", i);
			String itemCost = ctx.getInput("itemcost", i);
			String itemAmount = ctx.getInput("itemamount", i);
			String itemCustomer = ctx.getInput("itemcustomer", i);
			String itemCustomerId = ctx.getInput("itemcustomerid", i);
			String itemClass = ctx.getInput("itemclass", i);
			String itemClassId = ctx.getInput("itemclassid", i);
			String itemTaxCode = ctx.getInput("itemtaxcode", i);
			String itemTaxCodeId = ctx.getInput("itemtaxcodeid", i);
			String itemBillableStatus = ctx.getInput("itembillablestatus", i);
			String itemOverrideAccount = ctx.getInput("itemoverrideaccount", i);
			String itemOverrideAccountId = ctx.getInput("itemoverrideaccountid", i);
			String itemGroupName = ctx.getInput("itemgroup", i);
			String itemGroupId = ctx.getInput("itemgroupid", i);
			String behavior = ctx.getInput("item_behavior",i);
			// index starts as the loop position, which is the line position on the add path; on
			// the update path it is replaced by the position found by line id, or by the new
			// line's position for ADD.
			int index = i;
			if(this.getJobType() == 1){
				if (CommonUtils.isEmpty(behavior)) {
					throw new QbException("The item_behavior must be specified for Update items.");
				}
				// Any line that names a group or a line id is first offered to updateGroup with
				// the saved group list; when that returns true, the line counts as handled and
				// none of the code below runs for it.
				if ((!CommonUtils.isEmpty(itemGroupName) || !CommonUtils.isEmpty(itemGroupId) || !CommonUtils.isEmpty(itemLineId)) && updateGroup(newItemGroups, 0, ctx, i)) continue;
				
				// Behavior is compared upper-cased, so "add", "Add" and "ADD" all take the append
				// branch; any other value must carry a line id that exists on the request.
				if (!behavior.toUpperCase().equals("ADD")) {
						if (CommonUtils.isEmpty(itemLineId)) {
							throw new QbException("The itemlineid must be specified for update or delete line items.");
						}
						processedIds += itemLineId + ",";
						// Linear search for the line with this id; if the loop runs off the end,
						// index equals the item count and the lookup fails with an exception.
						for(index = 0; index < request.getItemCount(); index++){
							if(itemLineId.equals(request.getItemLineId(index))){
								break;
							}
						}
						if(index == request.getItemCount())
							throw new QbException("The line item of lineid " + itemLineId + " can not be found.");
					}
				else{
					// New lines get the id "-1", the same marker the group write-back below checks
					// for lines still to be appended; index is taken before addItemLine, so it
					// points at the line being added.
					itemLineId ="-1";
					index = request.getItemCount();
					request.addItemLine();
				}
					
				// DELETE removes the line found above and skips the field copying; later lines
				// look up their position by id in the already shortened list, so positions that
				// shift after a removal do not matter.
				if (behavior.toUpperCase().equals("DELETE")) {
					request.removeItemLine(index);
					continue;
				}
				// For UPDATE, a null group name, group id, item name or item id falls back to the
				// line's current value so the group decision below sees it; only null triggers
				// this, and an empty string is kept as given.
				if(behavior.toUpperCase().equals("UPDATE")){
					if(itemGroupName == null)
						itemGroupName = request.getItemGroup(index);
					if(itemGroupId == null)
						itemGroupId = request.getItemGroupId(index);
					if(itemName == null)
						itemName = request.getItemName(index);
					if(itemId == null)
						itemId = request.getItemId(index);
				}
				// Writes back the existing id for an update, or "-1" for an ADD.
				request.setItemLineId(index, itemLineId);
			}
			else if(this.getJobType() == 0){
				request.addItemLine();
			}
			// A line is a group when it has a group name or id; groups get only quantity and unit
			// of measure, and every other field applies only to ordinary item lines.
			boolean isGroup = false;
			if(!CommonUtils.isEmpty(itemGroupName) || !CommonUtils.isEmpty(itemGroupId))
				isGroup = true;
			else if(!CommonUtils.isEmpty(itemName) || !CommonUtils.isEmpty(itemId))
				isGroup = false;
			
			if (!CommonUtils.isEmpty(itemQuantity)) {
				request.setItemQuantity(index, itemQuantity);
			}
			if (check(itemUnitOfMeasure)) {
				request.setItemUnitOfMeasure(index, itemUnitOfMeasure);
			}
			if (isGroup) {
				if (!CommonUtils.isEmpty(itemGroupName)) {
					request.setItemGroup(index, itemGroupName);
				}
				if (!CommonUtils.isEmpty(itemGroupId)) {
					request.setItemGroupId(index, itemGroupId);
				}
				
			}
			else {
				if (!CommonUtils.isEmpty(itemName)) {
					request.setItemName(index, itemName);
				}
				if (!CommonUtils.isEmpty(itemId)) {
					request.setItemId(index, itemId);
				}
				if (check(itemDescription)) {
					request.setItemDescription(index, itemDescription);
				}
				if (!CommonUtils.isEmpty(itemCost)) {
					request.setItemCost(index, itemCost);
				}
				if (!CommonUtils.isEmpty(itemAmount)) {
					request.setItemAmount(index, itemAmount);
				}
				if (check(itemCustomer)) {
					request.setItemCustomer(index, itemCustomer);
				}
				if (check(itemCustomerId)) {
					request.setItemCustomerId(index, itemCustomerId);
				}
				if (check(itemClass)) {
					request.setItemClass(index, itemClass);
				}
				if (check(itemClassId)) {
					request.setItemClassId(index, itemClassId);
				}
				if (check(itemTaxCode)) {
					request.setItemTaxCode(index, itemTaxCode);
				}
				if (check(itemTaxCodeId)) {
					request.setItemTaxCodeId(index, itemTaxCodeId);
				}
				if (!CommonUtils.isEmpty(itemBillableStatus)) {
					request.setItemBillableStatus(index, BillableStatus
							.toQbValue(itemBillableStatus));
				}
				if (check(itemOverrideAccount)) {
					request.setItemOverrideAccount(index, itemOverrideAccount);
				}
				if(check(itemOverrideAccountId)) {
					request.setItemOverrideAccountId(index, itemOverrideAccountId);
				}
			}
			// When an UPDATE supplies no itemamount, the amount is recomputed from the line's
			// current cost times quantity (after any values set above), provided neither is
			// negative; e.g. cost 2.5 and quantity 4 give 10.0, which toString turns into the text
			// stored on the line.
			if (this.getJobType() == 1 && behavior.toUpperCase().equals("UPDATE") && CommonUtils.isEmpty(itemAmount)) {
					double amount = 0;
					double price = 0;
					double amountTmp = 0;
					amountTmp = toDouble(request.getItemCost(index));
					price = toDouble(request.getItemQuantity(index));
					if (amountTmp >= 0 && price >= 0) {
						amount = amountTmp * price;
						request.setItemAmount(index, toString(amount));
					}
			}			
		}
		// Update-only tail: write group edits back, then drop absent lines, then flag an emptied
		// list; this order lets group lines count as processed before the absence check.
		if(this.getJobType() == 1){
			for ( i = 0; i < newItemGroups.size(); i++ ) {
            int itemLineCount = request.getItemCount();
            LineGroup itemGroup = (LineGroup)newItemGroups.get(i);
            String lineId = itemGroup.getLineId();
            
            // A group with a real line id replaces the data of the line with that id and counts as
            // processed; a group still marked "-1" is appended at position itemLineCount, which
            // was read before addItemLine.
            if (!lineId.equals("-1") ) {
                    processedIds += lineId + ",";
                    for ( int j = 0; j < itemLineCount; j++) {
                            if ( lineId.equals(request.getItemLineId(j)) ) {
                                    request.setItemLineData(j, itemGroup.getItemLineData());
                                    break;
                            }
                    }
            }
            else {
                    request.addItemLine();
                    request.setItemLineData(itemLineCount, itemGroup.getItemLineData());
            }
			}
			
			// deleteabsentlines is matched case-insensitively as a substring, so one value can
			// name both creditcardchargelineitems and creditcardchargeexpenseitems.
			if(this.getJobType() == 1 &&
					 !CommonUtils.isEmpty(ctx.getInput("deleteabsentlines")) && 
					 ctx.getInput("deleteabsentlines").toLowerCase().contains("creditcardchargelineitems")) {
				for ( i = 0; i < curItemLineIds.length; i++ ) {
                    String lineId = curItemLineIds[i];    
                    // Wrapping both sides in commas makes the match exact per id: with
                    // processedIds "12-A,13-B," the search text is ",12-A,13-B,", so ",13-B," is
                    // found while ",3-B," is not, even though "3-B" occurs inside "13-B".
                    if ( ("," + processedIds).indexOf("," + lineId + ",") == -1 ) {
                            for ( int j = 0; j < request.getItemCount(); j++ ) {
                                    if ( lineId.equals(request.getItemLineId(j)) ) {
                                            request.removeItemLine(j);
                                            break;
                                    }
                            }
                    }
				}
			}
			// When lines were given but none remain, the extra field ClearItemLinesFlag=True is
			// set on the request.
			if(count > 0 && request.getItemCount() == 0){
				request.extraField("ClearItemLinesFlag=True");
			}
		}
		return;
		
	}
	/**
	 * Same flow as getLineItems for expense lines, without groups, UPDATE fallbacks or amount
	 * recalculation: job type 1 edits lines by expensebehavior and expenselineid, and job type 0
	 * clears and rebuilds from the widest expense* input.
	 */
	private void getExpenseItems(RSBContext ctx, CreditCardCharge request) throws RSBException {
		int i;
		String[] curExpenseLineIds = null;
		int count = 0;
		String processedIds = "";
		
		if(this.getJobType() == 1){
			// Line ids before editing, walked by the deleteabsentlines pass, so only lines that
			// existed at the start can be removed.
			curExpenseLineIds = new String[request.getExpenseCount()];
			for( i = 0; i < request.getExpenseCount(); i++){
				curExpenseLineIds[i] = request.getExpenseLineId(i);
			}
			// One pass per expensebehavior input, and the loop throws on any of those lines that
			// lacks a behavior.
			count = ctx.getInputCount("expensebehavior");
		}
		else if(this.getJobType() == 0){
			RSBItem inputItem = ctx.getInputItem();
			// As for items, the attribute with the most values decides how many expense lines are
			// built.
			String[] fields = inputItem.listAttrs("expense*");
			count = 0;
			
			for(i = 0; i < fields.length; i++){
				int tmp = inputItem.getAttrCount(fields[i]);
				if(tmp > count)
					count = tmp;
			}
			request.clearExpenseLines();
		}
		
		
		
		
		for (i = 0; i < count; i++) {
			String expenseAccount = ctx.getInput("expenseaccount", i);
			String expenseAccountId = ctx.getInput("expenseaccountid", i);
			String expenseMemo = ctx.getInput("expensememo", i);
			String expenseAmount = ctx.getInput("expenseamount", i);
			String expenseBillableStatus = ctx.getInput("expensebillablestatus", i);
			
			String expenseCustomer = ctx.getInput("expensecustomer", i);
			String expenseCustomerId = ctx.getInput("expensecustomerid", i);
			String expenseClass = ctx.getInput("expenseclass", i);
			String expenseClassId = ctx.getInput("expenseclassid", i);
			String expenseTaxCode = ctx.getInput("expensetaxcode", i);
			String expenseTaxCodeId = ctx.getInput("expensetaxcodeid", i);
			String expenseLineId = ctx.getInput("expenselineid", i);
			String behavior = ctx.getInput("expensebehavior", i);
			// Position of the line to fill: the loop position on the add path, the found or
			// appended position on the update path.
			int index = i;
			if(this.getJobType() == 1){
				if (CommonUtils.isEmpty(behavior)) {
						throw new QbException("The expensebehavior must be specified for Update items.");
				}
			
				// Non-ADD behaviors need an existing expenselineid; the id is recorded in
				// processedIds and looked up linearly, and an unknown id ends the call with an
				// exception.
				if (!behavior.toUpperCase().equals("ADD")) {
						if (CommonUtils.isEmpty(expenseLineId)) {
							throw new QbException("The expenselineid must be specified for update or delete line items.");
						}
						processedIds += expenseLineId + ",";
						for(index = 0; index < request.getExpenseCount(); index++){
							if(expenseLineId.equals(request.getExpenseLineId(index)))
								break;
						}
						if(index == request.getExpenseCount())
							throw new QbException("The expense item of lineid " + expenseLineId + " can not be found.");
					}
					else{
						// ADD appends a line marked "-1" and targets it through the count read
						// before the append.
						expenseLineId = "-1";
						index = request.getExpenseCount();
						request.addExpenseLine();
					}
					
				// DELETE removes the found line and skips the field copying for it.
				if (behavior.toUpperCase().equals("DELETE")) {
							request.removeExpenseLine(index);
							continue;
				}	
				// Stores the existing id for updates, or "-1" for new lines; the add path never
				// sets an expense line id.
				request.setExpenseLineId(index, expenseLineId);
				
			}
			else if(this.getJobType() == 0){
				request.addExpenseLine();
			}
			// A field is only overwritten by input that is non-empty or passes check(), so on the
			// update path an omitted field keeps the line's current value.
			if (!CommonUtils.isEmpty(expenseAccount)) {
				request.setExpenseAccount(index, expenseAccount);
			}
			if (!CommonUtils.isEmpty(expenseAccountId)) {
				request.setExpenseAccountId(index, expenseAccountId);
			}
			if (check(expenseMemo)) {
				request.setExpenseMemo(index, expenseMemo);
			}
			if (!CommonUtils.isEmpty(expenseAmount)) {
				request.setExpenseAmount(index, expenseAmount);
			}
			if (!CommonUtils.isEmpty(expenseBillableStatus)) {
				request.setExpenseBillableStatus(index, BillableStatus
						.toQbValue(expenseBillableStatus));
			}
			if (check(expenseCustomer)) {
				request.setExpenseCustomer(index, expenseCustomer);
			}
			if (check(expenseCustomerId)) {
				request.setExpenseCustomerId(index, expenseCustomerId);
			}
			if (check(expenseClass)) {
				request.setExpenseClass(index, expenseClass);
			}
			if (check(expenseClassId)) {
				request.setExpenseClassId(index, expenseClassId);
			}
			if (check(expenseTaxCode)) {
				request.setExpenseTaxCode(index, expenseTaxCode);
			}
			if (check(expenseTaxCodeId)) {
				request.setExpenseTaxCodeId(index, expenseTaxCodeId);
			}
			
		}
		if(this.getJobType() == 1 &&
				 !CommonUtils.isEmpty(ctx.getInput("deleteabsentlines")) && 
				 ctx.getInput("deleteabsentlines").toLowerCase().contains("creditcardchargeexpenseitems")) {
			for ( i = 0; i < curExpenseLineIds.length; i++ ) {
                String lineId = curExpenseLineIds[i];
                // Same comma-bounded exact match as for item lines: an original expense line whose
                // id was never named by a non-ADD behavior is removed.
                if ( ("," + processedIds).indexOf("," + lineId + ",") == -1 ) {
                        for (int j = 0; j < request.getExpenseCount(); j++ ) {
                                if ( lineId.equals(request.getExpenseLineId(j)) ) {
                                        request.removeExpenseLine(j);
                                        break;
                                }
                        }
                }
			}
		}
		// An update that supplied expense lines but left none sets ClearExpenseLinesFlag=True.
		if(this.getJobType() == 1 && count > 0 && request.getExpenseCount() == 0){
			request.extraField("ClearExpenseLinesFlag=True");
		}
		
	}
	/**
	 * Reads customfield_name/customfield_value pairs by position; a missing value becomes "" and a
	 * pair with an empty name is skipped. resetCustomFields is called with the record id before
	 * adding when any names were supplied, and again after adding when at least one pair was
	 * added.
	 */
	protected void updateCustomFields(RSBContext ctx, CreditCardCharge request)  throws RSBException{
		int count = ctx.getInputCount("customfield_name");
		 if ( count > 0 ) {
			 request.resetCustomFields(request.getId());
		 }
		 boolean hasCustomField = false;
         for ( int i = 0; i < count; i++ ) {
                 String name = ctx.getInput("customfield_name", i);
                 if (!CommonUtils.isEmpty(name)) {
                 		 String value = ctx.getInput("customfield_value", i);
                         request.addCustomField(name, value == null ? "" : value);
                         hasCustomField = true;
                 }
         }
         if (hasCustomField) {
			 request.resetCustomFields(request.getId());
		 }  	
	}
	/**
	 * Same as the three-argument form, with an empty next value for rows@next.
	 */
	protected void pushCCCharge(RSBContext ctx, CreditCardCharge request) throws RSBException {
		pushCCCharge(ctx, request, "");
	}
	/**
	 * The response is logged before any output is set. An outputitem of "lineitem" or
	 * "expenseitem" (exact, case-sensitive match) switches to one row per line, each carrying the
	 * transaction fields; otherwise a single row carries the header, all item lines and all
	 * expense lines. next is written to rows@next on every row pushed.
	 */
	protected void pushCCCharge(RSBContext ctx, CreditCardCharge request, String next) throws RSBException {
		logResponse(ctx, request);
		String outputitem = ctx.getInput("outputitem");
		if (!CommonUtils.isEmpty(outputitem) && outputitem.equals("lineitem")) {
			pushItemLines(ctx, request, true, next);
			return;
		}
		if (!CommonUtils.isEmpty(outputitem) && outputitem.equals("expenseitem")) {
			
			pushExpenseLines(ctx, request, true, next);
			return;
		}
		// In the combined row, pushItemLines and pushExpenseLines only set values, and pushItem is
		// called once after them.
		pushTransaction(ctx, request);
		pushItemLines(ctx, request, false, next);
        pushExpenseLines(ctx, request, false, next);
        ctx.setOutput("rows@next", next);
        ctx.pushItem();
    
	}
	/**
	 * Sets the header outputs without pushing a row, so callers must push. Date, timemodified and
	 * timecreated are only set when non-empty; the counts are written as decimal text, e.g. 3
	 * expense lines give "3".
	 */
	private void pushTransaction(RSBContext ctx, CreditCardCharge request) throws RSBException {
		//output
         ctx.setOutput("id", request.getId());
         ctx.setOutput("accountid", request.getAccountId());
         ctx.setOutput("accountname", request.getAccountName());
         ctx.setOutput("memo", request.getMemo());
         ctx.setOutput("payeeid", request.getPayeeId());
         ctx.setOutput("payeename", request.getPayeeName());
         ctx.setOutput("referencenumber", request.getReferenceNumber());
         if (!CommonUtils.isEmpty(request.getDate())) {
                 ctx.setOutput("date", request.getDate());
         }
         ctx.setOutput("amount", request.getAmount());
         ctx.setOutput("exchangerate", request.extraField("ExchangeRate"));
         ctx.setOutput("istaxincluded", request.extraField("IsTaxIncluded"));
         if (!CommonUtils.isEmpty(request.extraField("TimeModified"))) {
                 ctx.setOutput("timemodified", request.extraField("TimeModified") );
         }
         if (!CommonUtils.isEmpty(request.extraField("TimeCreated"))) {
                 ctx.setOutput("timecreated", request.extraField("TimeCreated") );
         }
         
         int expenseItemCount = request.getExpenseCount();
         ctx.setOutput("expenseitemcount", "" + expenseItemCount);
		
		 int itemCount = request.getItemCount();
         ctx.setOutput("itemcount", "" + itemCount);
         
                
        // Custom fields come from the request's custom field XML and are turned into outputs by
        // parseCustomField from QBBase.
        parseCustomField(ctx, request.getCustomFieldXml());
    	
	}
	/**
	 * Sets the #-suffixed expense outputs for each line. When withTransactionInfo is true, each
	 * line becomes its own row with the header fields and rows@next; otherwise nothing is pushed
	 * here and pushCCCharge pushes the combined row.
	 */
	private void pushExpenseLines(RSBContext ctx, CreditCardCharge request, boolean withTransactionInfo, String next) throws RSBException {
		for (int i = 0; i < request.getExpenseCount(); i++) {
			ctx.setOutput("expensememo#", request.getExpenseMemo(i));
			ctx.setOutput("expenseaccount#", request.getExpenseAccount(i));
			ctx.setOutput("expenseaccountid#", request.getExpenseAccountId(i));
			ctx.setOutput("expenseamount#", request.getExpenseAmount(i));
			ctx.setOutput("expensebillablestatus#", BillableStatus
					.toQbValue(request.getExpenseBillableStatus(i)));
			ctx.setOutput("expensecustomer#", request.getExpenseCustomer(i));
			ctx.setOutput("expensecustomerid#", request.getExpenseCustomerId(i));
			ctx.setOutput("expenseclass#", request.getExpenseClass(i));
			ctx.setOutput("expenseclassid#", request.getExpenseClassId(i));
			ctx.setOutput("expensetaxcode#", request.getExpenseTaxCode(i));
			ctx.setOutput("expensetaxcodeid#", request.getExpenseTaxCodeId(i));
			ctx.setOutput("expenselineid#", request.getExpenseLineId(i));
			if (withTransactionInfo) {
				pushTransaction(ctx, request);
		        ctx.setOutput("rows@next", next);
				ctx.pushItem();
			}
		}
		return;
	}
	/**
	 * Item counterpart of pushExpenseLines with one extra case: lines whose group name is
	 * non-empty are group lines and expand into the group's own sub-lines.
	 */
	private void pushItemLines(RSBContext ctx, CreditCardCharge request, boolean withTransactionInfo, String next) throws RSBException {
		for (int i = 0; i < request.getItemCount(); i++) {
			ctx.setOutput("itemname#", request.getItemName(i));
			ctx.setOutput("itemid#", request.getItemId(i));
			ctx.setOutput("itemlineid#", request.getItemLineId(i));
			ctx.setOutput("itemgroup#", request.getItemGroup(i));
			ctx.setOutput("itemgroupid#", request.getItemGroupId(i));
			ctx.setOutput("itemdescription#", request.getItemDescription(i));
			ctx.setOutput("itemquantity#", request.getItemQuantity(i));
			ctx.setOutput("itemtaxcode#", request.getItemTaxCode(i));
			ctx.setOutput("itemtaxcodeid#", request.getItemTaxCodeId(i));
			ctx.setOutput("itemunitofmeasure#", request.getItemUnitOfMeasure(i));
			ctx.setOutput("itemoverrideaccount#", request.getItemOverrideAccount(i));
			ctx.setOutput("itemoverrideaccountid#", request.getItemOverrideAccountId(i));
			ctx.setOutput("itemcost#", request.getItemCost(i));
			ctx.setOutput("itemcustomer#", request.getItemCustomer(i));
			ctx.setOutput("itemcustomerid#", request.getItemCustomerId(i));
			ctx.setOutput("itemclass#", request.getItemClass(i));
			ctx.setOutput("itemclassid#", request.getItemClassId(i));
			ctx.setOutput("itembillablestatus#", BillableStatus
					.toQbValue(request.getItemBillableStatus(i)));
			// A group line is rebuilt as a LineGroup keyed by the transaction key and the line's
			// key, the same way getLineItems prepares groups; its total comes from the LineGroup
			// rather than from the line's own amount.
			if (!CommonUtils.isEmpty(request.getItemGroup(i))) {
				LineGroup itemGroup = new LineGroup();
				itemGroup.setKind(0);
				itemGroup.setTransactionKey(request.getTransactionKey());
				itemGroup.setItemLineKey(request.getItemLineKey(i));
				ctx.setOutput("itemamount#", itemGroup.getAmount());
				// In per-line mode the group itself is pushed first as one row and each sub-line
				// below as another, so a group with 2 sub-lines yields 3 rows.
				if (withTransactionInfo) {
					pushTransaction(ctx, request);
			        ctx.setOutput("rows@next", next);
					ctx.pushItem();
				}
				for (int j = 0; j < itemGroup.getItemLineCount(); j++) {
					// Each line of the group
					ctx.setOutput("itemamount#", itemGroup.getItemAmount(j));
					ctx.setOutput("itemname#", itemGroup.getItemName(j));
					ctx.setOutput("itemid#", itemGroup.getItemId(j));
					ctx.setOutput("itemlineid#", itemGroup.getItemLineId(j));
					ctx.setOutput("itemgroup#", itemGroup.getItemGroup());
					ctx.setOutput("itemgroupid#", itemGroup.getItemGroupId());
					ctx.setOutput("itemdescription#", itemGroup
							.getItemDescription(j));
					ctx.setOutput("itemquantity#", itemGroup.getItemQuantity(j));
					ctx.setOutput("itemtaxcode#", itemGroup.getItemTaxCode(j));
					ctx
							.setOutput("itemtaxcodeid#", itemGroup
									.getItemTaxCodeId(j));
					ctx.setOutput("itemunitofmeasure#", itemGroup
							.getItemUnitOfMeasure(j));
					ctx.setOutput("itemoverrideaccount#", itemGroup
							.getItemOverrideAccount(j));
					ctx.setOutput("itemoverrideaccountid#", itemGroup
							.getItemOverrideAccountId(j));
					ctx.setOutput("itemcost#", itemGroup.getItemCost(j));
					ctx.setOutput("itemcustomer#", itemGroup.getItemCustomer(j));
					ctx.setOutput("itemcustomerid#", itemGroup
							.getItemCustomerId(j));
					ctx.setOutput("itemclass#", itemGroup.getItemClass(j));
					ctx.setOutput("itemclassid#", itemGroup.getItemClassId(j));
					ctx.setOutput("itembillablestatus#", BillableStatus
							.toQbValue(itemGroup.getItemBillableStatus(j)));
					// Output LineGroup
					if (withTransactionInfo) {
						pushTransaction(ctx, request);
				        ctx.setOutput("rows@next", next);
						ctx.pushItem();
					}
				}
			}
			else {
				// Ordinary lines report the amount stored on the line itself.
				ctx.setOutput("itemamount#", request.getItemAmount(i));
				if (withTransactionInfo) {
					pushTransaction(ctx, request);
			        ctx.setOutput("rows@next", next);
					ctx.pushItem();
				}
			}
		}
		return;
	}
	/**
	 * Writes the outgoing request XML to the file named by logfile, if one is given; verbosity
	 * defaults to "2", and each entry starts with a CRLF, then a timestamp in
	 * yyyy-MM-dd'T'HH:mm:ss.SSSZ form, with tab separators. Job type 1 is labelled an update and 0
	 * an add; any other job type logs only the class name.
	 */
	protected void logRequest(RSBContext ctx, CreditCardCharge request) throws RSBException{
		String logFile = ctx.getInput("logfile"); 
        if ( !CommonUtils.isEmpty(logFile) ) {
                String verbosity =  ctx.getInput("verbosity");
                if ( CommonUtils.isEmpty(verbosity) ) {
                        verbosity = "2";
                }
                String timeStr = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                String stmt = "\r\n" + timeStr + "\t" + verbosity + "\t";
                if (this.getJobType() == 1)
					stmt += "Update request:\r\n" + request.getRequestXml() + "\r\n";
				else if (this.getJobType() == 0)
					stmt += "Add request:\r\n" + request.getRequestXml() + "\r\n";
				else
					stmt += CommonUtils.getClassName(this) + " request sent\r\n";
                CommonUtils.writeLog(ctx, stmt, logFile);
                
        }
	}
	/**
	 * Same entry format as logRequest, but the body is the request's custom field XML under a
	 * Response label; pushCCCharge calls this before setting any output.
	 */
	protected void logResponse(RSBContext ctx, CreditCardCharge request) throws RSBException{
		String logFile = ctx.getInput("logfile"); 
        if ( !CommonUtils.isEmpty(logFile) ) {
                String verbosity =  ctx.getInput("verbosity");
                if ( CommonUtils.isEmpty(verbosity) ) {
                        verbosity = "2";
                }
                String timeStr = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                String stmt = "\r\n" + timeStr + "\t" + verbosity + 
                        "\tResponse:\r\n" + request.getCustomFieldXml() + "\r\n";
                CommonUtils.writeLog(ctx, stmt, logFile);
                
        }
		return;
	}

	
}
