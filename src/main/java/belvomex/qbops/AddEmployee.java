/*
 * Adds a QuickBooks employee whose name input is required, or writes the built request XML to a
 * file. exec opens a connection on an EmployeeRecord and calls add. add rejects a blank name,
 * fills the record through getData and logs it. It then either finalizes the record, applies
 * custom fields and pushes it, or appends FullRequest=True and writes it. Exceptions are rethrown
 * wrapped in QbException, and the connection is closed in exec's finally block.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.EmployeeRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddEmployee extends EmployeeBase implements RSBOperation {

    private static String operationName ="addemployee";

    public void exec(RSBContext context) throws RSBException {
        EmployeeRecord m_employee= new EmployeeRecord();
        try{
            openQBConnection(context,m_employee);
            add(context,m_employee);
        }catch(Exception e){
            // This catch covers both openQBConnection failures and the QbException that add throws
            // for a blank name.
            throw new QbException(e);
        }finally{
          closeQBConnection(context, m_employee);  
        }
    }

    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                   desc='Adds a Employee in QuickBooks.'>");
        sb.append(namespaceHeader);
        sb.append(connectionInputs);
        sb.append(                              writeToFileInputSpec);
        sb.append("<input name=name            desc='The name of the employee.' required=true/>");
        sb.append("<input name='ssn'           desc='The social security number of the employee. Must include dashes. (Format:###-##-####)'/>");
        sb.append("<input name='releaseddate'  desc='The date the employee was released (if he/she was released).'/>");
        sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,earnings'/>");
        sb.append              (getInEmplInfo());
        sb.append              (customFieldInputSpec);
        sb.append              (outputFields);
        sb.append("</rsb:info>");

        return sb.toString();
    }

    private void add(RSBContext context, EmployeeRecord m_employee) throws RSBException {
        try{
            // Only the presence of name is checked here; unlike AddCustomer, this method does not
            // set the name on the record itself.
            if(CommonUtils.isBlank(context.getInput("name"))){
                throw new QbException("Employee name is missing.");
            }
            getData(context, m_employee);
            
            logRequest(context, m_employee);
            // Without a writetofile input the request goes to QuickBooks
            if (CommonUtils.isBlank(context.getInput("writetofile"))) {
                // The record is finalized before custom fields and pushEmployee; the file branch
                // runs neither.
                m_employee.finalizeRequest();
                updateCustomFields(context, m_employee);
                pushEmployee(context, m_employee);
            } else {
                m_employee.appendOption("FullRequest=True");
                writeToFile(context, m_employee.getRequestXml());
            }
        }catch(Exception e){
            throw new QbException(e);
        }
    }

    @Override
    protected int getJobType(){
        return 0;
    }
}
