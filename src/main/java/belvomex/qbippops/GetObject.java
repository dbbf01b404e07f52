/*
 * Runs a query statement against a company and returns the matching entities as rows. doWork
 * URL-encodes the query input and sends it as the query parameter of a signed GET to the company's
 * query endpoint. It checks the reply for an error and lets Reader push rows for the entities
 * found under QueryResponse. For COUNT queries, where Reader pushes no rows, it pushes a single
 * row holding the total count instead. exec stores the context, runs doWork and always disconnects
 * the HTTP client.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.OAuthHelper;
import TalraVik.InfoFragments;

import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetObject extends Base implements RSBOperation {

  public void doWork() throws RSBException {
    String strResponse = "";
    checkFirewall();
    checkProxy();
    setCommonInput(true);
    
    Hashtable<String, Object> params = new Hashtable<String, Object>();
        
    // url construction
    String uri = "https://quickbooks.api.intuit.com/v3/company/" + CommonUtils.encodeSegment(context.getInput("realmid")) + "/query";
    // request() copies parameter values into the URL unchanged, so the query must be encoded here,
    // exactly once.
    String query = OAuthHelper.urlEncode(context.getInput("query"));
    String postData = "";
    
    params.put("query", query);
    
    try {
      logData("Requesting data from url: " + CommonUtils.sanitizeUrl(uri));
      // The encoded form is what gets logged, matching what is sent on the wire.
      if (!CommonUtils.isBlank(query))
        logData("Query: " + query);
      strResponse = oauthContext.request(httpClient, "GET", uri, params, context.getInput("qbedition"), postData);
      if (!CommonUtils.isBlank(context.getInput("verbosity")) && (CommonUtils.parseIntOrDefault(context.getInput("verbosity"), 1) > 1)) {
        logData("Response", strResponse);
      }
    }
    catch (Exception ex) {
      // If the client holds response bytes, the error is reported from the HTTP status; otherwise
      // the exception's message is wrapped.
      if (httpClient.getResponseBytes() != null && httpClient.getResponseBytes().length > 0) {
        throwHttpStatusError();
      }
      else
        throw new QbException(CommonUtils.exceptionMessage(ex));
    }

    // be sure strResponse is not something bad
    String error = getError(strResponse);
    if (!CommonUtils.isBlank(error))
      throw new QbException(error);

    // if we get here, wuhoo, process the data
    Reader qbReader = new Reader(context);
    if (!CommonUtils.isBlank(context.getInput("pushonaggregate")))
      qbReader.setPushOnAggregate(context.getInput("pushonaggregate"));
    if (!CommonUtils.isBlank(context.getInput("linekey")))
      qbReader.setLineKey(context.getInput("linekey"));
    // Entities are read from beneath QueryResponse, one level deeper than the add and delete
    // replies.
    qbReader.ReadData("/IntuitResponse/QueryResponse", context.getInput("entityname"), strResponse);
    // "%28" is the encoded "(", so lowercasing the encoded query lets "SELECT COUNT(*) FROM
    // Invoice" match; the count row is pushed only when Reader produced no rows itself.
    if (!qbReader.pushedResults() && query.toLowerCase().contains("count%28")) {
      context.setOutput("count", qbReader.totalCount() + "");
      context.pushItem();
    }
  }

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
   * Builds the descriptor, combining the shared query and realm inputs with the paging, sort and
   * entity-mapping inputs.
   */
  public String info() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info desc='Performs retrieve operations against QuickBooks. May be used to retrieve a specific object" +
        " or several objects based on filter inputs.'>");
    buf.append(NAMESPACE_XML);
    buf.append(AUTH_INPUTS);
    buf.append(REALM_INPUTS);
    buf.append(QUERY_INPUTS);
    buf.append(FILE_INPUTS);
    buf.append(
      "<rsb:input  name=entityname" +
      "        desc='The name of the object in QuickBooks. Casing does matter.' required=true />");
    buf.append(
      "<rsb:input  name=urlentity" +
      "         desc='An alternative entity to use in the url if the entityname does not match the entity used in the url. For example, you use Terms in the url but the response entity is SalesTerms.' />");
    buf.append(
      "<rsb:input  name=queryobject" +
      "       desc='The name of the query object if it does not match the entityname. For instance, TermsQuery is used to request SalesTerms entities.' />");
    buf.append(
      "<rsb:input  name=page" +
      "              desc='The page number to begin returning results on.' />");
    buf.append(
      "<rsb:input  name=sort" +
      "              desc='How to sort the results. Only used for QuickBooks Online.' />");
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
