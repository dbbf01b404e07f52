/*
 * Creates one QuickBooks entity by POSTing an XML body to the company's entity endpoint, then
 * turns the returned entity into output rows. exec stores the context and runs doWork. doWork
 * prepares connection settings through Base, builds the URL and body, and sends the signed request
 * through the shared oauthContext and httpClient. It then checks the reply for an error and hands
 * it to Reader. The HTTP client is disconnected after every run, whether doWork succeeds or fails.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.InfoFragments;

import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddObject extends Base implements RSBOperation {

  @Override
  protected int getJobType() {
    return 0;
  }

  public void doWork() throws RSBException {
    String strResponse = "";
    checkFirewall();
    checkProxy();
    setCommonInput(true);
    
    Hashtable<String, Object> params = new Hashtable<String, Object>();
        
    // url construction
    String uri = "https://quickbooks.api.intuit.com/v3/company/" + CommonUtils.encodeSegment(context.getInput("realmid")) + "/" + CommonUtils.encodeSegment(context.getInput("entityname").toLowerCase());
    // The body element keeps the entity name's original casing, so Customer yields a Customer
    // element in the v3 namespace wrapping whatever addProperties() returns.
    String postData = "<" + context.getInput("entityname") + " xmlns=\"http://schema.intuit.com/finance/v3\">\r\n" +
        addProperties() +
        "</" + context.getInput("entityname") + ">\r\n";
    
    httpClient.setAccept("application/xml");
    httpClient.setContentType("application/xml");
    oauthContext.setContentType("application/xml");

    try {
      logData("Requesting data from url: " + CommonUtils.sanitizeUrl(uri));
      // Post data is logged only when verbosity is non-blank and parses above 1, for example 2; a
      // blank value skips the parse entirely.
      if (!CommonUtils.isBlank(context.getInput("verbosity")) && (CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1)) {
        logData("Post Data", postData);
      }
      strResponse = oauthContext.request(httpClient, "POST", uri, params, context.getInput("qbedition"), postData);
      if (!CommonUtils.isBlank(context.getInput("verbosity")) && (CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1))
        logData("Response", strResponse);
    }
    catch (Exception ex) {
      // If the client holds response bytes, the failure is reported from the HTTP status; if not,
      // as in a connection failure, the exception's message is wrapped in a QbException.
      if (httpClient.getResponseBytes() != null && httpClient.getResponseBytes().length > 0) {
        throwHttpStatusError();
      }
      else
        throw new QbException(CommonUtils.exceptionMessage(ex));
    }

    // be sure strResponse is not something bad
    String error = getError(strResponse);
    // The response text is checked for an error before any parsing, so an error reply never
    // reaches Reader.
    if (!CommonUtils.isBlank(error))
      throw new QbException(error);

    // if we get here, wuhoo, process the data
    Reader qbReader = new Reader(context);
    // pushonaggregate and linekey are forwarded only when set, leaving Reader with its own
    // settings otherwise.
    if (!CommonUtils.isBlank(context.getInput("pushonaggregate")))
      qbReader.setPushOnAggregate(context.getInput("pushonaggregate"));
    if (!CommonUtils.isBlank(context.getInput("linekey")))
      qbReader.setLineKey(context.getInput("linekey"));
    qbReader.ReadData("/IntuitResponse", context.getInput("entityname"), strResponse);
  }

  /**
   * Any exception from doWork, including RSBException, is rewrapped as a QbException carrying its
   * message; the finally block disconnects the client on both paths.
   */
  public void exec(RSBContext context) throws RSBException {
    try {
      this.context = context;
      doWork();
    } catch (Exception ex) {
      throw new QbException(CommonUtils.exceptionMessage(ex));
    } finally {
      httpClient.disconnect();
    }
  }

  /**
   * Builds the XML descriptor of this operation's inputs and outputs, including the indexed
   * property, propertyvalue and propertytype inputs, whose types default to string.
   */
  public String info() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info desc='Add the object to QuickBooks via Intuit Partner Platform.'>");
    buf.append(NAMESPACE_XML);
    buf.append(AUTH_INPUTS);
    buf.append(REALM_INPUTS);
    buf.append(FILE_INPUTS);
    buf.append(
      "<rsb:input  name=entityname" +
      "        desc='The name of the object in QuickBooks. Casing does matter.' required=true/>"); 
    buf.append(
      "<rsb:input  name=property#" +
      "         desc='The name of the property to be added.' />");
    buf.append(
      "<rsb:input  name=propertyvalue#" +
      "    desc='The value of the property to be added.' />");        
    buf.append(
      "<rsb:input  name=propertytype#" +
      "     desc='The type of the property to update.' " +
      "values='string," + 
        "date," + 
        "datetime," + 
        "double," + 
        "integer," + 
        "boolean," + 
        "aggregate," +
        "guid," +
        "attr," + 
        "reference'" + 
      " default='string'/>");
    buf.append(
      "<rsb:input  name=pushonaggregate" +
      "        desc='The name of an aggregate element to push on. Useful for making pushes at the pushing LineItem level.'/>");
    buf.append(InfoFragments.PROXY_INPUTS);
    buf.append(InfoFragments.LOG_INPUTS);
    buf.append(InfoFragments.COMMON_INPUTS);
    buf.append("<output name='*' desc='*'/>");

    buf.append("</rsb:info>");
    return buf.toString();
  }
}
