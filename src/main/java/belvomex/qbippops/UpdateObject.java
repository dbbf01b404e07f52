/*
 * Updates a QuickBooks object in two round trips. First it GETs the current object and loads it
 * into an XMLReader tree. Next it builds an update body from that tree with addUpdateProperties
 * and POSTs it. Finally it parses the reply with Reader, which pushes output rows. exec wraps
 * every failure in QbException and resets httpClient in all cases.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.InfoFragments;
import TalraVik.QbException;

import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class UpdateObject extends Base implements RSBOperation
{
  @Override
  protected int getJobType() { return 0; }

  public void exec(RSBContext ctx) throws RSBException
  {
	try 
	{
	  context = ctx;
	  doWork();
	}
	catch (Exception e)
	{
	  // Every failure, including an RSBException, is rethrown as QbException carrying only its
	  // message.
	  throw new QbException(CommonUtils.getErrorMessage(e));	
	}
	finally 
	{	  
	  // The client is reset even on failure, so no state carries over to a later call.
	  httpClient.reset();
	}
  }
    
  public void doWork() throws RSBException
  {
	String data = "";
	
	checkFirewall();
	checkProxy();
	setCommonInput(true);

	XMLReader xmlReader;
	Hashtable headers = new Hashtable();
	
	//Request the whole object
	String urlEntity = CommonUtils.isNullOrEmpty(context.getInput("urlentity")) ? context.getInput("entityname") : context.getInput("urlentity");
	// Example: id "123|7" requests /…/123, since only the part before the first "|" is used.
	// urlentity replaces entityname in the path and is lowercased.
	String url = "https://quickbooks.api.intuit.com/v3/company/" + CommonUtils.encodeSegment(context.getInput("realmid")) +	
	  "/" + urlEntity.toLowerCase() + "/" + CommonUtils.encodeSegment(context.getInput("id").split("\\|")[0]); 
				
	try 
	{	
	  logData("Requesting data from url: " + CommonUtils.formatUrlForLog(url));
	  data = oauthContext.request(httpClient, "GET", url, headers, context.getInput("qbedition"), ""); 
			
	  if (!CommonUtils.isNullOrEmpty(context.getInput("verbosity")) && CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1)
		logData("Response", data);
	}
	catch (Exception e)
	{ 
	  // No response headers means the message of the failure is raised. With headers, the HTTP
	  // status is reported instead.
	  if (httpClient.getResponseHeaders() == null || httpClient.getResponseHeaders().length <= 0)
		throw new QbException(CommonUtils.getErrorMessage(e)); 
		 
	  throwHttpStatusError();
	}
			
	// A body that carries an error message is raised before any parsing.
	String error = getError(data);
	if (!CommonUtils.isNullOrEmpty(error)) throw new QbException(error);

	String req = "";
	xmlReader = new XMLReader(context);
	xmlReader.ReadData("/IntuitResponse", context.getInput("entityname"), data); 

	//If nothing can be found issue exception
	if (xmlReader.getRootElements().size() < 1)
	  throw new QbException("Unable to locate a match for the specified " + context.getInput("entityname") + " Id.");

	// The update is POSTed to the entity collection path, without the id.
	url = "https://quickbooks.api.intuit.com/v3/company/" + CommonUtils.encodeSegment(context.getInput("realmid")) + "/" + 
	  urlEntity.toLowerCase(); 
			
	//data for the update has to be built manually
	req = "<" + context.getInput("entityname") + " xmlns=\"http://schema.intuit.com/finance/v3\">\r\n" + addUpdateProperties(xmlReader) + "</" + context.getInput("entityname") + ">\r\n";
			
	httpClient.setContentType("application/xml");
	oauthContext.setContentType("application/xml");
			
	try
	{ 
	  logData("REQUEST: " + CommonUtils.formatUrlForLog(url) + "\r\n" + "REQUEST Post Data:\r\n" + req + "\r\n"); 
	  data = oauthContext.request(httpClient, "POST", url, headers, context.getInput("qbedition"), req);	
	  logData("RESPONSE: \r\n" + data + "\r\n");
	}
	catch (Exception e) { throwHttpStatusError(); }

	error = getError(data);	
	if (!CommonUtils.isNullOrEmpty(error)) throw new QbException(error);
    
	// The Reader reads limit, chunksize, page and hidelinetotals from the context. Line mode and
	// the line key must be set before ReadData runs.
	Reader reader = new Reader(context);

	if (!CommonUtils.isNullOrEmpty(context.getInput("pushonaggregate"))) 
	  reader.setPushOnAggregate(context.getInput("pushonaggregate"));
		
	if (!CommonUtils.isNullOrEmpty(context.getInput("linekey")))
	  reader.setLineKey(context.getInput("linekey"));

	reader.ReadData("/IntuitResponse", context.getInput("entityname"), data);
  }
	
  public String info() 
  {
	StringBuffer buf = new StringBuffer();
	
	buf.append("<rsb:info desc='Update an existing object in QuickBooks via Intuit Partner Platform.'>");
	buf.append(NAMESPACE_XML);
	buf.append(AUTH_INPUTS);
	buf.append(REALM_INPUTS);
	buf.append(FILE_INPUTS);
	
	buf.append("<input  name=urlentity         desc='An alternative entity to use in the url if the entityname does not match the entity used in the url. " +
	   "For example, you use Terms in the url but the response entity is SalesTerms.' />");
	
	buf.append("<input  name=entityname        desc='The name of the object in QuickBooks. Casing does matter.' required=true />");
	buf.append("<input  name=property#         desc='The name of the property to be added.' />");
	buf.append("<input  name=propertyvalue#    desc='The value of the property to be added.' />");
	buf.append("<input  name=propertytype#     desc='The type of the property to update.' values='string,date,datetime,double,integer,boolean,aggregate,guid,attr,reference' default='string'/>");
	buf.append("<input  name=pushonaggregate        desc='The name of an aggregate element to push on. Useful for making pushes at the pushing LineItem level.'/>");
	
	buf.append(InfoFragments.FIREWALL_INPUTS);
	buf.append(InfoFragments.PROXY_INPUTS);
	buf.append(InfoFragments.SSL_INPUTS);
			
    buf.append("<output name='*' desc='*'/>");
	
	buf.append("</rsb:info>");
	  
	return buf.toString();
  }
}
