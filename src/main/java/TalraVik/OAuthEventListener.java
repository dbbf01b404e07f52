package TalraVik;

/**
 * Receives the events of an HttpClient request.
 */
public interface OAuthEventListener {
	public void fireConnected(int statusCode, String description);

	public void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	public void fireDisconnected(int statusCode, String description);

	public void fireEndTransfer(int direction);

	public void fireError(int errorCode, String message);

	public void fireHeader(String field, String value);

	public void fireRedirect(String location, boolean[] cancel);

	/**
	 * Asked when the server's certificate is not trusted or does not match the host; setting
	 * accept[0] accepts it.
	 */
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
			boolean[] accept);

	public void fireSSLStatus(String message);

	public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	public void fireStartTransfer(int direction);

	public void fireStatus(String httpVersion, int statusCode, String message);

	public void fireTransfer(int direction, long byteCount, int bytesTotal, byte[] data);
}
