/*
 * Maps a sales order between request inputs and output rows. The column specs describe what can be
 * read and written. getOtherData and getItemData copy header and line inputs onto a SalesOrder
 * before it is sent: update mode (job type 1) matches lines by line id, and add mode (job type 0)
 * rebuilds the line list. After a call returns, pushSalesOrder logs the response and emits rows
 * through pushTransaction, pushItemLines and pushTxnLines: one per order, per line item or per
 * linked transaction. The logging and record-to-file helpers act only when their input is
 * non-empty.
 */
package belvomex.qbops;

import quickbookscore.LineGroup;
import quickbookscore.XmlNavigator;
import TalraVik.SalesOrder;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

public class SalesOrderBase extends QBBase {

	/**
	 * Output column spec, built once when the class loads. Each entry pairs an output name with a
	 * description, and names ending in # are per-line values that repeat for each line item or
	 * linked transaction. The billing and shipping address entries and both custom field specs are
	 * spliced in from QBBase.
	 */
	public static String outputColumns =                 
		"<output name=referencenumber           desc='Transaction reference number.'/>" +  
		"<output name=id                      desc='Transaction ID.'/>" +  
		"<output name=customername            desc='Customer name this transaction is recorded under.'/>" +  
		"<output name=customerid              desc='Customer id this transaction is recorded under.'/>" +  
		"<output name=date                    desc='Transaction date.'/>" +  
		"<output name=shipmethod                 desc='Shipping method.'/>" +  
		"<output name=shipmethodid               desc='Shipping method.'/>" +  
		"<output name=shipdate                desc='Shipping date.'/>" +  
		"<output name=memo                    desc='Memo regarding this transaction.'/>" +  
		"<output name=fob                     desc='Freight on board.' />" +  
		"<output name=totalamount             desc='Total amount for this transaction.'/>" +  
		"<output name=message                 desc='A reference to a predefined message that will appear to the customer.'/>" +  
		"<output name=messageid               desc='A reference to a predefined message that will appear to the customer.'/>" +  
		"<output name=salesrep            desc='Reference to (initials of) sales rep.'/>" +  
		"<output name=salesrepid              desc='Reference to (initials of) sales rep.'/>" +  
		"<output name=class                   desc='A reference to the class of transaction.'/>" +  
		"<output name=classid                 desc='A reference to the class of transaction.'/>" +  
		QBBase.getOutputAddrInfo("billing", "SalesOrder", "billing ") +  
		QBBase.getOutputAddrInfo("shipping", "SalesOrder", "shipping ") +  
		"<output name=subtotal                desc='Gross subtotal. This doesnt include tax/amount already paid.'/>" +  
		"<output name=tax                     desc='Total sales tax applied to this transaction.'/>" +  
		"<output name=taxitem                 desc='The agency or group sales tax is paid to.'/>" +  
		"<output name=taxitemid               desc='The agency or group sales tax is paid to.'/>" +  
		"<output name=taxpercent              desc='Percentage charged for sales tax.'/>" +  
		"<output name=itemcount               desc='The count of line items.'/>" +  
		"<output name=itemid#                 desc='Item id.'/>" +  
		"<output name=itemname#               desc='Item name.'/>" +  
		"<output name=itemunitofmeasure#      desc='Unit of measure describing the Quantity.'/>" +  
		"<output name=itemratepercent#        desc='A markup or discount percentage.'/>" +  
		"<output name=itemclass#              desc='Reference to the class of the item.'/>" +  
		"<output name=itemclassid#            desc='Reference to the class of the item.'/>" +  
		"<output name=iteminvoicedamount#     desc='The amount of this sales order line that has been invoiced.'/>" +  
		"<output name=itemmanuallyclosed#     desc='Manually closed of the item.'/>" +  
		"<output name=itemlineid#             desc='The line id of the item. This lineId can be used to update this item.'/>" +  
		"<output name=itemgroup#              desc='Item group name. Reference to a group of line items this item is part of.'/>" +  
		"<output name=itemgroupid#            desc='Item group id. Reference to a group of line items this item is part of.'/>" +  
		"<output name=itemdescription#        desc='Item description.'/>" +  
		"<output name=itemquantity#           desc='Item quantity.'/>" +  
		"<output name=itemrate#               desc='Item rate.'/>" +  
		"<output name=itemother1#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +  
		"<output name=itemother2#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +  
		"<output name=itemtaxcode#            desc='Sales tax information for this item (taxable or non-taxable).'/>" +  
		"<output name=itemtaxcodeid#          desc='Sales tax information for this item (taxable or non-taxable).'/>" +  
		"<output name=iteminventorysiteid#    desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +  
		"<output name=iteminventorysitename#  desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +  
		"<output name=itemserialnumber#       desc='The serial number of this item. This needs QBXML version at least 11.0.'/>" +  
		"<output name=itemlotnumber#          desc='The lot number of this item. This needs QBXML version at least 11.0.'/>" +  
		QBBase.itemCustomFieldOutputSpec +
		"<output name=itemamount#             desc='Total amount for this item.'/>" +  
		"<output name=transactionid#          desc='ID of a linked transaction.'/>" +  
		"<output name=transactiontype#        desc='Type of a linked transaction.'/>" +  
		"<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>" + 
		"<output name=transactionlinktype#     desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>" +  
		"<output name=transactionamount#       desc='Amount of a linked transaction.'/>" +  
		"<output name=transactiondate#         desc='Date of a linked transaction.'/>" +  
		"<output name=template                 desc='Template used by this transaction.'/>" +  
		"<output name=templateid               desc='Template used by this transaction.'/>" +  
		"<output name=ponumber                 desc='Purchase Order number.'/>" +  
		"<output name=txnnumber                desc='The transaction number.'/>" +  
		"<output name=terms                    desc='Payment terms.'/>" +  
		"<output name=termsid                  desc='Payment terms.'/>" +  
		"<output name=other                    desc='Pre-defined QuickBooks Custom Field.' />" +  
		"<output name=duedate                  desc='Date when payment is due.'/>" +  
		"<output name=includelinkedtxns        desc='Indicates whether to include linked transactions in the response.'/>" +  
		"<output name=customertaxcode          desc='The tax code specific to this customer.'/>" +  
		"<output name=customertaxcodeid        desc='The tax code specific to this customer.'/>" +  
		"<output name=istobeprinted            desc='Whether this invoice is to be printed.'/>" +  
		"<output name=istobeemailed            desc='Whether this invoice is to be emailed.'/>" +  
		"<output name=ismanuallyclosed         desc='Whether this Sales Order is manually closed.'/>" +  
		"<output name=isfullyinvoiced          desc='Whether this Sales Order is fully invoiced.'/>" +  
		"<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
		"<output name=timecreated              desc='The time the Sales Order was created.'/>" + 
		"<output name=timemodified             desc='The time the Sales Order was modified.'/>" + 
		"<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>" + 
		QBBase.customFieldOutputSpec;
	
	// job type 1 is an update, job type 0 an add
	protected String getInSalesOrderInfo(){
		// Builds the input spec in four appends. Only the update job type adds ismanuallyclosed,
		// itemlineid#, item_behavior# and itemmanuallyclosed#, so those columns appear in the
		// update spec only.
		String inputColumns = "";
		inputColumns += 
			"<input name=ponumber                  desc='Purchase Order number.'/>" +
			"<input name=terms                     desc='Terms of payment, predefined within QuickBooks (Terms List).'/>" +
			"<input name=termsid                   desc='Terms of payment, predefined within QuickBooks (Terms List).'/>" +
			"<input name=duedate                   desc='Date when payment is due (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
			"<input name=includelinkedtxns         desc='Indicates whether to include linked transactions in the response.'/>" 
			+ "<input name=istobeprinted             desc='Whether this invoice is to be printed.' />" 
			+ "<input name=istobeemailed             desc='Whether this invoice is to be emailed.'/>" +
			"<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
			"<input name=other                     desc='Pre-defined QuickBooks Custom Field.' />" + 
			"<input name=fob                       desc='Freight on board.' />" +
			"<input name=taxitem                   desc='The agency or group sales tax is paid to.'/>" +
			"<input name=taxitemid                 desc='The agency or group sales tax is paid to.'/>";                      
			// The header-level close flag is offered for updates only, but getOtherData reads
			// ismanuallyclosed in either mode whenever it is non-empty.
			inputColumns += getJobType() == 1 ? ("<input name=ismanuallyclosed          desc='Whether this Sales Order is manually closed.' />" 
					) : "";
			inputColumns += 
				"<input name=date                      desc='Transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +  
				"<input name=shipmethod                   desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>" +  
				"<input name=shipmethodid                 desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>" +  
				"<input name=shipdate                  desc='Shipping date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +  
				getInputAddrInfo("billing", "SalesOrder", "billing ") +  
				getInputAddrInfo("shipping", "SalesOrder", "shipping ") +  
				"<input name=memo                      desc='Memo regarding this transaction.'/>" +  
				"<input name=message                   desc='Message to customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>" +  
				"<input name=messageid                 desc='Message to customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>" +  
				"<input name=salesrep                  desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +  
				"<input name=salesrepid                desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +  
				"<input name=class                     desc='A reference to the class of transaction.'/>" +  
				"<input name=classid                   desc='A reference to the class of transaction.'/>" +  
				"<input name=template                  desc='Template used by this transaction.'/>" +  
				"<input name=templateid                desc='Template used by this transaction.'/>";                     
				// Line item inputs. item_behavior# takes ADD, DELETE or UPDATE, and getItemData
				// throws for any update line that leaves it empty.
				inputColumns += 
					"<input name=itemname#                 desc='The name of the item. The item must exist in QuickBooks (in Item list).'/>" +  
					(getJobType() == 1 ? "<input name=itemlineid#              desc='The line id of the item. This lineId can be used to update this item.'/>" : "") +
					(getJobType() == 1 ? "<input name=item_behavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
					"<input name=itemunitofmeasure#        desc='Unit of measure describing the Quantity. Requires QBXML Version 7.0 or higher.'/>" +  
					"<input name=itemratepercent#          desc='A markup or discount percentage.'/>" +  
					"<input name=itemclass#                desc='Reference to the class of the item.'/>" +  
					"<input name=itemclassid#              desc='Reference to the class of the item.'/>";                     
					inputColumns += 
						(getJobType() == 1 ? "<input name=itemmanuallyclosed#      desc='Manually closed of the item.' />" : "") +
						"<input name=itemgroup#                desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>" +  
						"<input name=itemgroupid#              desc='Item group id. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>" +  
						"<input name=itemdescription#          desc='Item description.'/>" +  
						"<input name=itemother1#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>" +  
						"<input name=itemother2#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>" +  
						"<input name=itemrate#                 desc='Item rate. Enter in the form of dollars and cents (i.e. 1.00).'/>" +  
						"<input name=itemamount#               desc='Item amount. Enter in the form of dollars and cents (i.e. 1.00).'/>" +  
						"<input name=iteminventorysiteid#      desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +  
						"<input name=iteminventorysitename#    desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +  
						"<input name=itemserialnumber#         desc='The serial number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>" +  
						"<input name=itemlotnumber#            desc='The lot number of this item. This needs QBXML version at least 11.0. You can specify either itemserialnumber or itemlotnumber.'/>" +  
						"<input name=itemtaxcode#              desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>" +  
						"<input name=itemtaxcodeid#            desc='Item tax code id.'/>" +  
						"<input name=itempricelevel#           desc='Item price level name. This must exist in QuickBooks (Price Level list).'/>" +  
						"<input name=itempricelevelid#         desc='Item price level id. This must exist in QuickBooks (Price Level list).'/>" +  
						"<input name=itemquantity#             desc='Item quantity.'/>";                     

				
		return inputColumns;
	}
	
	/**
	 * Copies each non-empty customfield_name, with its customfield_value, onto the order; a null
	 * value becomes an empty string and an empty name is skipped without error. Example: names
	 * ["Region", ""] set only Region.
	 */
	protected void updateCustomFields(RSBContext context, SalesOrder trans) 
			throws RSBException {

		int num = context.getInputCount("customfield_name");
		boolean isCreateCustomFields = false;
		// Fetches the order by the id it already holds whenever at least one customfield_name
		// input exists, so the transaction id must be set before this call.
		if(num > 0)
			trans.get(trans.getTxnId());
		for(int i = 0; i < num; i++) {
			String fieldName = context.getInput("customfield_name", i);
			if(!CommonUtils.isEmpty(fieldName)) {
				String fieldValue = context.getInput("customfield_value", i);
				trans.setCustomField(fieldName, fieldValue == null ? "" : fieldValue);
				isCreateCustomFields = true;
			}
		}		
		// The second fetch by the same id runs only when at least one field was written; with zero
		// inputs neither fetch runs.
		if(isCreateCustomFields)
			trans.get(trans.getTxnId());
	}
	
	/**
	 * Convenience overload that emits rows with an empty rows@next value.
	 */
	protected void pushSalesOrder(RSBContext context, SalesOrder trans) 
		throws RSBException {
		pushSalesOrder(context, trans, "");
	}
	/**
	 * Chooses the row layout from the outputitem input. "lineitem" gives one row per line,
	 * including one for each group and each of its sub-lines, and "linkedtxn" gives one row per
	 * linked transaction. Any other value, empty or absent, gives a single row holding the header
	 * plus all per-line values. The comparison is case-sensitive, so "LineItem" falls to the
	 * single-row case. Any exception is rethrown wrapped in a QbException.
	 */
	protected void pushSalesOrder(RSBContext context, SalesOrder trans, 
			String lastRowsNextValue) 
		throws RSBException {
		try {
			String outputGroup;
			// Logging runs first, so the raw response reaches the log even if building the rows
			// fails afterwards.
			logResponse(context, trans);	
			outputGroup = context.getInput("outputitem");
			if(!CommonUtils.isEmpty(outputGroup) && outputGroup.equals("lineitem")){
				pushItemLines(context, trans, true, lastRowsNextValue);
			}
			else if(!CommonUtils.isEmpty(outputGroup) && outputGroup.equals("linkedtxn")){
				pushTxnLines(context, trans, true, lastRowsNextValue);
			}
			else{
				pushTransaction(context, trans);
				pushTxnLines(context, trans, false, lastRowsNextValue);
				pushItemLines(context, trans, false, lastRowsNextValue);
				
				// In the single-row layout the row is pushed once, after header, linked
				// transaction and line outputs are all set. The per-line helpers were called with
				// isPushItem false, so they only set outputs.
				context.setOutput("rows@next", lastRowsNextValue);
				context.pushItem();
			}
		} catch(Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Copies the order header onto the current output row. Fields without typed getters are read
	 * through trans.config by key name, such as FOB, ClassName, TemplateId and EditSequence. The
	 * three dates, TimeCreated and TimeModified are written only when non-empty, so an empty value
	 * leaves that column unset. The per-line layouts call this again before each pushed row, so
	 * every row carries the full header.
	 */
	private void pushTransaction(RSBContext context, SalesOrder trans) 
		throws RSBException {
		context.setOutput("id", trans.getTxnId());
		context.setOutput("referencenumber", trans.getRefNumber());
		context.setOutput("customername", trans.getCustomerName());
		context.setOutput("customerid", trans.getCustomerId());

		if (!CommonUtils.isEmpty(trans.getTxnDate()))
			context.setOutput("date", trans.getTxnDate());

		if (!CommonUtils.isEmpty(trans.getShipDate()))
			context.setOutput("shipdate", trans.getShipDate());

		if (!CommonUtils.isEmpty(trans.getDueDate()))
			context.setOutput("duedate", trans.getDueDate());

		context.setOutput("other", trans.getOther());
		context.setOutput("includelinkedtxns", String.valueOf(trans.isIncludeLinkedTxns()));
		
		context.setOutput("shipmethod", trans.getShipMethodName());
		context.setOutput("shipmethodid", trans.getShipMethodId());
		context.setOutput("memo", trans.getMemo());
		context.setOutput("fob", trans.config("FOB"));
		context.setOutput("salesrep", trans.getSalesRepName());
		context.setOutput("salesrepid", trans.getSalesRepId());
		context.setOutput("class", trans.config("ClassName"));
		context.setOutput("classid", trans.config("ClassId"));
		context.setOutput("ponumber", trans.getPONumber());
		context.setOutput("terms", trans.getTermsName());
		context.setOutput("termsid", trans.getTermsId());
		context.setOutput("template", trans.config("TemplateName"));
		context.setOutput("templateid", trans.config("TemplateId"));

		context.setOutput("currencyname", trans.config("CurrencyName"));
		context.setOutput("currencyid", trans.config("CurrencyId"));
		context.setOutput("exchangerate", trans.config("ExchangeRate"));
		context.setOutput("istaxincluded", trans.config("IsTaxIncluded"));
		context.setOutput("istobeemailed", trans.config("IsToBeEmailed"));
		context.setOutput("totalamountinhomecurrency", trans.config("TotalAmountInHomeCurrency"));

		context.setOutput("tax", trans.getTax());
		context.setOutput("taxitem", trans.getTaxItemName());
		context.setOutput("taxitemid", trans.getTaxItemId());
		context.setOutput("taxpercent", trans.config("SalesTaxPercentage"));

		context.setOutput("customertaxcode", trans.config("CustomerSalesTaxName"));
		context.setOutput("customertaxcodeid", trans.config("CustomerSalesTaxId"));
		context.setOutput("txnnumber", trans.config("TransactionNumber"));

		if(!CommonUtils.isEmpty(trans.config("TimeCreated")))
			context.setOutput("timecreated", trans.config("TimeCreated"));
		if(!CommonUtils.isEmpty(trans.config("TimeModified")))
			context.setOutput("timemodified", trans.config("TimeModified"));

		context.setOutput("isfullyinvoiced", ""+trans.isFullyInvoiced());
		// Maps the close state 0 to "Not Set", 1 to "True", 2 to "False" and 3 to the text "3";
		// any other value writes no ismanuallyclosed output. getOtherData stores true as 1 and
		// false as 2. The header text "Not Set" has a space, unlike the "NotSet" written for
		// lines.
		switch(trans.getManuallyClosed()){
		case 0:		
			context.setOutput("ismanuallyclosed", "Not Set");
			break;
		case 1:	
			context.setOutput("ismanuallyclosed", "True");
			break;
		case 2:
			context.setOutput("ismanuallyclosed", "False");
			break;
		case 3:
			context.setOutput("ismanuallyclosed", "" + trans.getManuallyClosed());
			break;
		default:
			break;
		}
		
		context.setOutput("istobeprinted", ""+trans.isToBePrinted());
		
		// Parses the raw response XML with max-length enforcement switched off and reads
		// IsToBeEmailed directly from it, setting istobeemailed again after the config-based value
		// above.
		XmlNavigator nvs = new XmlNavigator();
		nvs.config("EnforceMaxLength=False");
		nvs.parse(trans.getResponseData());
		context.setOutput("istobeemailed", nvs.getValue("IsToBeEmailed"));
		
		// Billing then shipping address are written through the inherited outputAddress helper,
		// each under its own prefix.
		outputAddress(context, "billing", trans.getBillingAddress());
		outputAddress(context, "shipping", trans.getShippingAddress());
		context.setOutput("itemcount", ""+trans.getItemCount());
		context.setOutput("subtotal", trans.getSubtotal());     
		context.setOutput("totalamount", trans.getTotalAmount());

		context.setOutput("message", trans.getCustomerMessageName());
		context.setOutput("messageid", trans.getCustomerMessageId());

		// Only the count of linked transactions goes on the header; the linked rows themselves
		// come from pushTxnLines.
		int transactionCount = trans.getLinkedTxnCount();
		context.setOutput("transactioncount", ""+transactionCount);
		context.setOutput("editsequence", trans.config("EditSequence"));
		
		// Custom fields are parsed from the same raw response data rather than read through
		// getters on trans.
		parseCustomField(context, trans.getResponseData());
	}
	
	/**
	 * Writes the link outputs for each linked transaction index from 0 to getLinkedTxnCount()-1,
	 * writing a date only when it is non-empty. With isPushItem true, each link becomes its own
	 * row: the header is set again, rows@next is set and the row is pushed, so three links give
	 * three rows. With zero links nothing is written or pushed.
	 */
	private void pushTxnLines(RSBContext context, SalesOrder trans,
			boolean isPushItem, String lastRowsNextValue)		
			throws RSBException {

		for(int i = 0; i < trans.getLinkedTxnCount(); i ++) {
			context.setOutput("transactionid#", trans.getLinkedTxnId(i));
			if(!CommonUtils.isEmpty(trans.getLinkedTxnDate(i)))
				context.setOutput("transactiondate#", trans.getLinkedTxnDate(i));
			context.setOutput("transactionlinktype#", trans.getLinkedTxnLinkType(i));
			context.setOutput("transactionreferencenumber#", trans.getLinkedTxnRefNumber(i));
			context.setOutput("transactiontype#", trans.getLinkedTxnType(i));
			context.setOutput("transactionamount#", trans.getLinkedTxnAmount(i));

			if(isPushItem){
				pushTransaction(context, trans);
				context.setOutput("rows@next", lastRowsNextValue);
				context.pushItem();
			}
		}
	}
	
	/**
	 * Writes per-line outputs for each top-level line of the order. A line with a non-empty group
	 * name is expanded: a LineGroup built from that line's aggregate supplies the group total and
	 * its sub-lines. In row mode the group line and then each sub-line are pushed as separate
	 * rows. A plain line writes its own amount and custom fields and, in row mode, one row.
	 * Example: lines [plain, group with 2 sub-lines] give 1 + 1 + 2 = 4 rows.
	 */
	private void pushItemLines(RSBContext context, SalesOrder trans,
			boolean isPushItem, String lastRowsNextValue)		
			throws RSBException {

		// itemcount is the top-level line count, so a group counts once however many sub-lines it
		// holds.
		int itemCount = trans.getItemCount();
		context.setOutput("itemcount", ""+itemCount);

		for(int i = 0; i < itemCount; i ++) {

			context.setOutput("itemid#", trans.getItemId(i));
			context.setOutput("itemname#", trans.getItemName(i));

			context.setOutput("itemlineid#", trans.getItemLineId(i));
			context.setOutput("itemgroup#", trans.getItemGroupName(i));
			context.setOutput("itemgroupid#", trans.getItemGroupId(i));

			context.setOutput("itemquantity#", trans.getItemQuantity(i));
			context.setOutput("itemrate#", trans.getItemRate(i));
			context.setOutput("itemother1#", trans.getItemOther1(i));
			context.setOutput("itemother2#", trans.getItemOther2(i));
			context.setOutput("itemdescription#", trans.getItemDescription(i));
			context.setOutput("itemtaxcode#", trans.getItemTaxCodeName(i));
			context.setOutput("itemtaxcodeid#", trans.getItemTaxCodeId(i));

			context.setOutput("itemunitofmeasure#", trans.getItemUnitOfMeasure(i));
			context.setOutput("itemratepercent#", trans.getItemRatePercent(i));
			context.setOutput("itemclass#", trans.getItemClassName(i));
			context.setOutput("itemclassid#", trans.getItemClassId(i));
			context.setOutput("iteminvoicedamount#", trans.getItemInvoicedAmount(i));
			// Inventory site, serial and lot values have no typed getters and are read through
			// indexed config keys, such as LineItems[2].LotNumber for the third line.
			context.setOutput("iteminventorysiteid#", 
					trans.config("LineItems[" + i 
							+ "].InventorySiteId"));
			context.setOutput("iteminventorysitename#",
					trans.config("LineItems[" + i 
							+ "].InventorySiteName"));
			context.setOutput("itemserialnumber#",
					trans.config("LineItems[" + i 
							+ "].SerialNumber"));
			context.setOutput("itemlotnumber#",
					trans.config("LineItems[" + i 
							+ "].LotNumber"));
			// Line close state: 0 gives "NotSet", 1 "True", 2 "False", and any other value its
			// number as text.
			int closedState = trans.getItemManuallyClosed(i);
			if(closedState == 0){		
				context.setOutput("itemmanuallyclosed#", "NotSet");
			} else if(closedState == 1){	
				context.setOutput("itemmanuallyclosed#", "True");
			} else if(closedState == 2){	
				context.setOutput("itemmanuallyclosed#", "False");
			} else {
				context.setOutput("itemmanuallyclosed#", ""+closedState);
			}
			
			// A group is recognised by its group name only; a line that has only a group id falls
			// through to the plain branch.
			if(!CommonUtils.isEmpty(trans.getItemGroupName(i))){
				LineGroup ig = new LineGroup();
				// Uses the same type value 5 and the order's QBXML version as getItemData does for
				// existing groups, both set before the aggregate is loaded.
				ig.setTransactionType(5);
				ig.setQBXMLVersion(trans.getQBXMLVersion());
				ig.setAggregate(trans.getItemAggregate(i));
				
				// The group row's amount is the LineGroup total, and its custom fields come from
				// the three-argument getItemCustomField overload.
				context.setOutput("itemamount#", ig.getTotalAmount());
				context.setOutput("itemcustomfield#", getItemCustomField(context, trans.getItemAggregate(i), true));
				
				if(isPushItem){
					pushTransaction(context, trans);
					context.setOutput("rows@next", lastRowsNextValue);
					context.pushItem();
				}
				
				// Each sub-line overwrites the item outputs. Group name and id come from the group
				// itself, so every sub-line row repeats them.
				for(int i0 = 0; i0 < ig.getItemCount(); i0++){
					
					context.setOutput("itemamount#", ig.getItemAmount(i0));
					context.setOutput("itemid#", ig.getItemId(i0));
					context.setOutput("itemname#", ig.getItemName(i0));
					context.setOutput("itemlineid#", ig.getItemLineId(i0));
					context.setOutput("itemgroup#", ig.getGroupName());
					context.setOutput("itemgroupid#", ig.getGroupId());

					
					context.setOutput("itemquantity#", ig.getItemQuantity(i0));
					context.setOutput("itemrate#", ig.getItemRate(i0));
					context.setOutput("itemother1#", ig.getItemOther1(i0));
					context.setOutput("itemother2#", ig.getItemOther2(i0));
					context.setOutput("itemdescription#", ig.getItemDescription(i0));
					context.setOutput("itemtaxcode#", ig.getItemTaxCodeName(i0));
					context.setOutput("itemtaxcodeid#", ig.getItemTaxCodeId(i0));
					
					context.setOutput("itemunitofmeasure#", ig.getItemUnitOfMeasure(i0));
					context.setOutput("itemratepercent#", ig.getItemRatePercent(i0));
					context.setOutput("itemclass#", ig.getItemClassName(i0));
					context.setOutput("itemclassid#", ig.getItemClassId(i0));
					// Sub-lines have no invoiced amount read here, so the column is written as an
					// empty string.
					context.setOutput("iteminvoicedamount#", "");
					
					int lineClosedState = ig.getItemManuallyClosed(i0);
					if(lineClosedState == 0){
						context.setOutput("itemmanuallyclosed#", "NotSet");
					} else if(lineClosedState == 1){
						context.setOutput("itemmanuallyclosed#", "True");
					} else if(lineClosedState == 2){
						context.setOutput("itemmanuallyclosed#", "False");
					} else {
						context.setOutput("itemmanuallyclosed#", ""+lineClosedState);
					}
					
					context.setOutput("itemcustomfield#", getItemCustomField(context, ig.getItemAggregate(i0)));
					
					if(isPushItem){
						pushTransaction(context, trans);
						context.setOutput("rows@next", lastRowsNextValue);
						context.pushItem();
					}
				}
			
			} else {
				// Plain line: custom fields come from the line's aggregate, and the amount from
				// the order's own line data.
				context.setOutput("itemcustomfield#", getItemCustomField(context, trans.getItemAggregate(i)));
				context.setOutput("itemamount#", trans.getItemAmount(i));

				if(isPushItem){
					pushTransaction(context, trans);
					context.setOutput("rows@next", lastRowsNextValue);
					context.pushItem();
				}
			}
		}
	}

	/**
	 * Copies header inputs onto the order before it is sent. Most fields use a null check, so an
	 * input that is present but empty is still passed to its setter. includelinkedtxns,
	 * istobeprinted and ismanuallyclosed are skipped when empty. Fields without typed setters are
	 * written as "Key=value" strings through trans.config. Any exception is rethrown wrapped in a
	 * QbException.
	 */
	protected void getOtherData(RSBContext context, SalesOrder trans) throws RSBException {
		try {
		if (context.getInput("referencenumber") != null)
			trans.setRefNumber(context.getInput("referencenumber"));
		// Dates pass through normalizeDate before being set; the input spec lists yyyy-MM-dd and
		// several MM-dd forms as accepted.
		if (context.getInput("date") != null)
			trans.setTxnDate(normalizeDate(context.getInput("date")));
		if (context.getInput("shipdate") != null)
			trans.setShipDate(normalizeDate(context.getInput("shipdate")));
		if (context.getInput("duedate") != null)
			trans.setDueDate(normalizeDate(context.getInput("duedate")));
		if (context.getInput("taxitem") != null)
			trans.setTaxItemName(context.getInput("taxitem"));
		if (context.getInput("taxitemid") != null)
			trans.setTaxItemId(context.getInput("taxitemid"));
		
		if (context.getInput("other") != null) {
			trans.setOther(context.getInput("other"));
		}
		if(!CommonUtils.isEmpty(context.getInput("includelinkedtxns"))) {
			trans.setIncludeLinkedTxns(RSBUtils.getAsBool(context.getInput("includelinkedtxns")));
		}
		if(!CommonUtils.isEmpty(context.getInput("istobeprinted"))) {
			trans.setToBePrinted(RSBUtils.getAsBool(context.getInput("istobeprinted")));
		}
		if (context.getInput("shipmethod") != null) {
			trans.setShipMethodName(context.getInput("shipmethod"));
		}
		if (context.getInput("shipmethodid") != null) {
			trans.setShipMethodId(context.getInput("shipmethodid"));
		}
		if (context.getInput("terms") != null) {
			trans.setTermsName(context.getInput("terms"));
		}
		if (context.getInput("termsid") != null) {
			trans.setTermsId(context.getInput("termsid"));
		}
		if (context.getInput("memo") != null) {
			trans.setMemo(context.getInput("memo"));
		}
		// Written as the string FOB=<value> through config, the same key pushTransaction reads
		// back for the fob output.
		if (context.getInput("fob") != null) {
			trans.config("FOB="+
					context.getInput("fob"));
		}
		if (context.getInput("ponumber") != null) {
			trans.setPONumber(context.getInput("ponumber"));
		}
		if (context.getInput("message") != null) {
			trans.setCustomerMessageName(context.getInput("message"));
		}
		if (context.getInput("messageid") != null) {
			trans.setCustomerMessageId(context.getInput("messageid"));
		}
		if (context.getInput("salesrep") != null) {
			trans.setSalesRepName(context.getInput("salesrep"));
		}
		if (context.getInput("salesrepid") != null) {
			trans.setSalesRepId(context.getInput("salesrepid"));
		}
		if (context.getInput("class") != null)
			trans.config("ClassName=" +
					context.getInput("class"));
		if (context.getInput("classid") != null)
			trans.config("ClassId=" +
					context.getInput("classid"));
		if (context.getInput("template") != null)
			trans.config("TemplateName=" +
					context.getInput("template"));
		if (context.getInput("templateid") != null)
			trans.config("TemplateId=" +
					context.getInput("templateid"));
		if (context.getInput("customersalestaxname") != null)
			trans.config("CustomerSalesTaxName="+
					context.getInput("customersalestaxname"));
		if (context.getInput("customersalestaxid") != null)
			trans.config("CustomerSalesTaxId="+
					context.getInput("customersalestaxid"));
		if (context.getInput("exchangerate") != null)
			trans.config("ExchangeRate=" +
					context.getInput("exchangerate"));
		if (context.getInput("istaxincluded") != null)
			trans.config("IsTaxIncluded=" +
					context.getInput("istaxincluded"));
		// The input is run through parseBool with a default of false, and the resulting boolean is
		// appended to the key as true or false rather than the raw text.
		if (context.getInput("istobeemailed") != null)
			trans.config("IsToBeEmailed=" +
					CommonUtils.parseBool(context.getInput("istobeemailed"),false));
		if (context.getInput("totalamountinhomecurrency") != null)
			trans.config("TotalAmountInHomeCurrency=" +
					context.getInput("totalamountinhomecurrency"));
		
		// A true ismanuallyclosed becomes state 1 and a false one state 2; these are the values
		// pushTransaction prints as "True" and "False".
		if(!CommonUtils.isEmpty(context.getInput("ismanuallyclosed"))){
			if(RSBUtils.getAsBool(context.getInput("ismanuallyclosed"))
				)
				trans.setManuallyClosed(1);
			else
				trans.setManuallyClosed(2);
		}
		}catch(Exception ex) {
			throw new QbException(ex);
		}
	}
	
	/**
	 * Applies line item inputs to the order. In update mode each input index must carry
	 * item_behavior: ADD appends a line, UPDATE and DELETE find the existing line by itemlineid,
	 * and updateGroup may take over inputs that name a group or line. In add mode the line list is
	 * cleared and one line is appended per input index. Afterwards, recorded groups are written
	 * back, absent lines can be removed on request, and an update that leaves no lines throws.
	 */
	protected void getItemData(RSBContext context, SalesOrder trans) 
		throws RSBException {
		// Update-mode bookkeeping, captured before the loop changes the line list: the line ids as
		// they were, and one LineGroup for each existing line that has a group id.
		String[] oldLineIds = null;
		Vector<LineGroup> groupNeedToUpdate = new Vector<LineGroup>();
		int expectedLineItemCount = 0;
		if(getJobType()==1){
			oldLineIds = new String[trans.getItemCount()];
			for(int i0 = 0; i0 < trans.getItemCount(); i0++){
				oldLineIds[i0] = trans.getItemLineId(i0);
				if(!CommonUtils.isEmpty(trans.getItemGroupId(i0))){
					LineGroup oldGroup = new LineGroup();
					oldGroup.setTransactionType(5);				
					oldGroup.setQBXMLVersion(trans.getQBXMLVersion());
					oldGroup.setAggregate(trans.getItemAggregate(i0));
					groupNeedToUpdate.add(oldGroup);
				}
			}
			// In update mode the number of input lines is the number of item_behavior values, so
			// item values at any index beyond that count are never read.
			expectedLineItemCount = context.getInputCount("item_behavior");
		}else if(getJobType()==0){
			// In add mode the line count is the largest value count among all input attributes
			// whose names start with "item". Example: three itemname values and two itemquantity
			// values give three lines.
			RSBItem item = context.getInputItem();
			String[] behaviorNames = item.listAttrs("item*");
			for(int i0 = 0; i0 < behaviorNames.length; i0++){
				if(item.getAttrCount(behaviorNames[i0]) > expectedLineItemCount){
					expectedLineItemCount = item.getAttrCount(behaviorNames[i0]);
				}
			}
			// Clearing the existing lines means the add request holds only the lines supplied
			// here.
			trans.clearItems();
		}
		
		// Comma-terminated list of every line id the request touched, such as "A1,B2,", used later
		// to decide which old lines are absent.
		String allLineIds = "";
		for (int i = 0; i < expectedLineItemCount; i++) {
			String itemName = context.getInput("itemname", i);
			String itemId = context.getInput("itemid", i);
			String memo = context.getInput("itemunitofmeasure", i);
			String ratePercent = context.getInput("itemratepercent", i);
			String className = context.getInput("itemclass", i);
			String classId = context.getInput("itemclassid", i);			
			String mc = context.getInput("itemmanuallyclosed", i);

			String lineId = context.getInput("itemlineid", i);
			String groupName = context.getInput("itemgroup", i);
			String groupId = context.getInput("itemgroupid", i);
			
			String desc = context.getInput("itemdescription", i);
			String qty = context.getInput("itemquantity", i);
			String price = context.getInput("itemrate", i);
			String other1 = context.getInput("itemother1", i);
			String other2 = context.getInput("itemother2", i);
			String priceLevel = context.getInput("itempricelevel", i);
			String priceLevelId = context.getInput("itempricelevelid", i);
			String salesTaxCode = context.getInput("itemtaxcode", i);
			String salesTaxCodeId = context.getInput("itemtaxcodeid", i);
			String costAmount = context.getInput("itemamount", i);
			String inventorySiteId = context.getInput("iteminventorysiteid", i);
			String inventorySiteName = context.getInput("iteminventorysitename", i);
			String serialNumber = context.getInput("itemserialnumber", i);
			String lotNumber = context.getInput("itemlotnumber", i);
			
			// Required to be non-empty in update mode; its case is ignored in the comparisons
			// below.
			String itemBehavior = context.getInput("item_behavior", i);	
			
			// Target line index. It starts as the input index and, in update mode, is replaced by
			// the matched or newly appended line.
			int theId = i;
			if(getJobType() == 1){
				if(CommonUtils.isEmpty(itemBehavior)){
					throw new QbException("The item_behavior must be specified for Update items.");
				}
				
				// When a group or line is referenced, updateGroup receives the recorded groups and
				// the input index first. If it returns true, that index is finished and none of
				// the steps below run for it.
				if(!CommonUtils.isEmpty(groupName) || !CommonUtils.isEmpty(groupId) || !CommonUtils.isEmpty(lineId)){
					if(updateGroup(groupNeedToUpdate, 5, context, i)){
						continue;
					}	
				}
				
				// Any behavior other than ADD needs a line id that matches an existing line. The
				// id is added to allLineIds before the search, and a miss throws an error naming
				// the id.
				if(!itemBehavior.toUpperCase().equals("ADD")){
					if(CommonUtils.isEmpty(lineId)){
						throw new QbException("The itemlineid must be specified for update or delete line items.");
					}		
					allLineIds += lineId + ",";
					int j = 0;
					for(j = 0; j < trans.getItemCount(); j++){
						if(lineId.equals(trans.getItemLineId(j))){
							theId = j;
							break;
						}
					}
					if(j == trans.getItemCount()){
						throw new QbException("The line item of lineid " + lineId + " can not be found.");
					}
				}else{
					// ADD appends a blank line at the end and marks it with line id -1. theId is
					// the old count, so with 3 lines the new one is index 3.
					lineId = "-1";
					theId = trans.getItemCount();
					trans.addItem();
				}
				
				// DELETE removes the matched line and skips all field copying for this index.
				if(itemBehavior.toUpperCase().equals("DELETE")){
					trans.removeItem(theId);
					continue;
				}else if(itemBehavior.toUpperCase().equals("UPDATE")){
					// For UPDATE, a group or item name or id left null is copied from the existing
					// line, so the group-or-item choice below sees what the line already holds. An
					// empty string is not null and is kept as given.
					if(groupName == null){
						groupName = trans.getItemGroupName(theId);
					}
					if(groupId == null){
						groupId = trans.getItemGroupId(theId);
					}
					if(itemName == null){
						itemName = trans.getItemName(theId);
					}
					if(itemId == null){
						itemId = trans.getItemId(theId);
					}
				}
				// Writes the line id back onto the target: the matched id for UPDATE, or -1 for
				// ADD.
				trans.setItemLineId(theId, lineId);
			}else if(getJobType() == 0){
				// Add mode appends one line per index; since the list was cleared, theId stays
				// equal to the input index.
				trans.addItem();			
			}

			// A line is treated as a group when a group name or id is given; otherwise item fields
			// apply, including when neither is set.
			boolean isGroup = false;			
			if(!CommonUtils.isEmpty(groupName) || !CommonUtils.isEmpty(groupId)){
				isGroup = true;
			}else if(!CommonUtils.isEmpty(itemName) || !CommonUtils.isEmpty(itemId)){
				isGroup = false;
			}
			
			// Quantity and unit of measure apply to group and item lines alike; the fields in the
			// else branch below apply only to item lines.
			if (!CommonUtils.isEmpty(qty))
				trans.setItemQuantity(theId, qty);

			if (check(memo))
				trans.setItemUnitOfMeasure(theId, memo);

			if (isGroup) {
				if (!CommonUtils.isEmpty(groupName))
					trans.setItemGroupName(theId, groupName);
				if (!CommonUtils.isEmpty(groupId))
					trans.setItemGroupId(theId, groupId);
			} else {
				if (!CommonUtils.isEmpty(itemName))
					trans.setItemName(theId, itemName);
				if (!CommonUtils.isEmpty(itemId))
					trans.setItemId(theId, itemId);

				if (check(desc))
					trans.setItemDescription(theId, desc);
				if (check(className))
					trans.setItemClassName(theId, className);
				if (check(classId))
					trans.setItemClassId(theId, classId);
				
				if (!CommonUtils.isEmpty(costAmount))
					trans.setItemAmount(theId, costAmount);
				if (check(salesTaxCode))
					trans.setItemTaxCodeName(theId, salesTaxCode);
				if (check(salesTaxCodeId))
					trans.setItemTaxCodeId(theId, salesTaxCodeId);

				if (check(other1))
					trans.setItemOther1(theId, other1);
				if (check(other2))
					trans.setItemOther2(theId, other2);
				
				// Per-line config keys use the target index, such as
				// LineItems[3].SerialNumber=<value> for the fourth line.
				if (check(inventorySiteId))
					trans.config("LineItems[" + theId 
							+ "].InventorySiteId" 
									+ "=" + inventorySiteId);
				if (check(inventorySiteName))
					trans.config("LineItems[" + theId 
							+ "].InventorySiteName"
									+ "=" + inventorySiteName);
				if (check(serialNumber))
					trans.config("LineItems[" + theId 
							+ "].SerialNumber"
									+ "=" + serialNumber);
				if (check(lotNumber))		
					trans.config("LineItems[" + theId 
							+ "].LotNumber"
									+ "=" + lotNumber);
				
				// The item close flag maps true to 1 and false to 2, as at the header.
				if(check(mc)){
					if(RSBUtils.getAsBool(mc)){
						trans.setItemManuallyClosed(theId, 1);
					}else{
						trans.setItemManuallyClosed(theId, 2);
					}
				}
				// Only one pricing input is applied, in this order: rate, rate percent, price
				// level name, price level id. Example: itemrate 5.00 together with itemratepercent
				// 10 sets only the rate.
				if (!CommonUtils.isEmpty(price)) {
					trans.setItemRate(theId, price);
				} else if (!CommonUtils.isEmpty(ratePercent)) {
					trans.setItemRatePercent(theId, ratePercent);
				} else if (!CommonUtils.isEmpty(priceLevel)) {
					trans.setItemPriceLevelName(theId, priceLevel);
				} else if (!CommonUtils.isEmpty(priceLevelId)) {
					trans.setItemPriceLevelId(theId, priceLevelId);
				}					
			}
			
			// an updated line without an explicit amount gets rate * quantity
			if (getJobType() == 1 && itemBehavior.toUpperCase().equals("UPDATE") && CommonUtils.isEmpty(costAmount)
					&& (!CommonUtils.isEmpty(price) || (CommonUtils.isEmpty(ratePercent)
					&& CommonUtils.isEmpty(priceLevel) && CommonUtils.isEmpty(priceLevelId)))) {
				// Rate and quantity are read back from the line, so values kept from the existing
				// line count when they are not supplied. Example: stored rate 2.5 and quantity 4
				// give an amount of 10.0.
				double amount = 0;
				double cost = toDouble(trans.getItemRate(theId));
				double quantity = toDouble(trans.getItemQuantity(theId));
				// A negative rate or quantity leaves the stored amount unchanged.
				if (cost >= 0 && quantity >= 0) {
					amount = cost * quantity;
					trans.setItemAmount(theId, toString(amount));
				}
			}
		}
		
		// After all inputs, the recorded groups are written back. A group with a real line id
		// replaces the aggregate of the line carrying that id and adds the id to allLineIds. A
		// group whose line id is -1 is appended as a new line.
		if(getJobType() == 1){
			for(int i = 0; i < groupNeedToUpdate.size(); i++){
				int currentGroupCount = trans.getItemCount();
				LineGroup group = (LineGroup)groupNeedToUpdate.get(i);
				String groupLineId = group.getLineId();
				if(!groupLineId.equals("-1")){
					allLineIds += groupLineId + ",";
					for(int j = 0; j < currentGroupCount; j++){
						if(groupLineId.equals(trans.getItemLineId(j))){
							trans.setItemAggregate(j, group.getAggregate());
							break;
						}
					}
				}else{
					// The new group line lands at the count taken before addItem, which is its
					// index after the append.
					trans.addItem();
					trans.setItemAggregate(currentGroupCount, group.getAggregate());
				}
			}
			// Old lines whose id is missing from allLineIds are removed only when
			// deleteabsentlines contains salesorderlineitems, in any letter case.
			if(getJobType() == 1 && !CommonUtils.isEmpty(context.getInput("deleteabsentlines"))
				&& context.getInput("deleteabsentlines").toLowerCase().contains("salesorderlineitems")){
				for(int i = 0; i < oldLineIds.length; i++){
					String oldId = oldLineIds[i];
					// Commas on both sides make the match exact. With allLineIds "12,3,", the id 1
					// is searched as ",1," in ",12,3," and not found, so that line is removed,
					// while 12 and 3 are kept.
					if(("," + allLineIds).indexOf("," + oldId + ",") == -1){
						for(int j = 0; j < trans.getItemCount(); j++){
							if(oldId.equals(trans.getItemLineId(j))){
								trans.removeItem(j);
								break;
							}
						}
					}
				}
			}	
			// Checked after all adds, deletes and absent-line removals; an update that ends with
			// zero lines throws.
			if(trans.getItemCount() == 0){
				throw new QbException("You may not delete the last Line Item in a Transaction. "
						+ "If you need to delete the transaction, perform a delete using the Transaction Id.");
			}
		}
	}
	
	/**
	 * Appends the request to the file named by logfile, when given. Each entry starts with a CRLF,
	 * a timestamp with milliseconds and zone offset, a tab, the verbosity and a tab. Update and
	 * add jobs then log the request data; any other job type logs only the class name followed by
	 * "request sent".
	 */
	protected void logRequest(RSBContext context, SalesOrder trans) 
			throws RSBException {
		String logfile = context.getInput("logfile");
		if(!CommonUtils.isEmpty(logfile)){
			String level = context.getInput("verbosity");
			if(CommonUtils.isEmpty(level)){
				// An empty or absent verbosity is logged as level 2.
				level = "2";
			}
			String dateTime = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String log = "\r\n" + dateTime + "\t" + level + "\t";
			if(getJobType() == 1){
				log += "Update request:" + "\r\n" + trans.getRequestData() + "\r\n";
			}else if(getJobType() == 0){
				log += "Add request:" + "\r\n" + trans.getRequestData() + "\r\n";
			}else{
				log += CommonUtils.getClassName(this) + " request sent" + "\r\n";		
			}
			CommonUtils.writeLog(context, log, logfile);
		}
	}
	
	/**
	 * Writes the same entry header as logRequest, followed by the raw response data; nothing is
	 * written when logfile is empty.
	 */
	protected void logResponse(RSBContext context, SalesOrder trans) 
			throws RSBException {
		String logfile = context.getInput("logfile");
		if(!CommonUtils.isEmpty(logfile)){
			String level = context.getInput("verbosity");
			if(CommonUtils.isEmpty(level)){
				level = "2";
			}
			String dateTime = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String log = "\r\n" + dateTime + "\t" + level + "\t";
			log += "Response:" + "\r\n" + trans.getResponseData() + "\r\n";
			
			CommonUtils.writeLog(context, log, logfile);
		}
	}
	
	/**
	 * When recordtofile is non-empty, passes it to the order as RecordToFile="value", wrapping the
	 * value in double quotes.
	 */
	protected void checkRecordToFile(RSBContext context, SalesOrder trans)
			throws RSBException {
		String recordToFile = context.getInput("recordtofile");
		if(!CommonUtils.isEmpty(recordToFile)){
			trans.config("RecordToFile" + "=\"" +
					recordToFile + "\"");
		}
	}
}
