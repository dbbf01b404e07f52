/*
 * Runs whatever operation the operationname input names, using the input values plus the
 * connection settings, and copies each returned row into the output. Unlike the delete operation
 * it skips commonSetup, so no entity name or object type is required.
 */
package belvomex.quickbooksadoops;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBOperation;

/*
Generic operation to Execute an arbitrary operation
*/
public class OnlineExecuteStoredProcedure extends OnlineCore implements RSBCallback, RSBOperation {
  public void exec(RSBContext con) throws RSBException {
    // The context is stored here because pushStoredProc reads it after the call.
    context = con;
    requestItem = con.createItem();
    requestItem.copyFrom(con.getInputItem());
    OnlineConnection.setupConnection(con, requestItem);

    String opName = con.getInput("operationname");
    
    records.clear();
    // Rows arrive through fireItem into records, which pushStoredProc then walks in order.
    con.call(opName, requestItem, this);
    pushStoredProc();
  }

  public void pushStoredProc() throws RSBException {
    for(int i = 0; i < records.size(); i++) {
      RSBItem rc = (RSBItem)records.get(i);
      // Each returned row's attributes are copied onto the output item before it is pushed.
      context.getOutputItem().copyFrom(rc);

      context.pushItem();
    }
  }

  public String info() {
    StringBuffer b = new StringBuffer();
    b.append("<rsb:info                     desc='Executes a stored procedure.'>");
    b.append("<input name='operationname'   desc='The name of the operation being executed.' required='true' />");
    b.append("<input name='*'               desc='Inputs may vary for various operations.' />");

    b.append("<output name='id'             desc='Id of the returned entity.' />");
    b.append("<output name='*'              desc='Entities may be returned with many values.' />");

    b.append("</rsb:info>");

    return b.toString();
  }

  public void fireItem(RSBItem row) throws RSBException {
    records.add(row);
  }
}
