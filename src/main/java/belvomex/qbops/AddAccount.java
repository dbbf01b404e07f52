/*
 * Adds one account. exec opens a connection, requires a name, maps inputs through getData and logs
 * the request. It then either sends the account and pushes the result, or writes the full request
 * XML to a file.
 */
package belvomex.qbops;

import TalraVik.QbAccount;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddAccount extends AccountBase implements RSBOperation {
	private static String operationName = "addaccount";
	 
    public void exec(RSBContext context) throws RSBException {
        QbAccount account = new QbAccount();
        try {
            openQBConnection(context, account);

            // The name check runs after the connection is opened, so a missing name still reaches
            // the finally block that closes it.
            if (CommonUtils.isEmpty(context.getInput("name")))
                throw new QbException("Account name is missing.");
            
            getData(context, account);
            logRequest(context, account);

            if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
                account.send();
                pushAccount(context, account);
            } else {
                account.extra("FullRequest=True");
                writeToFile(context, account.getRequestXml());
            }
        } catch (Exception e) {
            // Every failure, including the missing-name exception, is rethrown wrapped in a new
            // QbException.
            throw new QbException(e);
        } finally {
            closeQBConnection(context, account);
        }
    }

    public String info() {
        StringBuffer info = new StringBuffer();

        info.append("<rsb:info                   desc='Adds an Account in QuickBooks.'>");
        info.append(namespaceHeader);
        info.append(connectionInputs);
        info.append(writeToFileInputSpec);
        info.append(accountInputSpec);
        info.append(accountOutputSpec);
        info.append("</rsb:info>");
        return info.toString();
    }

    /**
     * Returning 0 makes logRequest label the logged XML as an Add request.
     */
    @Override
    protected int getJobType() {
        return 0;
    }
}
