/*
 * Performs one HTTP request at a time. The setters and config() hold settings in fields. request()
 * picks a proxy, secures https, applies headers, writes any POST body and reads the status,
 * headers and body into fields for the getters. Response fields are cleared when a request starts,
 * so the getters only reflect the last get or post. A listener, when set, receives each response
 * header and decides on certificates the JVM rejects. Traffic can also be appended to a record
 * file.
 */
package TalraVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import belvomex.quickbooks.RSBException;

/**
 * HTTP(S) requests over java.net, through the proxy or firewall set. A status outside 2xx throws,
 * and the status line and body stay readable. A server certificate the JVM does not trust is put
 * to the listener, which may accept it.
 */
public class HttpClient {
	/**
	 * Keyed case-insensitively, so "accept" and "Accept" replace each other. These headers are
	 * applied after Accept, Content-Type and User-Agent, so a header of the same name here
	 * overrides them.
	 */
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String accept = "";
	private String contentType = "";
	private String body = "";
	private String userAgent = "";
	private String recordToFile = "";
	/**
	 * Timeout in milliseconds, used for both connect and read. The default of 0 means
	 * HttpURLConnection waits without limit.
	 */
	private int timeout;
	private String proxyServer = "";
	private int proxyPort = 80;
	private String proxyUser = "";
	private String proxyPassword = "";
	private int proxyAuthScheme;
	private int firewallType;
	private String firewallHost = "";
	private int firewallPort;
	private OAuthEventListener listener;
	private HttpURLConnection connection;
	private String statusLine = "";
	private byte[] responseBytes;
	private String[] responseHeaders;

	/**
	 * Takes "Name=value"; a quoted value loses its quotes. UsePlatformSecurityAPI needs nothing:
	 * the JDK's own security is the one used.
	 */
	public String config(String setting) {
		// Example: UserAgent="my agent" gives the name UserAgent and the value my agent. A setting
		// without '=' gets an empty value. Names other than UserAgent and RecordToFile are
		// ignored, and the result is always "".
		int eq = setting.indexOf('=');
		String name = eq < 0 ? setting : setting.substring(0, eq).trim();
		String value = eq < 0 ? "" : unquote(setting.substring(eq + 1).trim());
		if (name.equalsIgnoreCase("UserAgent"))
			userAgent = value;
		else if (name.equalsIgnoreCase("RecordToFile"))
			recordToFile = value;
		return "";
	}

	/**
	 * In seconds; 0 waits without limit.
	 */
	public void setTimeout(long seconds) {
		// The multiplication is done in long and then capped. For example, 60 becomes 60000, and a
		// very large number of seconds stops at Integer.MAX_VALUE instead of wrapping.
		timeout = (int) Math.min(Integer.MAX_VALUE, seconds * 1000);
	}

	public void setFirewallType(int type) {
		firewallType = type;
	}

	public void setFirewallHost(String host) {
		firewallHost = host == null ? "" : host;
	}

	/**
	 * 0 takes the type's default: 80 for a tunnel, else 1080.
	 */
	public void setFirewallPort(int port) {
		firewallPort = port;
	}

	public void resetProxy() {
		// Clears only the proxy settings; the firewall settings are kept.
		proxyServer = proxyUser = proxyPassword = "";
		proxyPort = 80;
		proxyAuthScheme = 0;
	}

	public void setProxyServer(String server) {
		proxyServer = server == null ? "" : server;
	}

	public void setProxyPort(int port) {
		proxyPort = port;
	}

	public void setProxyUser(String user) {
		proxyUser = user == null ? "" : user;
	}

	public void setProxyPassword(String password) {
		proxyPassword = password == null ? "" : password;
	}

	/**
	 * 0 basic, 1 digest, 2 proprietary, 3 none, 4 NTLM. The JDK answers the scheme the proxy asks
	 * for; 3 sends no credentials.
	 */
	public void setProxyAuthScheme(int scheme) {
		proxyAuthScheme = scheme;
	}

	/**
	 * The JDK talks plain HTTP to a proxy and always tunnels https through it (CONNECT), so every
	 * mode comes to that.
	 */
	public void setProxySSL(int mode) {
	}

	public void setListener(OAuthEventListener listener) {
		this.listener = listener;
	}

	/**
	 * 2: the caller sends its own Authorization header (addHeader); the client adds none of its own
	 * in any mode.
	 */
	public void setMode(int mode) {
	}

	/**
	 * Takes Name="value" (or Name=value) and replaces any header of that name.
	 */
	public void addHeader(String header) {
		// The header must contain '='. Without one, indexOf returns -1 and substring throws.
		// Quotes around the value are removed by unquote.
		int eq = header.indexOf('=');
		headers.put(header.substring(0, eq).trim(), unquote(header.substring(eq + 1).trim()));
	}

	public void setAccept(String accept) {
		this.accept = accept == null ? "" : accept;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType == null ? "" : contentType;
	}

	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}

	public void get(String url) throws RSBException {
		request("GET", url);
	}

	public void post(String url) throws RSBException {
		request("POST", url);
	}

	public String getStatusLine() {
		return statusLine;
	}

	public String getStatus() {
		return getStatusLine();
	}

	public byte[] getTransferredData() {
		return responseBytes;
	}

	public byte[] getResponseBytes() {
		return getTransferredData();
	}

	/**
	 * "Name: value" each; null until a response arrives.
	 */
	public String[] getResponseHeaders() {
		return responseHeaders;
	}

	public void disconnect() {
		if (connection != null)
			connection.disconnect();
		connection = null;
	}

	public void reset() {
		disconnect();
		headers.clear();
		accept = contentType = body = statusLine = "";
		responseBytes = null;
		responseHeaders = null;
	}

	private void request(String method, String url) throws RSBException {
		// Response state is cleared first, so after a failed request no earlier response can be
		// mistaken for the current one.
		statusLine = "";
		responseBytes = null;
		responseHeaders = null;
		// The record starts with the request line. The finally block appends it to the file even
		// when the request throws.
		StringBuilder record = new StringBuilder(method + " " + url + "\r\n");
		try {
			Proxy proxy = proxy();
			connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
			if (connection instanceof HttpsURLConnection)
				secure((HttpsURLConnection) connection);
			// Credentials are given only when a proxy user is set and the scheme is not 3. The
			// authenticator answers proxy prompts only; a server's own prompt gets null.
			if (proxyUser.length() > 0 && proxyAuthScheme != 3)
				connection.setAuthenticator(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return getRequestorType() == RequestorType.PROXY
								? new PasswordAuthentication(proxyUser, proxyPassword.toCharArray())
								: null;
					}
				});
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod(method);
			if (userAgent.length() > 0)
				connection.setRequestProperty("User-Agent", userAgent);
			if (accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			if (contentType.length() > 0)
				connection.setRequestProperty("Content-Type", contentType);
			// Added after the fixed headers, because setRequestProperty replaces an existing value
			// of the same name.
			for (Map.Entry<String, String> h : headers.entrySet())
				connection.setRequestProperty(h.getKey(), h.getValue());
			// Only POST sends the body, encoded as UTF-8. A body set before a GET is ignored.
			if (method.equals("POST")) {
				connection.setDoOutput(true);
				record.append("\r\n" + body + "\r\n");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getResponseCode sends the request, if not already sent, and waits for the reply.
			int status = connection.getResponseCode();
			// Header field 0 holds the status line. If it is missing, a line is built from the
			// code, for example "HTTP/1.1 404".
			statusLine = connection.getHeaderField(0) == null ? "HTTP/1.1 " + status : connection.getHeaderField(0);
			List<String> lines = new ArrayList<String>();
			// Header keys start at index 1 and end at the first null key. Each header is both
			// stored as "Name: value" and passed to the listener.
			for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
				lines.add(connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
				if (listener != null)
					listener.fireHeader(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
			}
			responseHeaders = lines.toArray(new String[lines.size()]);
			// A status of 400 or more is read from the error stream, which may be null and then
			// gives an empty body. Redirect and other non-2xx codes below 400 come from the input
			// stream.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			responseBytes = in == null ? new byte[0] : in.readAllBytes();
			record.append(statusLine + "\r\n" + new String(responseBytes, StandardCharsets.UTF_8) + "\r\n");
			// A 3xx reply also throws here, after its body has been read.
			if (status < 200 || status > 299)
				throw new ConnectorException(statusLine);
		} catch (IOException e) {
			throw new ConnectorException(e);
		} finally {
			if (recordToFile.length() > 0)
				CommonUtils.appendToFile(null, record.toString(), recordToFile);
		}
	}

	private Proxy proxy() {
		// A proxy server takes precedence; the firewall settings are used only when no proxy is
		// set.
		if (proxyServer.length() > 0)
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
		if (firewallHost.length() == 0 || firewallType == InfoFragments.FIREWALL_NONE)
			return null;
		boolean tunnel = firewallType == InfoFragments.FIREWALL_TUNNEL;
		// TUNNEL uses an HTTP proxy, and SOCKS4 and SOCKS5 both map to a SOCKS proxy. With port 0,
		// for example, TUNNEL goes to port 80 and SOCKS5 to 1080.
		return new Proxy(tunnel ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
				new InetSocketAddress(firewallHost, firewallPort != 0 ? firewallPort : tunnel ? 80 : 1080));
	}

	private void secure(HttpsURLConnection https) throws IOException {
		try {
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trusted certificates.
			f.init((KeyStore) null);
			final X509TrustManager trusted = (X509TrustManager) f.getTrustManagers()[0];
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					trusted.checkClientTrusted(chain, authType);
				}

				// The JVM's own check runs first. Only when it fails is the leaf certificate,
				// chain[0], offered to the listener together with the failure message. A refusal
				// rethrows the original exception.
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						trusted.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						if (!accepted(chain[0], e.getMessage()))
							throw e;
					}
				}

				public X509Certificate[] getAcceptedIssuers() {
					return trusted.getAcceptedIssuers();
				}
			} }, null);
			// The socket factory and hostname verifier are set on this connection only, not as
			// JVM-wide defaults.
			https.setSSLSocketFactory(ssl.getSocketFactory());
			// Asked only when the certificate does not name the host.
			https.setHostnameVerifier((host, session) -> {
				try {
					return accepted((X509Certificate) session.getPeerCertificates()[0],
							"The certificate does not match the host " + host + ".");
				} catch (Exception e) {
					// If the peer certificate can't be read, the host is refused.
					return false;
				}
			});
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private boolean accepted(X509Certificate cert, String status) throws CertificateException {
		// The one-element array lets the listener set the answer. With no listener the answer
		// stays false, so the certificate is refused.
		boolean[] accept = { false };
		if (listener != null)
			listener.fireSSLServerAuthentication(cert.getEncoded(), cert.getSubjectX500Principal().getName(),
					cert.getIssuerX500Principal().getName(), status, accept);
		return accept[0];
	}

	private static String unquote(String value) {
		// Strips quotes only when both ends are quotes and the length is over 1, so a lone quote
		// character is kept as is.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			return value.substring(1, value.length() - 1);
		return value;
	}
}
