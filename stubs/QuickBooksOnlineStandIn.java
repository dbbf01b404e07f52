import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * QuickBooks Online stand-in, for tests and tries without the real service.
 *
 * An HTTP proxy on 127.0.0.1 that answers CONNECT by serving HTTPS itself, with a certificate for
 * quickbooks.api.intuit.com, oauth.intuit.com and appcenter.intuit.com made at start with the JDK's
 * keytool; a client whose proxy setting points here reaches it at the fixed https addresses. Plain
 * HTTP requests (e.g. http://127.0.0.1:port/Connect/Begin) are served too. It offers:
 * - OAuth 1.0a: /oauth/v1/get_request_token, /Connect/Begin (the authorize step: redirects to the
 *   callback with oauth_verifier and realmId, a new company each time), /oauth/v1/get_access_token
 *   and /api/v1/connection/reconnect, every request's HMAC-SHA1 signature checked against the
 *   consumer key and secret given at start;
 * - the v3 API with XML bodies over an in-memory store per company: create, read, update (SyncToken
 *   checked; lines without an Id are numbered), delete (?operation=delete) and /query (SELECT * | fields | COUNT(*) FROM entity
 *   [WHERE path op value [AND ...]] [ORDERBY path [ASC|DESC], ...] [STARTPOSITION n] [MAXRESULTS m];
 *   ops = != < <= > >= LIKE IN); faults in the v3 XML form.
 *
 * Run: java stubs/QuickBooksOnlineStandIn.java <port, 0 for any> <consumer key> <consumer secret>
 * It prints one line with its proxy address and the key store (PKCS12, password "changeit") that
 * holds its certificate, for clients that must trust it (javax.net.ssl.trustStore).
 */
public class QuickBooksOnlineStandIn {
	static final String V3 = "http://schema.intuit.com/finance/v3";
	static String consumerKey;
	static String consumerSecret;
	// request token -> {secret, callback, verifier, realm}
	static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	// access token -> {secret, realm}
	static final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
	static final Map<String, Company> companies = new ConcurrentHashMap<>();
	static int nextRealm = 9130000;
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		consumerKey = args[1];
		consumerSecret = args[2];
		File dir = java.nio.file.Files.createTempDirectory("qbo-standin").toFile();
		File store = new File(dir, "standin.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin", "-dname",
				"CN=quickbooks.api.intuit.com", "-ext",
				"SAN=dns:quickbooks.api.intuit.com,dns:oauth.intuit.com,dns:appcenter.intuit.com", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls = ssl.getSocketFactory();

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("QuickBooks Online stand-in: proxy http://127.0.0.1:" + server.getLocalPort() + "/ keystore "
				+ store.getPath());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> connection(s)).start();
		}
	}

	static void connection(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if (line[0].equals("CONNECT")) {
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				socket.getOutputStream().flush();
				String host = line[1].substring(0, line[1].indexOf(':'));
				try (Socket secure = tls.createSocket(socket, null, true)) {
					InputStream sin = secure.getInputStream();
					String[] request = readLine(sin).split(" ");
					serve(request[0], "https://" + host + request[1], readHeaders(sin), sin, secure.getOutputStream());
				}
			} else {
				String target = line[1].startsWith("http") ? line[1] : "http://" + headers.get("host") + line[1];
				serve(line[0], target, headers, in, socket.getOutputStream());
			}
		} catch (Exception e) {
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("closed");
			if (c != '\r')
				b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
			headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
		return headers;
	}

	static class Reply {
		int status;
		String type;
		String body;
		String location;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static class Fault extends Exception {
		final int status;
		final String code;
		final String type;

		Fault(int status, String type, String code, String message) {
			super(message);
			this.status = status;
			this.type = type;
			this.code = code;
		}
	}

	static void serve(String method, String target, Map<String, String> headers, InputStream in, OutputStream out)
			throws IOException {
		int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		URI uri = URI.create(target);
		String path = uri.getRawPath();
		Reply reply;
		try {
			if (path.equals("/oauth/v1/get_request_token"))
				reply = requestToken(method, uri, headers, body);
			else if (path.equals("/oauth/v1/get_access_token"))
				reply = accessToken(method, uri, headers, body);
			else if (path.equals("/Connect/Begin"))
				reply = authorize(uri);
			else if (path.equals("/api/v1/connection/reconnect"))
				reply = reconnect(method, uri, headers, body);
			else if (path.startsWith("/v3/company/"))
				reply = v3(method, uri, headers, body);
			else
				reply = new Reply(404, "text/plain", "Not found: " + path);
		} catch (Fault f) {
			reply = new Reply(f.status, "application/xml", response("<Fault type=\"" + f.type + "\"><Error code=\"" + f.code
					+ "\"><Message>" + esc(f.getMessage()) + "</Message><Detail>" + esc(f.getMessage()) + " (" + f.code
					+ ")</Detail></Error></Fault>"));
		} catch (RuntimeException e) {
			reply = new Reply(500, "text/plain", String.valueOf(e));
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : reply.status == 302 ? "Found" : "Error")
				+ "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + bytes.length + "\r\n"
				+ (reply.location == null ? "" : "Location: " + reply.location + "\r\n") + "Connection: close\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	// ---- OAuth 1.0a

	static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static List<String[]> form(String s) {
		List<String[]> list = new ArrayList<>();
		if (s != null && !s.isEmpty())
			for (String p : s.split("&"))
				list.add(new String[] { dec(p.contains("=") ? p.substring(0, p.indexOf('=')) : p),
						p.contains("=") ? dec(p.substring(p.indexOf('=') + 1)) : "" });
		return list;
	}

	static Map<String, String> oauthHeader(Map<String, String> headers) throws Fault {
		String h = headers.getOrDefault("authorization", "");
		if (!h.startsWith("OAuth "))
			throw new Fault(401, "AUTHENTICATION", "3200", "message=AuthenticationFailed; no OAuth Authorization header");
		Map<String, String> p = new LinkedHashMap<>();
		Matcher m = Pattern.compile("([\\w_]+)=\"([^\"]*)\"").matcher(h.substring(6));
		while (m.find())
			p.put(dec(m.group(1)), dec(m.group(2)));
		return p;
	}

	/**
	 * Checks the consumer key and the signature made with the given token secret.
	 */
	static void verify(String method, URI uri, Map<String, String> headers, String body, Map<String, String> oauth,
			String tokenSecret) throws Fault {
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : oauth.entrySet())
			if (!e.getKey().equals("oauth_signature"))
				pairs.add(enc(e.getKey()) + "=" + enc(e.getValue()));
		List<String[]> more = form(uri.getRawQuery());
		if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded"))
			more.addAll(form(body));
		for (String[] p : more)
			pairs.add(enc(p[0]) + "=" + enc(p[1]));
		Collections.sort(pairs);
		String base = method + "&" + enc(uri.getScheme() + "://" + uri.getHost() + uri.getRawPath()) + "&"
				+ enc(String.join("&", pairs));
		String expected;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !expected.equals(oauth.get("oauth_signature")))
			throw new Fault(401, "AUTHENTICATION", "3200",
					"message=ApplicationAuthenticationFailed; errorCode=003200; statusCode=401; the signature is invalid");
	}

	static Reply requestToken(String method, URI uri, Map<String, String> headers, String body) {
		try {
			Map<String, String> oauth = oauthHeader(headers);
			verify(method, uri, headers, body, oauth, "");
			String token = "rt" + random(), secret = random();
			requestTokens.put(token, new String[] { secret, oauth.getOrDefault("oauth_callback", "oob"), null, null });
			return new Reply(200, "text/plain", "oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(secret)
					+ "&oauth_callback_confirmed=true");
		} catch (Fault f) {
			return new Reply(401, "text/plain", "oauth_problem=signature_invalid");
		}
	}

	static synchronized Reply authorize(URI uri) {
		String token = "";
		for (String[] p : form(uri.getRawQuery()))
			if (p[0].equals("oauth_token"))
				token = p[1];
		String[] request = requestTokens.get(token);
		if (request == null)
			return new Reply(400, "text/html", "<html><body>Unknown request token.</body></html>");
		request[2] = random().substring(0, 10);
		request[3] = String.valueOf(++nextRealm);
		companies.put(request[3], new Company(request[3]));
		String query = "oauth_token=" + enc(token) + "&oauth_verifier=" + request[2] + "&realmId=" + request[3]
				+ "&dataSource=QBO";
		if (request[1].equals("oob"))
			return new Reply(200, "text/html", "<html><body>" + query + "</body></html>");
		Reply r = new Reply(302, "text/html", "");
		r.location = request[1] + (request[1].contains("?") ? "&" : "?") + query;
		return r;
	}

	static Reply accessToken(String method, URI uri, Map<String, String> headers, String body) {
		try {
			Map<String, String> oauth = oauthHeader(headers);
			String[] request = requestTokens.get(oauth.getOrDefault("oauth_token", ""));
			if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier")))
				return new Reply(401, "text/plain", "oauth_problem=token_rejected");
			verify(method, uri, headers, body, oauth, request[0]);
			requestTokens.remove(oauth.get("oauth_token"));
			String token = "at" + random(), secret = random();
			accessTokens.put(token, new String[] { secret, request[3] });
			return new Reply(200, "text/plain", "oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(secret));
		} catch (Fault f) {
			return new Reply(401, "text/plain", "oauth_problem=signature_invalid");
		}
	}

	static String[] accessToken(String method, URI uri, Map<String, String> headers, String body, Map<String, String> oauth)
			throws Fault {
		String[] access = accessTokens.get(oauth.getOrDefault("oauth_token", ""));
		if (access == null)
			throw new Fault(401, "AUTHENTICATION", "3200", "message=AuthenticationFailed; the token is unknown or revoked");
		verify(method, uri, headers, body, oauth, access[0]);
		return access;
	}

	static Reply reconnect(String method, URI uri, Map<String, String> headers, String body) {
		String xml;
		try {
			Map<String, String> oauth = oauthHeader(headers);
			String[] access = accessToken(method, uri, headers, body, oauth);
			accessTokens.remove(oauth.get("oauth_token"));
			String token = "at" + random(), secret = random();
			accessTokens.put(token, new String[] { secret, access[1] });
			xml = "<ErrorMessage/><ErrorCode>0</ErrorCode><ServerTime>" + Instant.now() + "</ServerTime><OAuthToken>" + token
					+ "</OAuthToken><OAuthTokenSecret>" + secret + "</OAuthTokenSecret>";
		} catch (Fault f) {
			xml = "<ErrorMessage>OAuth Token rejected</ErrorMessage><ErrorCode>270</ErrorCode><ServerTime>" + Instant.now()
					+ "</ServerTime>";
		}
		return new Reply(200, "application/xml",
				"<ReconnectResponse xmlns=\"http://platform.intuit.com/api/v1\">" + xml + "</ReconnectResponse>");
	}

	// ---- v3 API

	static class Company {
		final Map<String, Map<String, Element>> entities = new ConcurrentHashMap<>();
		int nextId = 1;

		Company(String realm) {
			Element info = parse("<CompanyInfo><CompanyName>Stand-in Company " + realm + "</CompanyName></CompanyInfo>");
			stamp(info, nextId++, 0, null);
			table("CompanyInfo").put("1", info);
		}

		Map<String, Element> table(String entity) {
			return entities.computeIfAbsent(entity.toLowerCase(), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
		}
	}

	static String response(String content) {
		return "<IntuitResponse xmlns=\"" + V3 + "\" time=\"" + Instant.now() + "\">" + content + "</IntuitResponse>";
	}

	/**
	 * Bodies are always parsed and answered as XML, and the Accept and Content-Type headers are
	 * ignored, whereas the real v3 API also reads and returns JSON when it is asked for
	 * application/json.
	 */
	static Reply v3(String method, URI uri, Map<String, String> headers, String body) throws Fault {
		String[] parts = uri.getRawPath().split("/");
		String realm = dec(parts[3]);
		String[] access = accessToken(method, uri, headers, body, oauthHeader(headers));
		Company company = companies.get(realm);
		if (company == null || !realm.equals(access[1]))
			throw new Fault(403, "AuthorizationFault", "3100", "message=ApplicationAuthorizationFailed; the token is not for company " + realm);
		synchronized (company) {
			if (method.equals("GET") && parts.length == 5 && parts[4].equals("query")) {
				String q = "";
				for (String[] p : form(uri.getRawQuery()))
					if (p[0].equals("query"))
						q = p[1];
				return new Reply(200, "application/xml", response(query(company, q)));
			}
			if (method.equals("GET") && parts.length == 6) {
				Element e = company.table(parts[4]).get(dec(parts[5]));
				if (e == null)
					throw new Fault(400, "ValidationFault", "610", "Object Not Found: Something you're trying to use has been made inactive. Check the fields with accounts, customers, items, vendors or employees.");
				return new Reply(200, "application/xml", response(xml(e, " domain=\"QBO\" sparse=\"false\"")));
			}
			if (method.equals("POST") && parts.length == 5) {
				Element posted;
				try {
					posted = parse(body);
				} catch (RuntimeException e) {
					throw new Fault(400, "ValidationFault", "2020", "Request has invalid or unsupported property");
				}
				if (!posted.getTagName().equalsIgnoreCase(parts[4]))
					throw new Fault(400, "ValidationFault", "2020", "The body is not a " + parts[4] + ".");
				Map<String, Element> table = company.table(parts[4]);
				String id = text(posted, "Id");
				if ("operation=delete".equals(uri.getRawQuery())) {
					Element old = current(table, id, posted);
					table.remove(id);
					return new Reply(200, "application/xml", response("<" + old.getTagName() + " domain=\"QBO\" status=\"Deleted\"><Id>"
							+ esc(id) + "</Id></" + old.getTagName() + ">"));
				}
				Element stored;
				if (id.isEmpty()) {
					stored = posted;
					stamp(stored, company.nextId++, 0, null);
				} else {
					Element old = current(table, id, posted);
					// The posted element replaces the stored one whole, and a sparse="true"
					// attribute on it is ignored, unlike the real service, where a sparse update
					// changes only the fields that were sent.
					stored = posted;
					stamp(stored, Integer.parseInt(id), Integer.parseInt(text(old, "SyncToken")) + 1,
							text(old, "MetaData.CreateTime"));
				}
				// Lines sent without an Id get the next free one, as the service numbers them.
				int line = 0;
				for (Node n = stored.getFirstChild(); n != null; n = n.getNextSibling())
					if (n.getNodeName().equals("Line") && !text((Element) n, "Id").isEmpty())
						line = Math.max(line, Integer.parseInt(text((Element) n, "Id")));
				for (Node n = stored.getFirstChild(); n != null; n = n.getNextSibling())
					if (n.getNodeName().equals("Line") && text((Element) n, "Id").isEmpty())
						n.insertBefore(stored.getOwnerDocument().importNode(parse("<Id>" + ++line + "</Id>"), true), n.getFirstChild());
				table.put(text(stored, "Id"), stored);
				return new Reply(200, "application/xml", response(xml(stored, " domain=\"QBO\" sparse=\"false\"")));
			}
		}
		throw new Fault(400, "ValidationFault", "2000", "Unsupported operation: " + method + " " + uri.getRawPath());
	}

	/**
	 * The stored entity the posted one names, when its SyncToken is the current one.
	 */
	static Element current(Map<String, Element> table, String id, Element posted) throws Fault {
		Element old = table.get(id);
		if (old == null)
			throw new Fault(400, "ValidationFault", "610", "Object Not Found");
		if (!text(old, "SyncToken").equals(text(posted, "SyncToken")))
			throw new Fault(400, "ValidationFault", "5010",
					"Stale Object Error: You and " + "another user were working on the same thing.");
		return old;
	}

	/**
	 * Puts Id, SyncToken and MetaData first, replacing what was posted for them.
	 */
	static void stamp(Element e, int id, int syncToken, String created) {
		for (String name : new String[] { "Id", "SyncToken", "MetaData" })
			for (Node n = e.getFirstChild(), next; n != null; n = next) {
				next = n.getNextSibling();
				if (n.getNodeName().equals(name))
					e.removeChild(n);
			}
		String now = Instant.now().toString();
		Element meta = parse("<MetaData><CreateTime>" + (created == null || created.isEmpty() ? now : created)
				+ "</CreateTime><LastUpdatedTime>" + now + "</LastUpdatedTime></MetaData>");
		Node first = e.getFirstChild();
		for (Element child : new Element[] { parse("<Id>" + id + "</Id>"), parse("<SyncToken>" + syncToken + "</SyncToken>"), meta })
			e.insertBefore(e.getOwnerDocument().importNode(child, true), first);
	}

	static final Pattern QUERY = Pattern.compile("(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?"
			+ "(?:\\s+ORDER\\s*BY\\s+(.+?))?(?:\\s+STARTPOSITION\\s+(\\d+))?(?:\\s+MAXRESULTS\\s+(\\d+))?\\s*$");
	static final Pattern CONDITION = Pattern.compile("(?is)^\\s*([\\w.]+)\\s*(<=|>=|!=|<>|=|<|>|LIKE\\b|IN\\b)\\s*(.+?)\\s*$");

	static String query(Company company, String q) throws Fault {
		Matcher m = QUERY.matcher(q);
		if (!m.matches())
			throw new Fault(400, "ValidationFault", "4000", "Error parsing query: " + q);
		List<Element> rows = new ArrayList<>();
		for (Element e : company.table(m.group(2)).values())
			if (m.group(3) == null || matches(e, m.group(3)))
				rows.add(e);
		if (m.group(1).trim().equalsIgnoreCase("COUNT(*)"))
			return "<QueryResponse totalCount=\"" + rows.size() + "\"/>";
		if (m.group(4) != null) {
			Comparator<Element> order = null;
			for (String part : m.group(4).split(",")) {
				String[] w = part.trim().split("\\s+");
				Comparator<Element> c = (a, b) -> compare(text(a, w[0]), text(b, w[0]));
				if (w.length > 1 && w[1].equalsIgnoreCase("DESC"))
					c = c.reversed();
				order = order == null ? c : order.thenComparing(c);
			}
			rows.sort(order);
		}
		int start = m.group(5) == null ? 1 : Integer.parseInt(m.group(5));
		int max = m.group(6) == null ? 100 : Integer.parseInt(m.group(6));
		List<Element> page = rows.subList(Math.min(rows.size(), Math.max(start, 1) - 1), Math.min(rows.size(), Math.max(start, 1) - 1 + max));
		if (page.isEmpty())
			return "<QueryResponse/>";
		StringBuilder sb = new StringBuilder("<QueryResponse startPosition=\"" + start + "\" maxResults=\"" + page.size() + "\">");
		List<String> fields = m.group(1).trim().equals("*") ? null : new ArrayList<>();
		if (fields != null)
			for (String f : m.group(1).split(","))
				fields.add(f.trim().split("\\.")[0]);
		for (Element e : page) {
			if (fields != null) {
				e = (Element) e.cloneNode(true);
				for (Node n = e.getFirstChild(), next; n != null; n = next) {
					next = n.getNextSibling();
					if (!n.getNodeName().equals("Id") && !fields.contains(n.getNodeName()))
						e.removeChild(n);
				}
			}
			sb.append(xml(e, " domain=\"QBO\" sparse=\"" + (fields != null) + "\""));
		}
		return sb.append("</QueryResponse>").toString();
	}

	static boolean matches(Element e, String where) throws Fault {
		for (String cond : where.split("(?i)\\s+AND\\s+(?=(?:[^']*'[^']*')*[^']*$)")) {
			Matcher c = CONDITION.matcher(cond);
			if (!c.matches())
				throw new Fault(400, "ValidationFault", "4000", "Error parsing query: " + cond);
			String op = c.group(2).toUpperCase(), value = text(e, c.group(1));
			List<String> values = new ArrayList<>();
			Matcher v = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|([^\\s,()']+)").matcher(c.group(3));
			while (v.find())
				values.add(v.group(1) != null ? v.group(1).replaceAll("\\\\(.)", "$1") : v.group(2));
			String first = values.isEmpty() ? "" : values.get(0);
			boolean ok;
			if (op.equals("IN"))
				ok = values.stream().anyMatch(x -> compare(value, x) == 0);
			else if (op.equals("LIKE"))
				ok = value.toLowerCase().matches(Pattern.quote(first.toLowerCase()).replace("%", "\\E.*\\Q"));
			else {
				int r = compare(value, first);
				ok = op.equals("=") ? r == 0 : op.equals("!=") || op.equals("<>") ? r != 0 : op.equals("<") ? r < 0
						: op.equals("<=") ? r <= 0 : op.equals(">") ? r > 0 : r >= 0;
			}
			if (!ok)
				return false;
		}
		return true;
	}

	static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	// ---- XML

	static Element parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return d.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The text at a dotted path of child elements, "" when absent.
	 */
	static String text(Element e, String path) {
		Node n = e;
		for (String step : path.split("\\.")) {
			Node found = null;
			for (Node c = n.getFirstChild(); c != null && found == null; c = c.getNextSibling())
				if (c instanceof Element && c.getNodeName().equals(step))
					found = c;
			if (found == null)
				return "";
			n = found;
		}
		return n.getTextContent().trim();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The element with its children; the top one gets the given attributes instead of its own.
	 */
	static String xml(Node n, String topAttributes) {
		if (!(n instanceof Element))
			return n.getNodeType() == Node.TEXT_NODE && !n.getTextContent().trim().isEmpty() ? esc(n.getTextContent()) : "";
		StringBuilder sb = new StringBuilder("<" + n.getNodeName());
		if (topAttributes != null) {
			sb.append(topAttributes);
		} else {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
				sb.append(" " + attrs.item(i).getNodeName() + "=\"" + esc(attrs.item(i).getNodeValue()) + "\"");
		}
		sb.append(">");
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			sb.append(xml(c, null));
		return sb.append("</" + n.getNodeName() + ">").toString();
	}
}
