/*
 * Static helpers that drive an OAuthClient through OAuth 1.0 or 2.0 authorization, using settings
 * from an OAuthConfig and, when a context is given, its timeout, proxy and log inputs. authorize
 * picks the path. The interactive path starts a local CallbackListener, opens a browser at the URL
 * from buildAuthorizeUrl and waits for the callback; both paths end in requestAccessToken. The
 * OAuthConfig is shared state: it receives the callback URL, tokens and returned parameters that
 * later steps read. updateItems chooses between publishing results as context outputs and writing
 * them only into the config.
 */
package TalraVik;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

public class OAuthHelper
{

    /**
     * The RFC 3986 unreserved set; urlEncode copies these bytes through and percent-encodes all
     * others.
     */
    private static final String UNRESERVED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~";


    public static final String EMPTY = "";

    public static final int FLOW_HEADLESS = 0;
    public static final int FLOW_INTERACTIVE = 1;

// Methods 
//--------------------------------------------------------

public static String buildAuthorizeUrl(OAuthConfig oauthConfg, RSBContext rsbContext,
   boolean updateItems)
   throws RSBException 
 {
   // The version defaults to "1.0". Under 1.0 a request token is fetched and stored in the config
   // for the later access-token call. Under 2.0 only the grant type and parameters are set. Any
   // other version goes straight to getAuthorizationURL.
   String url;
   OAuthClient pt = new OAuthClient();
   String oauthVersion;
   boolean requestFailed = false;
   
   oauthVersion = CommonUtils.valueOrDefault(oauthConfg.getVersion(), "1.0");
   pt.setVersion(oauthVersion);
   
   pt.setCallbackURL(oauthConfg.getCallbackURL());
   pt.setClientId(oauthConfg.getClientId());
   pt.setClientSecret(oauthConfg.getClientSecret());
   pt.setOtherOptions(oauthConfg.getOtherOptions());
   
   if(oauthVersion.equals("1.0")) {
     pt.setSignMethod(oauthConfg.getSignMethod());

     copyParameters(oauthConfg, pt);
     
     if(rsbContext != null) {
       pt.setTimeout(CommonUtils.toInt(rsbContext.getInput("timeout"), 60));
       applyProxyAuth(rsbContext, pt);
       applyProxyServer(rsbContext, pt);
       
       String recordToFile = rsbContext.getInput("recordtofile");
       if(!CommonUtils.isEmpty(recordToFile))
         pt.setRecordToFile(recordToFile);

       String logFilePath = rsbContext.getInput("logfile");
       if(!CommonUtils.isEmpty(logFilePath))
         pt.setLogFile(logFilePath);
     }
     
     try {
       // Set to true before the call and back to false after it, so the finally block can tell
       // whether requestToken threw; the exception still propagates once that block has run.
       requestFailed = true;
       pt.requestToken(oauthConfg.getRequestTokenURL());
       requestFailed = false;
       
       if(!updateItems && rsbContext != null) {
         rsbContext.setOutput("token", pt.getToken());
         rsbContext.setOutput("token_secret", pt.getTokenSecret());
       }
         
       oauthConfg.setToken(pt.getToken());
       oauthConfg.setTokenSecret(pt.getTokenSecret());
     } finally {
       if(rsbContext != null && !updateItems) {
         // Runs on success and failure alike. Each returned parameter except the token and secret,
         // which have their own outputs, is published as "param:<name>"; a failure also pushes an
         // "ERROR" item.
         for(int i = 0; i < pt.getParamCount(); i++) {
           String paramName = pt.getParamName(i).toLowerCase();

           if(!paramName.equals("oauth_token") && !paramName.equals("oauth_token_secret"))
             rsbContext.setOutput("param:" + pt.getParamName(i), pt.getParamValue(i));
         }
           
         if(requestFailed) 
           rsbContext.pushItem("ERROR", EMPTY);
       }
     }
   } else if(oauthVersion.equals("2.0")) {
     pt.setGrantType(CommonUtils.valueOrDefault(oauthConfg.getGrantType(), EMPTY));
     copyParameters(oauthConfg, pt);
   }
   
   url = pt.getAuthorizationURL(oauthConfg.getAuthorizeURL()) ;
     
   // The url output is set before pushItem, which is called once, at the end, only in output mode.
   if(!updateItems && rsbContext != null) {
     rsbContext.setOutput("url", url);
     rsbContext.pushItem();
   }
   
   return url;
 }

 
/**
 * Exchanges the config's verifier or refresh token for an access token and stores the token and
 * secret in the config. Under 1.0 the client first needs the request token that buildAuthorizeUrl
 * placed in the config.
 */
public static void requestAccessToken(OAuthConfig oauthConfg, RSBContext rsbContext,
   boolean updateItems)
   throws RSBException
 {  
   OAuthClient pt = new OAuthClient();
   String oauthVersion;
   boolean requestFailed = false;
   
   oauthVersion = CommonUtils.valueOrDefault(oauthConfg.getVersion(), "1.0");
   pt.setVersion(oauthVersion);
   
   pt.setCallbackURL(oauthConfg.getCallbackURL());
   pt.setClientId(oauthConfg.getClientId());
   pt.setClientSecret(oauthConfg.getClientSecret());
   pt.setOtherOptions(oauthConfg.getOtherOptions());

   if(oauthVersion.equals("1.0")) {
     pt.setToken(oauthConfg.getToken());
     pt.setTokenSecret(oauthConfg.getTokenSecret());
     pt.setSignMethod(oauthConfg.getSignMethod());  
   } else if(oauthVersion.equals("2.0")) 
     pt.setGrantType(CommonUtils.valueOrDefault(oauthConfg.getGrantType(), EMPTY));
   
   copyParameters(oauthConfg, pt);
      
   if(rsbContext != null) {
     pt.setTimeout(CommonUtils.toInt(rsbContext.getInput("timeout"), 60));
     applyProxyAuth(rsbContext, pt);
     applyProxyServer(rsbContext, pt);
     
     String recordToFile = rsbContext.getInput("recordtofile");
     if(!CommonUtils.isEmpty(recordToFile))
       pt.setRecordToFile(recordToFile);

     String logFilePath = rsbContext.getInput("logfile");
     if(!CommonUtils.isEmpty(logFilePath))
       pt.setLogFile(logFilePath);
   }
   
   // A non-empty post data string is sent as a form-urlencoded body; otherwise neither the body
   // nor the content type is set.
   String postData = oauthConfg.getPostData();
   if(!CommonUtils.isEmpty(postData)) {
     pt.setPostData(postData);
     pt.setContentType("application/x-www-form-urlencoded");
   }
   
   try {
     requestFailed = true;
     pt.fetchAccessToken(oauthConfg.getAccessTokenURL(), oauthConfg.getVerifier(), oauthConfg.getRefreshToken());
     requestFailed = false;
     
     oauthConfg.setToken(pt.getToken());
     oauthConfg.setTokenSecret(pt.getTokenSecret());

     if(!updateItems && rsbContext != null) {
       rsbContext.setOutput("token", pt.getToken());
       rsbContext.setOutput("token_secret", pt.getTokenSecret());
     }
     
   } finally {
     if(rsbContext != null) {
       // Returned parameters other than the token fields, including access_token, go to "param:"
       // outputs in output mode or into the config's parameter table in update mode. That table
       // must therefore be non-null.
       for(int i = 0; i < pt.getParamCount(); i++) {
         String paramName = pt.getParamName(i).toLowerCase();
         
         if(!paramName.equals("oauth_token") && 
			!paramName.equals("oauth_token_secret") &&
			!paramName.equals("access_token")) {
		   if(!updateItems)
	         rsbContext.setOutput("param:" + pt.getParamName(i), pt.getParamValue(i));
	       else 
	         oauthConfg.getParameters().put(pt.getParamName(i), pt.getParamValue(i));
		 }
       }
       
       if(requestFailed && !updateItems) 
         rsbContext.pushItem("ERROR", EMPTY);
     }
   }
   
   if(!updateItems && rsbContext != null) {
     rsbContext.pushItem();
   }
 }

 
/**
 * Loads a fresh client with the config's credentials, tokens, post data and RSA signature value,
 * then returns sign's result for the method and URL. An exception from setting post data is
 * rethrown as a ConnectorException.
 */
public static String signRequest(OAuthConfig oauthConfg, String method, String url)
   throws RSBException
 {
   OAuthClient pt = new OAuthClient();
   
   pt.setClientId(oauthConfg.getClientId());
   pt.setClientSecret(oauthConfg.getClientSecret());
   pt.setSignMethod(oauthConfg.getSignMethod());
   pt.setCallbackURL(oauthConfg.getCallbackURL());
   pt.setContentType(oauthConfg.getContentType());
   pt.setVersion(oauthConfg.getVersion());
   pt.setOtherOptions(oauthConfg.getOtherOptions());
   pt.setRsaSignatureValue(oauthConfg.getRsaSignatureValue());
   try {
     pt.setPostData(oauthConfg.getPostData());
   } catch (Exception e) {
     throw new ConnectorException(e);
   }
   
   pt.setToken(oauthConfg.getToken());
   pt.setTokenSecret(oauthConfg.getTokenSecret());
   
   return pt.sign(method, url);
 }

 
/**
 * Only FLOW_INTERACTIVE runs the listener-and-browser flow; every other value, FLOW_HEADLESS
 * included, calls requestAccessToken directly.
 */
public static void authorize(OAuthConfig oauthConfg, RSBContext rsbContext,
   boolean updateItems, int flowType)
   throws RSBException
 {          
   if(flowType == FLOW_INTERACTIVE)
     requestTokenWithListener(oauthConfg, rsbContext, updateItems);
   else 
     requestTokenDirect(oauthConfg, rsbContext, updateItems);
 }

   
/**
 * Works on the UTF-8 bytes, so "a b" becomes "a%20b" and "é" (bytes C3 A9) becomes "%C3%A9".
 */
public static String urlEncode(String data) 
   throws RSBException 
 {
   byte bytes[] = null;
   try {
     bytes = data.getBytes("UTF-8");
   } catch (UnsupportedEncodingException uee) {
   }

   StringBuffer buffer = new StringBuffer();
   for (int idx = 0; idx < bytes.length; ++idx) {
     byte ch = (byte) bytes[idx];
     int byteLen = 0;
   
     if(UNRESERVED_CHARS.indexOf((String.valueOf((char)ch))) >= 0) 
	   buffer.append(String.valueOf((char)ch));
     else {
	     // Java bytes are signed, so adding 256 maps negatives into 0..255; byte -61 becomes 195,
	     // written as "C3".
	     byteLen = (ch >= 0) ? (int)ch : ((int)ch) + 256;
		 // Values below 16 get a leading zero, so a newline (10) becomes "%0A", not "%A".
		 buffer.append("%" + (byteLen < 16 ? "0" : "") + String.valueOf(Integer.toHexString(byteLen)).toUpperCase());
     }
   }
                   
   return buffer.toString();     
 }
  

//----------------------------------------------------------

private static void requestTokenDirect(OAuthConfig oauthConfg, RSBContext rsbContext,
   boolean updateItems)
   throws RSBException
 {
   requestAccessToken(oauthConfg, rsbContext, updateItems);
 }


/**
 * When a verifier is already configured, the listener part is skipped. Otherwise it fixes a
 * callback URL, calls buildAuthorizeUrl with updateItems true so the request token goes only into
 * the config, opens the browser and polls the listener. Either way, "param:*" inputs are then
 * copied into the config and requestAccessToken runs.
 */
private static void requestTokenWithListener(OAuthConfig oauthConfg, RSBContext rsbContext,
   boolean updateItems)
   throws RSBException
 {

   if(CommonUtils.isEmpty(oauthConfg.getVerifier())) {  
     CallbackListener listener = new CallbackListener(oauthConfg);
     listener.setSuccessPage("<html><body><h3 style='color:green;margin:30px'>" + oauthConfg.getSuccessMsg() + "</h3></body></html>");
     listener.setFailurePage("<html><body><h3 style='color:red;margin:30px'>" + oauthConfg.getFailedMsg() + "</h3></body></html>");
    
     // get callback url
     String callbackUrl = oauthConfg.getCallbackURL();
     if(CommonUtils.isEmpty(callbackUrl)) {
       if(!listener.isListening()) 
		 listener.startListening();	 
		 
      callbackUrl = "http://127.0.0.1:" + listener.getLocalPort() + "/";
     } else {
       if(callbackUrl.startsWith("https://")) {
         listener.setSslType(1);
         listener.initSsl();
       }
       
       int beginPos = callbackUrl.indexOf("://");
       int colonPos = callbackUrl.indexOf(":", (beginPos == -1) ? 0 : beginPos + 3);
       int slashPos = callbackUrl.indexOf("/", (beginPos == -1) ? 0 : beginPos + 3);
       if(colonPos != -1) {
         int port = CommonUtils.toInt(callbackUrl.substring(colonPos + 1, (slashPos == -1) ? callbackUrl.length() : slashPos), 0);
         // If toInt turns the port text into 0, the listener keeps its own port.
         if(port != 0) 
		   listener.setLocalPort(port);
		   
		 if(!listener.isListening()) 
		   listener.startListening();		   
       } else {
         if(!listener.isListening()) 
		   listener.startListening();		
		   
         if(slashPos == -1) 
		   callbackUrl += ":" + listener.getLocalPort() + "/";
         else {
           String prefix = callbackUrl.substring(0, slashPos);
           String suffix = callbackUrl.substring(slashPos);

           callbackUrl = prefix + ":" + listener.getLocalPort() + suffix;
         }
       }
     }
   
     oauthConfg.setCallbackURL(callbackUrl);
  
     // open web browser to get token and then start the listener
     boolean timedout = false;
     try {
     String url = buildAuthorizeUrl(oauthConfg, rsbContext, true);

     String browserCmd = getBrowserCommand();
     if(!CommonUtils.isEmpty(browserCmd))
       launchBrowser(browserCmd, url);

     if(!listener.isListening())
       throw new ConnectorException("The verifier property must be set before calling this method.");

     // The polling loop calls doEvents until the listener stops waiting or two minutes from this
     // point have passed.
     Date timeout = CommonUtils.addMinutes(CommonUtils.now(), 2);
     while(listener.isWaiting() && !timedout) {
       listener.doEvents();

	   if(CommonUtils.compare(CommonUtils.now(), timeout) == 1)
	     timedout = true;
     }
   
     } finally {
     // In a finally block, so the listener is stopped even when building the URL or launching the
     // browser throws.
     listener.stopListening();
     }
  
     if(timedout) 
	   throw new ConnectorException("Timeout, please try this again.");
   }
   
   // retrieve the parameters input by the user and then send one request to get token
   if(rsbContext != null)
     oauthConfg.setParameters(CommonUtils.matchAttributes(rsbContext.getInputItem(), "param:*"));
   requestAccessToken(oauthConfg, rsbContext, updateItems);
 }

 
private static String getBrowserCommand() 
 {
   String browser = "win";
   String osName = ((String)System.getProperty("os.name")).toLowerCase();

   if(osName.indexOf("win") >= 0)
     return "cmd.exe /C start";
   else if(osName.indexOf("mac") >= 0)
     return "open";
   else
     return "xdg-open"; 
 }


private static void launchBrowser(String browser, String url)
   throws RSBException
 {
 	String browserApp = "win";
 	
   String osName = ((String)System.getProperty("os.name")).toLowerCase();
   String openingCmd = null;

   // On Windows the URL is cmd-escaped and appended to the command as one string. Elsewhere the
   // command and URL are passed as a two-element array.
   try {
     if(osName.indexOf("win") >= 0) {
       openingCmd = escapeForCmd(url);    

       String cmd = browser + " " + openingCmd;
       Runtime.getRuntime().exec(cmd);
     } else
       // the URL is passed as a single argument; exec(String) does not honour quotes
       Runtime.getRuntime().exec(new String[] { browser, url });
   } catch(Exception e) {
     throw new ConnectorException(e);
   }   
 }


/**
 * Puts a caret before each listed cmd metacharacter, so "a&b%" becomes "a^&b^%".
 */
private static String escapeForCmd(String value)
 {
   StringBuffer buffer = new StringBuffer();
   for (int idx = 0; idx < value.length(); idx++) {
     char ch = value.charAt(idx);
     if ("^&|<>()%!\"".indexOf(ch) >= 0)
       buffer.append('^');
     buffer.append(ch);
   }
   return buffer.toString();
 }


private static void applyProxyAuth(RSBContext rsbContext, OAuthClient pt)
   throws RSBException
 {
   // The auth type input is read and lower-cased whenever a host is given, so it must be present
   // alongside the host.
   if(!CommonUtils.isEmpty(rsbContext.getInput(InfoFragments.PROXY_AUTH_HOST))) {
     pt.setProxyAuthType(rsbContext.getInput(InfoFragments.PROXY_AUTH_TYPE).toLowerCase());
     pt.setProxyAuthHost(rsbContext.getInput(InfoFragments.PROXY_AUTH_HOST));
     pt.setProxyAuthSetting(CommonUtils.parseSetting(rsbContext.getInput(InfoFragments.PROXY_AUTH_SETTING)));
   }
 }


private static void applyProxyServer(RSBContext rsbContext, OAuthClient pt)
   throws RSBException
 {
   // The proxy settings are applied only when a server is given; the port text is converted by
   // RSBUtils.getAsInt.
   if(!CommonUtils.isEmpty(rsbContext.getInput(InfoFragments.PROXY_SERVER))) {
     pt.setProxyServer(rsbContext.getInput(InfoFragments.PROXY_SERVER));
     pt.setProxyPort(RSBUtils.getAsInt(rsbContext.getInput(InfoFragments.PROXY_PORT)));
     pt.setProxyUser(rsbContext.getInput(InfoFragments.PROXY_USER));
     pt.setProxyPassword(rsbContext.getInput(InfoFragments.PROXY_PASSWORD));
     pt.setProxyScheme(rsbContext.getInput(InfoFragments.PROXY_SCHEME));
     pt.setProxySsl(rsbContext.getInput(InfoFragments.PROXY_SSL));
   }
 }


/**
 * Adds every entry of the config's parameter table to the client; a null or empty table adds
 * nothing.
 */
private static void copyParameters(OAuthConfig oauthConfg, OAuthClient pt)
   throws RSBException 
 {	
   Hashtable params = oauthConfg.getParameters();

   if(params != null && params.size() > 0) {
     Enumeration names = params.keys();

     while(names.hasMoreElements()) {
       String name = (String)names.nextElement();

       pt.addParam(name, (String)params.get(name));
     }
   }
 } 
 
}
