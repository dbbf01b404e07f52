/*
 * Holds HTTP authentication settings and keeps a derived authorization header in step with them.
 * Setting a username or password recomputes the header, which for auth type 0 is a Basic value and
 * is cleared when either credential is empty. Changing the auth type clears the header, so the
 * type should be set before the credentials.
 */
package TalraVik;

public class HttpAuthSettings extends CloneableSettings {

	private int authType = 0;
	public String authorization = "";
	private String password = "";

	private int port = 80;

	private String realm = "";

	private int mode = 0;
	private String username = "";

	public HttpAuthSettings() {
		super();
	}

	public int getAuthType() {
		return this.authType;
	}

	public String getAuthorization() {
		return this.authorization;
	}

	public String getPassword() {
		return this.password;
	}

	public int getPort() {
		return this.port;
	}

	public String getRealm() {
		return this.realm;
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * Mode 0 means unset: with HTTPS it is reported as 3, otherwise the stored mode is returned.
	 */
	public int getModeOrDefault(boolean useHttps) {
		if (this.mode == 0 && useHttps)
			return 3;
		return this.mode;
	}

	public String getUsername() {
		return this.username;
	}

	/**
	 * Only a real change clears the header; switching to type 3 also clears both credentials.
	 */
	public void setAuthType(int authType) {
		if (this.authType != authType) {
			this.authorization = "";
			if (authType == 3)
				this.password = this.username = "";
		}
		this.authType = authType;
	}

	/**
	 * Supplying a header directly sets the type to 2.
	 */
	public void setAuthorization(String authorization) {
		this.authorization = (authorization == null) ? "" : authorization;
		this.authType = 2;
	}

	public void setPassword(String password) {
		this.password = StringUtil.nullToEmpty(password);
		this.updateAuthorization();
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setRealm(String realm) {
		this.realm = (realm != null) ? realm : "";
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setUsername(String username) {
		this.username = StringUtil.nullToEmpty(username);
		this.updateAuthorization();
	}

	private void updateAuthorization() {
		if (this.username.length() == 0 || this.password.length() == 0) {
			this.authorization = "";
			return;
		}
		switch (this.authType) {
		case 0: {
			// For example, username u and password p give "Basic " followed by the Base64 form of
			// u:p; other types leave the header as it was.
			this.authorization = "Basic " + StringUtil.encodeBase64(1, this.username + ":" + this.password);
			break;
		}
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
