/*
 * Merges one Account, Customer or Vendor into another by sending a raw ListMerge qbXML request.
 * exec checks that each side has an id or name, resolves each side to its ListID and EditSequence
 * with getObjectValues, builds the request with every value passed through xmlEscape, and sends it
 * through qbGet with itself as the callback. When both objects are found, one output item is
 * pushed, carrying success and, on failure, the error message. getObjectValues reads rsbContext
 * and requestItem, so they must be set, as exec does, before it is called.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbRow;

import java.util.Hashtable;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBOperation;

public class DesktopListMerge extends DesktopCore implements RSBCallback, RSBOperation
{

   public void exec(RSBContext context) throws RSBException
   {
      rsbContext = context;
      requestItem = context.createItem();
      CommonUtils.copyItem(context.getInputItem(), requestItem, false);

      DesktopConnection.setupConnection(context, requestItem);
      DesktopConnection.getQBXMLVersion(context, requestItem);

      requestItem.getAttr("user");

      String type = context.getInput("Type");
      String mergeFromId = context.getInput("MergeFromId");
      String mergeFromName = context.getInput("MergeFromName");
      String mergeToId = context.getInput("MergeToId");
      String mergeToName = context.getInput("MergeToName");
      String qbxmlVersion = requestItem.getAttr("qbxmlversion");

      // check that we have a name or id for both the merge-from and the merge-to object.
      boolean overwriteDupSA = CommonUtils.toBoolean(context.getInput("OverwriteDuplicateShipToAddr"), false);
      // Blank means empty or missing; an id alone or a name alone is enough for each side.
      if (CommonUtils.isBlank(mergeFromId) && CommonUtils.isBlank(mergeFromName))
      {
         throw new QbException("Either the MergeFromId or MergeFromName must be specified.");
      }
      if (CommonUtils.isBlank(mergeToId) && CommonUtils.isBlank(mergeToName))
      {
         throw new QbException("Either the MergeToId or MergeToName must be specified.");
      }

      // Lookup failures raise here, before the try below, so an unknown object ends the operation
      // with an exception rather than a False success output.
      Hashtable mergeFromObject = getObjectValues(type, mergeFromId, mergeFromName);
      Hashtable mergeToObject = getObjectValues(type, mergeToId, mergeToName);

      StringBuilder qbXml = new StringBuilder();
      qbXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      // Each interpolated value goes through xmlEscape, so an ampersand, quote or angle bracket in
      // a value is sent as text rather than read as markup.
      qbXml.append("<?qbxml version=\"" + xmlEscape(qbxmlVersion) + "\"?>");
      qbXml.append("<QBXML><QBXMLMsgsRq onError=\"stopOnError\"><ListMergeRq>");
      qbXml.append("<ListMergeType>" + xmlEscape(type) + "</ListMergeType>");
      qbXml.append("<MergeFrom><ListID>" + xmlEscape(mergeFromObject.get("id")) + "</ListID><EditSequence>" + xmlEscape(mergeFromObject.get("editsequence")) + "</EditSequence></MergeFrom>");
      qbXml.append("<MergeTo><ListID>" + xmlEscape(mergeToObject.get("id")) + "</ListID><EditSequence>" + xmlEscape(mergeToObject.get("editsequence")) + "</EditSequence></MergeTo>");
      // Only the major part of the version counts: "13.0" gives 13 and adds SameShipAddrOk, "8.0"
      // gives 8 and omits it, and a non-numeric major part counts as 0.
      if (CommonUtils.toInt(qbxmlVersion.split("\\.")[0], 0) > 8)
      {
         qbXml.append("<SameShipAddrOk>" + (overwriteDupSA ? "1" : "0") + "</SameShipAddrOk>");
      }
      qbXml.append("</ListMergeRq></QBXMLMsgsRq></QBXML>");

      requestItem.setAttr("rawxml", qbXml.toString());
      columnRows.clear();

      // Any exception from the call becomes success False with its message instead of propagating,
      // and the item is pushed in both cases.
      try
      {
         context.call("qbGet", requestItem, this);
         context.setOutput("success", "True");
      }
      catch (Exception e)
      {
         context.setOutput("success", "False");
         context.setOutput("errormessage", e.getMessage());
      }

      context.pushItem();
   }

   /*
    * This function will retrieve the ListID and EditSequence of the object with="id" ||"name" and of "type".
    * @id                      The Id of the specified object.
    * @name                    The Name of the specifed object.
    * @type                    The type of the specified object. Either "Account", "Customer", or "Vendor"
    */
   private Hashtable getObjectValues(String type, String id, String name) throws RSBException
   {
      Hashtable objectValues = new Hashtable();
      // The lookup item starts from the prepared request, so it carries the same connection
      // settings, plus whichever of id and name is given; both may be set at once.
      RSBItem keys = rsbContext.createItem();
      CommonUtils.copyItem(requestItem, keys, false);
      RSBItem[] rows = null;

      if (!CommonUtils.isBlank(id))
      {
         keys.setAttr("id", id);
      }
      if (!CommonUtils.isBlank(name))
      {
         keys.setAttr("name", name);
      }

      String curId = "";
      String curEditSequence = "";

      // Type is matched case-insensitively; any other type leaves rows null and ends in the
      // not-found exception.
      if (type.toLowerCase().equals("account"))
      {
         rows = rsbContext.getFeed("qbGetAccount", keys);
      }
      else if (type.toLowerCase().equals("customer"))
      {
         rows = rsbContext.getFeed("qbGetCustomer", keys);
      }
      else if (type.toLowerCase().equals("vendor"))
      {
         rows = rsbContext.getFeed("qbGetVendor", keys);
      }
      if (rows != null && rows.length != 0)
      {
         // When several rows match, the values of the last one are kept.
         for (RSBItem row : rows)
         {
            curId = row.getAttr("qb:id");
            curEditSequence = row.getAttr("qb:editsequence");
         }

         objectValues.put("id", curId);
         objectValues.put("editsequence", curEditSequence);

         return objectValues;
      }
      else
      {
         // The message names the id when one was given, otherwise the name.
         throw new QbException("Could not find " + type + " with " + (CommonUtils.isBlank(id) ? "Name '" + name + "'." : "Id '" + id + "'."));
      }
   }

   private static String xmlEscape(Object value)
   {
      // String.valueOf turns a null value into the text "null"; each of the five XML special
      // characters then becomes its entity, so "A&B" becomes "A&amp;B", and all other characters
      // pass through unchanged.
      String s = String.valueOf(value);
      StringBuilder out = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c)
         {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }

   public String info()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("<rsb:info title='ListMerge' description='Merge two Accounts, Customers, or Vendors. Requires QBXML Version 7.0 or higher.' >");
      sb.append("<input name='Type'                           required='true'      desc='The type of the object to be merged.' values='Account,Customer,Vendor'  />");
      sb.append("<input name='MergeFromId'                    required='false'     desc='The Id of the object to be merged into another object. Either the name or Id must be specified for the From object.'  />");
      sb.append("<input name='MergeFromName'                  required='false'     desc='The name of the object to be merged into another object. Either the name or Id must be specified for the From object.'  />");
      sb.append("<input name='MergeToId'                      required='false'     desc='The Id of the object into which another object is merged. Either the name or Id must be specified for the To object.'  />");
      sb.append("<input name='MergeToName'                    required='false'     desc='The name of the object into which another object is merged. Either the name or Id must be specified for the To object.'  />");
      sb.append("<input name='OverwriteDuplicateShipToAddr'   required='false'     desc='If set to true, shipping addresses with the same name will be overwritten with the addresses in the object you are merging to.'  />");
      sb.append("<output name='Success'       desc='Whether the two objects were successfully merged.'  />");
      sb.append("<output name='ErrorMessage'  desc='The error message if there is a failure.'  />");
      sb.append("</rsb:info>");
      return sb.toString();
   }

   public void fireItem(RSBItem item) throws RSBException
   {
      QbRow row = new QbRow(item);
      columnRows.add(row);
   }
}
