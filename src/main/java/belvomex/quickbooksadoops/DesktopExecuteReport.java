/*
 * Runs a caller-named operation and re-emits each row it returns as a flat output record. exec
 * copies the input onto requestItem, adds connection and qbXML version settings, then passes
 * itself as the callback so fireItem gathers each returned row as a QbRow in columnRows. Only
 * after the call returns does pushStoredProc turn the gathered rows into output items.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbRow;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBOperation;

public class DesktopExecuteReport extends DesktopCore implements RSBCallback, RSBOperation
{

   public void exec(RSBContext context) throws RSBException
   {
      rsbContext = context;
      requestItem = context.createItem();
      CommonUtils.copyItem(context.getInputItem(), requestItem, false);
      DesktopConnection.setupConnection(context, requestItem);
      DesktopConnection.getQBXMLVersion(context, requestItem);

      String operationName = context.getInput("operationname");
      // Clearing first means only rows from this call are pushed, not ones left in the inherited
      // list by earlier use.
      columnRows.clear();
      context.call(operationName, requestItem, this);
      pushStoredProc();
   }

   public void pushStoredProc() throws RSBException
   {
      // id is the row's 1-based position: the second gathered row with three values gives id "2"
      // and ColumnValue1 to ColumnValue3.
      for (int i = 0; i < columnRows.size(); i++)
      {
         QbRow row = (QbRow) columnRows.get(i);
         rsbContext.setOutput("id", "" + (i + 1));
         rsbContext.setOutput("rowtype", row.getString("qb:rowtype"));
         for (int j = 0; j < row.count("column_value"); j++)
         {
            rsbContext.setOutput("ColumnValue" + (j + 1), row.getValue("qb:column_value", j + 1));
         }
         // One output item is pushed per gathered row, so no rows means no output.
         rsbContext.pushItem();
      }
   }

   public String info()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("<rsb:info                     desc='Executes a stored procedure.'>");
      sb.append("<input name='operationname'   desc='The name of the operation being executed.' required='true' />");
      sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
      sb.append("<output name='id'             desc='Id of the returned entity.' />");
      sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
      sb.append("</rsb:info>");
      return sb.toString();
   }

   public void fireItem(RSBItem item) throws RSBException
   {
      QbRow row = new QbRow(item);
      columnRows.add(row);
   }
}
