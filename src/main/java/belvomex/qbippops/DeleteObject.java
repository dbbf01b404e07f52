/*
 * Deletes one QuickBooks entity by POSTing its Id and SyncToken to the entity endpoint with
 * operation=delete. When no synctoken input is given, doWork first GETs the entity by id and
 * checks that it exists. It then cuts the entity element out of that response and resends it as
 * the delete body. Otherwise it builds a minimal body from the id and synctoken inputs. Reader
 * parses the delete reply into output rows, and exec disconnects the shared HTTP client after each
 * run.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.InfoFragments;

import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class DeleteObject extends Base implements RSBOperation {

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
    String uri = "https://quickbooks.api.intuit.com/v3/company/" + CommonUtils.encodeSegment(context.getInput("realmid")) + "/" + CommonUtils.encodeSegment(context.getInput("entityname").toLowerCase()) + "/" + CommonUtils.encodeSegment(context.getInput("id"));
    String postData = "";
    
    // if the synctoken has not been supplied, make a 'get' call to obtain the synctoken.
    if (CommonUtils.isBlank(context.getInput("synctoken"))) {
      try {
        logData("Requesting data from url: " + CommonUtils.sanitizeUrl(uri));
        strResponse = oauthContext.request(httpClient, "GET", uri, params, context.getInput("qbedition"), postData);
        if (!CommonUtils.isBlank(context.getInput("verbosity")) && (CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1))
          logData("Response", strResponse);
        
        // be sure strResponse is not something bad
        String error = getError(strResponse);
        if (!CommonUtils.isBlank(error))
          throw new QbException(error);
        
        // get the real payload
        XMLReader reader = new XMLReader(context);
        reader.ReadData("/IntuitResponse", context.getInput("entityname"), strResponse);
        if (reader.getRootElements().size() < 1)
          throw new QbException("Unable to locate a match for the specified " + context.getInput("entityname") + " Id.");

        // An opening tag with attributes is searched for first, then a bare tag, so both a tag
        // with a domain attribute and a plain one are found.
        int idx = strResponse.indexOf("<" + context.getInput("entityname") + " ");
        if (idx == -1)
        	idx = strResponse.indexOf("<" + context.getInput("entityname") + ">");
        // Takes the inner content between the opening and closing tags; for example, with idx 10
        // and an opening tag 23 characters long, the first '>' after idx+1 is at offset 21, so the
        // start is 21 + 10 + 2 = 33, just past the '>'.
        postData = strResponse.substring(strResponse.substring(idx + 1).indexOf(">") + idx + 2, strResponse.indexOf("</" + context.getInput("entityname") + ">"));
        // The extracted children are rewrapped in an element carrying the v3 namespace, matching
        // the body shape used by the other path.
        postData = "<" + context.getInput("entityname") + " xmlns=\"http://schema.intuit.com/finance/v3\">\r\n" +
              postData +
              "</" + context.getInput("entityname") + ">\r\n";        
        
      }
      catch (Exception ex) {
        // QbExceptions raised by the checks above are rethrown unchanged, so messages such as the
        // no-match one are not replaced by the HTTP status path.
        if (ex instanceof QbException)
          throw (QbException) ex;
        if (httpClient.getResponseBytes() != null && httpClient.getResponseBytes().length > 0) {
          throwHttpStatusError();
        }
        else
          throw new QbException(CommonUtils.exceptionMessage(ex));
      }    
    }
    else {
    	// With a synctoken supplied, no GET is made; the body holds only the encoded Id and
    	// SyncToken.
    	postData = "<" + context.getInput("entityname") + " xmlns=\"http://schema.intuit.com/finance/v3\">\r\n" + 
    			               "  <Id>" + CommonUtils.encodeSegment(context.getInput("id")) + "</Id>\r\n" + 
    			            "  <SyncToken>" + CommonUtils.encodeSegment(context.getInput("synctoken")) + "</SyncToken>\r\n" + 
    			             "</" + context.getInput("entityname") + ">\r\n";
    }
        
  	// The delete URL carries no id segment; the body identifies the entity, and the query string
  	// selects the delete operation.
  	uri = "https://quickbooks.api.intuit.com/v3/company/" + CommonUtils.encodeSegment(context.getInput("realmid")) + "/" + CommonUtils.encodeSegment(context.getInput("entityname").toLowerCase()) + "?operation=delete";
    httpClient.setAccept("application/xml");
    httpClient.setContentType("application/xml");
    oauthContext.setContentType("application/xml");

    try {
      logData("Requesting data from url: " + CommonUtils.sanitizeUrl(uri));
      if (!CommonUtils.isBlank(context.getInput("verbosity")) && (CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1)) {
        logData("Post Data", postData);
      }
      strResponse = oauthContext.request(httpClient, "POST", uri, params, context.getInput("qbedition"), postData);
      if (!CommonUtils.isBlank(context.getInput("verbosity")) && (CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1))
        logData("Response", strResponse);
    }
    catch (Exception ex) {
      // The same failure handling applies: the HTTP status is used when response bytes exist,
      // otherwise the exception message is wrapped.
      if (httpClient.getResponseBytes() != null && httpClient.getResponseBytes().length > 0) {
        throwHttpStatusError();
      }
      else
        throw new QbException(CommonUtils.exceptionMessage(ex));
    }

    // if we get here, wuhoo, process the data
    new Reader(context).ReadData("/IntuitResponse", context.getInput("entityname"), strResponse);
  }

  /**
   * Stores the context for doWork and Base, converts any failure into a QbException, and always
   * disconnects the client.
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
   * Builds the descriptor of inputs for this operation; id and entityname are marked required, and
   * synctoken is listed as well.
   */
  public String info() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info desc='Update an existing object in QuickBooks via Intuit Partner Platform.'>");
    buf.append(NAMESPACE_XML);
    buf.append(AUTH_INPUTS);
    buf.append(REALM_INPUTS);
    buf.append(FILE_INPUTS);
    buf.append(
      "<input  name=id" +
      "                desc='The id of the object using the format iddomain-id.' required=true />");
    buf.append(
      "<input  name=synctoken" +
      "         desc='The id of the object using the format iddomain-id.' required=true />");
    buf.append(
      "<input  name=entityname" +
      "        desc='The name of the object in QuickBooks. Casing does matter.' required=true />");
    buf.append(InfoFragments.PROXY_INPUTS);
    buf.append(InfoFragments.LOG_INPUTS);
    buf.append(InfoFragments.COMMON_INPUTS);
    buf.append("<output name='*' desc='*'/>");

    buf.append("</rsb:info>");
    return buf.toString();
  }
}
