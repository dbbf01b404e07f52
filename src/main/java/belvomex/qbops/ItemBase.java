/*
 * Translates named request inputs into fields of an item record, and turns an item record back
 * into named outputs, as shared logic for item operations. getData copies scalar inputs through
 * typed setters or through "Key=value" config strings. It then applies the numbered line inputs to
 * the item-line list or to the sales-tax-line list, chosen by the item type, and behaves
 * differently for job type 0 (add) and job type 1 (update). pushItem logs the response and emits
 * either one row per item, with its lines as numbered outputs, or one row per line when the
 * outputitem input is "lineitem". logRequest and logResponse append timestamped entries to a file
 * only when a logfile input is present.
 */
package belvomex.qbops;

import TalraVik.ItemRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

/**
 *  A base class for item operations.
 *
 */

public class ItemBase extends QBBase {
	/**
	 * Lists the accepted input names with their descriptions. Names ending in # repeat once per
	 * line; getData reads lineitemid, lineitemname, lineitemquantity and item_behavior by index to
	 * match them.
	 */
	public static String inputSchema = 
		// input properties  
		"<input name=isactive                  desc='Boolean indicating whether this item is active or not.' />"
		+ "<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
		+ "<input name=parentname                desc='The Parent name of the item if this item is a subitem.'/>"
		+ "<input name=datesold                  desc='Indicates Date asset was sold.'/>"
		+ "<input name=totalvalue                desc='The total value of this inventory item.'/>"
		+ "<input name=pricepercent              desc='A price percent for this item.'/>"
		+ "<input name=description               desc='A description of the item.'/>"
		+ "<input name=price                     desc='The price for the item. Enter in the form of dollars and cents (i.e. 1.00).'/>"
		+ "<input name=taxcode                   desc='Whether this item is taxable (TAX or NON).'/>"
		+ "<input name=taxcodeid                 desc='Whether this item is taxable (TAX or NON).'/>"
		+ "<input name=purchasetaxcode           desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+ "<input name=purchasetaxcodeid         desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+ "<input name=purchasecost              desc='Purchase cost for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>"
		+ "<input name=purchasedescription       desc='Purchase description for this item.'/>"
		+ "<input name=purchasedate              desc='Indicates Date asset was purchased.'/>"
		+ "<input name=expenseaccount            desc='Expense account for this item.'/>"
		+ "<input name=preferredvendor           desc='Preferred vendor for this item.'/>"
		+ "<input name=quantityonhand            desc='Quantity in stock for this item (if this is an inventory item).'/>"
		+ "<input name=reorderpoint              desc='Quantity that the user will get reminded to reorder this item (if this is an inventory item).'/>"
		+ "<input name=partnumber                desc='The manufacturer&apos;s Part Number for the Item. This property requires QBXML Version 7.0 or higher and is only applicable to Inventory and Non-Inventory item types.'/>"
		+ "<input name=inventorydate             desc='The date when the item was converted into an inventory item.'/>"
		+ "<input name=paymentmethodname         desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+ "<input name=paymentmethodid           desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+ "<input name=taxrate                   desc='The percentage rate of tax.'/>"
		+ "<input name=taxvendorname             desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+ "<input name=taxvendorid               desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+ "<input name=specialitemtype           desc='The type of the item when Item Type is Unknown. Calling Add on such an item will result in an error, however Get or GetByName can get any item without causing an error.'/>"
		+ "<input name=assetacquiredas           desc='Indicates whether this item was new or used when the business acquired it. If AssetAcquiredAs is left blank, it will not be sent in the request.' values='New,Old'/>"
		+ "<input name=vendororpayeename         desc='Name of the vendor from whom this asset was purchased.'/>"
		+ "<input name=salesexpense              desc='Any expenses that were incurred during the sale of a fixed asset. This is only applicable if the asset has been sold. '/>"
		+ "<input name=assetdescription          desc='Description of the asset.'/>"
		+ "<input name=assetlocation             desc='Where the asset is located or has been placed into service.'/>"
		+ "<input name=assetponumber             desc='The purchase order number associated with this asset.'/>"
		+ "<input name=assetserialnumber         desc='The serial number of the asset.'/>"
		+ "<input name=assetwarrantyexpires      desc='The date when the warranty for this asset expires.'/>"
		+ "<input name=assetnotes                desc='Additional information about the asset.'/>"
		+ "<input name=assetnumber               desc='The number used by the QuickBooks Fixed Asset Manager to identify this asset.'/>"
		+ "<input name=assetcostbasis            desc='The total cost of the fixed asset. This can include the cost of improvements or repairs. This amount is used to figure depreciation.'/>"
		+ "<input name=assetdepreciation          desc='The amount the fixed asset has lost in value since it was purchased, as of the end of the year.'/>"
		+ "<input name=assetbookvalue            desc='A reasonable estimate of the sales value of the fixed asset, as of the end of the year.'/>"
		+ "<input name=unitofmeasure             desc='Name of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
		+ "<input name=unitofmeasureid           desc='Id of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
		+ "<input name=lineitemid#               desc='Id of the Line Item.' />"
		+ "<input name=lineitemname#             desc='Name of the Line Item.' />" 
		+ "<input name=lineitemquantity#         desc='Quantity of the Line Item indicated by ItemName or ItemId.' />"
		+ "<input name=item_behavior#            desc='The behavior for the Line Item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" ;
        
	/**
	 * Lists the output names written by pushEntity and pushItemLines, followed by the inherited
	 * customFieldOutputSpec that describes the custom field outputs.
	 */
	public static String outputSchema = 
		"<output name=id                         desc='The item ID.'/>"
		+ "<output name=parentname               desc='The parent name of the item if this item is a subitem.'/>"
		+ "<output name=name                     desc='The name of the item.'/>"
		+ "<output name=fullname                 desc='Full item name (i.e parentname:name if this item is a subitem).'/>"
		+ "<output name=type                     desc='The type of item.'/>"
		+ "<output name=isactive                 desc='Whether this item is active or not.'/>"
		+ "<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
		+ "<output name=datesold                 desc='Indicates Date asset was sold.'/>"
		+ "<output name=pricepercent             desc='A price percent for this item.'/>"
		+ "<output name=description              desc='A description of the item.'/>"
		+ "<output name=price                    desc='The price for the item.'/>"
		+ "<output name=account                  desc='Account name this item is associated with.'/>"
		+ "<output name=taxcode                  desc='This is a reference to a sales tax code predefined within QuickBooks.'/>"
		+ "<output name=taxcodeid                desc='This is a reference to a sales tax code predefined within QuickBooks.'/>"
		+ "<output name=purchasetaxcode          desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+ "<output name=purchasetaxcodeid        desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+ "<output name=averagecost              desc='The average purchase cost for this inventory item.'/>"
		+ "<output name=purchasecost             desc='Purchase cost for this item.'/>"
		+ "<output name=purchasedescription      desc='Purchase description for this item.'/>"
		+ "<output name=purchasedate             desc='Indicates Date asset was purchased.'/>"
		+ "<output name=assetaccount             desc='Inventory asset account for this item if it is an inventory item.'/>"
		+ "<output name=COGSaccount              desc='Cost of Goods Sold account for this item.'/>"
		+ "<output name=expenseaccount           desc='Expense account for this item.'/>"
		+ "<output name=preferredvendor          desc='Preferred vendor for this item.'/>"
		+ "<output name=quantityonhand           desc='Quantity in stock for this inventory item.'/>"
		+ "<output name=reorderpoint             desc='Quantity that the user will get reminded to reorder this inventory item.'/>"
		+ "<output name=partnumber               desc='The manufacturer&apos;s Part Number for the Item. This property requires QBXML Version 7.0 or higher and is only applicable to Inventory and Non-Inventory item types.'/>"
		+ "<output name=quantityonorder          desc='The number of these items that have been ordered from vendors, but not received.'/>"
		+ "<output name=quantityonsalesorder     desc='The number of these items that have been ordered by customers, but not delivered.'/>"
		+ "<output name=inventorydate            desc='The date when the item was converted into an inventory item.'/>"
		+ "<output name=paymentmethodname        desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+ "<output name=paymentmethodid          desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+ "<output name=taxrate                  desc='The percentage rate of tax.'/>"
		+ "<output name=taxvendorname            desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+ "<output name=taxvendorid              desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+ "<output name=specialitemtype          desc='The type of the item when Item Type is Unknown. Calling Add on such an item will result in an error, however Get or GetByName can get any item without causing an error.'/>"
		+ "<output name=assetacquiredas          desc='Indicates whether this item was new or used when the business acquired it. If AssetAcquiredAs is left blank, it will not be sent in the request.' values='New,Old'/>"
		+ "<output name=vendororpayeename        desc='Name of the vendor from whom this asset was purchased.'/>"
		+ "<output name=salesexpense             desc='Any expenses that were incurred during the sale of a fixed asset. This is only applicable if the asset has been sold. '/>"
		+ "<output name=assetdescription         desc='Description of the asset.'/>"
		+ "<output name=assetlocation            desc='Where the asset is located or has been placed into service.'/>"
		+ "<output name=assetponumber            desc='The purchase order number associated with this asset.'/>"
		+ "<output name=assetserialnumber        desc='The serial number of the asset.'/>"
		+ "<output name=assetwarrantyexpires     desc='The date when the warranty for this asset expires.'/>"
		+ "<output name=assetnotes               desc='Additional information about the asset.'/>"
		+ "<output name=assetnumber              desc='The number used by the QuickBooks Fixed Asset Manager to identify this asset.'/>"
		+ "<output name=assetcostbasis           desc='The total cost of the fixed asset. This can include the cost of improvements or repairs. This amount is used to figure depreciation.'/>"
		+ "<output name=assetdepreciation        desc='The amount the fixed asset has lost in value since it was purchased, as of the end of the year.'/>"
		+ "<output name=assetbookvalue           desc='A reasonable estimate of the sales value of the fixed asset, as of the end of the year.'/>"
		+ "<output name=unitofmeasure            desc='Name of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
		+ "<output name=unitofmeasureid          desc='Id of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
		+ "<output name=timecreated              desc='The time the item was created.'/>"
		+ "<output name=timemodified             desc='The time the item was modified.'/>"
		+ "<output name=sublevel                 desc='The number of ancestors this Item has.'/>"
		+ "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>"
		+ "<output name=itemcount                desc='The number of line items associated with the item.' />"
		+ "<output name=lineitemid#              desc='Id of the Line Item.' />"
		+ "<output name=lineitemname#            desc='Name of the Line Item.' />"
		+ "<output name=lineitemquantity#        desc='Quantity of the Line Item indicated by ItemName or ItemId.' />"
		//Custom fields if any
		+ customFieldOutputSpec; 
	
	/**
	 * Copies every supplied input onto iRecord and then adds, removes or edits its line lists.
	 * Inputs that are absent leave the record's current values untouched, so an update changes
	 * only the fields the caller sends.
	 */
	protected void getData(RSBContext context, ItemRecord iRecord)
			throws RSBException {
		// Every exception raised while filling the record, whatever its type, is rethrown wrapped
		// in a QbException.
		try {
			
			//push input properties in QuickBooks object
			if (!CommonUtils.isNullOrEmpty(context.getInput("type"))) {
				// Lowercasing makes the type match case-insensitive; for example "NonInventory"
				// becomes "noninventory" and maps to 3. A string that matches none of the names
				// leaves the record's item type unchanged.
				String typeStr = context.getInput("type").toLowerCase();
				
				if (typeStr != null) {
					if (typeStr.equals("unknown")) {
						// These numeric codes mirror the switch in pushEntity, so a type survives
						// the round trip; for example "fixedasset" becomes 12, which is output as
						// "FixedAsset".
						iRecord.setItemType(0);
					} else if (typeStr.equals("service")) {
						iRecord.setItemType(1);
					} else if (typeStr.equals("inventory")) {
						iRecord.setItemType(2);
					} else if (typeStr.equals("noninventory")) {
						iRecord.setItemType(3);
					} else if (typeStr.equals("payment")) {
						iRecord.setItemType(4);
					} else if (typeStr.equals("discount")) {
						iRecord.setItemType(5);
					} else if (typeStr.equals("salestax")) {
						iRecord.setItemType(6);
					} else if (typeStr.equals("subtotal")) {
						iRecord.setItemType(7);
					} else if (typeStr.equals("othercharge")) {
						iRecord.setItemType(8);
					} else if (typeStr.equals("inventoryassembly")) {
						iRecord.setItemType(9);
					} else if (typeStr.equals("group")) {
						iRecord.setItemType(10);
					} else if (typeStr.equals("salestaxgroup")) {
						iRecord.setItemType(11);
					} else if (typeStr.equals("fixedasset")) {
						iRecord.setItemType(12);
					}
				}
			}

			// The value is only lowercased before it is passed through, so "TRUE" becomes
			// "IsActive=true". pushEntity later echoes any value other than "0" or "1" back
			// unchanged.
			if (!CommonUtils.isNullOrEmpty(context.getInput("isactive"))) {
				iRecord.config("IsActive="+context.getInput("isactive").toLowerCase());
			}
			
			// parseBool falls back to false here, so a value it cannot read as a boolean produces
			// TaxIncluded=0.
			if (!CommonUtils.isNullOrEmpty(context.getInput("istaxincluded"))) {
				iRecord.config(CommonUtils.parseBool(context.getInput("istaxincluded"), false)?"TaxIncluded=1":"TaxIncluded=0");
			}

			// From here on, most inputs are checked only for null, not for emptiness, so an empty
			// string is still handed to the setter or config call.
			if (context.getInput("name")!=null) {
				iRecord.setName(context.getInput("name"));
			}

			if (context.getInput("description")!=null) {
				iRecord.setDescription(context.getInput("description"));
			}

			if (context.getInput("parentname")!=null) {
				iRecord.setParentName(context.getInput("parentname"));
			}

			if (context.getInput("parentid")!=null) {
				iRecord.setParentId(context.getInput("parentid"));
			}

			if (context.getInput("account")!=null) {
				iRecord.setAccountName(context.getInput("account"));
			}

			if (context.getInput("accountid")!=null) {
				iRecord.setAccountId(context.getInput("accountid"));
			}

			if (context.getInput("datesold")!=null) {
				iRecord.setDateSold(context.getInput("datesold"));
			}

			if(context.getInput("price")!=null) {
				iRecord.setPrice(context.getInput("price"));
			}

			if(context.getInput("pricepercent")!=null) {
				iRecord.setPricePercent(context.getInput("pricepercent"));
			}

			if (context.getInput("taxcode")!=null) {
				iRecord.setTaxCodeName(context.getInput("taxcode"));
			}

			if (context.getInput("taxcodeid")!=null) {
				iRecord.setTaxCodeId(context.getInput("taxcodeid"));
			}

			if (context.getInput("purchasetaxcode")!=null) {
				// Fields with no typed setter are set through config as a "Name=value" string; for
				// example a partnumber of A-100 becomes "PartNumber=A-100".
				iRecord.config("PurchaseTaxCodeName="+context.getInput("purchasetaxcode"));
			}

			if (context.getInput("purchasetaxcodeid")!=null) {
				iRecord.config("PurchaseTaxCodeId="+context.getInput("purchasetaxcodeid"));
			}

			if (context.getInput("purchasecost")!=null) {
				iRecord.setPurchaseCost(context.getInput("purchasecost"));
			}

			if (context.getInput("purchasedate")!=null) {
				iRecord.setPurchaseDate(context.getInput("purchasedate"));
			}

			if (context.getInput("purchasedescription")!=null) {
				iRecord.setPurchaseDescription(context.getInput("purchasedescription"));
			}

			if (context.getInput("expenseaccount")!=null) {
				iRecord.setExpenseAccountName(context.getInput("expenseaccount"));
			}

			if (context.getInput("expenseaccountid")!=null) {
				iRecord.setExpenseAccountId(context.getInput("expenseaccountid"));
			}

			if (context.getInput("preferredvendor")!=null) {
				iRecord.setPreferredVendorName(context.getInput("preferredvendor"));
			}

			if (context.getInput("preferredvendorid")!=null) {
				iRecord.setPreferredVendorId(context.getInput("preferredvendorid"));
			}

			if (context.getInput("COGSaccount")!=null) {
				iRecord.setCOGSAccountName(context.getInput("COGSaccount"));
			}

			if (context.getInput("COGSaccountid")!=null) {
				iRecord.setCOGSAccountId(context.getInput("COGSaccountid"));
			}

			if (context.getInput("assetaccount")!=null) {
				iRecord.setAssetAccountName(context.getInput("assetaccount"));
			}

			if (context.getInput("assetaccountid")!=null) {
				iRecord.setAssetAccountId(context.getInput("assetaccountid"));
			}

			if(context.getInput("quantityonhand")!=null) {
				iRecord.setQuantityOnHand(context.getInput("quantityonhand"));
			}

			if(context.getInput("reorderpoint")!=null) {
				iRecord.setReorderPoint(context.getInput("reorderpoint"));
			}

			if (context.getInput("inventorydate")!=null) {
				iRecord.config("InventoryDate="+context.getInput("inventorydate"));
			}

			if (context.getInput("partnumber")!=null) {
				iRecord.config("PartNumber="+context.getInput("partnumber"));
			}

			if (context.getInput("paymentmethodname")!=null) {
				iRecord.config("PaymentMethodName="+context.getInput("paymentmethodname"));
			}

			if (context.getInput("paymentmethodid")!=null) {
				iRecord.config("PaymentMethodId="+context.getInput("paymentmethodid"));
			}

			if (context.getInput("taxrate")!=null) {
				iRecord.config("TaxRate="+context.getInput("taxrate"));
			}

			if (context.getInput("taxvendorname")!=null) {
				iRecord.config("TaxVendorName="+context.getInput("taxvendorname"));
			}

			if (context.getInput("taxvendorid")!=null) {
				iRecord.config("TaxVendorId="+context.getInput("taxvendorid"));
			}

			if (context.getInput("specialitemtype")!=null) {
				iRecord.config("SpecialItemType="+context.getInput("specialitemtype"));
			}

			if (context.getInput("assetacquiredas")!=null) {
				iRecord.config("AssetAcquiredAs="+context.getInput("assetacquiredas"));
			}

			if (context.getInput("vendororpayeename")!=null) {
				iRecord.config("VendorOrPayeeName="+context.getInput("vendororpayeename"));
			}

			if (context.getInput("salesexpense")!=null) {
				iRecord.config("SalesExpense="+context.getInput("salesexpense"));
			}

			if (context.getInput("assetdescription")!=null) {
				iRecord.config("AssetDescription="+context.getInput("assetdescription"));
			}

			if (context.getInput("assetlocation")!=null) {
				iRecord.config("AssetLocation="+context.getInput("assetlocation"));
			}

			if (context.getInput("assetponumber")!=null) {
				iRecord.config("AssetPONumber="+context.getInput("assetponumber"));
			}

			if (context.getInput("assetserialnumber")!=null) {
				iRecord.config("AssetSerialNumber="+context.getInput("assetserialnumber"));
			}

			if (context.getInput("assetwarrantyexpires")!=null) {
				iRecord.config("AssetWarrantyExpires="+context.getInput("assetwarrantyexpires"));
			}

			if (context.getInput("assetnotes")!=null) {
				iRecord.config("AssetNotes="+context.getInput("assetnotes"));
			}

			if (context.getInput("assetnumber")!=null) {
				iRecord.config("AssetNumber="+context.getInput("assetnumber"));
			}

			if (context.getInput("assetcostbasis")!=null) {
				iRecord.config("AssetCostBasis="+context.getInput("assetcostbasis"));
			}

			if (context.getInput("assetdepreciation")!=null) {
				iRecord.config("AssetDepreciation="+context.getInput("assetdepreciation"));
			}

			if (context.getInput("assetbookvalue")!=null) {
				iRecord.config("AssetBookValue="+context.getInput("assetbookvalue"));
			}

			if (context.getInput("unitofmeasure")!=null) {
				iRecord.config("UnitOfMeasureName="+context.getInput("unitofmeasure"));
			}

			if (context.getInput("unitofmeasureid")!=null) {
				iRecord.config("UnitOfMeasureId="+context.getInput("unitofmeasureid"));
			}

			if (context.getInput("totalvalue")!=null) {
				// totalvalue is the last scalar input; only the line inputs remain after it.
				iRecord.setTotalValue(context.getInput("totalvalue"));
			}

			//get item itemlines.
			int idsInputCount = context.getInputCount("lineitemid");
			// The loop count is the larger of the id and name counts, so lines given only by name
			// or only by id are still visited; for example 2 ids and 3 names give 3 iterations.
			int nameInputCount = context.getInputCount("lineitemname");
			int inputCount = idsInputCount > nameInputCount ? idsInputCount
					: nameInputCount;

			// An explicit type input decides which line list is used. Without one, a record whose
			// item type is already 11 selects the sales-tax lines.
			String itemType = "";
			if (!CommonUtils.isNullOrEmpty(context.getInput("type"))) {
				itemType = context.getInput("type").toLowerCase();
			} else if (iRecord.getItemType() == 11) {
				itemType = "salestaxgroup";
			}
		
			// Sales tax groups keep their members in a separate sales-tax-line list, and those
			// lines carry no quantity. Apart from that, the two branches apply the same add,
			// delete and update rules.
			if (!itemType.toLowerCase().equals("salestaxgroup")) {

				// On add, the existing lines are cleared so that the record holds exactly the
				// lines given in the input.
				if (getJobType() == 0) {
					iRecord.resetItemLines();
				}// Add all ItemLines in ADD case.
				// Each iteration handles one numbered input row, and that row's item_behavior
				// decides what happens during an update.
				for (int i = 0; i < inputCount; i++) {
					String lineItemId = context.getInput("lineitemid", i);
					String lineItemName = context.getInput("lineitemname", i);
					String lineItemQuantity = context.getInput(
							"lineitemquantity", i);
					String lineItemBehavior = context.getInput(
							"item_behavior", i);

					// The target position defaults to the row number. On add the list starts empty
					// and grows by one line per row, so line i is the one just appended.
					int index = i;

					if (getJobType() == 0) // New Item
					{
						// Appends an empty line that the setters below then fill at position i.
						iRecord.addItemLine();
					} else if (getJobType() == 1) // Updating Item
					{
						if (lineItemBehavior.equals("DELETE")) {
							if (!CommonUtils.isNullOrEmpty(lineItemId)) {
								index = -1;
								for (int ii = 0; ii < iRecord.getItemLineCount(); ii++) {
									if (iRecord.getItemLineId(ii).equals(lineItemId)) {
										index = ii;
										break;
									}
								}
							}
							// An id that matches no existing line leaves index at -1, so nothing
							// is removed.
							if (index >= 0) {
								iRecord.removeItemLine(index);
							}
							continue;
						}

						// ADD appends a line and targets the new last position; for example, with
						// 4 existing lines the new line is at index 4.
						if (lineItemBehavior.equals("ADD")) {
							index = iRecord.getItemLineCount();
							iRecord.addItemLine();
						} else if (lineItemBehavior.equals("UPDATE")) {
							// UPDATE with an id resets index to -1 so that only a line whose id
							// matches can be edited. Without an id, index keeps the row number i
							// unless the search below finds a match.
							if (!CommonUtils.isNullOrEmpty(lineItemId)) {
								index = -1;
							}
							for (int ii = 0; ii < iRecord.getItemLineCount(); ii++) {
								if (iRecord.getItemLineId(ii).equals(lineItemId)) {
									index = ii;
									break;
								}
							}
							// An id that matches no line skips the row without changing anything.
							if (index < 0) {
								continue;
							}
						}
					}

					// Only non-empty values are written, so an update can rename a line and leave
					// its quantity as it was. For behaviors other than the three handled above,
					// index stays at the row number i.
					if (!CommonUtils.isNullOrEmpty(lineItemId)) {
						iRecord.setItemLineId(index, lineItemId);
					}
					if (!CommonUtils.isNullOrEmpty(lineItemName)) {
						iRecord.setItemLineName(index, lineItemName);
					}
					if (!CommonUtils.isNullOrEmpty(lineItemQuantity)) {
						iRecord.setItemLineQuantity(index, lineItemQuantity);
					}
				}
			}

			else {

				// On add, the existing sales-tax lines are cleared, just as the item lines are in
				// the other branch.
				if (getJobType() == 0) {
					iRecord.resetSalesTaxLines();

				}// Add all ItemLines in ADD case.
				// Iterates the same numbered inputs as the item-line loop. Quantity is not read
				// here, because sales-tax lines carry only an id and a name.
				for (int i = 0; i < inputCount; i++) {
					String lineItemId = context.getInput("lineitemid", i);
					String lineItemName = context.getInput("lineitemname", i);
					String lineItemBehavior = context.getInput(
							"item_behavior", i);

					// On add, position i is the sales-tax line appended in this iteration.
					int index = i;

					if (getJobType() == 0) // New Item
					{
						iRecord.addSalesTaxLine();
					} else if (getJobType() == 1) // Updating Item
					{
						// DELETE uses the same lookup as the item-line case: by id when one is
						// given, otherwise by row position. A missing match removes nothing.
						if (lineItemBehavior.equals("DELETE")) {
							if (!CommonUtils.isNullOrEmpty(lineItemId)) {
								index = -1;
								for (int ii = 0; ii < iRecord.getSalesTaxLineCount(); ii++) {
									if (iRecord.getSalesTaxLineId(ii).equals(lineItemId)) {
										index = ii;
										break;
									}
								}
							}
							if (index >= 0) {
								iRecord.removeSalesTaxLine(index);
							}
							continue;
						}

						// ADD appends a sales-tax line and targets the new last index.
						if (lineItemBehavior.equals("ADD")) {
							index = iRecord.getSalesTaxLineCount();
							iRecord.addSalesTaxLine();
						} else if (lineItemBehavior.equals("UPDATE")) {
							// UPDATE with an id searches only by id; without one, the row position
							// is kept unless the search finds a match.
							if (!CommonUtils.isNullOrEmpty(lineItemId)) {
								index = -1;
							}
							for (int ii = 0; ii < iRecord.getSalesTaxLineCount(); ii++) {
								if (iRecord.getSalesTaxLineId(ii).equals(lineItemId)) {
									index = ii;
									break;
								}
							}
							// An id with no matching sales-tax line skips this row.
							if (index < 0) {
								continue;
							}
						}
					}
					// Only non-empty id and name values overwrite the line's current values.
					if (!CommonUtils.isNullOrEmpty(lineItemId)) {
						iRecord.setSalesTaxLineId(index, lineItemId);
					}
					if (!CommonUtils.isNullOrEmpty(lineItemName)) {
						iRecord.setSalesTaxLineName(index, lineItemName);
					}
				}

			}
		} catch (Exception ex) {
			throw new QbException(ex);
		}

	}
	
	/**
	 * Pairs each customfield_name input with the customfield_value at the same index and sets it
	 * on the record. Rows with an empty name are skipped, and a missing value is sent as an empty
	 * string.
	 */
	protected void updateCustomFields(RSBContext context, ItemRecord itemRecord)
			throws RSBException {
		// Update custom field.
		int count1 = context.getInputCount("customfield_name");

		// Becomes true once at least one custom field has been set, and controls the final step
		// after the loop.
		boolean reset = false;

		if (count1 > 0) {
			// Runs only when custom field names were supplied. It sets the record's id to its own
			// current value before the fields are applied.
			itemRecord.setItemId(itemRecord.getItemId());
		}

		// Prepare name value pairs
		for (int i = 0; i < count1; i++) {
			// The name decides whether the row counts; the value at the same index is read only
			// for rows with a name.
			String name = context.getInput("customfield_name", i);
			if (!CommonUtils.isNullOrEmpty(name)) {
				// Update custom fields
				String value = context.getInput("customfield_value", i);
				itemRecord.setCustomField(name, value != null ? value : "");
				reset = true;
			}
		}

		if (reset) {
			// Runs only when at least one named custom field was set, and again sets the item id
			// to its current value.
			itemRecord.setItemId(itemRecord.getItemId());
		}
	}

	/**
	 * Delegates with an empty paging token, so rows@next is output as an empty string.
	 */
	protected void pushItem(RSBContext context, ItemRecord iRecord) throws RSBException {
		pushItem(context, iRecord, "");
	}
	
	/**
	 * Logs the response, writes the outputs, and fires one or more row events. The paging token is
	 * copied into rows@next on every row pushed.
	 */
	protected void pushItem(RSBContext context, ItemRecord iRecord, String paging) throws RSBException {
		try {
			// The response is logged before any output is written, so the log entry is made even
			// if writing the outputs later fails.
			logResponse(context, iRecord);
			String outputItem = context.getInput("outputitem");
			
			// In "lineitem" mode each line becomes its own row carrying the full item fields, so
			// an item with no lines produces no rows at all.
			if(!CommonUtils.isNullOrEmpty(outputItem) && outputItem.equals("lineitem")) {			
				pushItemLines(context, iRecord, true, paging);
			} else {			
				// Otherwise the item fields are set first and then every line is set as a numbered
				// output, before a single push emits them together as one row.
				pushEntity(context, iRecord);
				pushItemLines(context, iRecord, false, paging);
				
				context.setOutput("rows@next", paging);
				//Fire event.
				context.pushItem();
			}
		} catch (Exception ex) {
			throw new QbException (ex);
		}
	}
	
	/**
	 * Copies the record's fields to the context outputs. It is used both for whole-item rows and,
	 * repeatedly, for each row in per-line mode.
	 */
	private void pushEntity(RSBContext context, ItemRecord iRecord) throws RSBException {
		context.setOutput("id", iRecord.getItemId());
		context.setOutput("parentname", iRecord.getParentName());
		context.setOutput("parentid", iRecord.getParentId());
		context.setOutput("name", iRecord.getName());
		context.setOutput("fullname", iRecord.config("FullName"));
		context.setOutput("description", iRecord.getDescription());

		// Maps the numeric item type back to its display name. A code outside 0 to 12 leaves the
		// type output unset.
		switch (iRecord.getItemType()) {
		case 0:
			context.setOutput("type", "Unknown");
			break;
		case 1:
			context.setOutput("type", "Service");
			break;
		case 2:
			context.setOutput("type", "Inventory");
			break;
		case 3:
			context.setOutput("type", "NonInventory");
			break;
		case 4:
			context.setOutput("type", "Payment");
			break;
		case 5:
			context.setOutput("type", "Discount");
			break;
		case 6:
			context.setOutput("type", "SalesTax");
			break;
		case 7:
			context.setOutput("type", "SubTotal");
			break;
		case 8:
			context.setOutput("type", "OtherCharge");
			break;
		case 9:
			context.setOutput("type", "InventoryAssembly");
			break;
		case 10:
			context.setOutput("type", "Group");
			break;	
		case 11:
			context.setOutput("type", "SalesTaxGroup");
			break;	
		case 12:
			context.setOutput("type", "FixedAsset");
			break;	
		}

		// Appending an empty string turns the price into a string, whatever type getPrice returns.
		context.setOutput("price", iRecord.getPrice()+"");

		// Optional date and time fields are output only when non-empty, so rows without them
		// simply omit those outputs.
		if(!CommonUtils.isNullOrEmpty(iRecord.getDateSold())) {
			context.setOutput("datesold", iRecord.getDateSold());
		}

		context.setOutput("account", iRecord.getAccountName());
		context.setOutput("accountid", iRecord.getAccountId());
		context.setOutput("taxcode", iRecord.getTaxCodeName());
		context.setOutput("taxcodeid", iRecord.getTaxCodeId());
		context.setOutput("purchasetaxcode", iRecord.config("PurchaseTaxCodeName"));
		context.setOutput("purchasetaxcodeid", iRecord.config("PurchaseTaxCodeId"));

		// Maps the stored "0" and "1" to "false" and "true". Any other stored text, such as "true"
		// written by getData, is output unchanged.
		if(iRecord.config("IsActive").equals("0")) {
			context.setOutput("isactive", "false");
		}
		else if(iRecord.config("IsActive").equals("1")) {
			context.setOutput("isactive", "true");
		}
		else {
			context.setOutput("isactive", iRecord.config("IsActive")+"");
		}


		// TaxIncluded is passed through as stored, so it appears as 0 or 1 rather than as false or
		// true.
		context.setOutput("istaxincluded", iRecord.config("TaxIncluded")+"");
		// The average cost comes from a config key named InventoryAverageCost, which is output
		// under averagecost.
		context.setOutput("averagecost", iRecord.config("InventoryAverageCost")+"");
		context.setOutput("purchasecost", iRecord.getPurchaseCost());
		context.setOutput("purchasedate", iRecord.getPurchaseDate());
		context.setOutput("purchasedescription", iRecord.getPurchaseDescription());
		context.setOutput("assetaccount", iRecord.getAssetAccountName());
		context.setOutput("assetaccountid", iRecord.getAssetAccountId());
		context.setOutput("COGSaccount", iRecord.getCOGSAccountName());
		context.setOutput("COGSaccountid", iRecord.getCOGSAccountId());
		context.setOutput("expenseaccount", iRecord.getExpenseAccountName());
		context.setOutput("expenseaccountid", iRecord.getExpenseAccountId());
		context.setOutput("preferredvendor", iRecord.getPreferredVendorName());
		context.setOutput("preferredvendorid", iRecord.getPreferredVendorId());
		context.setOutput("quantityonhand", iRecord.getQuantityOnHand());
		context.setOutput("reorderpoint", iRecord.getReorderPoint());
		context.setOutput("pricepercent", iRecord.getPricePercent());
		context.setOutput("quantityonorder", iRecord.config("InventoryQuantityOnOrder"));
		context.setOutput("quantityonsalesorder", iRecord.config("InventoryQuantityOnSalesOrder"));

		if(!CommonUtils.isNullOrEmpty(iRecord.config("InventoryDate"))) {
			context.setOutput("inventorydate", iRecord.config("InventoryDate"));
		}

		context.setOutput("partnumber", iRecord.config("PartNumber"));
		context.setOutput("paymentmethodname", iRecord.config("PaymentMethodName"));
		context.setOutput("paymentmethodid", iRecord.config("PaymentMethodId"));
		context.setOutput("taxrate", iRecord.config("TaxRate"));
		context.setOutput("taxvendorname", iRecord.config("TaxVendorName"));
		context.setOutput("taxvendorid", iRecord.config("TaxVendorId"));
		context.setOutput("specialitemtype", iRecord.config("SpecialItemType"));
		context.setOutput("assetacquiredas", iRecord.config("AssetAcquiredAs"));
		context.setOutput("vendororpayeename", iRecord.config("VendorOrPayeeName"));
		context.setOutput("salesexpense", iRecord.config("SalesExpense"));
		context.setOutput("assetdescription", iRecord.config("AssetDescription"));
		context.setOutput("assetlocation", iRecord.config("AssetLocation"));
		context.setOutput("assetponumber", iRecord.config("AssetPONumber"));
		context.setOutput("assetserialnumber", iRecord.config("AssetSerialNumber"));
		context.setOutput("assetwarrantyexpires", iRecord.config("AssetWarrantyExpires"));
		context.setOutput("assetnotes", iRecord.config("AssetNotes"));
		context.setOutput("assetnumber", iRecord.config("AssetNumber"));
		context.setOutput("assetcostbasis", iRecord.config("AssetCostBasis"));
		context.setOutput("assetdepreciation", iRecord.config("AssetDepreciation"));
		context.setOutput("assetbookvalue", iRecord.config("AssetBookValue"));
		context.setOutput("unitofmeasure", iRecord.config("UnitOfMeasureName"));
		context.setOutput("unitofmeasureid", iRecord.config("UnitOfMeasureId"));
		// editsequence is output so that callers can send it back with a later update.
		context.setOutput("editsequence", iRecord.config("EditSequence"));
		context.setOutput("sublevel", iRecord.config("Sublevel"));

		if(!CommonUtils.isNullOrEmpty(iRecord.config("TimeCreated"))) {
			context.setOutput("timecreated", iRecord.config("TimeCreated"));
		}

		if(!CommonUtils.isNullOrEmpty(iRecord.config("TimeModified"))) {
			context.setOutput("timemodified", iRecord.config("TimeModified"));
		}

		// For type 11 the count covers the sales-tax lines, and for any other type it covers the
		// item lines, matching the list that pushItemLines walks.
		int itemCount = iRecord.getItemType() == 11 ? iRecord.getSalesTaxLineCount() : iRecord.getItemLineCount();
		context.setOutput("itemcount", itemCount+"");

		// Custom field outputs are parsed from the raw response XML rather than from typed
		// getters.
		parseCustomField(context, iRecord.getResponseXml());
	}
	
	/**
	 * Writes each line to the numbered outputs. When oneLinePerPush is true, it also resets the
	 * item fields and pushes one row per line; otherwise it leaves the outputs in place for the
	 * caller's single push.
	 */
	private void pushItemLines(RSBContext context, ItemRecord iRecord, 
			boolean oneLinePerPush, String paging) throws RSBException {
		// Push Item lines. 
		if(iRecord.getItemType() == 11) {
			// Sales tax group lines have no quantity, so only lineitemid# and lineitemname# are
			// set for them.
			for(int i=0;i<iRecord.getSalesTaxLineCount(); i++) {
				context.setOutput("lineitemid#", iRecord.getSalesTaxLineId(i));
				context.setOutput("lineitemname#", iRecord.getSalesTaxLineName(i));

				// Re-setting the entity outputs before each push makes every per-line row carry
				// the complete item fields alongside its one line.
				if(oneLinePerPush) {
					pushEntity(context, iRecord);
					context.setOutput("rows@next", paging);
					context.pushItem();
				}
			}
		} else {
			// Lines of every other item type also output their quantity through lineitemquantity#.
			for(int i=0;i<iRecord.getItemLineCount(); i++) {
				context.setOutput("lineitemid#", iRecord.getItemLineId(i));
				context.setOutput("lineitemname#", iRecord.getItemLineName(i));
				context.setOutput("lineitemquantity#", iRecord.getItemLineQuantity(i));

				if(oneLinePerPush) {
					pushEntity(context, iRecord);
					context.setOutput("rows@next", paging);
					context.pushItem();
				}
			}
		}	
	}
	
	/**
	 * Appends the request XML to the file named by the logfile input; when that input is empty,
	 * nothing is logged.
	 */
	protected void logRequest(RSBContext context, ItemRecord iRecord) 
			throws RSBException {
		// Log Request.
		String logFile = context.getInput("logfile");

		if (!CommonUtils.isNullOrEmpty(logFile)) {
			String verbosity = context.getInput("verbosity");

			// Defaults verbosity to "2" when it is not given; the value is only written into the
			// entry.
			if (CommonUtils.isNullOrEmpty(verbosity)) {
				verbosity = "2";
			}

			// Each entry is stamped with the current time, including milliseconds and the time
			// zone offset.
			String timeStampStr = CommonUtils.formatDate(CommonUtils.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			// Each entry starts on a new CRLF line, followed by the timestamp, a tab, the
			// verbosity, another tab, and then the body.
			String logMsg = "\r\n" + timeStampStr + "\t" + verbosity
					+ "\t";

			// Job type 1 logs the update request XML and job type 0 logs the add request XML. Any
			// other job type logs only the class name followed by "request sent".
			if (getJobType() == 1) {
				logMsg += ("Update request:\r\n" + iRecord.getRequestXml()
						+ "\r\n");
			} else if (getJobType() == 0) {
				logMsg += ("Add request:\r\n" + iRecord.getRequestXml() + "\r\n");
			} else {
				logMsg += (CommonUtils.getClassName(this) + " request sent\r\n");
			}

			// The entry is appended, so earlier entries in the same file are kept.
			CommonUtils.appendToFile(context, logMsg, logFile);
		}
	}

	/**
	 * Appends the response XML to the file named by the logfile input, using the same entry layout
	 * and verbosity default as logRequest.
	 */
	protected void logResponse(RSBContext context, ItemRecord iRecord)
			throws RSBException {
		// Log Response.
		String logFile = context.getInput("logfile");

		if (!CommonUtils.isNullOrEmpty(logFile)) {
			String verbosity = context.getInput("verbosity");

			if (CommonUtils.isNullOrEmpty(verbosity)) {
				verbosity = "2";
			}

			String timeStampStr = CommonUtils.formatDate(CommonUtils.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			// Response entries are marked with "[Response]" so they can be told apart from request
			// entries in the same file.
			String logMsg = "\r\n" + timeStampStr + "\t" + verbosity + "\t"
					+ "[Response]\r\n" + iRecord.getResponseXml() + "\r\n";

			CommonUtils.appendToFile(context, logMsg, logFile);
		}
	}
}
