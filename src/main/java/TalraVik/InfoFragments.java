/*
 * Collects constants shared by the Online operations: input names, firewall type codes and XML
 * input fragments. The fragments describe each input's name, description, allowed values and
 * default. Larger groups are formed by concatenating them. HttpClient compares against the
 * firewall codes.
 */
package TalraVik;

/**
 * Input names and info() fragments shared by the Online operations. The names are those
 * OnlineConnection writes.
 */
public final class InfoFragments {
	/**
	 * A fixed User-Agent string for the driver's requests.
	 */
	public static final String USER_AGENT = "QuickBooks JDBC driver/1.0";

	public static final String FIREWALL_SERVER = "firewall_server";
	public static final String FIREWALL_TYPE = "firewall_type";
	public static final String FIREWALL_PORT = "firewall_port";
	/**
	 * The codes follow the order of the firewall_type values, NONE as 0 through SOCKS5 as 3.
	 * HttpClient.proxy treats any code other than NONE and TUNNEL as a SOCKS proxy.
	 */
	public static final int FIREWALL_NONE = 0;
	public static final int FIREWALL_TUNNEL = 1;
	public static final int FIREWALL_SOCKS4 = 2;
	public static final int FIREWALL_SOCKS5 = 3;

	public static final String PROXY_SERVER = "proxy_server";
	public static final String PROXY_PORT = "proxy_port";
	public static final String PROXY_USER = "proxy_user";
	public static final String PROXY_PASSWORD = "proxy_password";
	public static final String PROXY_AUTH_SCHEME = "proxy_authscheme";
	/**
	 * PROXY_SCHEME is the same input name as PROXY_AUTH_SCHEME under a second constant.
	 */
	public static final String PROXY_SCHEME = PROXY_AUTH_SCHEME;
	public static final String PROXY_SSL = "proxy_ssltype";
	public static final String PROXY_AUTH_HOST = "proxy_auth_host";
	public static final String PROXY_AUTH_TYPE = "proxy_auth_type";
	public static final String PROXY_AUTH_SETTING = "proxy_auth_setting";

	public static final String LOGFILE_INFO = "<input name='logfile' desc='A file to write the log to.'/>";
	public static final String FIREWALL_INFO = "<input name='firewall_server' desc='The firewall to connect through.'/>"
			+ "<input name='firewall_type' desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' default='NONE'/>"
			+ "<input name='firewall_port' desc='The port of the firewall.'/>"
			+ "<input name='firewall_user' desc='The user name for the firewall.'/>"
			+ "<input name='firewall_password' desc='The password for the firewall.'/>";
	/**
	 * The proxy_authscheme values follow the order of HttpClient's scheme codes, BASIC as 0
	 * through NTLM as 4. HttpClient.setProxySSL ignores its mode, so proxy_ssltype makes no
	 * difference there.
	 */
	public static final String PROXY_INFO = "<input name='proxy_server' desc='The HTTP proxy to connect through.'/>"
			+ "<input name='proxy_port' desc='The port of the proxy.' default='80'/>"
			+ "<input name='proxy_user' desc='The user name for the proxy.'/>"
			+ "<input name='proxy_password' desc='The password for the proxy.'/>"
			+ "<input name='proxy_authscheme' desc='How to authenticate to the proxy.' values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM' default='BASIC'/>"
			+ "<input name='proxy_ssltype' desc='How https reaches the proxy.' values='AUTO,ALWAYS,NEVER,TUNNEL' default='AUTO'/>";
	public static final String SSL_INFO = "<input name='sslcert' desc='The server certificate to accept; * accepts any.'/>";
	public static final String TIMEOUT_INFO = "<input name='timeout' desc='The seconds to wait for the OAuth token requests.' default='60'/>";
	public static final String CONFIG_INFO = "<input name='qbedition' desc='The QuickBooks edition.'/>";

	/**
	 * PROXY_INPUTS, FIREWALL_INPUTS and SSL_INPUTS are second names for the same fragments.
	 */
	public static final String PROXY_INPUTS = PROXY_INFO;
	public static final String FIREWALL_INPUTS = FIREWALL_INFO;
	public static final String SSL_INPUTS = SSL_INFO;
	public static final String LOG_INPUTS = LOGFILE_INFO
			+ "<input name='verbosity' desc='An integer describing the level of logging detail to use.'/>";
	/**
	 * COMMON_INPUTS already includes SSL_INFO, so adding SSL_INPUTS to it would list sslcert
	 * twice.
	 */
	public static final String COMMON_INPUTS = TIMEOUT_INFO + SSL_INFO
			+ "<input name='recordtofile' desc='A file to record all http traffic to.'/>";
	public static final String OAUTH_INPUTS = "<input name='param:*' desc='Other parameters sent with the OAuth token requests.'/>";
}
