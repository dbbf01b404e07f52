/*
 * Runs a loopback HTTP endpoint for the OAuth redirect. startListening binds the socket, with TLS
 * when the SSL type is 1. Each doEvents call waits up to 100 ms for one connection, copies
 * oauth_verifier or code from the request line into the shared OAuthConfig, and ends waiting once
 * a value arrives. stopListening releases the socket, and doEvents rebinds it if called while
 * closed.
 */
package TalraVik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

import belvomex.quickbooks.RSBException;

/**
 * Receives the browser's redirect after the user authorizes (GET /?oauth_token=..&oauth_verifier=..)
 * on a loopback port, stores the verifier in the config and answers with the success or failure
 * page. TLS (setSslType(1)) uses the JVM's key store (javax.net.ssl.keyStore).
 */
public class CallbackListener {
	private final OAuthConfig config;
	private String successPage = "";
	private String failurePage = "";
	private ServerSocket server;
	private int localPort;
	private int sslType;
	private boolean waiting = true;

	public CallbackListener(OAuthConfig config) {
		this.config = config;
	}

	public void setSuccessPage(String html) {
		successPage = html;
	}

	public void setFailurePage(String html) {
		failurePage = html;
	}

	public boolean isListening() {
		return server != null;
	}

	public void startListening() throws RSBException {
		try {
			// Port 0 asks the system for a free port; the backlog is 5 and the socket is bound to
			// the loopback address only.
			server = sslType == 1 ? SSLServerSocketFactory.getDefault().createServerSocket(localPort, 5, InetAddress.getLoopbackAddress())
					: new ServerSocket(localPort, 5, InetAddress.getLoopbackAddress());
			// accept() then gives up within 100 ms, so doEvents returns quickly when no browser
			// has called.
			server.setSoTimeout(100);
			// Records the port actually bound, so getLocalPort gives the real one after a port-0
			// start.
			localPort = server.getLocalPort();
		} catch (IOException e) {
			throw new ConnectorException(e);
		}
	}

	public void stopListening() throws RSBException {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			throw new ConnectorException(e);
		} finally {
			// Cleared even when close fails, so isListening turns false and the next doEvents
			// rebinds.
			server = null;
		}
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int port) {
		localPort = port;
	}

	public void setSslType(int type) {
		sslType = type;
	}

	/**
	 * The TLS server socket is made when listening starts.
	 */
	public void initSsl() throws RSBException {
		if (sslType != 1)
			throw new ConnectorException("No SSL type is set.");
	}

	public boolean isWaiting() {
		return waiting;
	}

	/**
	 * Waits up to 100 ms for the redirect and handles it.
	 */
	public void doEvents() throws RSBException {
		if (server == null)
			startListening();
		try (Socket s = server.accept()) {
			s.setSoTimeout(server.getSoTimeout());
			String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// The second space-separated token of the request line is the target: for "GET
			// /?oauth_token=a&oauth_verifier=x%2By HTTP/1.1" the raw query is
			// oauth_token=a&oauth_verifier=x%2By, which gives the verifier x+y after decoding.
			String query = line == null || line.split(" ").length < 2 ? null : URI.create(line.split(" ")[1]).getRawQuery();
			String verifier = "";
			// If several parameters match, the last one wins.
			if (query != null)
				for (String p : query.split("&"))
					if (p.startsWith("oauth_verifier=") || p.startsWith("code="))
						verifier = java.net.URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8);
			if (verifier.length() > 0) {
				config.setVerifier(verifier);
				waiting = false;
			}
			// A request without a verifier still gets a 200 with the failure page and leaves
			// waiting true.
			byte[] page = (verifier.length() > 0 ? successPage : failurePage).getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(page);
			out.flush();
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
			throw new ConnectorException(e);
		}
	}
}
