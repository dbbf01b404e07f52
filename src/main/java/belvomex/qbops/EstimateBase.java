/*
 * Maps request inputs onto an Estimate transaction object, then maps the estimate in the response
 * back onto output rows. Callers fill header fields with getOtherData, line items with getItemData
 * and custom fields with updateCustomFields, and can log the request and the response.
 * pushEstimate then turns the response into rows through pushTransaction, pushItemLines and
 * pushTxnLines. Line handling branches on getJobType(): 1 takes the path the request log labels an
 * update, which edits existing lines by line id and item_behavior, and 0 the add path, which
 * rebuilds the lines from indexed item inputs.
 */
package belvomex.qbops;

import quickbookscore.LineGroup;
import quickbookscore.XmlNavigator;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.Estimate;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/**
 * Shared estimate logic for subclasses; it declares no instance fields, so each method works only
 * on the context and Estimate passed to it plus inherited helpers.
 */
public class EstimateBase extends QBBase {
	
	/**
	 * Output spec for estimate rows. Names ending in # are the per-line and per-linked-transaction
	 * values that pushItemLines and pushTxnLines set under the same names; the rest are written by
	 * pushTransaction. The address blocks and both custom field blocks are spliced in from
	 * inherited helpers and fields.
	 */
	public static String estimateOutputInfo = 
		"<output name=referencenumber                desc='Transaction reference number.'/>"
		+ "<output name=id                       desc='Transaction ID.'/>"
		+ "<output name=customername             desc='Customer name this transaction is recorded under.'/>"
		+ "<output name=customerid               desc='Customer name this transaction is recorded under.'/>"
		+ "<output name=date                     desc='Transaction date.'/>"
		+ "<output name=memo                     desc='Memo regarding this transaction.'/>"
		+ "<output name=totalamount              desc='Total amount for this transaction.'/>"
		+ "<output name=message                  desc='Message to customer.'/>"
		+ "<output name=messageid                desc='Message to customer.'/>"
		+ "<output name=salesrep             desc='Reference to (initials of) sales rep.'/>"
		+ "<output name=salesrepid               desc='Reference to (initials of) sales rep.'/>"
		+ "<output name=class                    desc='A reference to the class of transaction.'/>"
		+ "<output name=classid                  desc='A reference to the class of transaction.'/>"
		+ "<output name=fob                      desc='Freight on board.'/>"
		+ "<output name=other                    desc='Other field for any extra data on the estimate.'/>"
		+ getOutputAddrInfo("billing", "Estimate", "billing ")
		+ getOutputAddrInfo("shipping", "Estimate", "shipping ")
		+ "<output name=subtotal                 desc='Gross subtotal. This does not include tax/amount already paid.'/>"
		+ "<output name=tax                      desc='Total sales tax applied to this transaction.'/>"
		+ "<output name=taxitem                 desc='The agency or group sales tax is paid to.'/>"
		+ "<output name=taxitemid               desc='The agency or group sales tax is paid to.'/>"
		+ "<output name=exchangerate             desc='Indicates the exchange rate for the transaction.'/>"
		+ "<output name=taxpercent               desc='Percentage charged for sales tax.'/>"
		+ "<output name=itemcount               desc='The count of line items.'/>"
		+ "<output name=itemid#                 desc='The item identifier.'/>"
		+ "<output name=itemlineid#             desc='The line id of the item. This lineId can be used to update this item.'/>"
		+ "<output name=itemunitofmeasure#      desc='Unit of measure describing the Quantity.'/>"
		+ "<output name=itemclass#              desc='Reference to the class of the item.'/>"
		+ "<output name=itemclassid#            desc='Reference to the class of the item.'/>"
		+ "<output name=itemservicedate#        desc='For Items that represent a service, ServiceDate refers to the date of service.'/>"
		+ "<output name=itemoverrideaccount#    desc='An account which will override the default account for the line item.'/>"
		+ "<output name=itemoverrideaccountid#  desc='An account which will override the default account for the line item.'/>"
		+ "<output name=itemratepercent#        desc='A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>"
		+ "<output name=itemname#               desc='The item name.'/>"
		+ "<output name=itemid#                 desc='The item name.'/>"
		+ "<output name=itemgroup#              desc='Item group name. Reference to a group of line items this item is part of.'/>"
		+ "<output name=itemgroupid#            desc='Item group name. Reference to a group of line items this item is part of.'/>"
		+ "<output name=itemdescription#        desc='A description of the item.'/>"
		+ "<output name=itemquantity#           desc='The quantity of the Item or ItemGroup specified in this line.'/>"
		+ "<output name=itemrate#               desc='The unit rate charged for this item.'/>"
		+ "<output name=itemtaxcode#            desc='Sales tax information for this item (taxable or non-taxable).'/>"
		+ "<output name=itemtaxcodeid#          desc='Sales tax information for this item (taxable or non-taxable).'/>"
		+ "<output name=itemamount#             desc='Total amount for this item.'/>"
		+ "<output name=itemmarkuprate#         desc='Item markup rate, to be applied over the base purchase cost.'/>"
		+ "<output name=itemmarkupratepercent#  desc='Item markup rate, to be applied over the base purchase cost.'/>"
		+ "<output name=itemother1#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>"
		+ "<output name=itemother2#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>"
		+ "<output name=iteminventorysiteid#    desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>"
		+ "<output name=iteminventorysitename#  desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>"
		+ itemCustomFieldOutputSpec				
		+ "<output name=transactionid#                   desc='ID of a linked transaction.'/>"
		+ "<output name=transactiontype#                 desc='Type of a linked transaction.'/>"
		+ "<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>"
		+ "<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>"
		+ "<output name=transactionamount#               desc='Amount of a linked transaction.'/>"
		+ "<output name=transactiondate#                 desc='Date of a linked transaction.'/>"
		+ "<output name=template                 desc='Template used by this transaction.'/>"
		+ "<output name=templateid               desc='Template used by this transaction.'/>"
		+ "<output name=isactive                 desc='Whether or not the estimate is active.'/>"
		+ "<output name=istobeemailed            desc='Whether or not this email is to be emailed.'/>"
		+ "<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
		+ "<output name=ponumber                 desc='The purchase order number.'/>"
		+ "<output name=terms                    desc='A reference to terms of payment, predefined within QuickBooks.'/>"
		+ "<output name=termsid                  desc='A reference to terms of payment, predefined within QuickBooks.'/>"
		+ "<output name=duedate                  desc='Date when credit is due.'/>"
		+ "<output name=customersalestaxname     desc='Name of the sales tax associated with the customer.'/>"
		+ "<output name=customersalestaxid       desc='Id of the sales tax associated with the customer.'/>"
		+ "<output name=timecreated              desc='The time the estimate was created.'/>"
		+ "<output name=timemodified             desc='The time the estimate was modified.'/>"
		+ "<output name=txnnumber                desc='The transaction number.'/>"
		+ "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>"
		+ customFieldOutputSpec;
	
	/**
	 * Builds the input spec for add and update requests. itemlineid# and item_behavior# are listed
	 * only when getJobType() is 1, because only that branch of getItemData uses them to locate and
	 * edit existing lines. getItemData compares item_behavior upper-cased against ADD, DELETE and
	 * UPDATE.
	 */
	protected String getInEstimateInfo() 
	{
		return "<input name=ponumber             desc='The Purchase Order number.'/>"
			+ "<input name=terms                     desc='Terms of payment, predefined within QuickBooks (in Terms List).'/>"
			+ "<input name=termsid                   desc='Terms of payment, predefined within QuickBooks (in Terms List).'/>"
			+ "<input name=duedate                   desc='Date when credit is due (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>"
			+ "<input name=date                      desc='Transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>"
			+ getInputAddrInfo("billing", "Estimate", "billing ")
			+ getInputAddrInfo("shipping", "Estimate", "shipping ")
			+ "<input name=memo                      desc='Memo regarding this transaction.'/>"
			+ "<input name=fob                       desc='Freight on board.'/>"
			+ "<input name=other                     desc='Other field for any extra data on the estimate.'/>"
			+ "<input name=isactive                  desc='Boolean indicating whether this object is currently enabled for use by QuickBooks.' />"
			+ "<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
			+ "<input name=taxitem                   desc='The agency or group sales tax is paid to.'/>"
			+ "<input name=taxitemid                 desc='The agency or group sales tax is paid to.'/>"
			+ "<input name=message                   desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>"
			+ "<input name=messageid                 desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>"
			+ "<input name=salesrep                  desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>"
			+ "<input name=salesrepid                desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>"
			+ "<input name=class                     desc='A reference to the class of transaction.'/>"
			+ "<input name=classid                   desc='A reference to the class of transaction.'/>"
			+ "<input name=template                  desc='Template used by this transaction.'/>"
			+ "<input name=templateid                desc='Template used by this transaction.'/>"
			+ "<input name=includelinkedtxns         desc='Indicates whether to include linked transactions in the response.' />"
			+ "<input name=itemname#                 desc='Item name. Item must exist in QuickBooks (in Item list).'/>"
			+ "<input name=itemid#                   desc='Item name. Item must exist in QuickBooks (in Item list).'/>"
			+ "<input name=itemunitofmeasure#        desc='Unit of measure describing the Quantity. Requires QuickBooks 2008 or higher.'/>"
			+ "<input name=itemratepercent#          desc='A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>"
			+ "<input name=itemclass#                desc='Reference to the class of the item.'/>"
			+ "<input name=itemclassid#              desc='Reference to the class of the item.'/>"
			+ "<input name=itemservicedate#          desc='For Items that represent a service, ServiceDate refers to the date of service.'/>"
			+ "<input name=itemoverrideaccount#      desc='An account which will override the default account for the line item.'/>"
			+ "<input name=itemoverrideaccountid#    desc='An account which will override the default account for the line item.'/>"
			+ "<input name=itemgroup#                desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>"
			+ "<input name=itemgroupid#              desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>"
			+ "<input name=itemdescription#          desc='A description of the item.'/>"
			+ "<input name=itemrate#                 desc='The unit rate charged for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>"
			+ "<input name=itemother1#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>"
			+ "<input name=itemother2#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>"
			+ "<input name=iteminventorysiteid#      desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>"
			+ "<input name=iteminventorysitename#    desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>"
			+ "<input name=itemamount#               desc='Item amount. Enter in the form of dollars and cents (i.e. 1.00).'/>"
			+ "<input name=itemtaxcode#              desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>"
			+ "<input name=itemtaxcodeid#            desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>"
			+ "<input name=itemquantity#             desc='The quantity of the Item or ItemGroup specified in this line.'/>"
			+ (getJobType() == 1
				? "<input name=itemlineid#                       desc='The line id of the item. This lineId used to update this item.' />" : "")
			+ (getJobType() == 1
				?  
					"<input name=item_behavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "")
			+ "<input name=itemmarkuprate#           desc='Item markup rate, to be applied over the base purchase cost.'/>"
			+ "<input name=itemmarkupratepercent#    desc='Item markup rate, to be applied over the base purchase cost.'/>";
	}
	
	/**
	 * Copies header inputs into the request. Most fields are set whenever the input is non-null,
	 * so an empty string is passed through as is, but includelinkedtxns and isactive are skipped
	 * when empty. Dates go through normalizeDate, and fields without a typed setter are written as
	 * "Name=value" raw fields.
	 */
	protected void getOtherData(RSBContext context, Estimate request) throws RSBException 
	{
		try {
			if (context.getInput("referencenumber") != null) {
				request.setReferenceNumber(context.getInput("referencenumber"));
			}
			if (!CommonUtils.isEmpty(context.getInput("includelinkedtxns"))) {
				request.rawField("IncludeLinkedTxns=" + context.getInput("includelinkedtxns"));
			}
			if (context.getInput("date") != null) {
				// Both dates pass through normalizeDate before being set; the input spec
				// advertises several date layouts for them.
				request.setDate(normalizeDate(context.getInput("date")));
			}
			if (context.getInput("duedate") != null) {
				request.setDueDate(normalizeDate(context.getInput("duedate")));
			}
			if (context.getInput("terms") != null) {
				request.setTerms(context.getInput("terms"));
			}
			if (context.getInput("termsid") != null) {
				request.setTermsId(context.getInput("termsid"));
			}
			if (context.getInput("memo") != null) {
				request.setMemo(context.getInput("memo"));
			}
			if (context.getInput("taxitem") != null) {
				request.setTaxItem(context.getInput("taxitem"));
			}
			if (context.getInput("taxitemid") != null) {
				request.setTaxItemId(context.getInput("taxitemid"));
			}
			if (!CommonUtils.isEmpty(context.getInput("isactive"))) {
				request.setActive(RSBUtils.getAsBool(context.getInput("isactive")));
			}
			if (context.getInput("ponumber") != null) {
				request.setPoNumber(context.getInput("ponumber"));
			}
			if (context.getInput("fob") != null) {
				request.rawField("FOB=" + context.getInput("fob"));
			}
			if (context.getInput("other") != null) {
				request.rawField("Other=" + context.getInput("other"));
			}				
			if (context.getInput("message") != null) {
				request.setMessage(context.getInput("message"));
			}
			if (context.getInput("messageid") != null) {
				request.setMessageId(context.getInput("messageid"));
			}
			if (context.getInput("salesrep") != null) {
				request.setSalesRep(context.getInput("salesrep"));
			}
			if (context.getInput("salesrepid") != null) {
				request.setSalesRepId(context.getInput("salesrepid"));
			}
			if (context.getInput("class") != null) {
				request.rawField("ClassName=" + context.getInput("class"));
			}
			if (context.getInput("classid") != null) {
				request.rawField("ClassId=" + context.getInput("classid"));
			}
			if (context.getInput("template") != null) {
				request.rawField("TemplateName=" + context.getInput("template"));
			}
			if (context.getInput("templateid") != null) {
				request.rawField("TemplateId=" + context.getInput("templateid"));
			}
			if (context.getInput("exchangerate") != null) {
				request.rawField("ExchangeRate=" + context.getInput("exchangerate"));
			}
			if (context.getInput("istaxincluded") != null){
				// The input is parsed to a boolean with false as the fallback, and that boolean's
				// text is what goes into the raw field.
				request.rawField("IsTaxIncluded=" + CommonUtils.parseBool(context.getInput("istaxincluded"),false));
			}

		} catch (Exception ex) {
			// Any exception raised while mapping the header fields, from a setter or from
			// normalizeDate, leaves this method wrapped in a QbException.
			throw new QbException(ex);
		}
	}

	/**
	 * Builds or edits the request's line items from indexed item inputs. In add mode (job type 0)
	 * it clears the lines and appends one per index. In update mode (1) every index carries an
	 * item_behavior and usually an itemlineid, and existing group lines are captured first so
	 * updateGroup can rewrite them. After the loop the captured groups are written back, lines
	 * absent from the input can be dropped on request, and an empty result is rejected.
	 */
	protected void getItemData(RSBContext context, Estimate request)
			throws RSBException {
		// Filled only on the update path, where the deleteabsentlines step at the end reads it.
		String[] oldIds = null;
		// Holds one LineGroup per existing group line, in line order. updateGroup receives this
		// list, and the final loop writes each group's XML back into the request.
		Vector groups = new Vector();

		int count = 0;
		if (getJobType() == 1) {
			// The ids are captured before any edit, because the loop below adds and removes lines
			// and so shifts their indexes.
			oldIds = new String[request.getLineItemCount()];
			for (int i = 0; i < request.getLineItemCount(); i++) {
				oldIds[i] = request.getLineId(i);
				if (!CommonUtils.isEmpty(request.getItemGroupId(i))) {
					// Each group line is wrapped in a LineGroup built from that line's aggregate
					// and the transaction id of the lines.
					LineGroup group = new LineGroup();
					group.setType(2);
					group.setTxnId(request.getLinesTxnId());
					group.setAggregate(request.getItemAggregate(i));
					groups.add(group);
				}
			}
			// On the update path the number of rows is the count of item_behavior inputs; each
			// index up to it must then carry a non-empty behavior, which the loop checks.
			count = context.getInputCount("item_behavior");
		} else if (getJobType() == 0) {
			RSBItem item = context.getInputItem();
			// On the add path the count is the largest number of values among inputs whose names
			// start with item, so three itemname values and two itemquantity values yield three
			// lines.
			String[] names = item.listAttrs("item*");
			count = 0;
			for (int i = 0; i < names.length; i++) {
				if (item.getAttrCount(names[i]) > count) {
					count = item.getAttrCount(names[i]);
				}
			}
			
			// Existing lines are dropped so that the request holds only the lines built below.
			request.clearLineItems();
		}

		// Collects every line id that is updated, deleted or written back from a group, each
		// followed by a comma, for the deleteabsentlines check.
		String deleteIds = "";
		for (int i = 0; i < count; i++) {
			String listId = context.getInput("itemlineid", i);
			String unitofmeasure = context.getInput("itemunitofmeasure", i);

			String itemclass = context.getInput("itemclass", i);
			String itemclassid = context.getInput("itemclassid", i);
			String servicedate = context.getInput("itemservicedate", i);
			String oa = context.getInput("itemoverrideaccount", i);
			String oaid = context.getInput("itemoverrideaccountid", i);
			String ratepercent = context.getInput("itemratepercent", i);
			String itemname = context.getInput("itemname", i);
			String id = context.getInput("itemid", i);
			String itemgroup = context.getInput("itemgroup", i);
			String itemgroupid = context.getInput("itemgroupid", i);
			String description = context.getInput("itemdescription", i);
			String quantity = context.getInput("itemquantity", i);
			String rate = context.getInput("itemrate", i);
			String taxcode = context.getInput("itemtaxcode", i);
			String taxcodeid = context.getInput("itemtaxcodeid", i);
			String amount = context.getInput("itemamount", i);
			String markuprate = context.getInput("itemmarkuprate", i);
			String markupratepercent = context
					.getInput("itemmarkupratepercent", i);
			String other1 = context.getInput("itemother1", i);
			String other2 = context.getInput("itemother2", i);
			String iteminventorysiteid = context.getInput("iteminventorysiteid", i);
			String iteminventorysitename = context.getInput("iteminventorysitename", i);
			String behavior = context.getInput("item_behavior", i);

			// loc is the index that fields are written to. On the add path the input index works,
			// because the lines were cleared and one line is appended per index; the update path
			// replaces it below.
			int loc = i;
			if (getJobType() == 1) {
				if (CommonUtils.isEmpty(behavior)) {
					throw new QbException(
							"The item_behavior must be specified for Update items.");
				}

				// A row that names a group or a line id is first offered to updateGroup together
				// with the captured groups; when that returns true the row is taken as handled and
				// gets no further processing here.
				if ((!CommonUtils.isEmpty(itemgroup) || !CommonUtils
						.isEmpty(itemgroupid)
						|| !CommonUtils.isEmpty(listId))
						&& updateGroup(groups, 2, context, i)) {
					continue;
				}
					
				// Any behavior other than ADD must name an existing line. Its id is recorded in
				// deleteIds and searched among the current lines, and reaching the end of the
				// lines without a match means the id is unknown.
				if (!behavior.toUpperCase().equals("ADD")) {
					if (CommonUtils.isEmpty(listId)) {
						throw new QbException(
								"The itemlineid must be specified for update or delete line items.");
					}
					deleteIds += listId + ",";
					int j = 0;
					// The lookup is by id rather than by index, so it still finds the right line
					// after earlier rows have removed or appended lines.
					for (j = 0; j < request.getLineItemCount(); j++) {
						if (listId.equals(request.getLineId(j))) {
							loc = j;
							break;
						}
					}
					if (j == request.getLineItemCount()) {
						throw new QbException("The line item of lineid "
								+ listId + " can not be found.");
					}
				} else {
					// ADD appends a line at the end, so with 4 existing lines loc becomes 4. The
					// line id "-1" marks the line as new.
					listId = "-1";
					loc = request.getLineItemCount();
					request.addLineItem();
				}
				// DELETE removes the located line and skips all field mapping for that row.
				if (behavior.toUpperCase().equals("DELETE")) {
					request.removeLine(loc);
					continue;
				} else if (behavior.toUpperCase().equals("UPDATE")) {
					// For UPDATE, group and item references left out of the input are taken from
					// the existing line. This makes the group-or-item decision below follow the
					// line being updated, and unchanged references are written again.
					if (itemgroup == null) {
						itemgroup = request.getItemGroup(loc);
					}
					if (itemgroupid == null) {
						itemgroupid = request.getItemGroupId(loc);
					}
					if (itemname == null) {
						itemname = request.getItemName(loc);
					}
					if (id == null) {
						id = request.getItemId(loc);
					}
				}

				// Stores the row's line id on the line, which is "-1" for lines added by this
				// request.
				request.setTxnLineId(loc, listId);
			} else if (getJobType() == 0) {
				request.addLineItem();
			}

			// A row counts as a group line when it names a group or a group id; otherwise it is
			// treated as an item line.
			boolean isGroup = false;
			if (CommonUtils.isEmpty(itemgroup)
					&& CommonUtils.isEmpty(itemgroupid)) {
				if (CommonUtils.isEmpty(itemname)
						&& CommonUtils.isEmpty(id)) {
					isGroup = false;
				}
			} else {
				isGroup = true;
			}
			
			// Quantity and unit of measure are applied to group lines and item lines alike.
			if (!CommonUtils.isEmpty(quantity)) {
				request.setQuantity(loc, quantity);
			}
			if (check(unitofmeasure)) {
				request.setUnitOfMeasure(loc, unitofmeasure);
			}
			
			// Group lines get only their group name and id; the description, class, account, tax,
			// rate and other fields below apply only to item lines.
			if (isGroup) {
				if (!CommonUtils.isEmpty(itemgroup)) {
					request.setItemGroup(loc, itemgroup);
				}
				if (!CommonUtils.isEmpty(itemgroupid)) {
					request.setItemGroupId(loc, itemgroupid);
				}
			} else {
				if (!CommonUtils.isEmpty(itemname)) {
					request.setItemName(loc, itemname);
				}				
				if (!CommonUtils.isEmpty(id)) {
					request.setItemId(loc, id);
				}				
				if (check(description)) {
					request.setItemDescription(loc, description);
				}
				
				if (check(itemclass)) {
					request.setItemClass(loc, itemclass);
				}
				if (check(itemclassid)) {
					request.setItemClassId(loc, itemclassid);
				}
				if (check(servicedate)) {
					request.setServiceDate(loc, normalizeDate(servicedate));
				}
				if (check(oa)) {
					request.setOverrideAccount(loc, oa);
				}
				if (check(oaid)) {
					request.setOverrideAccountId(loc, oaid);
				}
				if (!CommonUtils.isEmpty(amount)) {
					request.setAmount(loc, amount);
				}
				if (check(taxcode)) {
					request.setTaxCode(loc, taxcode);
				}
				if (check(taxcodeid)) {
					request.setTaxCodeId(loc, taxcodeid);
				}
				if (check(other1)) {
					request.setItemOther1(loc, other1);
				}
				if (check(other2)) {
					request.setItemOther2(loc, other2);
				}
				if (check(iteminventorysiteid)) {
					// Inventory site values are written as raw fields addressed by line index, for
					// example "LineItems[2].InventorySiteId=..." for loc 2; pushItemLines reads
					// them back through the same path.
					request.rawField("LineItems[" + loc + "].InventorySiteId=" + iteminventorysiteid);
				}
				if (check(iteminventorysitename)) {
					request.rawField("LineItems[" + loc + "].InventorySiteName=" + iteminventorysitename);
				}
				
				// Rate takes precedence, and ratepercent is used only when rate is empty. Markup
				// rate and markup percent follow the same rule.
				if (!CommonUtils.isEmpty(rate)) {
					request.setRate(loc, rate);
				} else if (!CommonUtils.isEmpty(ratepercent)) {
					request.setRatePercent(loc, ratepercent);
				}
				if (!CommonUtils.isEmpty(markuprate)) {
					request.setMarkupRate(loc, markuprate);
				} else if (!CommonUtils.isEmpty(markupratepercent)) {
					request.setMarkupRatePercent(loc, markupratepercent);
				}
			}

			// For UPDATE rows with no amount supplied, the amount is recomputed after the inputs
			// above have been applied. It uses the line's stored rate and quantity, for example
			// rate 2.5 and quantity 4 give 10, and is skipped when either value is negative. The
			// block runs when a rate was given or when no rate percent was given.
			if (getJobType() == 1
					&& behavior.toUpperCase().equals("UPDATE")
					&& (!CommonUtils.isEmpty(rate) || CommonUtils.isEmpty(ratepercent))
					&& CommonUtils.isEmpty(amount)) {
				double quantityValue;
				double rateValue;
				double rateTotalValue = 0;
				double groupTotalValue = 0;
				
				rateValue = toDouble(request.getRate(loc));
				quantityValue = toDouble(request.getQuantity(loc));
				
				if (rateValue >= 0 && quantityValue >= 0) {
					request.setAmount(loc, toString(rateValue * quantityValue));
				}
			}
		}
		
		// Once every row has been applied, each captured group is written back to the request.
		if (getJobType() == 1) {
			for (int i = 0; i < groups.size(); i++) {
				int num = request.getLineItemCount();
				LineGroup group = (LineGroup) groups.get(i);
				String id = group.getLineId();
				// A group whose line id is not "-1" replaces the XML of the line carrying that id,
				// and its id joins deleteIds. A group whose line id is "-1", the marker given to
				// added lines, is appended as a new line.
				if (!id.equals("-1")) {
					deleteIds += id + ",";
					for (int j = 0; j < num; j++) {
						if (id.equals(request.getLineId(j))) {
							request.setLineXml(j, group.getXml());
							break;
						}
					}
				} else {
					request.addLineItem();
					// num was read before addLineItem, so it is the index of the new line: with 3
					// lines, num is 3 and the new line sits at index 3.
					request.setLineXml(num, group.getXml());
				}
			}
			
			// When deleteabsentlines contains "estimatelineitems" in any letter case, each
			// original line whose id never reached deleteIds is removed.
			if (getJobType() == 1
					&& !CommonUtils.isEmpty(context.getInput("deleteabsentlines"))
				 	&& context.getInput("deleteabsentlines").toLowerCase().contains("estimatelineitems")
				 	)
			{
				for (int i = 0; i < oldIds.length; i++) {
					String oldId = oldIds[i];
					// Wrapping both strings in commas matches whole ids only. deleteIds "L1,L3,"
					// becomes ",L1,L3,", where ",L2," is not found, so L2 is removed, and an id
					// "L" does not match inside "L1".
					if (("," + deleteIds).indexOf("," + oldId + ",") == -1) {
						for (int j = 0; j < request.getLineItemCount(); j++) {
							if (oldId.equals(request.getLineId(j))) {
								request.removeLine(j);
								break;
							}
						}
					}
				}
			}
			
			// The final count is checked after every add, delete and removal, so an update that
			// would leave the estimate with no lines fails here.
			if (request.getLineItemCount() == 0){
				throw new QbException(
						"You may not delete the last Line Item in a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id.");				
			}
		}
	}

	/**
	 * Applies paired customfield_name and customfield_value inputs. When any name input exists,
	 * saveCustomFields is called with the estimate id before values are set. Each non-empty name
	 * is set with the value at the same index, a null value is stored as an empty string, and
	 * empty names are skipped. saveCustomFields runs again if at least one field was set.
	 */
	protected void updateCustomFields(RSBContext context, Estimate request) throws RSBException 
	{
		int count = context.getInputCount("customfield_name");
		boolean b = false;
		if (count > 0) {
			request.saveCustomFields(request.getId());
		}

		for (int i = 0; i < count; i++) {
			String name = context.getInput("customfield_name", i);
			if (!CommonUtils.isEmpty(name)) {
				String value = context.getInput("customfield_value", i);
				if (value == null) {
					value = "";
				}
				request.setCustomField(name, value);
				b = true;
			}
		}

		if (b) {
			request.saveCustomFields(request.getId());
		}
	}

	/**
	 * Convenience overload that pushes rows with an empty rows@next qualifier.
	 */
	protected void pushEstimate(RSBContext context, Estimate request) throws RSBException {
		pushEstimate(context,request,"");
	}	
	
	
	/**
	 * Logs the response, then picks the row shape from outputitem. "lineitem" pushes one row per
	 * line, with group lines expanded into a group row plus one row per sub-line; "linkedtxn"
	 * pushes one row per linked transaction, and each of these rows repeats the header fields. Any
	 * other value, or none, pushes a single row with the header plus the indexed line and link
	 * outputs. rows@next is set to the qualifier before each push.
	 */
	protected void pushEstimate(RSBContext context, Estimate request, String parRowsQualifier) throws RSBException 
	{
		logResponse(context, request);
		
		// The outputitem comparisons are exact and case-sensitive, so "LineItem" falls through to
		// the single-row shape.
		String op = context.getInput("outputitem");
		if (!CommonUtils.isEmpty(op) && op.equals("lineitem")) {
			pushItemLines(context, request, true,parRowsQualifier);
		} else if (!CommonUtils.isEmpty(op) && op.equals("linkedtxn")) {
			pushTxnLines(context, request, true,parRowsQualifier);
		} else {
			pushTransaction(context, request);
			pushItemLines(context, request, false,parRowsQualifier);
			pushTxnLines(context, request, false,parRowsQualifier);
			
			context.setOutput("rows@next", parRowsQualifier);
			context.pushItem();
		}
	}

	/**
	 * Writes the header outputs from the estimate. Date, due date, creation time and modification
	 * time are written only when non-empty, while the other fields are written as returned. In the
	 * per-line and per-link modes it runs once for every row, so each row carries the full header.
	 */
	private void pushTransaction(RSBContext context, Estimate request)
			throws RSBException {
		context.setOutput("id", request.getId());
		context.setOutput("referencenumber", request.getReferenceNumber());
		context.setOutput("customername", request.getCustomerName());
		context.setOutput("customerid", request.getCustomerId());
		if (!CommonUtils.isEmpty(request.getDate())) {
			context.setOutput("date", request.getDate());
		}
		if (!CommonUtils.isEmpty(request.getDueDate())) {
			context.setOutput("duedate", request.getDueDate());
		}
		context.setOutput("ponumber", request.getPoNumber());
		context.setOutput("terms", request.getTerms());
		context.setOutput("termsid", request.getTermsId());
		context.setOutput("memo", request.getMemo());
		// Concatenating with an empty string turns the boolean into text such as "true".
		context.setOutput("isactive", "" + request.isActive());
		context.setOutput("istaxincluded", request.rawField("IsTaxIncluded"));
		context.setOutput("message", request.getMessage());
		context.setOutput("messageid", request.getMessageId());
		context.setOutput("salesrep", request.getSalesRep());
		context.setOutput("salesrepid", request.getSalesRepId());
		context.setOutput("class", request.rawField("ClassName"));
		context.setOutput("classid", request.rawField("ClassId"));
		context.setOutput("template", request.rawField("TemplateName"));
		context.setOutput("templateid", request.rawField("TemplateId"));
		context.setOutput("totalamount", request.getTotalAmount());

		outputAddress(context, "billing", request.getBillingAddress());
		// Billing comes from the typed getter and shipping from the raw ShippingAddress field;
		// both are output through the same outputAddress helper under their own prefix.
		outputAddress(context, "shipping", request.rawField("ShippingAddress"));

		context.setOutput("subtotal", request.getSubtotal());
		context.setOutput("fob", request.rawField("FOB"));
		context.setOutput("other", request.rawField("Other"));
	
		context.setOutput("tax", request.getTax());
		context.setOutput("taxitem", request.getTaxItem());
		context.setOutput("taxitemid", request.getTaxItemId());
		context.setOutput("taxpercent", request.rawField("SalesTaxPercentage"));
		context.setOutput("exchangerate", request.rawField("ExchangeRate"));
		if (!CommonUtils.isEmpty(request.rawField("TimeCreated")))
		{
			context.setOutput("timecreated", request.rawField("TimeCreated"));
		}
		if (!CommonUtils.isEmpty(request.rawField("TimeModified")))
		{
			context.setOutput("timemodified", request.rawField("TimeModified"));
		}		
		
		context.setOutput("txnnumber", request.rawField("TransactionNumber"));
		
		context.setOutput("customersalestaxname", request.rawField("CustomerSalesTaxName"));
		context.setOutput("customersalestaxid", request.rawField("CustomerSalesTaxId"));
				
		// IsToBeEmailed is read straight from the response XML
		XmlNavigator p = new XmlNavigator();
		p.addOption("EnforceMaxLength=False");
		p.setText(request.getResponseXml());
		context.setOutput("istobeemailed", p.getValue("IsToBeEmailed"));
		
    	context.setOutput("editsequence", request.rawField("EditSequence"));
    	
		// Writes transactioncount and itemcount from the counts in the response.
		int count = request.getTxnCount();
		context.setOutput("transactioncount", count + "");
		count = request.getLineItemCount();
		context.setOutput("itemcount", count + "");

		// Custom field outputs are parsed from the response XML rather than taken from the request
		// object.
		parseCustomField(context, request.getResponseXml());
	}

	/**
	 * For each linked transaction, sets the indexed link outputs. With pushFlag true, each link
	 * becomes its own row after the header values are written again through pushTransaction; with
	 * pushFlag false the values are only set, and pushEstimate pushes the single row.
	 */
	private void pushTxnLines(RSBContext context, Estimate request,
			boolean pushFlag, String parRowsQualifier) throws RSBException
	{
		for (int i = 0; i < request.getTxnCount(); i++) {
			context.setOutput("transactionid#", request.getTxnId(i));
			if (!CommonUtils.isEmpty(request.getTxnDate(i))) {
				context
						.setOutput("transactiondate#", request.getTxnDate(i));
			}
			context.setOutput("transactionlinktype#", request.getTxnLinkType(i));
			// Appending an empty string turns the getter's result into text whatever its type.
			context.setOutput("transactionreferencenumber#", request.getTxnReferenceNumber(i)
					+ "");
			context.setOutput("transactiontype#", request.getTxnType(i) + "");
			context.setOutput("transactionamount#", request.getTxnAmount(i) + "");

			if (pushFlag) {
				pushTransaction(context, request);
				context.setOutput("rows@next", parRowsQualifier);
				context.pushItem();
			}
		}
	}

	/**
	 * Sets the indexed outputs for each line. A line with a non-empty group name is expanded:
	 * first the group row, whose amount and item custom field come from a LineGroup built on the
	 * line's aggregate, then one row per sub-line, each with the group name and id copied and the
	 * markup values set empty. A plain line takes its amount and item custom field directly from
	 * the request.
	 */
	private void pushItemLines(RSBContext context, Estimate request,
			boolean pushFlag, String parRowsQualifier) throws RSBException 
	{
		for (int i = 0; i < request.getLineItemCount(); i++) {
			context.setOutput("itemid#", request.getItemId(i));
			context.setOutput("itemlineid#", request.getLineId(i));
			context.setOutput("itemname#", request.getItemName(i));
			context.setOutput("itemgroup#", request.getItemGroup(i));
			context.setOutput("itemgroupid#", request.getItemGroupId(i));
			context.setOutput("itemunitofmeasure#", request
					.getUnitOfMeasure(i));

			context.setOutput("itemratepercent#", request.getRatePercent(i));
			context.setOutput("itemclass#", request.getItemClass(i));
			context.setOutput("itemclassid#", request.getItemClassId(i));
			context.setOutput("itemservicedate#", request
					.getServiceDate(i));
			context.setOutput("itemoverrideaccount#", request
					.getOverrideAccount(i));
			context.setOutput("itemoverrideaccountid#", request
					.getOverrideAccountId(i));
			context.setOutput("itemdescription#", request
					.getItemDescription(i));
			context.setOutput("itemquantity#", request.getQuantity(i));
			context.setOutput("itemrate#", request.getRate(i));
			context.setOutput("itemtaxcode#", request.getTaxCode(i));
			context.setOutput("itemtaxcodeid#", request.getTaxCodeId(i));
			context.setOutput("itemother1#", request.getItemOther1(i));
			context.setOutput("itemother2#", request.getItemOther2(i));
			
			context.setOutput("itemmarkuprate#", request.getMarkupRate(i));
			context.setOutput("itemmarkupratepercent#", request
					.getMarkupRatePercent(i));

			// The raw field paths match the ones getItemData writes, so site values set on a line
			// by index are read back from the same index.
			context.setOutput("iteminventorysiteid#", request.rawField("LineItems[" + i + "].InventorySiteId"));
			context.setOutput("iteminventorysitename#", request.rawField("LineItems[" + i + "].InventorySiteName"));


			if (!CommonUtils.isEmpty(request.getItemGroup(i))) {
				LineGroup group = new LineGroup();
				group.setType(2);
				group.setTxnId(request.getLinesTxnId());
				group.setAggregate(request.getItemAggregate(i));

				// The group row's amount comes from the LineGroup built on the line's aggregate,
				// not from getItemAmount as on plain lines.
				String amount = group.getAmount();
				context.setOutput("itemamount#", amount);
				// The group row calls getItemCustomField with an extra true argument, while
				// sub-lines and plain lines use the two-argument form.
				context.setOutput("itemcustomfield#", getItemCustomField(context, request.getItemAggregate(i), true));
				if (pushFlag) {
					pushTransaction(context, request);
					context.setOutput("rows@next", parRowsQualifier);
					context.pushItem();
				}
				for (int j = 0; j < group.getLineCount(); j++) {
					context.setOutput("itemamount#", group
							.getItemAmount(j));
					context.setOutput("itemid#", group.getItemId(j));
					context.setOutput("itemlineid#", group.getLineId(j));
					context.setOutput("itemname#", group.getItemName(j));
					context.setOutput("itemgroup#", group.getGroupName());
					context.setOutput("itemgroupid#", group.getGroupId());
					context.setOutput("itemunitofmeasure#", group
							.getUnitOfMeasure(j));

					context.setOutput("itemratepercent#", group
							.getRatePercent(j));
					context.setOutput("itemclass#", group.getItemClass(j));
					context.setOutput("itemclassid#", group.getItemClassId(j));
					context.setOutput("itemservicedate#", group
							.getServiceDate(j));
					context.setOutput("itemoverrideaccount#", group
							.getOverrideAccount(j));
					context.setOutput("itemoverrideaccountid#", group
							.getOverrideAccountId(j));
					context.setOutput("itemdescription#", group
							.getDescription(j));
					context.setOutput("itemquantity#", group
							.getQuantity(j));
					context.setOutput("itemrate#", group.getRate(j));
					context.setOutput("itemtaxcode#", group.getTaxCode(j));
					context.setOutput("itemtaxcodeid#", group.getTaxCodeId(j));
					context.setOutput("itemother1#", group.getOther1(j));
					context.setOutput("itemother2#", group.getOther2(j));
					context.setOutput("itemmarkuprate#", "");
					context.setOutput("itemmarkupratepercent#", "");
					context.setOutput("itemcustomfield#", getItemCustomField(context, group.getItemAggregate(j)));

					if (pushFlag) {
						pushTransaction(context, request);
						context.setOutput("rows@next", parRowsQualifier);
						context.pushItem();
					}
				}
			} else {
				context.setOutput("itemcustomfield#", getItemCustomField(context, request.getItemAggregate(i)));

				context.setOutput("itemamount#", request
						.getItemAmount(i));
				if (pushFlag) {
					pushTransaction(context, request);
					context.setOutput("rows@next", parRowsQualifier);
					context.pushItem();
				}
			}
		}
	}

	/**
	 * Does nothing unless a logfile input is given. Otherwise it appends an entry made of a CRLF,
	 * a timestamp in yyyy-MM-dd'T'HH:mm:ss.SSSZ form, a tab, the verbosity (default "2"), a tab,
	 * and then the text. Job type 1 logs "Update request" with the request XML, 0 logs "Add
	 * request" with it, and any other type logs only the class name.
	 */
	protected void logRequest(RSBContext context, Estimate request)
			throws RSBException {
		String logFile = context.getInput("logfile");

		if (!CommonUtils.isEmpty(logFile)) {
			String level = context.getInput("verbosity");
			if (CommonUtils.isEmpty(level)) {
				level = "2";
			}
			String dateStr = CommonUtils.formatDate(CommonUtils.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String prefix = "\r\n" + dateStr + "\t" + level + "\t";

			String msg = "";
			if (getJobType() == 1) {
				msg = prefix + "Update request:\r\n" + request.getRequestXml()
						+ "\r\n";
			} else if (getJobType() == 0) {
				msg = prefix + "Add request:\r\n" + request.getRequestXml()
						+ "\r\n";
			} else {
				msg = prefix + CommonUtils.getClassName(this)
						+ " request sent:\r\n";
			}

			CommonUtils.writeLog(context, msg, logFile);
		}
	}

	/**
	 * Uses the same entry layout and verbosity default as logRequest but records the response XML;
	 * pushEstimate calls it first, so the response is logged before any row is produced.
	 */
	protected void logResponse(RSBContext context, Estimate request)
			throws RSBException {
		String logFile = context.getInput("logfile");

		if (!CommonUtils.isEmpty(logFile)) {
			String level = context.getInput("verbosity");
			if (CommonUtils.isEmpty(level)) {
				level = "2";
			}
			String dateStr = CommonUtils.formatDate(CommonUtils.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String prefix = "\r\n" + dateStr + "\t" + level + "\t";

			String msg = prefix + "Response:\r\n" + request.getResponseXml()
					+ "\r\n";

			CommonUtils.writeLog(context, msg, logFile);
		}
	}

	/**
	 * Wraps the recordtofile input in double quotes inside the raw field, so out.xml becomes
	 * RecordToFile="out.xml"; without the input nothing is set.
	 */
	protected void checkRecordToFile(RSBContext context, Estimate request)
			throws RSBException {
		String fileName = context.getInput("recordtofile");
		if (!CommonUtils.isEmpty(fileName)) {
			request.rawField("RecordToFile=\"" + fileName + "\"");
		}
	}

}
