/*
 * Updates an existing employee. exec opens the connection and, only when the id input is
 * non-empty, sets the id, fills the record through getData, logs and sends the update, writes
 * custom fields and pushes the employee. An empty id raises a QbException, and the catch rewraps
 * that and every other error in a QbException. The finally block closes the connection in every
 * case.
 */
package belvomex.qbops;

import TalraVik.EmployeeRecord;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateEmployee extends EmployeeBase implements RSBOperation
{
  @Override
  protected int getJobType()
  {
    return 1;
  }

  private static String operationName = "updateemployee";

  public void exec(RSBContext context) throws RSBException
  {
    EmployeeRecord qb = new EmployeeRecord();
    try {
      openQBConnection(context, qb);

      // The id check runs after the connection opens, so an empty id still reaches finally and
      // closes it.
      if (!CommonUtils.isEmpty(context.getInput("id"))) { // set the id of the employee to update
        qb.setId(context.getInput("id"));

        getData(context, qb);

        //Log and write to request
        logRequest(context, qb);
        qb.update();

        // Reached only after update returns; a failed update skips custom fields and the push.
        updateCustomFields(context, qb);
        pushEmployee(context, qb);

      }
      else {
        //prepare error message.
        throw new QbException("Please enter the ID of the Employee you want to update.");
      }
    } catch (Exception e) {
      throw new QbException(e);
    }
    finally {
      // Close the connection
      closeQBConnection(context, qb);
    }

  }

  public String info()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info            desc='Updates a Employee in QuickBooks.'>");
    sb.append(namespaceHeader);
    sb.append(connectionInputs);
    sb.append(
      "<input name=id       desc='The Employee ID. The employee must exist in QuickBooks Employee list.' required=true/>");
    // The values entity and earnings select whether the output holds the employee or its earnings
    // lines.
    sb.append(
      "<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be an entity.' default='entity' values='entity,earnings'/>");
    sb.append(getInEmplInfo());
    sb.append(customFieldInputSpec);

    sb.append(outputFields);
    sb.append("</rsb:info>");

    return sb.toString();
  }

}
