/*
 * Runs a caller-named operation and returns its rows with their own values. The request is
 * prepared from the input plus connection and qbXML version settings, fireItem gathers each
 * returned row as a QbRow in columnRows while the call runs, and pushStoredProc afterwards emits
 * one output item per gathered row.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbRow;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBOperation;

public class DesktopExecuteStoredProcedure extends DesktopCore implements RSBCallback, RSBOperation
{

   public void exec(RSBContext context) throws RSBException
   {
      rsbContext = context;
      requestItem = context.createItem();
      CommonUtils.copyItem(context.getInputItem(), requestItem, false);
      DesktopConnection.setupConnection(context, requestItem);
      DesktopConnection.getQBXMLVersion(context, requestItem);

      String operationName = context.getInput("operationname");
      // Emptied before the call so rows left in the inherited list are not pushed again.
      columnRows.clear();
      context.call(operationName, requestItem, this);
      pushStoredProc();
   }

   public void pushStoredProc() throws RSBException
   {
      for (int i = 0; i < columnRows.size(); i++)
      {
         QbRow row = (QbRow) columnRows.get(i);
         // Rather than being mapped to numbered columns, the row's values are written onto the
         // current output item through setRow, and that item is then pushed.
         new QbRow(rsbContext.getOutputItem()).setRow(row);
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
