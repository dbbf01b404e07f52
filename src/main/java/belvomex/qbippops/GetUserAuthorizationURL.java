/*
 * Produces the user authorization URL for the OAuth 1.0 flow, together with the request token and
 * secret it is tied to, as one output row. exec builds a QuickBooksOAuthContext from the inputs
 * and asks OAuthHelper for the URL. It emits the row only when both a client id and a client
 * secret were given; otherwise it throws.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.OAuthHelper;
import TalraVik.InfoFragments;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetUserAuthorizationURL implements RSBOperation {

  /**
   * Lists the callback and client credential inputs and the url, token and secret_key outputs.
   */
  public String info() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info desc='Generate user authorization url. Only available for OAUTH v1.0.'>");
    buf.append(InfoFragments.PROXY_INPUTS);
    buf.append(InfoFragments.LOG_INPUTS);
    buf.append(InfoFragments.COMMON_INPUTS);
    buf.append(InfoFragments.OAUTH_INPUTS);
    
    buf.append("<input name='callbackurl' desc='For OAuth 1.0a compliance, " +
    		"The value you specify here will be used as the URL a user is redirected to should they approve your application&apos;s access to their account.' />");
    buf.append("<input name='oauth_client_id' desc='The consumer key for your twitter app.'/>");
    buf.append("<input name='oauth_client_secret' desc='The consumer secret key for your twitter app.'/>");
    
    buf.append("<output name='url' desc='The URL used to be user authorization.'/>");
    buf.append("<output name='token' desc='The request token.'/>");
    buf.append("<output name='secret_key' desc='The request token secret.'/>");
    
    buf.append("</rsb:info>");
    return buf.toString();
  }

  public void exec(RSBContext context) throws RSBException {
	QuickBooksOAuthContext oauthContext = new QuickBooksOAuthContext(context);
	// The URL is built before the credential check below runs.
	String authUrl = OAuthHelper.buildAuthorizeUrl(oauthContext, context, true);
	if (!CommonUtils.isBlank(context.getInput("oauth_client_id")) && !CommonUtils.isBlank(context.getInput("oauth_client_secret"))) {        
	  context.setOutput("url", authUrl);
	  // token and secret_key are read from the context after buildAuthorizeUrl has run, so they
	  // reflect whatever that call stored.
	  context.setOutput("token", oauthContext.getToken());
	  context.setOutput("secret_key", oauthContext.getTokenSecret());
	  context.pushItem();
	}
	else
		throw new QbException("An OAuth Client ID and OAuth Client Secret must be specified.");
  }
}
