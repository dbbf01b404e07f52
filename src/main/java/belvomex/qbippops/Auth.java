/*
 * Runs the OAuth 1.0 authorization for an app and returns the resulting token and secret as one
 * output row. It builds a QuickBooksOAuthContext from the inputs and requires a client id and
 * secret. It then runs either app mode, which uses a loopback callback and needs no request token,
 * or web mode, which needs a request token and secret up front. After OAuthHelper.authorize, the
 * tokens are read back from the context.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.OAuthHelper;
import TalraVik.InfoFragments;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

/*
 * Parameters:
 * 	authmode
 * 	verifier
 * 	token
 * 	secret_key
 *  auth_url - optional base auth url
 *  oauth_client_id
 *  oauth_client_secret
 */
public class Auth implements RSBOperation {

  /**
   * Describes the inputs for both modes; verifier, token and secret_key are only meaningful in web
   * mode.
   */
  public String info() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info desc='Authenticate to QuickBooks Intuit Partner Platform services. Gets the OAuth Token given a the oauth client id and oauth client secret.'>");
    
    buf.append("<input name='auth_url' desc='The authorization url. for the service.' default='https://appcenter.intuit.com/Connect/Begin'/>");
    buf.append("<input name='verifier' desc='The verifier code. Only available for OAUTH v1.0.'/>");
    buf.append("<input name='token' desc='The request token. Only available for OAUTH v1.0.'/>");
    buf.append("<input name='secret_key' desc='The request token secret. Only available for OAUTH v1.0.'/>");
    
    buf.append("<input name='oauth_client_id' desc='The consumer key for your Intuit Partner Platform app.'/>");
    buf.append("<input name='oauth_client_secret' desc='The consumer secret key for your Intuit Partner Platform app.'/>");
    buf.append("<input name='authmode' desc='The mode to get auth request. If you choose the App mode, you do not need specify the verifier, token, secret_key both. It will launch your browser and auth your account. Only available for OAUTH v1.0.' values='App,Web' def='Web'/>");

    buf.append(InfoFragments.PROXY_INPUTS);
    buf.append(InfoFragments.LOG_INPUTS);
    buf.append(InfoFragments.COMMON_INPUTS);
    buf.append(InfoFragments.OAUTH_INPUTS);
    buf.append("</rsb:info>");
    return buf.toString();
  }

  public void exec(RSBContext context) throws RSBException {
	// Shared setup runs only when CommonUtils reports that it is still needed, so repeated calls
	// do not redo it.
	if (CommonUtils.isSetupNeeded()) 
      CommonUtils.initialize(context, null);

	QuickBooksOAuthContext oauthContext = new QuickBooksOAuthContext(context);
	if (CommonUtils.isBlank(context.getInput("oauth_client_id")) || CommonUtils.isBlank(context.getInput("oauth_client_secret")))
		throw new QbException("A OAuth Client ID and OAuth Client Secret must be specified.");

	// authmode is compared case-insensitively; "app" becomes APP, and anything else, including a
	// blank value, takes the web path.
	String authMode = CommonUtils.valueOrDefault(context.getInput("authmode"), "Web").toUpperCase();
	oauthContext.setSuccessMsg("QuickBooks Authorization Successful!");
	oauthContext.setFailedMsg("QuickBooks Authorization Failed!");
	
	if (authMode.equals("APP")) {
		// App mode points the callback at the local loopback address.
		oauthContext.setCallbackURL("http://127.0.0.1/");
	    OAuthHelper.authorize(oauthContext, context, true, 1);		// app auth
	}
    else {
	    // Web mode cannot proceed without the request token and its secret, which the context
	    // constructor has already loaded from the inputs.
	    if (CommonUtils.isBlank(context.getInput("token")) || CommonUtils.isBlank(context.getInput("secret_key")))
	    	throw new QbException("A token/token_secret must be specified.");        	
	    OAuthHelper.authorize(oauthContext, context, true, 0);
	   }

	// The value in seconds works out as 180 × 86,400 = 15,552,000.
	context.setOutput("expiresin", Long.toString(15552000));  // 180 days
	context.setOutput("oauthaccesstoken", oauthContext.getToken());
	context.setOutput("oauthaccesstokensecret", oauthContext.getTokenSecret());
	// oauthrefreshtoken is filled from getToken(), the same source as oauthaccesstoken.
	context.setOutput("oauthrefreshtoken", oauthContext.getToken());
	// All four outputs go out together as a single row.
	context.pushItem();
  }

}
