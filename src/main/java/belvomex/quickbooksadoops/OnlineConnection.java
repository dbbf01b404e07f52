/*
 * Copies the settings on the shared "_connection" item onto a request item, renaming each key to
 * the form the downstream operations read. It also supplies the OAuth access token and secret,
 * falling back to the persisted copies that setupConnection writes back. setupConnection must run
 * before an operation is called with the request item, and it reads getOAuthToken and
 * getOAuthSecret itself. The persisted values it stores are what those two return on later calls
 * when no explicit token is set. getConnectionHashcode returns the connectionobject value that
 * OnlineCore forwards when it asks for table columns.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;

//static methods to set the full connectionobject
public class OnlineConnection {
  /**
   * Fills sdpconnobject from the connection item, which is looked up fresh on each call. It ends
   * by refusing a configuration that has no online credentials but does point at a file or url.
   */
  public static void setupConnection(RSBContext context, RSBItem sdpconnobject) throws RSBException {
    RSBLanguageService ls = (belvomex.quickbooks.RSBLanguageService)context.getService("language.service");
    RSBItem iconn = ls.getItem("_connection");

    // Most keys are copied only when non-empty, so an unset property leaves whatever the request
    // item already carries under that key.
    if(CommonUtils.isEmpty(iconn.getAttr("oauthclientid")) == false) {
      sdpconnobject.setAttr("oauth_client_id", iconn.getAttr("oauthclientid"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("oauthclientsecret")) == false) {
      sdpconnobject.setAttr("oauth_client_secret", iconn.getAttr("oauthclientsecret"));
    }

    if(CommonUtils.isEmpty(iconn.getAttr("companyid")) == false) {
      sdpconnobject.setAttr("realmid", iconn.getAttr("companyid"));
    }

    // The page size always lands under chunksize; with no pagesize property it is "500".
    String pageSize = "500";
    if(CommonUtils.isEmpty(iconn.getAttr("pagesize")) == false) {
      pageSize = iconn.getAttr("pagesize");
    }
    sdpconnobject.setAttr("chunksize", pageSize);

    if(CommonUtils.isEmpty(iconn.getAttr("RecordToFile")) == false) {
      sdpconnobject.setAttr("recordtofile", iconn.getAttr("RecordToFile"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("HideLineTotals")) == false) {
      sdpconnobject.setAttr("hidelinetotals", iconn.getAttr("HideLineTotals"));
    }

    if(CommonUtils.isEmpty(iconn.getAttr("SSLCert")) == false) {
      sdpconnobject.setAttr("SSLCert", iconn.getAttr("SSLCert"));
    }
    // Verbosity defaults to 1 and is always written. A non-empty value goes through CommonUtils.toInt
    // first.
    int verbosity = 1;
    if(CommonUtils.isEmpty(iconn.getAttr("verbosity")) == false) {
      verbosity = CommonUtils.toInt(iconn.getAttr("verbosity"));
    }

    sdpconnobject.setAttr("Verbosity", "" + verbosity);

    // The log file is passed on only above verbosity 1: verbosity "2" with a logfile writes
    // Logfile, while an unset or "1" verbosity drops it.
    if(CommonUtils.isEmpty(iconn.getAttr("logfile")) == false && verbosity > 1) {
      sdpconnobject.setAttr("Logfile", iconn.getAttr("logfile"));
    }
    //check for proxy
    if(CommonUtils.isEmpty(iconn.getAttr("FirewallServer")) == false) {
        sdpconnobject.setAttr("firewall_server", iconn.getAttr("FirewallServer"));
    }
    // The firewall type, proxy auto-detect flag and proxy auth scheme are upper-cased; the other
    // firewall and proxy values pass through as given.
    if(CommonUtils.isEmpty(iconn.getAttr("FirewallType")) == false) {
        sdpconnobject.setAttr("firewall_type", iconn.getAttr("FirewallType").toUpperCase());
    }
    if(CommonUtils.isEmpty(iconn.getAttr("FirewallUser")) == false) {
        sdpconnobject.setAttr("firewall_user", iconn.getAttr("FirewallUser"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("FirewallPassword")) == false) {
        sdpconnobject.setAttr("firewall_password", iconn.getAttr("FirewallPassword"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("FirewallPort")) == false) {
        sdpconnobject.setAttr("firewall_port", iconn.getAttr("FirewallPort"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxyAutoDetect")) == false) {
        sdpconnobject.setAttr("proxy_auto", (iconn.getAttr("ProxyAutoDetect")).toUpperCase());
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxyAuthScheme")) == false) {
        sdpconnobject.setAttr("proxy_authscheme", (iconn.getAttr("ProxyAuthScheme")).toUpperCase());
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxySSLType")) == false) {
        sdpconnobject.setAttr("proxy_ssltype", iconn.getAttr("ProxySSLType"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxyServer")) == false) {
        sdpconnobject.setAttr("proxy_server", iconn.getAttr("ProxyServer"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxyUser")) == false) {
        sdpconnobject.setAttr("proxy_user", iconn.getAttr("ProxyUser"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxyPassword")) == false) {
        sdpconnobject.setAttr("proxy_password", iconn.getAttr("ProxyPassword"));
    }
    if(CommonUtils.isEmpty(iconn.getAttr("ProxyPort")) == false) {
        sdpconnobject.setAttr("proxy_port", iconn.getAttr("ProxyPort"));
    }

    if(CommonUtils.isEmpty(iconn.getAttr("Timeout")) == false) {
        sdpconnobject.setAttr("timeout", iconn.getAttr("Timeout"));
    }
    // Unlike most keys, auth_url is always written, falling back to a fixed default when AuthUrl
    // is unset.
    if(CommonUtils.isEmpty(iconn.getAttr("AuthUrl")) == false) {
      sdpconnobject.setAttr("auth_url", iconn.getAttr("AuthUrl"));
    } else {
      sdpconnobject.setAttr("auth_url", "https://appcenter.intuit.com/Connect/Begin");
    }

    // The token and secret are set only as a pair, so if either is empty neither is written.
    // Storing them under the _persist_ keys lets getOAuthToken and getOAuthSecret return them
    // later when the explicit properties are blank.
    String oauthaccesstokensecret = getOAuthSecret(context);
    String oauthaccesstoken = getOAuthToken(context);
    if(!CommonUtils.isEmpty(oauthaccesstoken) && !CommonUtils.isEmpty(oauthaccesstokensecret))
    {
      sdpconnobject.setAttr("secret_key", oauthaccesstokensecret);
      iconn.setAttr("_persist_oauthaccesstokensecret", oauthaccesstokensecret);
      sdpconnobject.setAttr("token", oauthaccesstoken);
      iconn.setAttr("_persist_oauthaccesstoken", oauthaccesstoken);
    }

    /*
    Check if we are trying to connect to Desktop
    */
	if(CommonUtils.isEmpty(sdpconnobject.getAttr("token")) 
		&& CommonUtils.isEmpty(sdpconnobject.getAttr("secret_key"))
		&& CommonUtils.isEmpty(iconn.getAttr("oauthclientid"))
		&& CommonUtils.isEmpty(iconn.getAttr("oauthclientsecret"))
		&& CommonUtils.isEmpty(iconn.getAttr("companyid"))
		&& (CommonUtils.isEmpty(iconn.getAttr("url")) == false
		|| CommonUtils.isEmpty(iconn.getAttr("companyfile")) == false)) {
		    // Reached only when there is no token, secret, client id, client secret or company id,
		    // yet a url or companyfile is set. That combination is treated as a Desktop-style
		    // setup and refused before any request is made.
		    throw new QbException("Please set the Schema connection property to Desktop to make a connection to QuickBooks Desktop Edition.");
    }
  }

  /*
  Retrieve the oauthaccesstoken.
  */
  public static String getOAuthToken(RSBContext context) throws RSBException {
    // The explicit oauthaccesstoken wins, then the persisted copy. The result is the empty string
    // when neither is set, which setupConnection treats as having no token.
    RSBLanguageService ls = (belvomex.quickbooks.RSBLanguageService)context.getService("language.service");
    RSBItem iconn = ls.getItem("_connection");
    String oauthaccesstoken = "";
    if(CommonUtils.isEmpty(iconn.getAttr("oauthaccesstoken")) == false) {
      oauthaccesstoken = iconn.getAttr("oauthaccesstoken");
    } else if(CommonUtils.isEmpty(iconn.getAttr("_persist_oauthaccesstoken")) == false) {
      oauthaccesstoken = iconn.getAttr("_persist_oauthaccesstoken");
    }
    return oauthaccesstoken;
  }

  /*
  Retrieve the oauthaccesstokensecret.
  */
  public static String getOAuthSecret(RSBContext context) throws RSBException {
    // Same precedence as getOAuthToken: explicit secret, then persisted secret, then the empty
    // string.
    RSBLanguageService ls = (belvomex.quickbooks.RSBLanguageService)context.getService("language.service");
    RSBItem iconn = ls.getItem("_connection");
    String oauthaccesstokensecret = "";
    if(CommonUtils.isEmpty(iconn.getAttr("oauthaccesstokensecret")) == false) {
      oauthaccesstokensecret = iconn.getAttr("oauthaccesstokensecret");
    } else if(CommonUtils.isEmpty(iconn.getAttr("_persist_oauthaccesstokensecret")) == false) {
      oauthaccesstokensecret = iconn.getAttr("_persist_oauthaccesstokensecret");
    }
    return oauthaccesstokensecret;
  }  
  
  /**
   * Returns the connectionobject attribute unchanged; callers pass it on so that column lookups
   * run against the same connection.
   */
  public static String getConnectionHashcode(RSBContext context) throws RSBException {
	RSBLanguageService ls = (belvomex.quickbooks.RSBLanguageService)context.getService("language.service");
    RSBItem iconn = ls.getItem("_connection");
	return iconn.getAttr("connectionobject");
  }
  
}
