/*
 * Renews the OAuth access token with a GET to the reconnect endpoint through the shared
 * oauthContext and httpClient. It then reads the new token and secret from the XML reply and
 * pushes them as one output item with a fixed expiresin. If the reply cannot be read, the
 * exception carries an ErrorMessage found in one of two response layouts, or failing that the raw
 * response.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.InfoFragments;
import TalraVik.QbException;
import TalraVik.XmlParser;

import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class RenewAuthToken extends Base implements RSBOperation
{
  public void exec(RSBContext ctx) throws RSBException
  {
	String data = "";
	context = ctx;		
	// Firewall, proxy and common inputs are applied before the request so that the client uses
	// them.
	checkFirewall();
	checkProxy();
	setCommonInput(true);
	Hashtable headers = new Hashtable();
	
	String url = "https://appcenter.intuit.com/api/v1/connection/reconnect";
			
	try 
	{
	  logData("Requesting data from url: " + CommonUtils.formatUrlForLog(url));
	  data = oauthContext.request(httpClient, "GET", url, headers, context.getInput("qbedition"), ""); 
			
      // the response holds the new access token and secret, so its contents are not logged
      if (!CommonUtils.isNullOrEmpty(ctx.getInput("verbosity")) && CommonUtils.parseIntOrDefault(ctx.getInput("verbosity"), 1) > 1)
		logData("Response", "(contents not logged: contains the new access token)");
	}
	catch (Exception e) 
	{ 
	  // No response headers is taken as a failure before any HTTP reply, so the underlying message
	  // is raised. Otherwise throwHttpStatusError reports the HTTP status.
	  if (httpClient.getResponseHeaders() == null || httpClient.getResponseHeaders().length <= 0)
		throw new QbException(CommonUtils.getErrorMessage(e)); 
		 
	  throwHttpStatusError();
	}
			
	// 180 days in seconds
	context.setOutput("expiresin", 15552000L + "");
				
	XmlParser xmlParser = new XmlParser();
			
	try 
	{
	  // A missing node makes the XPath lookup throw, which sends control to the error handling
	  // below.
	  xmlParser.parse(data);
	  xmlParser.setXPath("/ReconnectResponse/OAuthToken");
	  context.setOutput("oauthaccesstoken", xmlParser.getText());
	  xmlParser.setXPath("/ReconnectResponse/OAuthTokenSecret");
	  context.setOutput("oauthaccesstokensecret", xmlParser.getText());
	  context.pushItem();
	  return;
	} 
	catch (Exception e) 
	{ 

	  String exc = "";
	  
	  try
	  { 
		xmlParser.setXPath("/ReconnectResponse/ErrorMessage/");
	    exc = xmlParser.getText();
	  }
	  catch (Exception ex) { }
	  
	  try
	  { 
		// If both lookups succeed, the PlatformResponse message replaces the ReconnectResponse
		// one. If this one throws, the earlier value stays.
		xmlParser.setXPath("/PlatformResponse/ErrorMessage/");
	    exc = xmlParser.getText();
	  }
	  catch (Exception ex) { }
	  
	  // With no message found, the whole response body is put into the exception text.
	  if (CommonUtils.isNullOrEmpty(exc)) exc = data;
	  throw new QbException("Invalid response or error detected when attempting to renew the Access Token: " + exc ); 
	}
  }
	
  public String info() 
  {
	StringBuffer buf = new StringBuffer();
	
	buf.append("<rsb:info desc='Renews an access token. This will effectively make a request to get a new access token which will " +
	  "replace one that will expire soon. The Access Token used in this request will stop working on a successful response.'>");
	buf.append(NAMESPACE_XML);
	buf.append(AUTH_INPUTS);
	buf.append(REALM_INPUTS);
	buf.append(QUERY_INPUTS);
	buf.append(FILE_INPUTS);
	buf.append(InfoFragments.FIREWALL_INPUTS);
	buf.append(InfoFragments.PROXY_INPUTS);
	buf.append(InfoFragments.SSL_INPUTS);
	
	buf.append("<output name='oauthaccesstoken' desc='The new access token.'/>");
	buf.append("<output name='oauthaccesstokensecret' desc='The new access token secret.'/>");
	buf.append("<output name='expiresin' desc='When the new token expires.'/>");
	
	buf.append("</rsb:info>");
	  
	return buf.toString();
  }
}
