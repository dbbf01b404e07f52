/*
 * Reports the IDs of deleted QuickBooks records for one entity. exec picks the deleted-entity or
 * deleted-transaction search from the object type, narrows it with modified-date bounds taken from
 * the parsed query, and gathers the results through fireItem into columnRows. Each result's ID is
 * pushed as an output item; for line items the ID goes under a parent-named column, and a second
 * search with the resolved list type pushes current IDs the same way. columnRows is shared by both
 * searches, so it is cleared before each.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.QbRow;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

public class DesktopGetDeleted extends DesktopCore implements RSBCallback, RSBOperation
{

   public void exec(RSBContext context) throws RSBException
   {
      commonSetup(context);

      DesktopConnection.getQBXMLVersion(context, requestItem);

      String op = "";
      String linetype = "";

      // The date filters come from the query held by the language service under "_query", not from
      // the plain inputs; a blank bound leaves the request unchanged.
      QbRow queryRow = new QbRow(((RSBLanguageService) context.getService("language.service")).getItem("_query"));
      if (!CommonUtils.isBlank(queryRow.getString("QBStartModifiedDate")))
      {
         requestItem.setAttr("startmodifieddate", queryRow.getString("QBStartModifiedDate"));
      }

      if (!CommonUtils.isBlank(queryRow.getString("QBEndModifiedDate")))
      {
         requestItem.setAttr("endmodifieddate", queryRow.getString("QBEndModifiedDate"));
      }

      if (objectType.equals("KnownList") || objectType.equals("List"))
      {
         op = "qbSearchDeletedEntities";
      }
      else if (objectType.equals("KnownTransaction") || objectType.equals("Transaction"))
      {
         op = "qbSearchDeletedTransactions";
      }
      else if (objectType.equals("LineItem") || objectType.equals("OtherCollection"))
      {
         // Any listtype other than exactly "List", including none, resolves to the transaction
         // search.
         linetype = context.getInput("listtype");
         if (linetype != null && linetype.equals("List"))
         {
            linetype = "KnownList";
            op = "qbSearchDeletedEntities";
         }
         else
         {
            linetype = "KnownTransaction";
            op = "qbSearchDeletedTransactions";
         }
      }

      // Reached for any object type outside the six handled above.
      if (CommonUtils.isBlank(op))
         throw new QbException("The object type must be KnownList, KnownTransaction, LineItem, List, or Transaction.");

      requestItem.setAttr("querytype", entityName);
      requestItem.setAttr("txntype", entityName);

      columnRows.clear();
      context.call(op, requestItem, this);

      for (int i = 0; i < columnRows.size(); i++)
      {
         RSBItem item = (RSBItem) columnRows.get(i);
         String value = "";
         // A result whose ID attribute is blank keeps the empty value and is still pushed.
         if (op.equals("qbSearchDeletedEntities"))
         {
            if (!CommonUtils.isBlank(item.getAttr("qb:listid")))
               value = item.getAttr("qb:listid");
         }
         else if (op.equals("qbSearchDeletedTransactions"))
         {
            if (!CommonUtils.isBlank(item.getAttr("qb:txnid")))
               value = item.getAttr("qb:txnid");
         }

         // For line items the ID column is named after the parent with "id" appended, and deleteby
         // names that column; other types, OtherCollection included, use plain id.
         if (objectType.equals("LineItem"))
         {
            String attrName = getParentName();
            context.setOutput("deleteby", attrName + "id");
            context.setOutput(attrName + "id", value);
         }
         else
         {
            context.setOutput("id", value);
         }
         context.pushItem();
      }

      // Only LineItem gets this second pass, which searches with a fresh item built from the
      // original input with objecttype set to the resolved list type.
      if (objectType.equals("LineItem"))
      {
         RSBItem item = context.createItem();
         item.copyFrom(context.getInputItem());
         item.setAttr("objecttype", linetype);
         columnRows.clear();
         context.call("quickbooksadoDesktopSearch", item, this);

         for (int i = 0; i < columnRows.size(); i++)
         {
            RSBItem item2 = (RSBItem) columnRows.get(i);
            String attrName = getParentName();
            context.setOutput("deleteby", attrName + "id");
            context.setOutput(attrName + "id", item2.getAttr("qb:id"));
            context.pushItem();
         }
      }
   }

   public String info()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("<rsb:info                            desc='Gets the deleted rows from the specified table in QuickBooks.'>");
      sb.append("<input name='entityname'      desc='The name of the entity being searched for.' required='true' />");
      sb.append("<input name='objecttype'      desc='The type of object. For instance, KnownTransaction, KnownList, LineItem, List, Transaction, or OtherCollection.' value='KnownList, KnownTransaction, LineItem, List, Transaction, OtherCollection' required='true' />");
      sb.append("<input name='listtype'        desc='The type of list. For instance, Txn or List.' value='Txn, List' />");
      sb.append("<input name='conn'            desc='The connection property.' />");
      sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
      sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
      sb.append("</rsb:info>");
      return sb.toString();
   }

   public void fireItem(RSBItem item) throws RSBException
   {
      // Rows are kept as new RSBItems filled by copyItem, which is why exec casts them to RSBItem
      // rather than QbRow.
      RSBItem row = rsbContext.createItem();
      CommonUtils.copyItem(item, row, false);
      columnRows.add(row);
   }

}
