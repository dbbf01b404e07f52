/*
 * Turns named request inputs into a QuickBooks purchase order and turns the returned order back
 * into output rows. getInPurchaseOrderInfo and outputSchema list the accepted inputs and produced
 * outputs. getOtherData copies header inputs onto a PurchaseOrder, getShipAddress fills in the
 * ship-to address, getItemData adds, updates or deletes line items, and updateCustomFields writes
 * custom fields. pushPurchaseOrder then reads the order back into the context as rows.
 * getJobType() decides much of the behavior: 1 is treated as an update (driven by item_behavior
 * and line ids) and 0 as an add. Optional logging and record-to-file settings come from the
 * logfile, verbosity and recordtofile inputs.
 */
package belvomex.qbops;

import TalraVik.QuickBooksEntity;
import quickbookscore.LineGroup;
import quickbookscore.AddressBuilder;
import TalraVik.PurchaseOrder;
import TalraVik.QbSearchRequest;
import TalraVik.QbException;
import TalraVik.CommonUtils;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/*
###############################################################################
#
# PurchaseOrderBase class - Table definition for Quickbooks PurchaseOrder
#
###############################################################################
*/

public class PurchaseOrderBase extends QBBase
{
   /**
    * Built once when the class loads, by joining fixed tags with the address, item custom field,
    * transaction and custom field parts that come from the superclass. Names ending in '#' are
    * repeated once per line item. pushItemLines writes these same names with context.setOutput, so
    * a renamed entry here must be renamed there as well.
    */
   public static String outputSchema =
      "<output name=referencenumber            desc='Purchase Order number.'/>" +
      "<output name=id                       desc='Transaction ID.'/>" +
      "<output name=date                     desc='Transaction date.'/>" +
      "<output name=duedate                  desc='Date when payment is due.'/>" +
      "<output name=shipmethod                  desc='Shipping method.'/>" +
      "<output name=shipmethodid                desc='Shipping method.'/>" +
      "<output name=shiptoentityname         desc='Reference to entity to whom shipment is to be made.'/>" +
      "<output name=shiptoentityid           desc='Reference to entity to whom shipment is to be made.'/>" +
      "<output name=includelinkedtxns        desc='If you set IncludeLinkedTxns to true, then the returned object will include a list of all the transactions linked to the queried object.' />" +
      "<output name=expecteddate             desc='Date when the shipment is expected.'/>" +
      "<output name=memo                     desc='Memo regarding this transaction.'/>" +
      "<output name=fob                      desc='Freight on board.'/>" +
      "<output name=istobeemailed            desc='Indicates whether the transaction is to be emailed.'/>" +
      "<output name=istaxincluded            desc='Indicates whether the dollar amounts in the line items include tax or not.'/>" +
      "<output name=salestaxcodename         desc='The type of sales tax that will be charged for this Purchase Order.'/>" +
      "<output name=salestaxcodeid           desc='The type of sales tax that will be charged for this Purchase Order.'/>" +
      "<output name=currencyname             desc='Name of the currency code used for this vendor. Requires QBXML Version 8.0 or higher.'/>" +
      "<output name=currencyid               desc='Id of the currency code used for this vendor. Requires QBXML Version 8.0 or higher.'/>" +
      "<output name=exchangerate             desc='Indicates the exchange rate for the transaction.'/>" +
      "<output name=other1                   desc='Pre-defined QuickBooks Custom Field.'/>" +
      "<output name=other2                   desc='Pre-defined QuickBooks Custom Field.'/>" +
      "<output name=terms                    desc='Payment terms.'/>" +
      "<output name=termsid                  desc='Payment terms.'/>" +
      "<output name=totalamount              desc='Total amount for this Purchase Order.'/>" +
      "<output name=message                  desc='Message to the vendor.'/>" +
      "<output name=class                    desc='A reference to the class of transaction.'/>" +
      "<output name=classid                  desc='A reference to the class of transaction.'/>" +
      "<output name=istobeprinted            desc='Indicates whether or not the transaction is to be printed.'/>" +
      "<output name=isfullyreceived          desc='Indicates whether all of the items in the purchase order have been received.'/>" +
      "<output name=ismanuallyclosed         desc='Whether the purchase order is manually closed.' />" +
      "<output name=vendorname               desc='Vendor name this Purchase Order is issued to.'/>" +
      "<output name=vendorid                 desc='Id of the vendor this Purchase Order is issued to.'/>" +
      "<output name=vendormessage            desc='Message to appear to vendor.'/>" +
      getOutputAddrInfo("vendor", "PurchaseOrder", "vendor ") +
      getOutputAddrInfo("shipping", "PurchaseOrder", "shipping ") +

      "<output name=itemcount               desc='The count of line items.'/>" +
      "<output name=itemid#                 desc='Item ID.'/>" +
      "<output name=itemname#               desc='Item name.'/>" +
      "<output name=itemlineid#             desc='The line id of the item. This lineId can be used to update this item.'/>" +
      "<output name=itemgroup#              desc='Item group name.'/>" +
      "<output name=itemgroupid#            desc='Item group id.'/>" +
      "<output name=itemdescription#        desc='Item description.'/>" +
      "<output name=itemquantity#           desc='Item quantity.'/>" +
      "<output name=itemunitofmeasure#      desc='Unit of measure describing the Quantity.'/>" +
      "<output name=itemclass#              desc='Reference to the class of the item.'/>" +
      "<output name=itemclassid#            desc='Reference to the class of the item.'/>" +
      "<output name=itemoverrideaccount#    desc='An account which will override the default account for the line item.'/>" +
      "<output name=itemoverrideaccountid#  desc='An account which will override the default account for the line item.'/>" +
      "<output name=itempartnumber#         desc='The part number used by the manufacturer of the item.'/>" +
      "<output name=itemreceivedquantity#   desc='The quantity that has been received against this purchase order.'/>" +
      "<output name=itemrate#               desc='Item rate.'/>" +
      "<output name=itemamount#             desc='Total amount for this item.'/>" +
      "<output name=itemservicedate#        desc='Item date of service.'/>" +
      "<output name=itemother1#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
      "<output name=itemother2#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
      "<output name=itemmanuallyclosed#     desc='Manually Closed.'/>" +
   	  "<output name=itemcustomer#           desc='The name of the customer who ordered the item.'/>" +
 	  "<output name=itemcustomerid#         desc='The id of the customer who ordered the item.'/>" +
  	  itemCustomFieldOutputSpec +

      "<output name=txnnumber               desc='The transaction number.'/>" +
      "<output name=template                desc='Template used by this transaction.'/>" +
      "<output name=templateid              desc='Template used by this transaction.'/>" +
      "<output name=editsequence            desc='An identifier for this copy of the object, used for versioning.'/>" +
      "<output name=timecreated             desc='The time the Purchase Order was created.'/>" +
      "<output name=timemodified            desc='The time the Purchase Order was modified.'/>" +
      transactionOutputSpec +
      customFieldOutputSpec;


   /**
    * Instance method rather than a static field because the schema depends on getJobType(). The
    * ismanuallyclosed, itemmanuallyclosed#, itemlineid# and item_behavior# inputs are listed only
    * when the job type is 1, so an add request never offers them. terms is the only input here
    * with a declared default ('Net 30').
    */
   protected String getInPurchaseOrderInfo()
   {
      // Each job-type test is wrapped in parentheses. String + binds tighter than == and ?:, so
      // without them the conditional would swallow the whole string built so far.
      return "<input name=date                 desc='Transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
      "<input name=duedate                   desc='Date when payment is due (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
      "<input name=expecteddate              desc='Date when the shipment is expected (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
      "<input name=shipmethod                desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>" +
      "<input name=shipmethodid              desc='Shipping method. This must exist in QuickBooks (in Ship Via List).'/>" +
      "<input name=shiptoentityname          desc='Reference to entity to whom shipment is to be made.'/>" +
      "<input name=shiptoentityid            desc='Reference to entity to whom shipment is to be made.'/>" +
      "<input name=includelinkedtxns         desc='If you set IncludeLinkedTxns to true, then the returned object will include a list of all the transactions linked to the queried object.' />" +
      "<input name=istobeprinted             desc='Boolean indicating whether or not the transaction is to be printed.' />" +
      (getJobType() == 1 ?
      "<input name=ismanuallyclosed            desc='Whether the purchase order is manually closed.' />" :
      "") +
      "<input name=vendorname                desc='Vendor name this Purchase Order is to be issued to. Vendor must exist in QuickBooks (in Vendor list). Either vendorname or vendorid must be specified.'/>" +
      "<input name=vendorid                  desc='Vendor id this Purchase Order is to be issued to. Vendor must exist in QuickBooks (in Vendor list). Either vendorname or vendorid must be specified.'/>" +
      "<input name=vendormessage             desc='Message to appear to vendor.'/>" +
      getInputAddrInfo("vendor", "PurchaseOrder", "vendor ") +
      getInputAddrInfo("shipping", "PurchaseOrder", "shipping ") +
      "<input name=memo                      desc='Memo regarding this Purchase Order.'/>" +
      "<input name=fob                       desc='Freight on board.'/>" +
      "<input name=istobeemailed             desc='Indicates whether the transaction is to be emailed.'/>" +
      "<input name=istaxincluded             desc='Indicates whether the dollar amounts in the line items include tax or not.'/>" +
      "<input name=salestaxcodename          desc='The type of sales tax that will be charged for this Purchase Order.'/>" +
      "<input name=salestaxcodeid            desc='The type of sales tax that will be charged for this Purchase Order.'/>" +
      "<input name=currencyname              desc='Name of the currency code used for this purchaseorder. Requires QBXML Version 8.0 or higher.'/>" +
      "<input name=currencyid                desc='Id of the currency code used for this purchaseorder. Requires QBXML Version 8.0 or higher.'/>" +
      "<input name=exchangerate              desc='Indicates the exchange rate for the transaction.'/>" +
      "<input name=other1                    desc='Pre-defined QuickBooks Custom Field. Requires QBXML Version 6.0 or higher.'/>" +
      "<input name=other2                    desc='Pre-defined QuickBooks Custom Field. Requires QBXML Version 6.0 or higher.'/>" +
      "<input name=terms                     desc='Terms of payment, predefined within QuickBooks (in Terms List).' default='Net 30'/>" +
      "<input name=termsid                   desc='Terms of payment, predefined within QuickBooks (in Terms List).' />" +
      "<input name=message                   desc='Message to the vendor to appear in the Purchase Order.'/>" +
      "<input name=class                     desc='A reference to the class of transaction.'/>" +
      "<input name=classid                   desc='A reference to the class of transaction.'/>" +
      "<input name=template                  desc='Template used by this transaction.'/>" +
      "<input name=templateid                desc='Template used by this transaction.'/>" +
      "<input name=itemname#                 desc='The name of the item. The item must exist in QuickBooks (in Item list).'/>" +
      "<input name=itemid#                   desc='The id of the item. The item must exist in QuickBooks (in Item list).'/>" +
      "<input name=itemgroup#                desc='Item group name. Reference to a group of line items this item is part of.'/>" +
      "<input name=itemgroupid#              desc='Item group id. Reference to a group of line items this item is part of.'/>" +
      "<input name=itemdescription#          desc='Item description.'/>" +
      "<input name=itemrate#                 desc='Item rate. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
      "<input name=itemamount#               desc='Item amount. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
      "<input name=itemquantity#             desc='The quanity of items or item groups.'/>" +
      "<input name=itemother1#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>" +
      "<input name=itemother2#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>" +
      (getJobType() == 1 ?
      "<input name=itemmanuallyclosed#      desc='Manually Closed.' />":
      "") +
      "<input name=itemunitofmeasure#        desc='Unit of measure describing the Quantity. Requires QuickBooks 2008 or higher.'/>" +
      "<input name=itemclass#                desc='Reference to the class of the item.'/>" +
      "<input name=itemclassid#              desc='Reference to the class of the item.'/>" +
      "<input name=itemoverrideaccount#      desc='An account which will override the default account for the line item.'/>" +
      "<input name=itemoverrideaccountid#    desc='An account which will override the default account for the line item.'/>" +
      "<input name=itempartnumber#          desc='The part number used by the manufacturer of the item.'/>" +
      "<input name=itemservicedate#          desc='Item date of service (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
      (getJobType() == 1 ?
      "<input name=itemlineid#        desc='The line id of the item. This lineId used to update this item.' />" :
      "") +
      (getJobType() == 1 ?
      "<input name=item_behavior#      desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" :
      "") +
      "<input name=itemcustomer#             desc='The name of the customer who ordered the item. This customer must exist in QuickBooks.'/>" +
      "<input name=itemcustomerid#           desc='The id of the customer who ordered the item. This customer must exist in QuickBooks.'/>";
   }

   // Puts the name on top of the address lines unless it is already there,
   // then applies the shipping address inputs
   protected String inputShipAddress(RSBContext context, String name, String address)
      throws RSBException
   {
      // Any failure while parsing or rebuilding the address, including one from inputAddress, is
      // rethrown as a QbException wrapping the cause.
      try
      {
         // One builder is reused: first to shift the lines, then to reparse the result of
         // inputAddress.
         AddressBuilder addr = new AddressBuilder();
         addr.load(address);
         if (!addr.getLine1().toLowerCase().equals(name))
         {
            if (addr.getLine4().equals(""))
               addr.setLine4(addr.getLine3());
            else
               addr.setLine4(addr.getLine4() + ", " + addr.getLine3());
            addr.setLine3(addr.getLine2());
            addr.setLine2(addr.getLine1());
            addr.setLine1(name);
            // The XML is regenerated only when the lines were shifted; otherwise the original
            // address string is passed on unchanged.
            address = addr.toXml();
         }
         // The shipping inputs are applied on top of the possibly shifted address, and the result
         // is reparsed so the returned XML always comes from AddressBuilder.toXml.
         addr.load(inputAddress(context, "shipping", address));
         return addr.toXml();
      }
      catch (Exception e)
      {
         throw new QbException(e);
      }
   }


   // Get ship address info
   protected void getShipAddress(RSBContext context, PurchaseOrder purchaseOrder, String mode)
      throws RSBException
   {
      // Created outside the try so the finally block can always close its connection, even on the
      // paths that return early or never open one.
      QbSearchRequest qb = new QbSearchRequest();
      qb.config("EnforceMaxLength=False");

      // Save qbxml version.
      String qbxmlVersion = context.getInput("qbxmlversion");
      // Kept in a local so the same version can be set again before each connection is opened
      // further down.
      qb.setQBXMLVersion(qbxmlVersion);

      try
      {
         // Three cases. If neither shiptoname nor shiptoentityname is given, an add uses the
         // company's own name and address, and any other mode reapplies shipping inputs to the
         // order's current ship address. If shiptoentityname is given without shiptoname, the
         // address is cleared. If shiptoname is given, the name is looked up.
         if (context.getInput("shiptoname") == null &&
             CommonUtils.isEmpty(context.getInput("shiptoentityname")))
         {
            // Only the literal mode "add" takes the company branch. Any other mode keeps and
            // adjusts the address already on the order.
            if (mode.equals("add"))
            {
               // Reads the Company object. Its CompanyName goes through inputShipAddress so the
               // company name is placed above its address.
               QuickBooksEntity entityQuery = new QuickBooksEntity();
               entityQuery.setObjectName("Company");
               // The connection string is passed only when the conn input is non-empty; otherwise
               // the entity uses its own default.
               if (!CommonUtils.isEmpty(context.getInput("conn")))
                  entityQuery.setQBConnectionString(context.getInput("conn"));
               entityQuery.config("AuthFlags=15");
               entityQuery.config("EnforceMaxLength=False");
               entityQuery.getByName("");
               // No search connection is opened on this path. The finally block still calls
               // closeQBConnection on qb.
               purchaseOrder.setShippingAddress(inputShipAddress(context, entityQuery.getField("CompanyName"), entityQuery.getFieldXml("Address")));
            }
            else
            {
               // Rereads the address already stored on the order, so shipping inputs given in an
               // update change only the parts they name.
               purchaseOrder.setShippingAddress(inputAddress(context, "shipping", purchaseOrder.getShippingAddress()));
            }
         }
         else
         {
            // Reached when shiptoname or shiptoentityname is present. Without shiptoname, the
            // ship-to entity alone decides shipping, so the stored address is cleared.
            if (context.getInput("shiptoname") == null)
            {
               purchaseOrder.setShippingAddress("");
               // This return still passes through the finally block, which closes qb.
               return;
            }
            else if (context.getInput("shiptoname").equals(""))
            {
               // An empty shiptoname leaves the order's shipping address exactly as it was, with
               // no lookup.
               return;
            }

            // Mirrors the company branch: conn is applied only when non-empty, before the
            // connection is opened.
            if (!CommonUtils.isEmpty(context.getInput("conn")))
            {
               qb.setQBConnectionString(context.getInput("conn"));
            }

            // Continue with same QBXML version
            qb.setQBXMLVersion(qbxmlVersion);
            // Set after the version and before openQBConnection, so the request carries these
            // settings when the connection is opened.
            qb.config("AuthFlags=15");

            // Open a QB connection request
            openQBConnection(context, qb);

            // Set after opening, matching the order used again before the employee search.
            qb.config("IgnoreQBOEWarnings=True");

            // Check for "ShipToName" in Customer List first.
            qb.setNameRangeFrom(context.getInput("shiptoname"));
            // Using the same value for both ends of the range limits each search to entries with
            // exactly this name.
            qb.setNameRangeTo(context.getInput("shiptoname"));

            // Created before the search so it is ready if a match is found. It is used only in the
            // found branch.
            QuickBooksEntity customerQuery = new QuickBooksEntity();
            customerQuery.config("EnforceMaxLength=False");

            // Issue Customer query.
            qb.setQueryType(12);
            // Lists are tried in a fixed order, and the first list with a match wins. The address
            // field read at each step shows which list matched: ShipAddress, then VendorAddress,
            // then EmployeeAddress, then OtherNameAddress.
            qb.search();

            // If no customer has the specified name
            if (qb.getResultCount() == 0)
            {
               // Same setup as the customer entity. Only loadResult and the address field differ.
               QuickBooksEntity vendorQuery = new QuickBooksEntity();
               vendorQuery.config("EnforceMaxLength=False");

               // Submit a second query for Vendor List.
               qb.setQueryType(1);
               // Reuses the same request and name range; only the query type changes between
               // searches.
               qb.search();

               // If no vendor has the specified name
               if (qb.getResultCount() == 0)
               {
                  // Third query, Check EmployeeQuery.
                  QuickBooksEntity employeeQuery = new QuickBooksEntity();
                  // Set up before the employee search like the other result entities.
                  employeeQuery.config("EnforceMaxLength=False");

                  // Restore the context parameters
                  if (!CommonUtils.isEmpty(context.getInput("conn")))
                     qb.setQBConnectionString(context.getInput("conn"));

                  // Before the employee search, the connection string and version are applied
                  // again and openQBConnection is called again, followed by IgnoreQBOEWarnings,
                  // the same sequence used for the first search.
                  qb.setQBXMLVersion(qbxmlVersion);

                  // Open a QB connection request
                  openQBConnection(context, qb);

                  // Reapplied after the second openQBConnection, in the same order as before the
                  // first search.
                  qb.config("IgnoreQBOEWarnings=True");

                  // Query employee list by name
                  qb.setQueryType(2);

                  // Issue query
                  qb.search();

                  // If no employee has the specified name
                  if (qb.getResultCount() == 0)
                  {
                     // Query Other Name.
                     qb.setQueryType(101);
                     // The other-name search needs both the query type and this special query type
                     // set before search().
                     qb.setSpecialQueryType("OtherName");
                     // If this last search also finds nothing, no list contained the name and the
                     // lookup ends with the error below.
                     qb.search();

                     // Not found in all the Lists
                     if (qb.getResultCount() == 0)
                     {
                        // This exception is thrown inside the try, so the catch below wraps it
                        // once more in a new QbException.
                        throw new QbException("Ship to name must already exist in QuickBooks " +
                                              "(under either Customer list, Vendor list, Employee list " +
                                              "or Other list).");
                     }
                     else
                     {
                        // Parses the first result into an entity so its OtherNameAddress can be
                        // read as XML.
                        QuickBooksEntity otherNameQuery = new QuickBooksEntity();
                        otherNameQuery.config("EnforceMaxLength=False");
                        // Only the first result is used. If several entries share the name, the
                        // rest are ignored.
                        otherNameQuery.loadResult(qb.getResult(0));
                        // The matched address goes through inputAddress, so shipping inputs in the
                        // request still override parts of it.
                        purchaseOrder.setShippingAddress(inputAddress(context, "shipping", otherNameQuery.getFieldXml("OtherNameAddress")));
                     }
                  }
                  else
                  {
                     // Found in Employee List, output ship to address.
                     employeeQuery.loadResult(qb.getResult(0));
                     // Only the employee match goes through inputShipAddress, which places the
                     // employee's Name above the address. Customer, vendor and other-name
                     // addresses go straight to inputAddress.
                     purchaseOrder.setShippingAddress(inputShipAddress(context, employeeQuery.getField("Name"), employeeQuery.getFieldXml("EmployeeAddress")));
                  }
               }
               else
               {
                  // Found in vendor list, output Ship Address.
                  vendorQuery.loadResult(qb.getResult(0));
                  // Uses the vendor's own address as the ship-to address.
                  purchaseOrder.setShippingAddress(inputAddress(context, "shipping", vendorQuery.getFieldXml("VendorAddress")));
               }
            }
            else
            {
               // Found in the Customer list, output Ship To Address.
               customerQuery.loadResult(qb.getResult(0));
               // For a customer the ShipAddress field is used, not the billing address.
               purchaseOrder.setShippingAddress(inputAddress(context, "shipping", customerQuery.getFieldXml("ShipAddress")));
            }
         }
      }
      catch (Exception e)
      {
         // Every failure, including the not-found error above, leaves this method as a
         // QbException.
         throw new QbException(e);
      }
      finally
      {
         // Closing happens on every exit path. Errors from closing are swallowed so they cannot
         // replace the exception already in flight.
         try
         {
            // Close the QB connection request
            closeQBConnection(context, qb);
         }
         catch (Exception e2)
         {

         }
      }
   }

   // Get some objects from input parameters ready to update Purchase Order record in QuickBooks.
   protected void getOtherData(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // The first group is tested with != null, so an input given as an empty string is still
      // written and can blank a field. The later boolean and currency inputs use isEmpty, so empty
      // values there are skipped.
      try
      {
         if (context.getInput("referencenumber") != null)
            purchaseOrder.setRefNumber(context.getInput("referencenumber"));
         if (context.getInput("vendorname") != null)
            purchaseOrder.setVendorName(context.getInput("vendorname"));
         if (context.getInput("vendorid") != null)
            purchaseOrder.setVendorId(context.getInput("vendorid"));
         if (context.getInput("vendormessage") != null)
            purchaseOrder.setVendorMessage(context.getInput("vendormessage"));
         // Dates go through normalizeDate so any of the formats listed in the input schema can be
         // given.
         if (context.getInput("date") != null)
            purchaseOrder.setTxnDate(normalizeDate(context.getInput("date")));
         if (context.getInput("duedate") != null)
            purchaseOrder.setDueDate(normalizeDate(context.getInput("duedate")));
         if (context.getInput("expecteddate") != null)
            purchaseOrder.setExpectedDate(normalizeDate(context.getInput("expecteddate")));
         if (context.getInput("shipmethod") != null)
            purchaseOrder.setShipMethodName(context.getInput("shipmethod"));
         if (context.getInput("shipmethodid") != null)
            purchaseOrder.setShipMethodId(context.getInput("shipmethodid"));
         if (context.getInput("terms") != null)
            purchaseOrder.setTermsName(context.getInput("terms"));
         if (context.getInput("termsid") != null)
            purchaseOrder.setTermsId(context.getInput("termsid"));
         if (context.getInput("memo") != null)
            purchaseOrder.setMemo(context.getInput("memo"));
         // Fields without a dedicated setter are passed through config as "Name=value" strings.
         // For example, fob=Origin becomes config("FOB=Origin").
         if (context.getInput("fob") != null)
            purchaseOrder.config("FOB=" + context.getInput("fob"));
         if (context.getInput("istobeemailed") != null)
            purchaseOrder.config("IsToBeEmailed=" + context.getInput("istobeemailed"));
         if (context.getInput("istaxincluded") != null)
            purchaseOrder.config("IsTaxIncluded=" + context.getInput("istaxincluded"));
         if (context.getInput("salestaxcodename") != null)
            purchaseOrder.config("SalesTaxCodeName=" + context.getInput("salestaxcodename"));
         if (context.getInput("salestaxcodeid") != null)
            purchaseOrder.config("SalesTaxCodeId=" + context.getInput("salestaxcodeid"));
         if (context.getInput("exchangerate") != null)
            purchaseOrder.config("ExchangeRate=" + context.getInput("exchangerate"));
         // vendormessage and message both set the vendor message. message is applied second, so it
         // wins when both are given.
         if (context.getInput("message") != null)
            purchaseOrder.setVendorMessage(context.getInput("message"));
         if (context.getInput("template") != null)
            purchaseOrder.config("TemplateName=" + context.getInput("template"));
         if (context.getInput("templateid") != null)
            purchaseOrder.config("TemplateId=" + context.getInput("templateid"));
         if (context.getInput("class") != null)
            purchaseOrder.config("ClassName=" + context.getInput("class"));
         if (context.getInput("classid") != null)
            purchaseOrder.config("ClassId=" + context.getInput("classid"));
         if (context.getInput("shiptoentityname") != null)
            purchaseOrder.setShipToEntityName(context.getInput("shiptoentityname"));
         if (context.getInput("shiptoentityid") != null)
            purchaseOrder.setShipToEntityId(context.getInput("shiptoentityid"));
         if (context.getInput("other1") != null)
            purchaseOrder.setOther1(context.getInput("other1"));
         if (context.getInput("other2") != null)
            purchaseOrder.setOther2(context.getInput("other2"));
         // istobeprinted and includelinkedtxns are converted with RSBUtils.getAsBool before being
         // set.
         if (!CommonUtils.isEmpty(context.getInput("istobeprinted")))
            purchaseOrder.setToBePrinted(RSBUtils.getAsBool(context.getInput("istobeprinted")));
         if (!CommonUtils.isEmpty(context.getInput("includelinkedtxns")))
            purchaseOrder.setIncludeLinkedTxns(RSBUtils.getAsBool(context.getInput("includelinkedtxns")));
         // Stored as a three-way value, 1 for true and 2 for false. pushTransaction reports 0 as
         // NotSet, so an order never given this input keeps 0.
         if (!CommonUtils.isEmpty(context.getInput("ismanuallyclosed")))
         {
            // 1 = true, 2 = false
            if (RSBUtils.getAsBool(context.getInput("ismanuallyclosed")))
               purchaseOrder.setManuallyClosed(1);
            else
               purchaseOrder.setManuallyClosed(2);
         }
         // Currency settings are skipped when empty, unlike most string fields above.
         if (!CommonUtils.isEmpty(context.getInput("currencyname")))
            purchaseOrder.config("CurrencyName=" + context.getInput("currencyname"));
         if (!CommonUtils.isEmpty(context.getInput("currencyid")))
            purchaseOrder.config("CurrencyId=" + context.getInput("currencyid"));
      }
      catch (Exception e)
      {
         // Any failure from a setter or config call is rethrown as a QbException wrapping the
         // cause.
         throw new QbException(e);
      }
   }


   /**
    * Applies the item# inputs to the order's lines. With job type 0, lines are rebuilt from
    * scratch, one per input row. With job type 1, each row carries an item_behavior (ADD, UPDATE
    * or DELETE), and existing lines are matched by itemlineid. Group lines are saved first,
    * offered to updateGroup, and written back afterwards. Optionally, lines not mentioned are
    * deleted. An update may not leave the order with zero lines.
    */
   protected void getItemData(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Allocated only for job type 1; Part 4, the only reader, runs only for that job type.
      String[] originalItemLineIds = null;
      // Despite its name, holds a LineGroup copy of every existing group line. Filled before the
      // row loop, passed to updateGroup, and written back in Part 3.
      Vector addressLines = new Vector();
      int itemCount = 0;
      // Job type 1 is an update, 0 is an add
      if (getJobType() == 1)
      {
         // Save all the line id of exiting order lines.
         originalItemLineIds = new String[purchaseOrder.getItemLineCount()];
         // Snapshot of the line ids as they were before any change. Part 4 compares against it,
         // since rows below add and remove lines.
         for (int i = 0; i < purchaseOrder.getItemLineCount(); i ++)
         {
            // Stored for every line, grouped or not, so Part 4 can delete either kind.
            originalItemLineIds[i] = purchaseOrder.getItemLineId(i);

            // Keep the group lines of existing items
            if (!CommonUtils.isEmpty(purchaseOrder.getItemGroupId(i)))
            {
               // Group lines are recognized by a non-empty group id. Each one's whole aggregate is
               // copied into its own LineGroup.
               LineGroup purchaseOrderLine = new LineGroup();
               purchaseOrderLine.setCount(4);
               purchaseOrderLine.setQBXMLVersion(purchaseOrder.getQBXMLVersion());
               purchaseOrderLine.setAggregate(purchaseOrder.getItemAggregate(i));
               addressLines.add(purchaseOrderLine);
            }
         }
         // In an update, the number of rows is the number of item_behavior values. Item inputs
         // beyond that count are never read.
         itemCount = context.getInputCount("item_behavior");
      }
      else if (getJobType() == 0)
      {
         // In an add there is no item_behavior to count, so the row count is taken from the item
         // attributes themselves.
         RSBItem inputItem = context.getInputItem();
         // The pattern matches every input whose name starts with "item", so item_behavior and the
         // per-item custom fields count too.
         String attrs[] = inputItem.listAttrs("item*");
         // Get a count of the max number of items in the list
         itemCount = 0;
         // Uses the longest list. For example, three itemname values and two itemquantity values
         // give 3 rows, and row 3 simply has no quantity.
         for (int i = 0; i < attrs.length; i++)
         {
            if (inputItem.getAttrCount(attrs[i]) > itemCount)
            {
               itemCount = inputItem.getAttrCount(attrs[i]);
            }
         }
         // Clears existing lines so that, in an add, line positions match input row indexes one
         // for one.
         purchaseOrder.resetItemLines();
      }

      // Part 1: update/add/delete line items
      String deleAbsentLineIds = "";
      // Each index is one input row. getInput(name, index) yields null when a row lacks that
      // input, and the tests below rely on that.
      for (int index = 0; index < itemCount; index ++)
      {
         String itemName = context.getInput("itemname", index);
         String itemId = context.getInput("itemid", index);
         String itemLineId = context.getInput("itemlineid", index);
         String itemGroup = context.getInput("itemgroup", index);
         String itemGroupId = context.getInput("itemgroupid", index);
         String itemDescription = context.getInput("itemdescription", index);
         String itemQuantity = context.getInput("itemquantity", index);
         String itemUnitOfMeasure = context.getInput("itemunitofmeasure", index);
         String itemClass = context.getInput("itemclass", index);
         String itemClassId = context.getInput("itemclassid", index);
         String itemOverrideAccount = context.getInput("itemoverrideaccount", index);
         String itemOverrideAccountId = context.getInput("itemoverrideaccountid", index);
         String itemPartNumber = context.getInput("itempartnumber", index);
         String itemRate = context.getInput("itemrate", index);
         String itemAmount = context.getInput("itemamount", index);
         String itemServiceDate = context.getInput("itemservicedate", index);
         String itemOther1 = context.getInput("itemother1", index);
         String itemOther2 = context.getInput("itemother2", index);
         String itemManuallyClosed = context.getInput("itemmanuallyclosed", index);
         String itemCustomer = context.getInput("itemcustomer", index);
         String itemCustomerId = context.getInput("itemcustomerid", index);

         // Read for every job type, but only checked and acted on when the job type is 1.
         String behavior = context.getInput("item_behavior", index);
         // Starts as the row index, which is correct for an add. An update replaces it with the
         // position found by line id, or with the end of the list for ADD.
         int orderIndex = index;
         if (getJobType() == 1)
         {
            // Every update row needs a behavior; one missing value aborts the whole update.
            if (CommonUtils.isEmpty(behavior))
            {
               throw new QbException("The item_behavior must be specified for Update items.");
            }
            // Rows naming a group or a line id are offered to updateGroup with the saved groups
            // first. When it returns true the row is complete, and the plain line logic below is
            // skipped.
            if ((!CommonUtils.isEmpty(itemGroup) ||
                 !CommonUtils.isEmpty(itemGroupId) ||
                 !CommonUtils.isEmpty(itemLineId)) &&
                 updateGroup(addressLines, 4, context, index))
            {
               // A row handled as a group adds nothing to deleAbsentLineIds here. Saved groups
               // record their own ids in Part 3.
               continue;
            }

            // Any behavior other than ADD, including an unrecognized one, must point at an
            // existing line by itemlineid.
            if (!behavior.toUpperCase().equals("ADD"))
            {
               if (CommonUtils.isEmpty(itemLineId))
               {
                  // Without a line id there would be no way to find which line to change or
                  // remove.
                  throw new QbException("The itemlineid must be specified for update or delete line items.");
               }

               // Remember the line ids given in the input
               deleAbsentLineIds = deleAbsentLineIds +  itemLineId + ",";

               // Positions come from the current lines, as earlier rows may have deleted or
               // appended lines.
               int adjIndex = 0;
               // Searches the current lines rather than the original snapshot. An earlier DELETE
               // shifts later lines down, so positions from the snapshot would be stale.
               for (adjIndex = 0; adjIndex < purchaseOrder.getItemLineCount(); adjIndex ++)
               {
                  if (itemLineId.equals(purchaseOrder.getItemLineId(adjIndex)))
                  {
                     // The line's current position becomes the target for every setter below.
                     orderIndex = adjIndex;
                     break;
                  }
               }

               // The loop only runs to the end when no current line has this id, and that stops
               // the whole update with an error.
               if (adjIndex == purchaseOrder.getItemLineCount())
               {
                  // Raised when the loop ran to the end without a match, for example when the id
                  // was deleted by an earlier row or never existed.
                  throw new QbException("The line item of lineid " + itemLineId +
                                        " can not be found.");
               }
            }
            else
            {
               // New line appended at the end
               itemLineId = "-1";
               // The count is read before appending, so it is the new line's index. With 3 lines,
               // the new one lands at index 3.
               orderIndex = purchaseOrder.getItemLineCount();
               // ADD rows get the line id "-1" below, marking the line as new.
               purchaseOrder.addItemLine();
            }

            // Removal shifts later lines down by one, which is why later rows look up positions by
            // id rather than reuse indexes.
            if (behavior.toUpperCase().equals("DELETE"))
            {
               // Delete line item
               purchaseOrder.removeItemLine(orderIndex);
               // A deleted line receives none of the field updates below.
               continue;
            }
            else
            {
               // Part 2: update line item
               if (behavior.toUpperCase().equals("UPDATE"))
               {
                  // If itemGroup, itemGroupId or itemName, itemId
                  // is null, we use original value
                  if (itemGroup == null) itemGroup = purchaseOrder.getItemGroupName(orderIndex);
                  // On UPDATE, item and group references missing from the row fall back to the
                  // line's current values. This keeps the group-or-item choice below the same as
                  // on the stored line.
                  if (itemGroupId == null) itemGroupId = purchaseOrder.getItemGroupId(orderIndex);
                  if (itemName == null) itemName = purchaseOrder.getItemName(orderIndex);
                  // Only these four inputs fall back. Other fields are left unchanged simply
                  // because their setters below are skipped when the input is empty.
                  if (itemId == null) itemId = purchaseOrder.getItemId(orderIndex);
               }

               // Set line item id for all behaviors
               purchaseOrder.setItemLineId(orderIndex, itemLineId);
            }
         }
         else if (getJobType() == 0)
         {
            // In an add, exactly one line is appended per row after the reset, so orderIndex equal
            // to the row index always names the line just added.
            purchaseOrder.addItemLine();
         }
         // A group reference takes precedence. When itemgroup or itemgroupid is present,
         // item-level fields such as name, rate and description in the same row are ignored.
         boolean isItemGroup = false;
         if (!(CommonUtils.isEmpty(itemGroup) && CommonUtils.isEmpty(itemGroupId)))
         {
            isItemGroup = true;
         }
         else if (!CommonUtils.isEmpty(itemName) || !CommonUtils.isEmpty(itemId))
         {
            // Redundant with the initial false. A row with neither a group nor an item still falls
            // into the item branch and can set other fields.
            isItemGroup = false;
         }

         // Quantity and unit of measure apply to both group and item lines, so they are set before
         // the branch.
         if (!CommonUtils.isEmpty(itemQuantity))
            purchaseOrder.setItemQuantity(orderIndex, itemQuantity);

         if (check(itemUnitOfMeasure))
         {
            purchaseOrder.setItemUnitOfMeasure(orderIndex, itemUnitOfMeasure);
         }

         // Group lines take only the group name and id. Their inner lines come from the group
         // definition.
         if (isItemGroup)
         {
            if (!CommonUtils.isEmpty(itemGroup))
               purchaseOrder.setItemGroupName(orderIndex, itemGroup);
            if (!CommonUtils.isEmpty(itemGroupId))
               purchaseOrder.setItemGroupId(orderIndex, itemGroupId);
         }
         else
         {
            if (!CommonUtils.isEmpty(itemName))
               purchaseOrder.setItemName(orderIndex, itemName);
            if (!CommonUtils.isEmpty(itemId))
               purchaseOrder.setItemId(orderIndex, itemId);
            if (check(itemDescription))
               purchaseOrder.setItemDescription(orderIndex, itemDescription);
            if (check(itemClass))
               purchaseOrder.setItemClassName(orderIndex, itemClass);
            if (check(itemClassId))
               purchaseOrder.setItemClassId(orderIndex, itemClassId);
            if (check(itemOverrideAccount))
               purchaseOrder.setItemOverrideAccountName(orderIndex, itemOverrideAccount);
            if (check(itemOverrideAccountId))
               purchaseOrder.setItemOverrideAccountId(orderIndex, itemOverrideAccountId);
            if (check(itemPartNumber))
               purchaseOrder.setItemPartNumber(orderIndex, itemPartNumber);
            // Rate and amount are tested with isEmpty; the descriptive fields use check.
            if (!CommonUtils.isEmpty(itemRate))
               purchaseOrder.setItemRate(orderIndex, itemRate);
            if (!CommonUtils.isEmpty(itemAmount))
               purchaseOrder.setItemAmount(orderIndex, itemAmount);
            // Service dates are normalized the same way as the header dates.
            if (check(itemServiceDate))
               purchaseOrder.setItemServiceDate(orderIndex, normalizeDate(itemServiceDate));
            if (check(itemOther1))
               purchaseOrder.setItemOther1(orderIndex, itemOther1);
            if (check(itemOther2))
               purchaseOrder.setItemOther2(orderIndex, itemOther2);
            // Uses the same encoding as the header flag: 1 for true and 2 for false.
            if (check(itemManuallyClosed))
            {
               if (RSBUtils.getAsBool(itemManuallyClosed))
                  purchaseOrder.setItemManuallyClosed(orderIndex, 1);
               else
                  purchaseOrder.setItemManuallyClosed(orderIndex, 2);
            }
            if (check(itemCustomer))
               purchaseOrder.setItemCustomerName(orderIndex, itemCustomer);
            if (check(itemCustomerId))
               purchaseOrder.setItemCustomerId(orderIndex, itemCustomerId);
         }

         // Without an amount, recompute it from rate and quantity
         if (getJobType() == 1 &&
             behavior.toUpperCase().equals("UPDATE") &&
             CommonUtils.isEmpty(itemAmount))
         {
            // An UPDATE without itemamount recomputes the amount from the line's rate and
            // quantity, as stored after the setters above. For example, rate 2.5 and quantity 4
            // give 10.0. If either value is negative, the stored amount is left alone.
            double newAmount = 0;
            double newRate = 0;
            double oldRate = toDouble(purchaseOrder.getItemRate(orderIndex));
            double oldQuantity = toDouble(purchaseOrder.getItemQuantity(orderIndex));
            if ( oldRate >= 0 && oldQuantity >= 0)
            {
                // Written back through toString so it is stored as text like the other amounts.
                newAmount = oldRate * oldQuantity;
                purchaseOrder.setItemAmount(orderIndex, toString(newAmount));
            }
         }
      }
      // Part 3: Put the saved group lines back into the order, appending
      // those without a line id.
      if (getJobType() == 1)
      {
         // Part 3 writes the saved groups, as possibly changed by updateGroup, back onto the
         // order. count is reread on each pass because an append in the previous pass grows the
         // list.
         for (int i = 0; i < addressLines.size(); i ++)
         {
            int count = purchaseOrder.getItemLineCount();
            LineGroup purchaseOrderLine = (LineGroup)addressLines.get(i);
            // A group whose id is "-1" is new and is appended. Any other group overwrites the line
            // with the same id, and its id is recorded as kept so Part 4 does not delete it.
            String purchaseOrderLineId = purchaseOrderLine.getTxnLineId();
            if (!purchaseOrderLineId.equals("-1"))
            {
               deleAbsentLineIds = deleAbsentLineIds +  purchaseOrderLineId + ",";

               int index = 0;
               // If no current line has this id, for example because a DELETE row removed it,
               // nothing is written for that group.
               for (index = 0; index < count; index ++)
               {
                  if (purchaseOrderLineId.equals(purchaseOrder.getItemLineId(index)))
                  {
                     purchaseOrder.setItemAggregate(index, purchaseOrderLine.getAggregate());
                     break;
                  }
               }
            }
            else
            {
               // count was read before this append, so it is the index of the new line.
               purchaseOrder.addItemLine();
               purchaseOrder.setItemAggregate(count, purchaseOrderLine.getAggregate());
            }
         }
         // Part 4: Delete exiting line items which are not included
         // in the new PurchaseOrder object
         if (getJobType() == 1 &&
             !CommonUtils.isEmpty(context.getInput("deleteabsentlines")) &&
             context.getInput("deleteabsentlines").toLowerCase().contains("purchaseorderlineitems"))
         {
             // Part 4 runs only when deleteabsentlines contains "purchaseorderlineitems", in any
             // letter case. Every original line whose id is not in the kept list is then removed.
             for (int i = 0; i < originalItemLineIds.length; i ++)
             {
                String lineId  = originalItemLineIds[i];
                if (("," + deleAbsentLineIds).indexOf("," + lineId + ",") == -1)
                {
                   // Looked up by id again, since earlier removals in this loop shift positions.
                   for (int j = 0; j < purchaseOrder.getItemLineCount(); j ++)
                   {
                      if (lineId.equals(purchaseOrder.getItemLineId(j)))
                      {
                         purchaseOrder.removeItemLine(j);
                         break;
                     }
                   }
                }
            }
         }
         // Checked after all changes, including ADD rows. This error is thrown only when the
         // update would leave zero lines.
         if (purchaseOrder.getItemLineCount() == 0)
         {
            throw new QbException("You may not delete the last Line Item in a Transaction. " +
                                  "If you need to delete the transaction, perform a delete " +
                                  "using the Transaction Id.");
         }
      }
   }

   /**
    * Reads customfield_name and customfield_value as parallel lists by index. Rows with an empty
    * name are skipped, and a missing value is written as an empty string. The order is reloaded by
    * its id before any field is set and again after, but only when at least one field was set.
    */
   protected void updateCustomFields(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      int nbFields = context.getInputCount("customfield_name");
      boolean foundOne = false;

      if (nbFields > 0)
      {
         // Runs only when custom field names were supplied, so an update without them makes no
         // extra request.
         purchaseOrder.get(purchaseOrder.getId());
      }

      for (int i = 0; i < nbFields; i++)
      {
         String name = context.getInput("customfield_name", i);

         if (!CommonUtils.isEmpty(name))
         {
            String value = context.getInput("customfield_value", i);

            purchaseOrder.setCustomField(name, (value != null) ? value : "");

            foundOne = true;
         }
      }

      if (foundOne)
      {
         // Skipped when every supplied name was empty.
         purchaseOrder.get(purchaseOrder.getId());
      }
   }


   // Push the PurchaseOrder info up.
   protected void pushPurchaseOrder(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Uses an empty string as the rows@next value.
      pushPurchaseOrder(context, purchaseOrder, "");
   }

   /**
    * Writes the order to the context in one of three layouts, chosen by outputitem. "lineitem"
    * produces one row per line (and per group sub-line). "linkedtxn" produces one row per linked
    * transaction. Anything else produces one row holding the header plus all lines and linked
    * transactions as '#' values. The response is logged first.
    */
   protected void pushPurchaseOrder(RSBContext context, PurchaseOrder purchaseOrder, String next)
      throws RSBException
   {
      try
      {
         // Log the response
         logResponse(context, purchaseOrder);

         String outputItem = context.getInput("outputitem");

         // Only the exact lowercase values are recognized; any other value falls through to the
         // single-row layout.
         if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("lineitem"))
         {
            pushItemLines(context, purchaseOrder, true, next);
         }
         else if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("linkedtxn"))
         {
            pushTxnLines(context, purchaseOrder, true, next);
         }
         else
         {
            // In the single-row layout, the header is written once and the line and
            // linked-transaction values are added as '#' outputs, all before the one pushItem.
            pushTransaction(context, purchaseOrder);

            pushItemLines(context, purchaseOrder, false, next);

            pushTxnLines(context, purchaseOrder, false, next);

            // Carries the caller's next value on the row.
            context.setOutput("rows@next", next);

            context.pushItem();
         }
      }
      catch (Exception e)
      {
         // Any failure while writing outputs is rethrown as a QbException wrapping the cause.
         throw new QbException(e);
      }
   }

   /**
    * Copies the header fields into the current output row. The row-per-line and
    * row-per-transaction layouts call it again before each pushItem, so every row repeats the
    * header. Dates and creation and modification times are written only when non-empty.
    */
   private void pushTransaction(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      context.setOutput("id", purchaseOrder.getId());
      context.setOutput("referencenumber", purchaseOrder.getRefNumber());
      context.setOutput("vendorname", purchaseOrder.getVendorName());
      context.setOutput("vendorid", purchaseOrder.getVendorId());
      context.setOutput("vendormessage", purchaseOrder.getVendorMessage());
      if (!CommonUtils.isEmpty(purchaseOrder.getTxnDate()))
         context.setOutput("date", purchaseOrder.getTxnDate());
      if (!CommonUtils.isEmpty(purchaseOrder.getDueDate()))
         context.setOutput("duedate", purchaseOrder.getDueDate());
      if (!CommonUtils.isEmpty(purchaseOrder.getExpectedDate()))
         context.setOutput("expecteddate", purchaseOrder.getExpectedDate());
      context.setOutput("shipmethod", purchaseOrder.getShipMethodName());
      context.setOutput("shipmethodid", purchaseOrder.getShipMethodId());
      context.setOutput("shiptoentityname", purchaseOrder.getShipToEntityName());
      context.setOutput("shiptoentityid", purchaseOrder.getShipToEntityId());
      context.setOutput("terms", purchaseOrder.getTermsName());
      context.setOutput("termsid", purchaseOrder.getTermsId());
      context.setOutput("memo", purchaseOrder.getMemo());
      context.setOutput("shipmethod", purchaseOrder.getShipMethodName());
      context.setOutput("shipmethodid", purchaseOrder.getShipMethodId());
      context.setOutput("message", purchaseOrder.getVendorMessage());
      // Fields without dedicated getters are read back through config with their name alone, the
      // counterpart of the "Name=value" form used in getOtherData.
      context.setOutput("class", purchaseOrder.config("ClassName"));
      context.setOutput("classid", purchaseOrder.config("ClassId"));
      context.setOutput("itemcount", "" + purchaseOrder.getItemLineCount());
      context.setOutput("totalamount", purchaseOrder.getTotalAmount());
      context.setOutput("template", purchaseOrder.config("TemplateName"));
      context.setOutput("templateid", purchaseOrder.config("TemplateId"));
      context.setOutput("istobeprinted", "" + purchaseOrder.isToBePrinted());
      context.setOutput("includelinkedtxns", "" + purchaseOrder.getIncludeLinkedTxns());
      context.setOutput("isfullyreceived", "" + purchaseOrder.isFullyReceived());
      context.setOutput("fob", purchaseOrder.config("FOB"));
      context.setOutput("istobeemailed", purchaseOrder.config("IsToBeEmailed"));
      context.setOutput("istaxincluded", purchaseOrder.config("IsTaxIncluded"));
      context.setOutput("salestaxcodename", purchaseOrder.config("SalesTaxCodeName"));
      context.setOutput("salestaxcodeid", purchaseOrder.config("SalesTaxCodeId"));
      context.setOutput("currencyname", purchaseOrder.config("CurrencyName"));
      context.setOutput("currencyid", purchaseOrder.config("CurrencyId"));
      context.setOutput("exchangerate", purchaseOrder.config("ExchangeRate"));
      context.setOutput("other1", purchaseOrder.getOther1());
      context.setOutput("other2", purchaseOrder.getOther2());
      int ismanuallyclosed = purchaseOrder.getManuallyClosed();
      
	   // Translates the three-way flag for output. 0 becomes NotSet, 1 becomes True, 2 becomes
	   // False, and any other number is written as digits.
	   if (ismanuallyclosed == 0)
		  context.setOutput("ismanuallyclosed", "NotSet");
		else if (ismanuallyclosed == 1)
		  context.setOutput("ismanuallyclosed", "True");									
		else if (ismanuallyclosed == 2)
		  context.setOutput("ismanuallyclosed", "False");
		else
		  context.setOutput("ismanuallyclosed", ""+ismanuallyclosed);

      // Parses the raw response XML into a separate entity so that IsToBeEmailed can be read from
      // the response itself.
      QuickBooksEntity otherNameQuery = new QuickBooksEntity();
      otherNameQuery.config("EnforceMaxLength=False");
      otherNameQuery.loadResult(purchaseOrder.getResponseXml());
      // Sets istobeemailed a second time, after the config-based value set above, this time using
      // the value found in the response.
      context.setOutput("istobeemailed", otherNameQuery.getField("IsToBeEmailed"));

      // Vendor and shipping addresses are expanded by outputAddress into the prefixed address
      // columns declared in the schema.
      outputAddress(context, "vendor", purchaseOrder.getVendorAddress());
      outputAddress(context, "shipping", purchaseOrder.getShippingAddress());

      context.setOutput("editsequence", purchaseOrder.config("EditSequence"));
      context.setOutput("txnnumber", purchaseOrder.config("TransactionNumber"));
      if (!CommonUtils.isEmpty(purchaseOrder.config("TimeCreated")))
         context.setOutput("timecreated", purchaseOrder.config("TimeCreated"));
      if (!CommonUtils.isEmpty(purchaseOrder.config("TimeModified")))
         context.setOutput("timemodified", purchaseOrder.config("TimeModified"));

      // The line count counts top-level lines only; a group counts as one line even though
      // pushItemLines emits its sub-lines.
      int itemCount = purchaseOrder.getItemLineCount();
      context.setOutput("itemcount", "" + itemCount);
      int transactionCount = purchaseOrder.getLinkedTxnCount();
      context.setOutput("transactioncount", "" + transactionCount);

      // Custom fields are read from the response XML rather than from typed getters.
      parseCustomField(context, purchaseOrder.getResponseXml());
   }

   /**
    * When isOutputItem is true, each linked transaction becomes its own row together with the
    * header. Otherwise its values are added as '#' outputs to the row the caller pushes.
    */
   private void pushTxnLines(RSBContext context, PurchaseOrder purchaseOrder, boolean isOutputItem, String next)
      throws RSBException
   {
      for (int k = 0; k < purchaseOrder.getLinkedTxnCount(); k++)
      {
         context.setOutput("transactionid#", purchaseOrder.getLinkedTxnId(k));
         // The date is written only when non-empty; the other linked-transaction fields are always
         // written.
         if (!CommonUtils.isEmpty(purchaseOrder.getLinkedTxnDate(k)))
            context.setOutput("transactiondate#", purchaseOrder.getLinkedTxnDate(k));
         context.setOutput("transactionlinktype#", purchaseOrder.getLinkedTxnLinkType(k));
         context.setOutput("transactionreferencenumber#", purchaseOrder.getLinkedTxnRefNumber(k));
         context.setOutput("transactiontype#", purchaseOrder.getLinkedTxnType(k));
         context.setOutput("transactionamount#", purchaseOrder.getLinkedTxnAmount(k));

         if (isOutputItem)
         {
            pushTransaction(context, purchaseOrder);
            context.setOutput("rows@next", next);
            context.pushItem();
         }
      }
   }

   /**
    * Emits every top-level line, with the same row-or-'#' choice as pushTxnLines. A line with a
    * group name is emitted once as a group row and then once per inner line. Each inner line's
    * values replace the group's values before that row is pushed.
    */
   private void pushItemLines(RSBContext context, PurchaseOrder purchaseOrder, boolean isOutputItem, String next)
      throws RSBException
   {
      for (int i = 0; i < purchaseOrder.getItemLineCount(); i++)
      {
         context.setOutput("itemid#", purchaseOrder.getItemId(i));
         context.setOutput("itemlineid#", purchaseOrder.getItemLineId(i));
         context.setOutput("itemname#", purchaseOrder.getItemName(i));
         context.setOutput("itemgroup#", purchaseOrder.getItemGroupName(i));
         context.setOutput("itemgroupid#", purchaseOrder.getItemGroupId(i));
         context.setOutput("itemquantity#", purchaseOrder.getItemQuantity(i));
         context.setOutput("itemrate#", purchaseOrder.getItemRate(i));
         context.setOutput("itemunitofmeasure#", purchaseOrder.getItemUnitOfMeasure(i));
         context.setOutput("itemclass#", purchaseOrder.getItemClassName(i));
         context.setOutput("itemclassid#", purchaseOrder.getItemClassId(i));
         context.setOutput("itemoverrideaccount#", purchaseOrder.getItemOverrideAccountName(i));
         context.setOutput("itemoverrideaccountid#", purchaseOrder.getItemOverrideAccountId(i));
         context.setOutput("itempartnumber#", purchaseOrder.getItemPartNumber(i));
         context.setOutput("itemreceivedquantity#", purchaseOrder.getItemReceivedQuantity(i));
         context.setOutput("itemdescription#", purchaseOrder.getItemDescription(i));
         context.setOutput("itemservicedate#", purchaseOrder.getItemServiceDate(i));
         context.setOutput("itemcustomer#", purchaseOrder.getItemCustomerName(i));
         context.setOutput("itemcustomerid#", purchaseOrder.getItemCustomerId(i));
         context.setOutput("itemother1#", purchaseOrder.getItemOther1(i));
         context.setOutput("itemother2#", purchaseOrder.getItemOther2(i));

    	 // Uses the same 0/1/2 translation as the header flag.
    	 int itemismanuallyclosed = purchaseOrder.getItemManuallyClosed(i);       
    	 if (itemismanuallyclosed == 0)
    		 	context.setOutput("itemmanuallyclosed#", "NotSet");
    	 else if (itemismanuallyclosed == 1)
    		 	context.setOutput("itemmanuallyclosed#", "True");
    	 else if (itemismanuallyclosed == 2)
    		 	context.setOutput("itemmanuallyclosed#", "False");
    	 else
    		    context.setOutput("itemmanuallyclosed#", ""+itemismanuallyclosed);

         // Grouping is decided here by a non-empty group name, whereas getItemData keys on the
         // group id.
         if (!CommonUtils.isEmpty(purchaseOrder.getItemGroupName(i)))
         {
            // Group line: output the group, then each of its lines
            LineGroup purchaseOrderLine = new LineGroup();
            // Rebuilt from the line's aggregate, the same way getItemData saves groups, so the
            // group's amount and inner lines can be read.
            purchaseOrderLine.setCount(4);
            purchaseOrderLine.setQBXMLVersion(purchaseOrder.getQBXMLVersion());
            purchaseOrderLine.setAggregate(purchaseOrder.getItemAggregate(i));
            // The group row's amount is the LineGroup's total; item lines use getItemAmount below.
            context.setOutput("itemamount#", purchaseOrderLine.getAmount());
            // Group custom fields are read with the extra true flag; item lines use the
            // two-argument call.
            context.setOutput("itemcustomfield#", getItemCustomField(context, purchaseOrder.getItemAggregate(i), true)); 
            if (isOutputItem)
            {
               pushTransaction(context, purchaseOrder);
               context.setOutput("rows@next", next);
               context.pushItem();
            }
            
            // Inner lines keep the parent group's name and id, so each emitted row shows which
            // group it belongs to.
            for (int j=0; j < purchaseOrderLine.getItemCount(); j++)
            {
               context.setOutput("itemamount#", purchaseOrderLine.getItemAmount(j));
               context.setOutput("itemid#", purchaseOrderLine.getItemId(j));
               context.setOutput("itemlineid#", purchaseOrderLine.getItemLineId(j));
               context.setOutput("itemname#", purchaseOrderLine.getItemName(j));
               context.setOutput("itemgroup#", purchaseOrderLine.getGroupName());
               context.setOutput("itemgroupid#", purchaseOrderLine.getGroupId());
               context.setOutput("itemquantity#", purchaseOrderLine.getItemQuantity(j));
               context.setOutput("itemrate#", purchaseOrderLine.getItemRate(j));
               context.setOutput("itemunitofmeasure#", purchaseOrderLine.getItemUnitOfMeasure(j));
               context.setOutput("itemclass#", purchaseOrderLine.getItemClassName(j));
               context.setOutput("itemclassid#", purchaseOrderLine.getItemClassId(j));
               context.setOutput("itemoverrideaccount#", purchaseOrderLine.getItemOverrideAccountName(j));
               context.setOutput("itemoverrideaccountid#", purchaseOrderLine.getItemOverrideAccountId(j));
               // Part number and received quantity are blanked for inner lines rather than
               // carrying over the group row's values.
               context.setOutput("itempartnumber#", "");
               context.setOutput("itemreceivedquantity#", "");
               context.setOutput("itemdescription#", purchaseOrderLine.getItemDescription(j));
               context.setOutput("itemservicedate#", purchaseOrderLine.getItemServiceDate(j));
               context.setOutput("itemcustomer#", purchaseOrderLine.getItemCustomerName(j));
               context.setOutput("itemcustomerid#", purchaseOrderLine.getItemCustomerId(j));
               context.setOutput("itemother1#", purchaseOrderLine.getItemOther1(j));
               context.setOutput("itemother2#", purchaseOrderLine.getItemOther2(j));
               
           	   // Inner lines use the same 0/1/2 translation as top-level lines.
           	   int p_itemismanuallyclosed = purchaseOrderLine.getItemManuallyClosed(j);       
               	if (p_itemismanuallyclosed == 0)
               	   context.setOutput("itemmanuallyclosed#", "NotSet");
               	else if (p_itemismanuallyclosed == 1)
               	   context.setOutput("itemmanuallyclosed#", "True");
               	else if (p_itemismanuallyclosed == 2)
               	   context.setOutput("itemmanuallyclosed#", "False");
                else
                   context.setOutput("itemmanuallyclosed#", ""+p_itemismanuallyclosed);

               
               context.setOutput("itemcustomfield#", getItemCustomField(context, purchaseOrderLine.getItemAggregate(j)));
               if (isOutputItem)
               {
                  pushTransaction(context, purchaseOrder);
                  context.setOutput("rows@next", next);
                  context.pushItem();
               }
            }
         }
         else
         {
            // Plain item lines get their amount and custom fields straight from the order.
            context.setOutput("itemcustomfield#", getItemCustomField(context, purchaseOrder.getItemAggregate(i)));
            context.setOutput("itemamount#", purchaseOrder.getItemAmount(i));
            if (isOutputItem)
            {
               pushTransaction(context, purchaseOrder);
               context.setOutput("rows@next", next);
               context.pushItem();
            }
         }
      }
   }

   // Logs the request XML, if a logfile is specified
   protected void logRequest(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Nothing is written unless a logfile input is given. Verbosity is copied into the entry as
      // given, or as "2" when empty.
      String logfile = context.getInput("logfile");

      if (!CommonUtils.isEmpty(logfile))
      {
         // Get the verbosity
         String verbosity = context.getInput("verbosity");

         // Default verbosity to 2
         if (CommonUtils.isEmpty(verbosity))
            verbosity = "2";

         // The timestamp pattern is handled by CommonUtils.formatDate rather than the standard
         // Java formatter.
         String now = CommonUtils.formatDate(CommonUtils.now(),
                                    "yyyy-MM-dd'T'HH:mm:ss.fffzzzz");

         // Construct the logging message
         String message = "\r\n" + now + "\t" + verbosity + "\t";

         // Job type 1 logs the request XML as an update, job type 0 as an add. Any other job type
         // logs only a one-line note.
         if (getJobType() == 1)
         {
            message += "Update request:\r\n" +
                       purchaseOrder.getRequestXml() + "\r\n";
         }
         else if (getJobType() == 0)
         {
            message += "Add request:\r\n" +
                        purchaseOrder.getRequestXml() + "\r\n";
         }
         else // other job types
         {
            // Other job types log a short note from CommonUtils.getClassName(this) instead of p().
            message += CommonUtils.getClassName(this) + " request sent" + "\r\n";
         }

         // Write the message to the log file
         CommonUtils.writeLog(context, message, logfile);
      }
   }

   // Logs the response XML, if a logfile is specified
   protected void logResponse(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Same gating and verbosity default as logRequest. The entry always contains the full
      // response XML.
      String logfile = context.getInput("logfile");

      if (!CommonUtils.isEmpty(logfile))
      {
         // Get the verbosity
         String verbosity = context.getInput("verbosity");

         // Default verbosity to 2
         if (CommonUtils.isEmpty(verbosity))
            verbosity = "2";

         String now = CommonUtils.formatDate(CommonUtils.now(),
                                    "yyyy-MM-dd'T'HH:mm:ss.fffzzzz");

         // Construct the logging message
         String message = "\r\n" + now + "\t" + verbosity +
                          "\t" + "Response:\r\n" +
                          purchaseOrder.getResponseXml() + "\r\n";

         // Write the message to the log file
         CommonUtils.writeLog(context, message, logfile);
      }
   }

   // Passes the recordtofile input on to the purchase order, if one is given
   protected void checkRecordToFile(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Quotes the value inside the config string. For example, recordtofile=po.xml becomes
      // RecordToFile="po.xml". An empty or missing input leaves the order's setting untouched.
      String recordFile = context.getInput("recordtofile");

      if (!CommonUtils.isEmpty(recordFile))
      {
         purchaseOrder.config("RecordToFile=\"" + recordFile + "\"");
      }
   }

}
