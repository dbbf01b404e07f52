/*
 * Builds OAuth 1.0a requests. requestToken and fetchAccessToken send a signed GET, or a POST when
 * post data is set, through the shared HttpClient, then read the form-encoded answer into results
 * and take its oauth_token and oauth_token_secret as the new token. sign returns only the
 * Authorization header value for a caller's own request. Every signature uses the current client
 * and token secrets, so the token must be fetched or set first. requestToken, fetchAccessToken and
 * getAuthorizationURL first reject any version but 1.0.
 */
package TalraVik;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import belvomex.quickbooks.RSBException;

/**
 * OAuth 1.0a (RFC 5849): request token, authorization URL, access token, and the signed
 * Authorization header of a request (HMAC-SHA1, RSA-SHA1 with a given signature value, or
 * PLAINTEXT). The token requests go through an HttpClient with the proxy set.
 */
public class OAuthClient {
	/**
	 * checkVersion compares this with "1.0" exactly; the header itself always carries
	 * oauth_version 1.0, whatever this holds.
	 */
	private String version = "1.0";
	private String callbackURL = "";
	private String clientId = "";
	private String clientSecret = "";
	private String otherOptions = "";
	/**
	 * Any value other than SIGN_RSA_SHA1 or SIGN_PLAINTEXT signs with HMAC-SHA1.
	 */
	private int signMethod = OAuthConfig.SIGN_HMAC_SHA1;
	private String token = "";
	private String tokenSecret = "";
	private String contentType = "";
	private String postData = "";
	/**
	 * Treated as an already computed RSA-SHA1 signature: sign only Base64-encodes it, and null
	 * gives an empty signature.
	 */
	private byte[] rsaSignatureValue;
	private String logFile = "";
	/**
	 * Extra oauth parameters, sent in and signed with every header in the order added.
	 */
	private final List<String[]> params = new ArrayList<String[]>();
	/**
	 * The name/value pairs of the last token answer; fetch clears it first, so a failed request
	 * leaves it empty.
	 */
	private final List<String[]> results = new ArrayList<String[]>();
	/**
	 * Shared by every fetch; the proxy, timeout and recording setters below configure it and stay
	 * in effect across calls.
	 */
	private final HttpClient http = new HttpClient();

	public void setVersion(String version) {
		this.version = CommonUtils.valueOrDefault(version, "1.0");
	}

	public void setCallbackURL(String url) {
		callbackURL = url == null ? "" : url;
	}

	public void setClientId(String id) {
		clientId = id == null ? "" : id;
	}

	public void setClientSecret(String secret) {
		clientSecret = secret == null ? "" : secret;
	}

	/**
	 * More query parameters for the authorization URL ("a=1&b=2").
	 */
	public void setOtherOptions(String options) {
		otherOptions = options == null ? "" : options;
	}

	public void setSignMethod(int method) {
		signMethod = method;
	}

	/**
	 * OAuth 2.0 only.
	 */
	public void setGrantType(String grantType) {
	}

	public void setToken(String token) {
		this.token = token == null ? "" : token;
	}

	public void setTokenSecret(String secret) {
		tokenSecret = secret == null ? "" : secret;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType == null ? "" : contentType;
	}

	public void setPostData(String data) {
		postData = data == null ? "" : data;
	}

	public void setRsaSignatureValue(byte[] value) {
		rsaSignatureValue = value;
	}

	public void setTimeout(int seconds) {
		http.setTimeout(seconds);
	}

	public void setRecordToFile(String file) {
		// The file name is wrapped in double quotes inside the config string.
		http.config("RecordToFile=\"" + file + "\"");
	}

	public void setLogFile(String file) {
		logFile = file == null ? "" : file;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value == null ? "" : value });
	}

	public void setProxyServer(String server) {
		http.setProxyServer(server);
	}

	public void setProxyPort(int port) {
		http.setProxyPort(port);
	}

	public void setProxyUser(String user) {
		http.setProxyUser(user);
	}

	public void setProxyPassword(String password) {
		http.setProxyPassword(password);
	}

	public void setProxyScheme(String scheme) {
		// Only "none", in any case, selects 3; every other scheme, null included, selects 0.
		http.setProxyAuthScheme("none".equalsIgnoreCase(scheme) ? 3 : 0);
	}

	public void setProxySsl(String mode) {
	}

	public void setProxyAuthType(String type) {
		setProxyScheme(type);
	}

	/**
	 * The JDK finds the host and settings of an integrated proxy login itself.
	 */
	public void setProxyAuthHost(String host) {
	}

	public void setProxyAuthSetting(Map<String, String> setting) {
	}

	public void requestToken(String url) throws RSBException {
		checkVersion();
		// The callback travels as an extra signed oauth_callback parameter, with "oob" as the
		// valueOrDefault fallback.
		fetch(url, new String[] { "oauth_callback", CommonUtils.valueOrDefault(callbackURL, "oob") });
	}

	public void fetchAccessToken(String url, String verifier, String refreshToken) throws RSBException {
		checkVersion();
		// An empty verifier sends no oauth_verifier, so the request is signed with the stored
		// token alone.
		fetch(url, CommonUtils.isEmpty(verifier) ? null : new String[] { "oauth_verifier", verifier });
	}

	public String getAuthorizationURL(String authorizeUrl) throws RSBException {
		checkVersion();
		// Joins with "?" or "&" depending on whether the URL already has a query, then appends
		// otherOptions verbatim.
		return authorizeUrl + (authorizeUrl.indexOf('?') < 0 ? "?" : "&") + "oauth_token="
				+ OAuthHelper.urlEncode(token) + (otherOptions.length() > 0 ? "&" + otherOptions : "");
	}

	/**
	 * The Authorization header value for the request, with the parameters of the URL's query (and of
	 * a form body) signed along.
	 */
	public String sign(String method, String url) throws RSBException {
		return sign(method, url, null);
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public int getParamCount() {
		return results.size();
	}

	public String getParamName(int i) {
		return results.get(i)[0];
	}

	public String getParamValue(int i) {
		return results.get(i)[1];
	}

	private void checkVersion() throws RSBException {
		if (!version.equals("1.0"))
			throw new ConnectorException("OAuth version " + version + " is not supported.");
	}

	/**
	 * A token request: the answer is a form whose oauth_token and oauth_token_secret become the
	 * token.
	 */
	private void fetch(String url, String[] extra) throws RSBException {
		results.clear();
		// POST is chosen whenever post data is set, and the same method goes into the signature
		// base string.
		http.addHeader("Authorization=" + sign(postData.length() > 0 ? "POST" : "GET", url, extra));
		try {
			if (postData.length() > 0) {
				http.setContentType(contentType);
				http.setBody(postData);
				http.post(url);
			} else {
				http.get(url);
			}
		} catch (RSBException e) {
			// The server's error body, when there is one, is decoded as UTF-8 and appended to the
			// message.
			byte[] body = http.getTransferredData();
			throw new ConnectorException(e.getMessage()
					+ (body == null || body.length == 0 ? "" : ": " + new String(body, StandardCharsets.UTF_8)));
		} finally {
			// Runs on success and failure alike: logs the URL and status line, then disconnects.
			if (logFile.length() > 0)
				CommonUtils.appendToFile(null, CommonUtils.logHeader() + url + "\t" + http.getStatusLine(), logFile);
			http.disconnect();
		}
		// The body is read as a form, so "oauth_token=ab&oauth_token_secret=cd" gives two result
		// pairs.
		results.addAll(decodeForm(new String(http.getTransferredData(), StandardCharsets.UTF_8)));
		// Only pairs present in the answer replace the token or secret; a missing pair keeps the
		// old value.
		for (String[] r : results) {
			if (r[0].equals("oauth_token"))
				token = r[1];
			else if (r[0].equals("oauth_token_secret"))
				tokenSecret = r[1];
		}
	}

	private String sign(String method, String url, String[] extra) throws RSBException {
		List<String[]> oauth = new ArrayList<String[]>();
		oauth.add(new String[] { "oauth_consumer_key", clientId });
		// No oauth_token is sent while the token is empty, as in the request-token step.
		if (token.length() > 0)
			oauth.add(new String[] { "oauth_token", token });
		oauth.add(new String[] { "oauth_signature_method",
				signMethod == OAuthConfig.SIGN_RSA_SHA1 ? "RSA-SHA1" : signMethod == OAuthConfig.SIGN_PLAINTEXT ? "PLAINTEXT" : "HMAC-SHA1" });
		oauth.add(new String[] { "oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000) });
		// A random UUID without dashes, 32 hex digits, new for each request.
		oauth.add(new String[] { "oauth_nonce", UUID.randomUUID().toString().replace("-", "") });
		oauth.add(new String[] { "oauth_version", "1.0" });
		if (extra != null)
			oauth.add(extra);
		oauth.addAll(params);

		// Both secrets are percent-encoded and joined by "&" even when the token secret is empty,
		// which gives e.g. "cs&".
		String key = OAuthHelper.urlEncode(clientSecret) + "&" + OAuthHelper.urlEncode(tokenSecret);
		String signature;
		if (signMethod == OAuthConfig.SIGN_PLAINTEXT)
			signature = key;
		else if (signMethod == OAuthConfig.SIGN_RSA_SHA1)
			signature = Base64.getEncoder().encodeToString(rsaSignatureValue == null ? new byte[0] : rsaSignatureValue);
		else {
			List<String[]> signed = new ArrayList<String[]>(oauth);
			// Form-encoded body parameters join the signature base only for HMAC-SHA1, and only in
			// this copy, never in the header.
			if (contentType.startsWith("application/x-www-form-urlencoded"))
				signed.addAll(decodeForm(postData));
			signature = Base64.getEncoder().encodeToString(new ShaHmac("SHA1", key.getBytes(StandardCharsets.UTF_8))
					.compute(baseString(method, url, signed).getBytes(StandardCharsets.UTF_8)));
		}
		// The signature is added after the base string is built, so it is never signed itself.
		oauth.add(new String[] { "oauth_signature", signature });

		StringBuilder header = new StringBuilder("OAuth ");
		for (String[] p : oauth)
			header.append(OAuthHelper.urlEncode(p[0]) + "=\"" + OAuthHelper.urlEncode(p[1]) + "\", ");
		// Drops the trailing ", " left after the last parameter.
		return header.substring(0, header.length() - 2);
	}

	/**
	 * RFC 5849 3.4.1: METHOD&amp;base URI&amp;sorted, encoded parameters.
	 */
	private static String baseString(String method, String url, List<String[]> oauthParams) throws RSBException {
		URI uri = URI.create(url);
		List<String> pairs = new ArrayList<String>();
		List<String[]> all = new ArrayList<String[]>(oauthParams);
		// Query parameters are signed here, while the base URI keeps only scheme, host, port and
		// path.
		all.addAll(decodeForm(uri.getRawQuery()));
		for (String[] p : all)
			pairs.add(OAuthHelper.urlEncode(p[0]) + "=" + OAuthHelper.urlEncode(p[1]));
		// Sorts the encoded "name=value" strings as wholes.
		Collections.sort(pairs);
		int port = uri.getPort();
		String scheme = uri.getScheme().toLowerCase();
		// Scheme and host are lower-cased and a default port is left out: 443 under https, or 80
		// under any other scheme, disappears, while 8080 stays as ":8080".
		String base = scheme + "://" + uri.getHost().toLowerCase()
				+ (port < 0 || port == (scheme.equals("https") ? 443 : 80) ? "" : ":" + port) + uri.getRawPath();
		return method.toUpperCase() + "&" + OAuthHelper.urlEncode(base) + "&" + OAuthHelper.urlEncode(String.join("&", pairs));
	}

	/**
	 * "a=1&b=2" as decoded name/value pairs.
	 */
	private static List<String[]> decodeForm(String form) {
		List<String[]> list = new ArrayList<String[]>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				// A pair without "=" gets an empty value: "a&b=2" yields (a, "") and (b, "2").
				list.add(new String[] { URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) });
			}
		}
		return list;
	}
}
