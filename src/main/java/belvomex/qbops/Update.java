/*
 * Generic update for any QuickBooks list or transaction object, named by the objectname and
 * objecttype inputs. exec opens a connection and calls doAction first. When doAction returns
 * false, exec loads the object by id to get its current EditSequence, rebuilds the request with
 * the id, the EditSequence and the caller's properties, logs it, and sends the update. The
 * connection is closed in finally on every path, and info describes the accepted inputs and
 * outputs.
 */
package belvomex.qbops;

import TalraVik.ObjectRequest;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/**
 * A generic update action applicable to any QuickBooks object.
 *
 */
public class Update extends QBAction implements RSBOperation {

    @Override
    public void exec(RSBContext ctx) throws RSBException {
        super.setContext(ctx);

        ObjectRequest req = new ObjectRequest();

        // "context" is the action context stored by setContext
        try {
            openQBConnection(context,req);
            // The steps below run only when doAction returns false. A true result skips the load
            // and the update, but the finally block still closes the connection.
            boolean bError = super.doAction(req);

            if (!bError) {
                String sId = ctx.getInput("id");

                // throw an error if the id is missing or invalid
                if (sId == null || sId.equals("")) {
                    // The id check happens after doAction, so a missing id is reported only on the
                    // path that would load and update.
                    throw new QbException("The id must be specified.");
                }

                // The object is loaded only to read its current EditSequence, which a QuickBooks
                // modify request must carry.
                req.loadObject(sId);

                String editseq =  req.getProperty("EditSequence");

                // EditSequence is copied into a local before reset, and it is re-added with the id
                // once the name and type are set again.
                req.reset();

                req.setObjectName(context.getInput("objectname"));
                req.setObjectType(context.getInput("objecttype"));

                // the id property for list items is called ListID and the id property for transaction items
                // is called TxnID

                req.addProperty(context.getInput("objecttype") + "ID",sId);
                req.addProperty("EditSequence",editseq);

                // Caller-supplied properties are added after the id and EditSequence.
                addProperties(req);

                logAction(context,req);

                req.update();

                // processResponse receives the success message only after update returns without
                // throwing.
                processResponse("Object updated successfully.",req);

            }
        } finally {
            closeQBConnection(context,req);
        }

    }

    /**
     * Builds the description markup. Inputs whose names end in # are indexed repeats, so
     * property#, propertyvalue# and propertytype# describe one property per index.
     */
    public String info() {
        StringBuffer i = new StringBuffer();

        i.append("<rsb:info                          desc='Generic update, applicable to all objects in your Quickbooks account.'>");
        i.append(namespaceHeader);
        i.append(connectionInputs);
        i.append("<rsb:input name=objectname    desc='The name of the object being added. It must be exactly as found in the QuickBooks SDK documentation. For instance: Customer, ItemService etc.'/>" +
                "<rsb:input name=objecttype    desc='The type of the object being added. List for list items, or Txn for transaction items. Note that the name of the object&apos;s Id property determines the object type: List items have a ListID property, and transaction items have a TxnID property.' Values='List, Txn' def='List'/>");
        i.append("<rsb:input  name=id                desc='The id of the object to update.'/>");
        i.append("<rsb:input  name=property#         desc='The name of the property to update.' />");
        i.append("<rsb:input  name=propertyvalue#    desc='The value of the property to update.' />");
        i.append("<rsb:input  name=propertytype#     desc='The type of the property to update.' values='string,date,datetime,double,integer,boolean,aggregate' default='string'/>");
        i.append("<rsb:input  name=rawxml            desc='The raw xml to send to Quickbooks processor. If the rawxml is set, the other properties will be ignored and the output will be the unparsed response xml. ' />");
        i.append("<rsb:output name=output:*          desc='The output varies according to the objects.' />");

        i.append("</rsb:info>");

        return i.toString();
    }

    /**
     * Returns 1, the job type treated as an update.
     */
    @Override
    protected int getJobType() {
        return 1;
    }
}
