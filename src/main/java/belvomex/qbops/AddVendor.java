/*
 * Adds one vendor to QuickBooks. exec opens a connection, rejects an empty name input, and fills
 * and logs the record. It then either adds the vendor and runs the custom field update and push,
 * or writes the full request to the writetofile target. Every failure, including the missing name,
 * leaves as a QbException, and finally closes the connection either way.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.VendorRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddVendor extends VendorBase implements RSBOperation {
    private static String operationName = "addvendor";

    public void exec(RSBContext p) throws RSBException {
        VendorRecord vt = new VendorRecord();
        try {
            openQBConnection(p, vt);
            String q = p.getInput("name");
            // The name is checked before getData, so an empty name stops the operation before any
            // other input is read.
            if (CommonUtils.isEmpty(q))
                throw new QbException("Vendor name is missing.");

            getData(p, vt);
            logRequest(p, vt);

            // without a target file the vendor is sent to QuickBooks
            q = p.getInput("writetofile");
            if (CommonUtils.isEmpty(q)) {
                vt.add();
                updateCustomFields(p, vt);
                pushVendor(p, vt);
            } else {
                vt.config("FullRequest=True");
                writeToFile(p, vt.getRequest());
            }

        } catch (Exception e) {
            // The missing-name QbException thrown above is caught here too and wrapped once more.
            throw new QbException(e);
        } finally {
            // Runs after success, a missing name or any other failure.
            closeQBConnection(p, vt);
        }
    }

    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                   desc='Adds a Vendor in QuickBooks.'>");
        sb.append(namespaceHeader);
        sb.append(connectionInputs);
        sb.append(writeToFileInputSpec);
        sb.append("<input name=name            desc='The name of the vendor.' required=true default=''/>");
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem,linkedtxn'/>");
        sb.append(inputSchema);
        sb.append(customFieldInputSpec);
        sb.append(outputSchema);
        sb.append("</rsb:info>");
        return sb.toString();
    }

    @Override
    protected int getJobType() {
        return 0;
    }

}
