/*
 * Holds the OAuth 1.0 settings for the QuickBooks operations and sends signed requests through an
 * HttpClient. The constructor copies the client credentials, endpoints and callback from the
 * inputs, plus the token, secret and verifier outside app mode. request() joins parameters into a
 * query string, attaches the query or body, signs the final method and URL into an Authorization
 * header, and returns the response text when the status contains 200. Of the client events it
 * listens to, only the SSL server certificate event acts; the two logData methods append
 * timestamped entries to the log file.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.HttpClient;
import TalraVik.OAuthConfig;
import TalraVik.OAuthHelper;
import TalraVik.OAuthEventListener;

import java.util.Hashtable;
import java.util.Iterator;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class QuickBooksOAuthContext extends OAuthConfig implements OAuthEventListener {
	 /**
	  * The context is kept so the event handlers and logging can read sslcert, logfile and
	  * verbosity after construction.
	  */
	 RSBContext rsbContext;
	
	 QuickBooksOAuthContext(RSBContext context) throws RSBException {
		   rsbContext = context;
	 	   setClientId(context.getInput("oauth_client_id"));
		   setClientSecret(context.getInput("oauth_client_secret"));
		   setAccessTokenURL("https://oauth.intuit.com/oauth/v1/get_access_token");
		   // A blank auth_url falls back to the default authorize endpoint.
		   if (!CommonUtils.isBlank(context.getInput("auth_url")))
		     setAuthorizeURL(context.getInput("auth_url"));
		   else
		     setAuthorizeURL("https://appcenter.intuit.com/Connect/Begin");
		   setRequestTokenURL("https://oauth.intuit.com/oauth/v1/get_request_token");
		   setCallbackURL(context.getInput("callbackurl"));
		   String authMode = CommonUtils.valueOrDefault(context.getInput("authmode"), "Web").toUpperCase();
		   // In app mode, token, secret and verifier stay unset, because that flow obtains them
		   // itself.
		   if (!authMode.equals("APP")) {
			   setToken(context.getInput("token"));
			   setTokenSecret(context.getInput("secret_key"));
			   setVerifier(context.getInput("verifier"));
		   }
	 }

	 /**
	  * Issues a request to the endpoint.
	  * @throws RSBException 
	  */
	  public String request (HttpClient client, String method, String url, Hashtable params, String qbedition, String postData) 
	  		throws RSBException
	  {
		// receive the client's events
	    client.setListener(this);
	    
		// Queries are formed as query params.
	    String queryParams = "";
		// Each entry becomes k=v joined by '&', and the final '&' is trimmed; {query: X} gives
		// "query=X". Hashtable order is unspecified, so with several keys the order is not fixed.
		// Null or empty params leave the string empty.
		if (params != null && params.size() != 0) {
			StringBuffer sb = new StringBuffer();
			for (Iterator<Object> i=params.keySet().iterator(); i.hasNext();) {
				String k = i.next().toString();
				sb.append(k + "=");
				sb.append(params.get(k));
				sb.append("&");
			}
			queryParams = sb.substring(0, sb.length() - 1);
		}

	    // Determine the request method
	    String httpMethod = method.toUpperCase();
	    String response = "";	
	    // Only GET and POST are handled; any other method attaches nothing, sends nothing and
	    // returns an empty string.
	    if (httpMethod.equals("GET"))
	    	url = url + (queryParams.length() > 0? "?" + queryParams: ""); // it is a get request, queries are formed as query params.
	    else if (httpMethod.equals("POST"))
	    	client.setBody(postData);

		client.setMode(2);
		// The signature covers the method and the final URL, so it must come after the GET query
		// has been appended.
		client.addHeader("Authorization=\"" + OAuthHelper.signRequest(this, httpMethod, url) + "\"");
	    
	    // Send the request with the chosen method
		if (httpMethod.equals("GET"))
	    	client.get(url);
		else if (httpMethod.equals("POST"))
	    	client.post(url);		

		// Retrieve response if the status contains 200
		if (client.getStatus().indexOf("200") >= 0) {
		  // A status without 200 returns an empty string; a failure decoding the body as UTF-8 is
		  // printed, and an empty string is returned as well.
		  try {
	    		byte[] responseBytes = client.getResponseBytes();
	    		response = new String(responseBytes, "UTF-8");
		  }
		  catch (Exception ex) {
		    ex.printStackTrace();
		  }
		}
		
	    return response;
	  }

	@Override
	public void fireConnected(int statusCode, String description) {
	}

	@Override
	public void fireConnectionStatus(String connectionEvent, int statusCode,
			String description) {
	}

	@Override
	public void fireDisconnected(int statusCode, String description) {
	}

	@Override
	public void fireEndTransfer(int direction) {
	}

	@Override
	public void fireError(int errorCode, String message) {
	}

	@Override
	public void fireHeader(String field, String value) {
	}

	@Override
	public void fireRedirect(String location, boolean[] cancel) {
	}

	/**
	 * Accepts the server certificate only when the sslcert input is exactly "*"; otherwise
	 * accept[0] is left as passed in. Errors are logged with an Error prefix, and failures while
	 * logging are swallowed so this event never throws.
	 */
	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded,
			String certSubject, String certIssuer, String status,
			boolean[] accept) {
	  	try {
	      if (!CommonUtils.isBlank(rsbContext.getInput("sslcert")) && 
	        rsbContext.getInput("sslcert").equals("*")) {
	        accept[0] = true;
	      }
	    }
	    catch (Exception ex) {
	      try {
	        logData(CommonUtils.exceptionMessage(ex), "Error");	
	 	  }
	 	  catch (Exception ex1) {
	 	    // ignore, just don't want to bubble this up	
	 	  }
	   }
	} 

	@Override
	public void fireSSLStatus(String message) {
	}

	@Override
	public void fireSetCookie(String name, String value, String expires,
			String domain, String path, boolean secure) {
	}

	@Override
	public void fireStartTransfer(int direction) {
	}

	@Override
	public void fireStatus(String httpVersion, int statusCode, String message) {
	}

	@Override
	public void fireTransfer(int direction, long byteConunt, int bytesTotal,
			byte[] data) {
	}	
	
	/**
	 * Writes the header line and then the text, and only when a logfile input is set.
	 */
	public void logData(String text, String prefix) throws RSBException {
	    if (!CommonUtils.isBlank(rsbContext.getInput("logfile"))) {
	      logData(rsbContext, prefix, rsbContext.getInput("logfile"));
	      CommonUtils.appendToFile(rsbContext, text, rsbContext.getInput("logfile"));
	    }
	}
	
	/**
	 * Appends a line break, then a line made of the current time, a tab, the verbosity (defaulting
	 * to "2" when blank), a tab and the prefix in brackets.
	 */
	public void logData(RSBContext context, String prefix, String logFile)
		    throws RSBException {
		    if (CommonUtils.isBlank(logFile)) return;
		    String verbosity = context.getInput("verbosity");
		    if (CommonUtils.isBlank(verbosity))
		      verbosity = "2";

		    String now = CommonUtils.formatDate(CommonUtils.now(),
		      "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		    CommonUtils.appendToFile(context, 
		      "\r\n" + 
		      now + "\t" + verbosity + "\t" + "[" + prefix + "]\r\n", logFile);
	}	
}
