/*
 * Holds OAuth client settings: endpoint URLs, client credentials, tokens, signing method, grant
 * type, extra request parameters and the messages shown on success or failure. Most string setters
 * turn null into the empty string, and the version setter turns it into 1.0, so those getters
 * never return null. The message, other-options and refresh-token setters store what they are
 * given. CreateFromRSBContext fills a new instance from named script inputs and leaves the content
 * type and messages at their defaults.
 */
package TalraVik;

import java.util.Hashtable;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class OAuthConfig { 
    /**
     * Codes held in signMethod; the string overload of setSignMethod maps method names to them.
     */
    public static final int SIGN_HMAC_SHA1 = 0;
    public static final int SIGN_RSA_SHA1 = 1;
    public static final int SIGN_PLAINTEXT = 2;
    public static final String EMPTY = "";

  private String accessTokenUrl = EMPTY;

  
  private String requestTokenUrl = EMPTY;
  
 
  private String authorizeUrl = EMPTY;
  
  private String verifier = EMPTY;
  
  
  /**
   * Defaults to 1.0, the same value setVersion restores when given null.
   */
  private String version = "1.0";

  private String clientId = EMPTY;

  private String clientSecret = EMPTY;
  
  private String callbackUrl = EMPTY;
  
  private String token = EMPTY;
  
  private String tokenSecret = EMPTY;
  
  private int signMethod = SIGN_HMAC_SHA1;
  
  private String grantType = EMPTY;

  private String postData = EMPTY;
  /**
   * Extra request parameters; the table starts empty and the setter replaces null with a new empty
   * table, so it is never null.
   */
  private Hashtable parameters;
  private String contentType = "";
  
  /**
   * Default messages stay in effect until setSuccessMsg or setFailedMsg replace them; the factory
   * method does not set them.
   */
  private String successMessage = "OAuth Get Authorization Successful!";
  
  private String failedMessage = "OAuth Get Authorization Failed!";
  
  private String otherOptions = EMPTY;
  
  private String refreshToken = EMPTY;
  
  public OAuthConfig() {
    super();
    parameters = new Hashtable();
  }

  /**
   * @return Returns the accessTokenUrl.
   */
  public String getAccessTokenURL() {
    return accessTokenUrl;
  }
    
  /**
   * @param accessTokenURL The accessTokenUrl to set.
   */
  public void setAccessTokenURL(String accessTokenURL) {
    if(accessTokenURL == null){
        accessTokenURL = EMPTY;
    }
    this.accessTokenUrl = accessTokenURL;
  }

  public String getRequestTokenURL(){
      return this.requestTokenUrl;
  }

  public void setRequestTokenURL(String requestTokenURL){
      if(requestTokenURL == null){
          requestTokenURL = EMPTY;
      }
      this.requestTokenUrl = requestTokenURL;
  }

  public String getAuthorizeURL(){
      return authorizeUrl;
  }

  public void setAuthorizeURL(String authorizeURL){
      if(authorizeURL == null){
          authorizeURL = EMPTY;
      }
      this.authorizeUrl = authorizeURL;
  }

  
  public String getVerifier(){
      return verifier;
  }

  public void setVerifier(String verifier){
      if(verifier == null){
          verifier = EMPTY;
      }
      this.verifier = verifier;
  }

  public String getVersion(){
      return this.version;
  }
  
  public void setVersion(String version){
      // A null version resets to 1.0 rather than to the empty string.
      if(version ==null){
          version = "1.0";
      }
    this.version = version;
  }
    
  /**
   * @return Returns the clientId.
   */
  public String getClientId() {
    return clientId;
  }
  public void setClientId(String clientId){
      if(clientId == null){
          clientId = EMPTY;
      }
      this.clientId = clientId;
  }
  
  public String getClientSecret(){
      return this.clientSecret;
  }
  
  public void setClientSecret(String clientSecret){
      if(clientSecret == null){
          clientSecret = EMPTY;
      }
      this.clientSecret = clientSecret;
  }
  
  public String getCallbackURL(){
      return this.callbackUrl;
  }
  
  public void setCallbackURL(String callbackURL){
      if(callbackURL == null){
          callbackURL = EMPTY;
      }
      this.callbackUrl = callbackURL;
  }
  
  
  public String getToken(){
      return this.token;
  }
  public void setToken(String token){
      if(token == null){
          token = EMPTY;
      }
      this.token = token;
  }
  
  public String getTokenSecret(){
      return this.tokenSecret;
  }
  public void setTokenSecret(String tokenSecret){
      if(tokenSecret == null){
          tokenSecret = EMPTY;
      }
      this.tokenSecret = tokenSecret;
  }
  
  
  public int getSignMethod() {
    return signMethod;
  }
  
  /**
   * Stores the int as given; only the string overload restricts values to the three SIGN_ codes.
   */
  public void setSignMethod(int signMethod) {
    this.signMethod = signMethod;
  }
  /**
   * Matching ignores case because the name is uppercased first; an empty or unknown name leaves
   * the current method unchanged. For example, rsa-sha1 selects SIGN_RSA_SHA1, while an
   * unrecognised name keeps whatever was set before.
   */
  public void setSignMethod(String method){
      if(method == null){
          method = EMPTY;
      }
      if(!CommonUtils.isEmpty(method)){
          method = method.toUpperCase();
          if(method.equals("HMAC-SHA1")){
              this.setSignMethod(SIGN_HMAC_SHA1);
          }else if(method.equals("RSA-SHA1")){
              this.setSignMethod(SIGN_RSA_SHA1);
          }else if(method.equals("PLAINTEXT")){
              this.setSignMethod(SIGN_PLAINTEXT);
          }
      }
  }
 
  public String getGrantType(){
      return this.grantType;
  }
  public void setGrantType(String grantType){
      if(grantType == null){
          grantType = EMPTY;
      }
      this.grantType = grantType;
  }

  public String getPostData(){
      return this.postData;
  }
  public void setPostData(String postData){
      if(postData == null){
          postData = EMPTY;
      }
      this.postData = postData;
  }
  
  
  /**
   * Returns the held table itself, so entries the caller adds or removes change this config.
   */
  public Hashtable getParameters(){
      return this.parameters;
  }
  public void setParameters(Hashtable parameters){
      if(parameters == null){
          parameters = new Hashtable();
      }
      this.parameters = parameters;
  }
  
  public String getContentType(){
      return this.contentType;
  }
  
  public void setContentType(String contentType){
      if(contentType == null){
          contentType = EMPTY;
      }
      this.contentType = contentType;
  }
  
 
  public String getSuccessMsg(){
      return this.successMessage;
  }
  
  /**
   * Unlike most setters, this one and the setters below store null as given.
   */
  public void setSuccessMsg(String successMsg){
      this.successMessage = successMsg;
  }
  
  public String getFailedMsg(){
      return this.failedMessage;
  }
  
  public void setFailedMsg(String failedMsg){
      this.failedMessage = failedMsg;
  }
  
  
  public String getOtherOptions(){
      return this.otherOptions;
  }
  
  public void setOtherOptions(String otherOptions){
      this.otherOptions = otherOptions;
  }
  
  
  public String getRefreshToken(){
      return this.refreshToken;
  }
  public void setRefreshToken(String refreshToken){
      this.refreshToken= refreshToken;
  }
  
  /**
   * Every input passes through its setter, so a null input becomes the default where that setter
   * handles null; other_options and refresh_token can end up null.
   */
  public static OAuthConfig CreateFromRSBContext(RSBContext context) throws RSBException {
	    OAuthConfig ret = new OAuthConfig();
	    ret.setAccessTokenURL(context.getInput("access_token_url"));

	    ret.setVerifier(context.getInput("verifier"));
	    ret.setVersion(context.getInput("version"));
	    ret.setClientId(context.getInput("client_id"));
	    ret.setClientSecret(context.getInput("client_secret"));
	    ret.setCallbackURL(context.getInput("callback_url"));
	    ret.setToken(context.getInput("token"));
	    ret.setTokenSecret(context.getInput("token_secret"));
	    ret.setSignMethod(context.getInput("sign_method"));
	    ret.setGrantType(context.getInput("grant_type"));
	    ret.setPostData(context.getInput("post_data"));
	    // Collects the input item's attributes matching param:* into the parameter table.
	    ret.setParameters(CommonUtils.matchAttributes(context.getInputItem(),"param"+":*" ));
	    ret.setAuthorizeURL(context.getInput("authorize_url"));
	    ret.setRequestTokenURL(context.getInput("request_token_url"));
	    ret.setOtherOptions(context.getInput("other_options"));
	    ret.setRefreshToken(context.getInput("refresh_token"));

	    return ret;
	  }
  /**
   * Stored and returned as given, with no null handling or copying.
   */
  private byte[] rsaSignatureValue;

public byte[] getRsaSignatureValue() {
	return rsaSignatureValue;
}

public void setRsaSignatureValue(byte[] rsaSignatureValue) {
	this.rsaSignatureValue = rsaSignatureValue;
}

  
}
