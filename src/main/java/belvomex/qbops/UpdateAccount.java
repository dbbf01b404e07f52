/*
 * Updates one QuickBooks account by id. exec passes the qbxmlversion input and 6.0 to
 * ensureQbXmlVer, opens a connection, requires a non-blank id, copies the other inputs with
 * getData, logs the request, sends the update, and pushes the account as output. Any exception,
 * including the missing-id one, is rethrown wrapped in a new QbException, and the connection is
 * closed in finally.
 */
package belvomex.qbops;

import TalraVik.QbAccount;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateAccount extends AccountBase implements RSBOperation
{

	private static String requestName = "updateaccount";	

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		
		QbAccount account = new QbAccount();
		
		try{
			String qbXMLVersion = ctx.getInput("qbxmlversion");
			// The version check runs before any connection is opened.
			ensureQbXmlVer(qbXMLVersion, 6.0);
			
			openQBConnection(ctx, account);
			
			
			String id = ctx.getInput("id");
			// isBlank is used, so an id of only whitespace is rejected as well as null or empty.
			if (CommonUtils.isBlank(id)){
				throw new QbException("Please enter the ID of the Account you want to update.");
			}
			account.setId(id);		
			getData(ctx, account);
			logRequest(ctx, account);
			account.update();
			// pushAccount follows update, so output is pushed only when update does not throw.
			pushAccount(ctx, account);
			
		}
		catch (Exception ex){
			throw new QbException(ex);
		}finally{
			closeQBConnection(ctx, account);
		}
	}
	
	
	public String info(){
		StringBuffer info = new StringBuffer();
		
		info.append("<rsb:info                  desc='Updates an Account in QuickBooks. Only works with versions which support QB XML 6.0 or higher. Not supported when using QuickBooks Online Edition.'>");
		info.append(namespaceHeader);
		info.append(connectionInputSpec + logInputSpec );		
		info.append("<input name=qbxmlversion   desc='The version of QBXML used.  It is recommended that you set the QBXMLVersion property to correspond to the version of QuickBooks you are interacting with. The default value is 6.0.'  def='6.0' />");
		info.append("<input name=id      \t\t    desc='The account ID.' required='true' />");
		info.append(accountInputSpec);
		info.append(accountOutputSpec);
		info.append("</rsb:info>");
		return info.toString();
	}

	@Override
	protected int getJobType() {
		// 1 is the update job type.
		return 1;
	}


	
}
