/*
 * Deletes one entity or transaction. After commonSetup prepares the request item, exec checks the
 * object type and requires an id. It then calls qbippDeleteObject with this object as the callback
 * and pushes one output row holding the input id. Line items and unrecognized object types are
 * refused with an exception before any call is made. info describes the inputs and outputs, and
 * fireItem collects rows from the delete call into records.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

public class OnlineDelete extends OnlineCore implements RSBCallback, RSBOperation {
  public void exec(RSBContext con) throws RSBException {
    commonSetup(con);
    ((RSBLanguageService)con.getService("language.service")).getItem("_query").getAttr("Table");

    String opName = "";
    RSBItem req = requestItem;

    // Only these two types set opName; any other type except line items leaves it empty and hits
    // the check below.
    if(objectType.equals("IPPTransaction") || objectType.equals("IPPEntity")) {
      opName = "qbippDeleteObject";
      if(CommonUtils.isEmpty(con.getInput("id"))) {
        throw new QbException("Id must be specified to execute a delete.");
      }
    }
    else if(objectType.equals("IPPLineItem")) {
      throw new QbException("Line items may not be deleted from the line-item table at this time.");
    }
    
    if(CommonUtils.isEmpty(opName)) {
      throw new QbException("The ObjectType must be IPPTransaction, IPPEntity, or IPPLineItem.");
    }
  
    records.clear();
    context.call(opName, req, this);
    
    // The output id echoes the input id rather than a value read from the delete's response rows.
    context.setOutput("id", con.getInput("id"));
    con.pushItem();
  }

  public String info() {
    StringBuffer b = new StringBuffer();

    b.append("<rsb:info                     desc='Deletes a single entity, transaction, or line item from QuickBooks.'>");
    b.append("<input name='entityname'      desc='The name of the entity being searched for.' required='true' />");
    b.append("<input name='id'              desc='The Id of the object if performing a delete on a base object.' />");
    b.append("<input name='lineid'          desc='The line Id of the object if deleting a line item object.' />");
    b.append("<input name='objecttype'      desc='The type of object. For instance, IPPTransaction, IPPEntity.' value='IPPTransaction, IPPEntity, IPPLineItem' required='true' />");
    b.append("<input name='conn'            desc='The connection property.' />");
    b.append("<input name='*'               desc='Inputs may vary for various operations.' />");

    b.append("<output name='id'             desc='Id of the returned entity.' />");
    b.append("<output name='*'              desc='Entities may be returned with many values.' />");

    b.append("</rsb:info>");

    return b.toString();
  }

  /**
   * Collects each row the called operation returns.
   */
  public void fireItem(RSBItem row) throws RSBException {
    records.add(row);
  }
}
