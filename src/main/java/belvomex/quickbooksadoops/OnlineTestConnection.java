/*
 * Checks that QuickBooks IPP answers by sending a CompanyInfo query through qbippGetObject once
 * the connection and OAuth values are set up. A companyid in the connection group is required
 * before the call.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

public class OnlineTestConnection extends OnlineCore implements RSBOperation {
	
	public void exec(RSBContext context) throws RSBException {
		requestItem = context.createItem();
		RSBLanguageService ls = (RSBLanguageService)context.getService("language.service");
		RSBItem connectionItem = ls.getItem("_connection");
		OnlineConnection.setupConnection(context, requestItem);
		OnlineConnection.getOAuthToken(context);
		OnlineConnection.getOAuthSecret(context);
		
		if (CommonUtils.isEmpty(connectionItem.getAttr("companyid"))) {
			throw new QbException("The company Id must be specified in the connection.");
		}

		requestItem.setAttr("callbackurl", "");
		requestItem.setAttr("authmode", "");
		requestItem.setAttr("entityname", "CompanyInfo");
		requestItem.setAttr("query", "SELECT * FROM CompanyInfo");
		
		// The company's rows are not needed: the call returning is the success.
		context.call("qbippGetObject", requestItem);
		// Only "true" is ever output. If the call fails, its exception ends exec before this line
		// and no row is pushed.
		context.setOutput("success", "true");
		context.pushItem();
	}
	
	public String info() {
		StringBuffer buf = new StringBuffer();

		buf.append("<rsb:info                     desc='Test the connection to see if we can communicate with QuickBooks IPP.'>");
		buf.append("<output name='success'        desc='Whether the test was successful or not.' />");

		buf.append("</rsb:info>");
		
		return buf.toString();
	}
}
