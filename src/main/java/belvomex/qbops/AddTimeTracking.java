/*
 * Adds one time tracking record to QuickBooks. exec creates a fresh record, opens a connection on
 * it, runs add, and closes the connection in finally, so it is closed whether or not adding fails.
 * add fills the record from the inputs, logs the request, and then takes one of two paths. If the
 * writetofile input is empty, it adds the record and passes it on for custom field updates and the
 * push. Otherwise it writes the full request text to that target. info describes the operation's
 * inputs and outputs by joining shared spec fragments with the two field specs defined here.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.TimeTrackingRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddTimeTracking extends TimeTrackingBase implements RSBOperation {
    private static String operationName = "addtimetracking";

    public void exec(RSBContext p) throws RSBException {
        TimeTrackingRecord trt = new TimeTrackingRecord();
        try {
            openQBConnection(p, trt);
            add(p, trt);
        } catch (Exception e) {
            // Any failure from opening or adding, including a QbException already thrown inside
            // add, is rethrown wrapped in a new QbException.
            throw new QbException(e);
        } finally {
            // Runs after both success and failure, so the connection opened above is never left
            // open by this method.
            closeQBConnection(p, trt);
        }
    }

    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                   desc='Adds a TimeTracking record to QuickBooks.'>");
        sb.append(namespaceHeader);
        sb.append(connectionInputs);
        sb.append(writeToFileInputSpec);
        // Duration is the only input marked required here, given as hours:minutes such as "2:30".
        sb.append("<input name='duration'             desc='The duration of time being tracked. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\".' required='true' />");
        sb.append("<input name='date'                 desc='The date of the transaction. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02. When getting the value of a date property, the date will always be in this format.' />");
        sb.append(inputSpec);
        sb.append(customFieldInputSpec);
        sb.append(outputSpec);
        sb.append("</rsb:info>");
        return sb.toString();
    }

    private void add(RSBContext p, TimeTrackingRecord trt) throws RSBException {
        try {
            getData(p, trt);
            logRequest(p, trt);

            // without a target file the record is sent to QuickBooks
            String q = p.getInput("writetofile");
            if (CommonUtils.isEmpty(q)) {
                // The record is added first; the custom field update and the push then work on the
                // same record object.
                trt.add();
                updateCustomFields(p, trt);
                pushTimeTracking(p, trt);
            } else {
                // The setting is applied before getRequest so the written text reflects it;
                // nothing is sent to QuickBooks on this path.
                trt.config("FullRequest=True");
                writeToFile(p, trt.getRequest());
            }

        } catch (Exception e) {
            throw new QbException(e);
        }
    }

    @Override
    protected int getJobType() {
        // Returns 0, the same value the other add operations in this package return.
        return 0;
    }

}
