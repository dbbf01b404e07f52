package belvomex.qbops;

import TalraVik.VendorQuery;
import TalraVik.PurchaseOrderLine;
import TalraVik.EntityQuery;
import TalraVik.CustomerQuery;
import TalraVik.EmployeeQuery;
import TalraVik.PurchaseOrder;
import TalraVik.OtherNameQuery;
import TalraVik.Address;
import TalraVik.QboeConnection;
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
    * Names ending in # are written once per item line by pushItemLines or once per linked
    * transaction by pushTxnLines. Keep this list in step with the setOutput names there and in
    * pushTransaction.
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
    * Built on each call because ismanuallyclosed, itemmanuallyclosed#, itemlineid# and
    * item_behavior# are listed only for job type 1, which getItemData handles as an update.
    */
   protected String getInPurchaseOrderInfo()
   {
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
      try
      {
         Address addr = new Address();
         addr.a(address);
         // Only the value from the address is lowercased, so a name with capital letters never
         // matches and is always pushed in.
         if (!addr.d().toLowerCase().equals(name))
         {
            // The value from f is appended to g after ", ", or replaces g when g is "", so no
            // leading separator appears.
            if (addr.g().equals(""))
               addr.g(addr.f());
            else
               addr.g(", " + addr.f());
            // The shift runs from the bottom up so each value is copied before it is overwritten.
            addr.f(addr.e());
            addr.e(addr.d());
            addr.d(name);
            address = addr.a();
         }
         // Shipping inputs are applied after the name shift, so they override the shifted values.
         addr.a(inputAddress(context, "shipping", address));
         return addr.a();
      }
      catch (Exception e)
      {
         // Every failure, including a malformed address string, is rethrown as QbException.
         throw new QbException(e);
      }
   }


   // Get ship address info
   protected void getShipAddress(RSBContext context, PurchaseOrder purchaseOrder, String mode)
      throws RSBException
   {
      QboeConnection qb = new QboeConnection();
      qb.I("EnforceMaxLength=False");

      // Save qbxml version.
      String qbxmlVersion = context.getInput("qbxmlversion");
      qb.e(qbxmlVersion);

      try
      {
         // Without shiptoname, and when shiptoentityname passes CommonUtils.r, the address comes
         // from the entity on add, or is rebuilt from the order's own shipping address otherwise.
         // Any shiptoname, even an empty one, skips this branch.
         if (context.getInput("shiptoname") == null &&
             CommonUtils.r(context.getInput("shiptoentityname")))
         {
            if (mode.equals("add"))
            {
               EntityQuery entityQuery = new EntityQuery();
               if (!CommonUtils.r(context.getInput("conn")))
                  entityQuery.b(context.getInput("conn"));
               entityQuery.g("AuthFlags=15");
               entityQuery.g("EnforceMaxLength=False");
               entityQuery.y();
               // The entity's name is put at the top of its address by inputShipAddress before the
               // shipping inputs are applied.
               purchaseOrder.p(inputShipAddress(context, entityQuery.b(), entityQuery.u()));
            }
            else
            {
               purchaseOrder.p(inputAddress(context, "shipping", purchaseOrder.z()));
            }
         }
         else
         {
            if (context.getInput("shiptoname") == null)
            {
               // Reached with no shiptoname but a shiptoentityname that fails CommonUtils.r; the
               // shipping address is set to "".
               purchaseOrder.p("");
               return;
            }
            else if (context.getInput("shiptoname").equals(""))
            {
               // An empty shiptoname leaves the shipping address unchanged. The finally block
               // still runs on both of these returns, before any connection was opened.
               return;
            }

            if (!CommonUtils.r(context.getInput("conn")))
            {
               qb.a(context.getInput("conn"));
            }

            // Continue with same QBXML version
            qb.e(qbxmlVersion);
            qb.I("AuthFlags=15");

            // Open a QB connection request
            openQBConnection(context, qb);

            qb.I("IgnoreQBOEWarnings=True");

            // Check for "ShipToName" in Customer List first.
            qb.s(context.getInput("shiptoname"));
            qb.r(context.getInput("shiptoname"));

            // The lists are tried in a fixed order and the first hit wins: Customer, then Vendor,
            // Employee and Other Name. A name found in several lists takes the address from the
            // earliest one.
            CustomerQuery customerQuery = new CustomerQuery();
            customerQuery.N("EnforceMaxLength=False");

            // Issue Customer query.
            qb.c(12);
            qb.Y();

            // If no customer has the specified name
            if (qb.n() == 0)
            {
               VendorQuery vendorQuery = new VendorQuery();
               vendorQuery.z("EnforceMaxLength=False");

               // Submit a second query for Vendor List.
               qb.c(1);
               qb.Y();

               // If no vendor has the specified name
               if (qb.n() == 0)
               {
                  // Third query, Check EmployeeQuery.
                  EmployeeQuery employeeQuery = new EmployeeQuery();
                  employeeQuery.L("EnforceMaxLength=False");

                  // Restore the context parameters
                  if (!CommonUtils.r(context.getInput("conn")))
                     qb.a(context.getInput("conn"));

                  // Before the employee query, conn and the qbxml version are applied again and
                  // another connection is opened.
                  qb.e(qbxmlVersion);

                  // Open a QB connection request
                  openQBConnection(context, qb);

                  qb.I("IgnoreQBOEWarnings=True");

                  // Query employee list by name
                  qb.c(2);

                  // Issue query
                  qb.Y();

                  // If no employee has the specified name
                  if (qb.n() == 0)
                  {
                     // Query Other Name.
                     qb.c(101);
                     qb.H("OtherName");
                     qb.Y();

                     // Not found in all the Lists
                     if (qb.n() == 0)
                     {
                        throw new QbException("Ship to name must already exist in QuickBooks " +
                                              "(under either Customer list, Vendor list, Employee list " +
                                              "or Other list).");
                     }
                     else
                     {
                        OtherNameQuery otherNameQuery = new OtherNameQuery();
                        otherNameQuery.k("EnforceMaxLength=False");
                        // When several records share the name, only the first result is used.
                        otherNameQuery.g(qb.d(0));
                        purchaseOrder.p(inputAddress(context, "shipping", otherNameQuery.n("OtherNameAddress")));
                     }
                  }
                  else
                  {
                     // Found in Employee List, output ship to address.
                     employeeQuery.r(qb.d(0));
                     // Employee records go through inputShipAddress, so the employee's name is put
                     // at the top of the address; customer and vendor addresses go straight to
                     // inputAddress.
                     purchaseOrder.p(inputShipAddress(context, employeeQuery.h(), employeeQuery.b()));
                  }
               }
               else
               {
                  // Found in vendor list, output Ship Address.
                  vendorQuery.q(qb.d(0));
                  purchaseOrder.p(inputAddress(context, "shipping", vendorQuery.b()));
               }
            }
            else
            {
               // Found in the Customer list, output Ship To Address.
               customerQuery.y(qb.d(0));
               purchaseOrder.p(inputAddress(context, "shipping", customerQuery.K()));
            }
         }
      }
      catch (Exception e)
      {
         throw new QbException(e);
      }
      finally
      {
         // Errors while closing are dropped so they cannot replace the exception thrown from the
         // try block.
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
      try
      {
         // Only inputs that are present are copied. On update, an absent input keeps the stored
         // value, while an empty one is set as empty.
         if (context.getInput("referencenumber") != null)
            purchaseOrder.m(context.getInput("referencenumber"));
         if (context.getInput("vendorname") != null)
            purchaseOrder.y(context.getInput("vendorname"));
         if (context.getInput("vendorid") != null)
            purchaseOrder.w(context.getInput("vendorid"));
         if (context.getInput("vendormessage") != null)
            purchaseOrder.x(context.getInput("vendormessage"));
         if (context.getInput("date") != null)
            purchaseOrder.u(normalizeDate(context.getInput("date")));
         if (context.getInput("duedate") != null)
            purchaseOrder.a(normalizeDate(context.getInput("duedate")));
         if (context.getInput("expecteddate") != null)
            purchaseOrder.b(normalizeDate(context.getInput("expecteddate")));
         if (context.getInput("shipmethod") != null)
            purchaseOrder.o(context.getInput("shipmethod"));
         if (context.getInput("shipmethodid") != null)
            purchaseOrder.n(context.getInput("shipmethodid"));
         if (context.getInput("terms") != null)
            purchaseOrder.t(context.getInput("terms"));
         if (context.getInput("termsid") != null)
            purchaseOrder.s(context.getInput("termsid"));
         if (context.getInput("memo") != null)
            purchaseOrder.d(context.getInput("memo"));
         // These name=value entries use the same keys that pushTransaction reads back, e.g. FOB,
         // ClassName and CurrencyId.
         if (context.getInput("fob") != null)
            purchaseOrder.A("FOB=" + context.getInput("fob"));
         if (context.getInput("istobeemailed") != null)
            purchaseOrder.A("IsToBeEmailed=" + context.getInput("istobeemailed"));
         if (context.getInput("istaxincluded") != null)
            purchaseOrder.A("IsTaxIncluded=" + context.getInput("istaxincluded"));
         if (context.getInput("salestaxcodename") != null)
            purchaseOrder.A("SalesTaxCodeName=" + context.getInput("salestaxcodename"));
         if (context.getInput("salestaxcodeid") != null)
            purchaseOrder.A("SalesTaxCodeId=" + context.getInput("salestaxcodeid"));
         if (context.getInput("exchangerate") != null)
            purchaseOrder.A("ExchangeRate=" + context.getInput("exchangerate"));
         // message and vendormessage go through the same setter; message comes later, so it wins
         // when both are given.
         if (context.getInput("message") != null)
            purchaseOrder.x(context.getInput("message"));
         if (context.getInput("template") != null)
            purchaseOrder.A("TemplateName=" + context.getInput("template"));
         if (context.getInput("templateid") != null)
            purchaseOrder.A("TemplateId=" + context.getInput("templateid"));
         if (context.getInput("class") != null)
            purchaseOrder.A("ClassName=" + context.getInput("class"));
         if (context.getInput("classid") != null)
            purchaseOrder.A("ClassId=" + context.getInput("classid"));
         if (context.getInput("shiptoentityname") != null)
            purchaseOrder.r(context.getInput("shiptoentityname"));
         if (context.getInput("shiptoentityid") != null)
            purchaseOrder.q(context.getInput("shiptoentityid"));
         if (context.getInput("other1") != null)
            purchaseOrder.e(context.getInput("other1"));
         if (context.getInput("other2") != null)
            purchaseOrder.f(context.getInput("other2"));
         if (!CommonUtils.r(context.getInput("istobeprinted")))
            purchaseOrder.b(RSBUtils.getAsBool(context.getInput("istobeprinted")));
         if (!CommonUtils.r(context.getInput("includelinkedtxns")))
            purchaseOrder.a(RSBUtils.getAsBool(context.getInput("includelinkedtxns")));
         // Stored as 1 for true and 2 for false; pushTransaction maps 0 to NotSet.
         if (!CommonUtils.r(context.getInput("ismanuallyclosed")))
         {
            // 1 = true, 2 = false
            if (RSBUtils.getAsBool(context.getInput("ismanuallyclosed")))
               purchaseOrder.E(1);
            else
               purchaseOrder.E(2);
         }
         if (!CommonUtils.r(context.getInput("currencyname")))
            purchaseOrder.A("CurrencyName=" + context.getInput("currencyname"));
         if (!CommonUtils.r(context.getInput("currencyid")))
            purchaseOrder.A("CurrencyId=" + context.getInput("currencyid"));
      }
      catch (Exception e)
      {
         throw new QbException(e);
      }
   }


   /**
    * Builds the line items from the item inputs. On update (job type 1), existing lines are found
    * by itemlineid and each entry needs an item_behavior. On add (job type 0), every input index
    * becomes one new line.
    */
   protected void getItemData(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Stays null on add; the id lookups that read it run only for job type 1.
      String[] originalItemLineIds = null;
      Vector addressLines = new Vector();
      int itemCount = 0;
      // Job type 1 is an update, 0 is an add
      if (getJobType() == 1)
      {
         // Save all the line id of exiting order lines.
         originalItemLineIds = new String[purchaseOrder.h()];
         for (int i = 0; i < purchaseOrder.h(); i ++)
         {
            originalItemLineIds[i] = purchaseOrder.b(i);

            // Keep the group lines of existing items
            if (!CommonUtils.r(purchaseOrder.u(i)))
            {
               PurchaseOrderLine purchaseOrderLine = new PurchaseOrderLine();
               purchaseOrderLine.a(4);
               purchaseOrderLine.e(purchaseOrder.u());
               purchaseOrderLine.i(purchaseOrder.c(i));
               addressLines.add(purchaseOrderLine);
            }
         }
         // Only as many entries are read as there are item_behavior values, so item inputs past
         // that count are ignored on update.
         itemCount = context.getInputCount("item_behavior");
      }
      else if (getJobType() == 0)
      {
         RSBItem inputItem = context.getInputItem();
         String attrs[] = inputItem.listAttrs("item*");
         // Get a count of the max number of items in the list
         itemCount = 0;
         for (int i = 0; i < attrs.length; i++)
         {
            if (inputItem.getAttrCount(attrs[i]) > itemCount)
            {
               itemCount = inputItem.getAttrCount(attrs[i]);
            }
         }
         purchaseOrder.f();
      }

      // Part 1: update/add/delete line items
      String deleAbsentLineIds = "";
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

         String behavior = context.getInput("item_behavior", index);
         int orderIndex = index;
         if (getJobType() == 1)
         {
            if (CommonUtils.r(behavior))
            {
               throw new QbException("The item_behavior must be specified for Update items.");
            }
            // A line naming a group or a line id may be taken by updateGroup; when it returns true
            // that entry is finished and none of the steps below run for it.
            if ((!CommonUtils.r(itemGroup) ||
                 !CommonUtils.r(itemGroupId) ||
                 !CommonUtils.r(itemLineId)) &&
                 updateGroup(addressLines, 4, context, index))
            {
               continue;
            }

            if (!behavior.toUpperCase().equals("ADD"))
            {
               if (CommonUtils.r(itemLineId))
               {
                  throw new QbException("The itemlineid must be specified for update or delete line items.");
               }

               // Remember the line ids given in the input
               deleAbsentLineIds = deleAbsentLineIds +  itemLineId + ",";

               // Positions come from originalItemLineIds, which was captured before this request
               // deleted or appended any line.
               int adjIndex = 0;
               for (adjIndex = 0; adjIndex < originalItemLineIds.length; adjIndex ++)
               {
                  if (originalItemLineIds[adjIndex].equals(itemLineId))
                  {
                     orderIndex = adjIndex;
                     break;
                  }
               }

               // The loop only runs to the end when no original line has this id, and that stops
               // the whole update with an error.
               if (adjIndex == originalItemLineIds.length)
               {
                  throw new QbException("The line item of lineid " + itemLineId +
                                        " can not be found.");
               }
            }
            else
            {
               // New line appended at the end
               itemLineId = "-1";
               // Read before appending, so the count is the index of the line about to be added;
               // e.g. with 3 existing lines the new one is at index 3.
               orderIndex = purchaseOrder.h();
               purchaseOrder.g();
            }

            // A DELETE entry skips all field handling below.
            if (behavior.toUpperCase().equals("DELETE"))
            {
               // Delete line item
               purchaseOrder.a(orderIndex);
               continue;
            }
            else
            {
               // Part 2: update line item
               if (behavior.toUpperCase().equals("UPDATE"))
               {
                  // If itemGroup, itemGroupId or itemName, itemId
                  // is null, we use original value
                  if (itemGroup == null) itemGroup = purchaseOrder.t(orderIndex);
                  if (itemGroupId == null) itemGroupId = purchaseOrder.u(orderIndex);
                  if (itemName == null) itemName = purchaseOrder.d(orderIndex);
                  if (itemId == null) itemId = purchaseOrder.e(orderIndex);
               }

               // Set line item id for all behaviors
               purchaseOrder.c(orderIndex, itemLineId);
            }
         }
         else if (getJobType() == 0)
         {
            // On add each input index appends exactly one line, so orderIndex, still equal to
            // index, points at it.
            purchaseOrder.g();
         }
         // A line counts as a group line when either group input is set, including a group taken
         // from the original line on UPDATE. Group lines get only quantity, unit of measure and
         // the group reference; every other item input is ignored for them.
         boolean isItemGroup = false;
         if (!(CommonUtils.r(itemGroup) && CommonUtils.r(itemGroupId)))
         {
            isItemGroup = true;
         }
         else if (!CommonUtils.r(itemName) || !CommonUtils.r(itemId))
         {
            isItemGroup = false;
         }

         // Quantity and unit of measure are set before the group split because both kinds of line
         // take them.
         if (!CommonUtils.r(itemQuantity))
            purchaseOrder.h(orderIndex, itemQuantity);

         if (check(itemUnitOfMeasure))
         {
            purchaseOrder.i(orderIndex, itemUnitOfMeasure);
         }

         if (isItemGroup)
         {
            if (!CommonUtils.r(itemGroup))
               purchaseOrder.u(orderIndex, itemGroup);
            if (!CommonUtils.r(itemGroupId))
               purchaseOrder.v(orderIndex, itemGroupId);
         }
         else
         {
            if (!CommonUtils.r(itemName))
               purchaseOrder.e(orderIndex, itemName);
            if (!CommonUtils.r(itemId))
               purchaseOrder.f(orderIndex, itemId);
            if (check(itemDescription))
               purchaseOrder.g(orderIndex, itemDescription);
            if (check(itemClass))
               purchaseOrder.k(orderIndex, itemClass);
            if (check(itemClassId))
               purchaseOrder.l(orderIndex, itemClassId);
            if (check(itemOverrideAccount))
               purchaseOrder.q(orderIndex, itemOverrideAccount);
            if (check(itemOverrideAccountId))
               purchaseOrder.r(orderIndex, itemOverrideAccountId);
            if (check(itemPartNumber))
               purchaseOrder.w(orderIndex, itemPartNumber);
            if (!CommonUtils.r(itemRate))
               purchaseOrder.j(orderIndex, itemRate);
            if (!CommonUtils.r(itemAmount))
               purchaseOrder.m(orderIndex, itemAmount);
            if (check(itemServiceDate))
               purchaseOrder.p(orderIndex, normalizeDate(itemServiceDate));
            if (check(itemOther1))
               purchaseOrder.s(orderIndex, itemOther1);
            if (check(itemOther2))
               purchaseOrder.t(orderIndex, itemOther2);
            if (check(itemManuallyClosed))
            {
               if (RSBUtils.getAsBool(itemManuallyClosed))
                  purchaseOrder.a(orderIndex, 1);
               else
                  purchaseOrder.a(orderIndex, 2);
            }
            if (check(itemCustomer))
               purchaseOrder.n(orderIndex, itemCustomer);
            if (check(itemCustomerId))
               purchaseOrder.o(orderIndex, itemCustomerId);
         }

         // Without an amount, recompute it from rate and quantity
         if (getJobType() == 1 &&
             behavior.toUpperCase().equals("UPDATE") &&
             CommonUtils.r(itemAmount))
         {
            double newAmount = 0;
            double newRate = 0;
            // Rate and quantity are read back from the line after this request's inputs were
            // applied, so an UPDATE that changes only the quantity gets a new total; e.g. rate
            // 2.50 and quantity 4 give 10.0.
            double oldRate = toDouble(purchaseOrder.i(orderIndex));
            double oldQuantity = toDouble(purchaseOrder.g(orderIndex));
            // A negative rate or quantity leaves the stored amount as it was.
            if ( oldRate >= 0 && oldQuantity >= 0)
            {
                newAmount = oldRate * oldQuantity;
                purchaseOrder.m(orderIndex, toString(newAmount));
            }
         }
      }
      // Part 3: Put the saved group lines back into the order, appending
      // those without a line id.
      if (getJobType() == 1)
      {
         // Saved group lines are put back after all item entries. A saved line whose id is not -1
         // replaces the current line with the same id, and its id goes into deleAbsentLineIds so
         // part 4 keeps it.
         for (int i = 0; i < addressLines.size(); i ++)
         {
            // Read on each pass because the append in the else branch grows the order.
            int count = purchaseOrder.h();
            PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine)addressLines.get(i);
            String purchaseOrderLineId = purchaseOrderLine.f();
            if (!purchaseOrderLineId.equals("-1"))
            {
               deleAbsentLineIds = deleAbsentLineIds +  purchaseOrderLineId + ",";

               int index = 0;
               for (index = 0; index < count; index ++)
               {
                  if (purchaseOrderLineId.equals(purchaseOrder.b(index)))
                  {
                     purchaseOrder.d(index, purchaseOrderLine.o());
                     break;
                  }
               }
            }
            else
            {
               // The appended line sits at the count read before the append.
               purchaseOrder.g();
               purchaseOrder.d(count, purchaseOrderLine.o());
            }
         }
         // Part 4: Delete exiting line items which are not included
         // in the new PurchaseOrder object
         if (getJobType() == 1 &&
             !CommonUtils.r(context.getInput("deleteabsentlines")) &&
             context.getInput("deleteabsentlines").toLowerCase().contains("purchaseorderlineitems"))
         {
             // Runs only on update when deleteabsentlines contains purchaseorderlineitems, in any
             // letter case. Each original line whose id is not in deleAbsentLineIds is searched by
             // id in the current order, because earlier deletions shift positions.
             for (int i = 0; i < originalItemLineIds.length; i ++)
             {
                String lineId  = originalItemLineIds[i];
                if (deleAbsentLineIds.indexOf(lineId) == -1)
                {
                   for (int j = 0; j < purchaseOrder.h(); j ++)
                   {
                      if (lineId.equals(purchaseOrder.b(j)))
                      {
                         purchaseOrder.a(j);
                         break;
                     }
                   }
                }
            }
         }
         // Checked after all deletions, so an update that would remove every line fails here; adds
         // are never checked.
         if (purchaseOrder.h() == 0)
         {
            throw new QbException("You may not delete the last Line Item in a Transaction. " +
                                  "If you need to delete the transaction, perform a delete " +
                                  "using the Transaction Id.");
         }
      }
   }

   protected void updateCustomFields(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      // Entries whose name fails CommonUtils.r are skipped, and a missing value is written as "".
      int nbFields = context.getInputCount("customfield_name");
      boolean foundOne = false;

      if (nbFields > 0)
      {
         // The same call on v() comes before the writes whenever any customfield_name input
         // exists, and again after them only when at least one field was written.
         purchaseOrder.D(purchaseOrder.v());
      }

      for (int i = 0; i < nbFields; i++)
      {
         String name = context.getInput("customfield_name", i);

         if (!CommonUtils.r(name))
         {
            String value = context.getInput("customfield_value", i);

            purchaseOrder.a(name, (value != null) ? value : "");

            foundOne = true;
         }
      }

      if (foundOne)
      {
         purchaseOrder.D(purchaseOrder.v());
      }
   }


   // Push the PurchaseOrder info up.
   protected void pushPurchaseOrder(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      pushPurchaseOrder(context, purchaseOrder, "");
   }

   /**
    * outputitem picks the row shape. lineitem gives one row per line, group children included;
    * linkedtxn gives one row per linked transaction. Both repeat the header fields in every row.
    * Any other value gives a single row with every line in the # outputs.
    */
   protected void pushPurchaseOrder(RSBContext context, PurchaseOrder purchaseOrder, String next)
      throws RSBException
   {
      try
      {
         // Log the response
         logResponse(context, purchaseOrder);

         String outputItem = context.getInput("outputitem");

         if (!CommonUtils.r(outputItem) && outputItem.equals("lineitem"))
         {
            pushItemLines(context, purchaseOrder, true, next);
         }
         else if (!CommonUtils.r(outputItem) && outputItem.equals("linkedtxn"))
         {
            pushTxnLines(context, purchaseOrder, true, next);
         }
         else
         {
            pushTransaction(context, purchaseOrder);

            pushItemLines(context, purchaseOrder, false, next);

            pushTxnLines(context, purchaseOrder, false, next);

            // next goes into every pushed row as rows@next; the two-argument overload passes "".
            context.setOutput("rows@next", next);

            context.pushItem();
         }
      }
      catch (Exception e)
      {
         throw new QbException(e);
      }
   }

   private void pushTransaction(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      context.setOutput("id", purchaseOrder.v());
      context.setOutput("referencenumber", purchaseOrder.w());
      context.setOutput("vendorname", purchaseOrder.J());
      context.setOutput("vendorid", purchaseOrder.H());
      context.setOutput("vendormessage", purchaseOrder.I());
      if (!CommonUtils.r(purchaseOrder.F()))
         context.setOutput("date", purchaseOrder.F());
      if (!CommonUtils.r(purchaseOrder.a()))
         context.setOutput("duedate", purchaseOrder.a());
      if (!CommonUtils.r(purchaseOrder.b()))
         context.setOutput("expecteddate", purchaseOrder.b());
      context.setOutput("shipmethod", purchaseOrder.y());
      context.setOutput("shipmethodid", purchaseOrder.x());
      context.setOutput("shiptoentityname", purchaseOrder.B());
      context.setOutput("shiptoentityid", purchaseOrder.A());
      context.setOutput("terms", purchaseOrder.D());
      context.setOutput("termsid", purchaseOrder.C());
      context.setOutput("memo", purchaseOrder.l());
      context.setOutput("shipmethod", purchaseOrder.y());
      context.setOutput("shipmethodid", purchaseOrder.x());
      context.setOutput("message", purchaseOrder.I());
      context.setOutput("class", purchaseOrder.A("ClassName"));
      context.setOutput("classid", purchaseOrder.A("ClassId"));
      context.setOutput("itemcount", "" + purchaseOrder.h());
      context.setOutput("totalamount", purchaseOrder.E());
      context.setOutput("template", purchaseOrder.A("TemplateName"));
      context.setOutput("templateid", purchaseOrder.A("TemplateId"));
      context.setOutput("istobeprinted", "" + purchaseOrder.e());
      context.setOutput("includelinkedtxns", "" + purchaseOrder.c());
      context.setOutput("isfullyreceived", "" + purchaseOrder.d());
      context.setOutput("fob", purchaseOrder.A("FOB"));
      context.setOutput("istobeemailed", purchaseOrder.A("IsToBeEmailed"));
      context.setOutput("istaxincluded", purchaseOrder.A("IsTaxIncluded"));
      context.setOutput("salestaxcodename", purchaseOrder.A("SalesTaxCodeName"));
      context.setOutput("salestaxcodeid", purchaseOrder.A("SalesTaxCodeId"));
      context.setOutput("currencyname", purchaseOrder.A("CurrencyName"));
      context.setOutput("currencyid", purchaseOrder.A("CurrencyId"));
      context.setOutput("exchangerate", purchaseOrder.A("ExchangeRate"));
      context.setOutput("other1", purchaseOrder.m());
      context.setOutput("other2", purchaseOrder.n());
      int ismanuallyclosed = purchaseOrder.j();
      
	   // Same codes as the input: 1 is True, 2 is False, 0 is NotSet, and any other code is output
	   // as its number.
	   if (ismanuallyclosed == 0)
		  context.setOutput("ismanuallyclosed", "NotSet");
		else if (ismanuallyclosed == 1)
		  context.setOutput("ismanuallyclosed", "True");									
		else if (ismanuallyclosed == 2)
		  context.setOutput("ismanuallyclosed", "False");
		else
		  context.setOutput("ismanuallyclosed", ""+ismanuallyclosed);

      OtherNameQuery otherNameQuery = new OtherNameQuery();
      otherNameQuery.k("EnforceMaxLength=False");
      otherNameQuery.g(purchaseOrder.t());
      // Replaces the istobeemailed value set above with the one parsed from t().
      context.setOutput("istobeemailed", otherNameQuery.n("IsToBeEmailed"));

      outputAddress(context, "vendor", purchaseOrder.G());
      outputAddress(context, "shipping", purchaseOrder.z());

      context.setOutput("editsequence", purchaseOrder.A("EditSequence"));
      context.setOutput("txnnumber", purchaseOrder.A("TransactionNumber"));
      if (!CommonUtils.r(purchaseOrder.A("TimeCreated")))
         context.setOutput("timecreated", purchaseOrder.A("TimeCreated"));
      if (!CommonUtils.r(purchaseOrder.A("TimeModified")))
         context.setOutput("timemodified", purchaseOrder.A("TimeModified"));

      int itemCount = purchaseOrder.h();
      context.setOutput("itemcount", "" + itemCount);
      int transactionCount = purchaseOrder.i();
      context.setOutput("transactioncount", "" + transactionCount);

      // Custom fields are parsed from the same t() value that logResponse writes.
      parseCustomField(context, purchaseOrder.t());
   }

   private void pushTxnLines(RSBContext context, PurchaseOrder purchaseOrder, boolean isOutputItem, String next)
      throws RSBException
   {
      for (int k = 0; k < purchaseOrder.i(); k++)
      {
         context.setOutput("transactionid#", purchaseOrder.C(k));
         if (!CommonUtils.r(purchaseOrder.z(k)))
            context.setOutput("transactiondate#", purchaseOrder.z(k));
         context.setOutput("transactionlinktype#", purchaseOrder.A(k));
         context.setOutput("transactionreferencenumber#", purchaseOrder.B(k));
         context.setOutput("transactiontype#", purchaseOrder.D(k));
         context.setOutput("transactionamount#", purchaseOrder.y(k));

         // In row mode each linked transaction becomes its own row, carrying the full header from
         // pushTransaction.
         if (isOutputItem)
         {
            pushTransaction(context, purchaseOrder);
            context.setOutput("rows@next", next);
            context.pushItem();
         }
      }
   }

   private void pushItemLines(RSBContext context, PurchaseOrder purchaseOrder, boolean isOutputItem, String next)
      throws RSBException
   {
      for (int i = 0; i < purchaseOrder.h(); i++)
      {
         context.setOutput("itemid#", purchaseOrder.e(i));
         context.setOutput("itemlineid#", purchaseOrder.b(i));
         context.setOutput("itemname#", purchaseOrder.d(i));
         context.setOutput("itemgroup#", purchaseOrder.t(i));
         context.setOutput("itemgroupid#", purchaseOrder.u(i));
         context.setOutput("itemquantity#", purchaseOrder.g(i));
         context.setOutput("itemrate#", purchaseOrder.i(i));
         context.setOutput("itemunitofmeasure#", purchaseOrder.h(i));
         context.setOutput("itemclass#", purchaseOrder.j(i));
         context.setOutput("itemclassid#", purchaseOrder.k(i));
         context.setOutput("itemoverrideaccount#", purchaseOrder.p(i));
         context.setOutput("itemoverrideaccountid#", purchaseOrder.q(i));
         context.setOutput("itempartnumber#", purchaseOrder.w(i));
         context.setOutput("itemreceivedquantity#", purchaseOrder.x(i));
         context.setOutput("itemdescription#", purchaseOrder.f(i));
         context.setOutput("itemservicedate#", purchaseOrder.o(i));
         context.setOutput("itemcustomer#", purchaseOrder.m(i));
         context.setOutput("itemcustomerid#", purchaseOrder.n(i));
         context.setOutput("itemother1#", purchaseOrder.r(i));
         context.setOutput("itemother2#", purchaseOrder.s(i));

    	 int itemismanuallyclosed = purchaseOrder.v(i);       
    	 if (itemismanuallyclosed == 0)
    		 	context.setOutput("itemmanuallyclosed#", "NotSet");
    	 else if (itemismanuallyclosed == 1)
    		 	context.setOutput("itemmanuallyclosed#", "True");
    	 else if (itemismanuallyclosed == 2)
    		 	context.setOutput("itemmanuallyclosed#", "False");
    	 else
    		    context.setOutput("itemmanuallyclosed#", ""+itemismanuallyclosed);

         if (!CommonUtils.r(purchaseOrder.t(i)))
         {
            // Group line: output the group, then each of its lines
            PurchaseOrderLine purchaseOrderLine = new PurchaseOrderLine();
            purchaseOrderLine.a(4);
            purchaseOrderLine.e(purchaseOrder.u());
            purchaseOrderLine.i(purchaseOrder.c(i));
            // The group row carries the group's total amount; in row mode it is pushed before the
            // rows of its children.
            context.setOutput("itemamount#", purchaseOrderLine.m());
            // Group lines read custom fields with the extra true argument; children and plain
            // lines use the two-argument form.
            context.setOutput("itemcustomfield#", getItemCustomField(context, purchaseOrder.c(i), true)); 
            if (isOutputItem)
            {
               pushTransaction(context, purchaseOrder);
               context.setOutput("rows@next", next);
               context.pushItem();
            }
            
            // Each child overwrites the # outputs set for the group; in row mode one row per child
            // follows the group row.
            for (int j=0; j < purchaseOrderLine.i(); j++)
            {
               context.setOutput("itemamount#", purchaseOrderLine.d(j));
               context.setOutput("itemid#", purchaseOrderLine.l(j));
               context.setOutput("itemlineid#", purchaseOrderLine.n(j));
               context.setOutput("itemname#", purchaseOrderLine.m(j));
               context.setOutput("itemgroup#", purchaseOrderLine.c());
               context.setOutput("itemgroupid#", purchaseOrderLine.b());
               context.setOutput("itemquantity#", purchaseOrderLine.v(j));
               context.setOutput("itemrate#", purchaseOrderLine.w(j));
               context.setOutput("itemunitofmeasure#", purchaseOrderLine.B(j));
               context.setOutput("itemclass#", purchaseOrderLine.g(j));
               context.setOutput("itemclassid#", purchaseOrderLine.f(j));
               context.setOutput("itemoverrideaccount#", purchaseOrderLine.s(j));
               context.setOutput("itemoverrideaccountid#", purchaseOrderLine.r(j));
               // Set to "" so a child row does not carry the part number or received quantity left
               // from the group row.
               context.setOutput("itempartnumber#", "");
               context.setOutput("itemreceivedquantity#", "");
               context.setOutput("itemdescription#", purchaseOrderLine.k(j));
               context.setOutput("itemservicedate#", purchaseOrderLine.y(j));
               context.setOutput("itemcustomer#", purchaseOrderLine.j(j));
               context.setOutput("itemcustomerid#", purchaseOrderLine.i(j));
               context.setOutput("itemother1#", purchaseOrderLine.p(j));
               context.setOutput("itemother2#", purchaseOrderLine.q(j));
               
           	   int p_itemismanuallyclosed = purchaseOrderLine.o(j);       
               	if (p_itemismanuallyclosed == 0)
               	   context.setOutput("itemmanuallyclosed#", "NotSet");
               	else if (p_itemismanuallyclosed == 1)
               	   context.setOutput("itemmanuallyclosed#", "True");
               	else if (p_itemismanuallyclosed == 2)
               	   context.setOutput("itemmanuallyclosed#", "False");
                else
                   context.setOutput("itemmanuallyclosed#", ""+p_itemismanuallyclosed);

               
               context.setOutput("itemcustomfield#", getItemCustomField(context, purchaseOrderLine.c(j)));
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
            context.setOutput("itemcustomfield#", getItemCustomField(context, purchaseOrder.c(i)));
            context.setOutput("itemamount#", purchaseOrder.l(i));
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
      String logfile = context.getInput("logfile");

      if (!CommonUtils.r(logfile))
      {
         // Get the verbosity
         String verbosity = context.getInput("verbosity");

         // Default verbosity to 2
         if (CommonUtils.r(verbosity))
            verbosity = "2";

         // Verbosity is only written into the log line; nothing here filters on it.
         String now = CommonUtils.a(CommonUtils.b(),
                                    "yyyy-MM-dd'T'HH:mm:ss.fffzzzz");

         // Construct the logging message
         String message = "\r\n" + now + "\t" + verbosity + "\t";

         if (getJobType() == 1)
         {
            message += "Update request:\r\n" +
                       purchaseOrder.p() + "\r\n";
         }
         else if (getJobType() == 0)
         {
            message += "Add request:\r\n" +
                        purchaseOrder.p() + "\r\n";
         }
         else // other job types
         {
            // Other job types log a short note from CommonUtils.c(this) instead of p().
            message += CommonUtils.c(this) + " request sent" + "\r\n";
         }

         // Write the message to the log file
         CommonUtils.a(context, message, logfile);
      }
   }

   // Logs the response XML, if a logfile is specified
   protected void logResponse(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      String logfile = context.getInput("logfile");

      if (!CommonUtils.r(logfile))
      {
         // Get the verbosity
         String verbosity = context.getInput("verbosity");

         // Default verbosity to 2
         if (CommonUtils.r(verbosity))
            verbosity = "2";

         String now = CommonUtils.a(CommonUtils.b(),
                                    "yyyy-MM-dd'T'HH:mm:ss.fffzzzz");

         // Construct the logging message
         String message = "\r\n" + now + "\t" + verbosity +
                          "\t" + "Response:\r\n" +
                          purchaseOrder.t() + "\r\n";

         // Write the message to the log file
         CommonUtils.a(context, message, logfile);
      }
   }

   // Passes the recordtofile input on to the purchase order, if one is given
   @Override
   protected void checkRecordToFile(RSBContext context, PurchaseOrder purchaseOrder)
      throws RSBException
   {
      String recordFile = context.getInput("recordtofile");

      if (!CommonUtils.r(recordFile))
      {
         // The value is wrapped in double quotes inside the name=value entry.
         purchaseOrder.A("RecordToFile=\"" + recordFile + "\"");
      }
   }

}
