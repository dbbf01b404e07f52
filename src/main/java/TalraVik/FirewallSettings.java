/*
 * Holds firewall settings for a connection. Most setters throw FirewallException 211 while
 * connected; setFirewallExtra and setConnected do not. String setters turn null into "", except
 * setFirewallExtra. Setting the user or the password recomputes the authorization string, and
 * setting the type may fill in a default port.
 */
package TalraVik;

public class FirewallSettings extends BaseSettings {
	private boolean connected;
	private String firewallAuthorization;
	private String firewallHost;
	private String firewallPassword;
	private int firewallPort;
	private int firewallType;
	private String firewallUser;
	private boolean autoDetect;
	private String firewallExtra;

	public FirewallSettings() {
		super();
		this.connected = false;
		this.firewallAuthorization = "";
		this.firewallHost = "";
		this.firewallPassword = "";
		this.firewallPort = 0;
		this.firewallType = 0;
		this.firewallUser = "";
		this.autoDetect = false;
		this.firewallExtra = "";
	}

	public String getFirewallAuthorization() {
		return this.firewallAuthorization;
	}

	public String getFirewallHost() {
		return this.firewallHost;
	}

	public String getFirewallPassword() {
		return this.firewallPassword;
	}

	public int getFirewallPort() {
		return this.firewallPort;
	}

	public int getFirewallType() {
		return this.firewallType;
	}

	public String getFirewallUser() {
		return this.firewallUser;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public boolean isAutoDetect() {
		return this.autoDetect;
	}

	public String getFirewallExtra() {
		return this.firewallExtra;
	}

	/**
	 * The value set here is replaced whenever setFirewallUser or setFirewallPassword runs later.
	 */
	public void setFirewallAuthorization(String authorization) throws FirewallException {
		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall Authorization while connected.");
		}

		this.firewallAuthorization = authorization == null ? "" : authorization;
	}

	public void setFirewallHost(String host) {
		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall Host while connected.");
		}

		this.firewallHost = host == null ? "" : host;
	}

	public void setFirewallPassword(String password) {
		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall Password while connected.");
		}

		this.firewallPassword = password == null ? "" : password;
		this.updateAuthorization();
	}

	public void setFirewallPort(int port) {
		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall Port while connected.");
		}

		this.firewallPort = port;
	}

	public void setFirewallType(int type) {
		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall Type while connected.");
		}

		this.firewallType = type;
		// A default port applies only while the port is still 0: type 1 gives 80 and any other
		// type gives 1080. Example: setFirewallType(1) sets 80, and a later setFirewallType(2)
		// keeps 80 because the port is no longer 0.
		if (this.firewallPort == 0) {
			this.firewallPort = type == 1 ? 80 : 1080;
		}
	}

	public void setFirewallUser(String user) {
		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall User while connected.");
		}

		this.firewallUser = user == null ? "" : user;
		this.updateAuthorization();
	}

	public void setAutoDetect(boolean enabled) {
		// true is rejected with 702 before the connected check, so enabling always fails; false is
		// accepted only while not connected.
		if (enabled) {
			throw new FirewallException(702, "Automatic firewall detection functionality is not available in Java.");
		}

		if (this.connected) {
			throw new FirewallException(211, "Cannot change Firewall AutoDetect while connected.");
		}

		this.autoDetect = enabled;
	}

	/**
	 * Neither guarded by the connected state nor normalized, so null is stored as is.
	 */
	public void setFirewallExtra(String extra) {
		this.firewallExtra = extra;
	}

	/**
	 * Encodes the bytes of user + ":" + password with ByteEncoder and stores the text. A
	 * FirewallException from encode is ignored, and whatever output the encoder holds is stored.
	 */
	private void updateAuthorization() {
		// The authorization is cleared only when both fields are empty. User "u" with an empty
		// password still encodes "u:".
		if (this.firewallUser.length() == 0) {
			if (this.firewallPassword.length() == 0) {
				this.firewallAuthorization = "";
				return;
			}
		}

		ByteEncoder encoder = new ByteEncoder(null, new Object());
		encoder.mode = 1;
		encoder.setInput(StringUtil.toBytes(this.firewallUser + ":" + this.firewallPassword));
		try {
			encoder.encode(2);
		}
		catch (FirewallException ignored) {
		}

		this.firewallAuthorization = StringUtil.toText(encoder.getOutput());
	}

	/**
	 * While true, setters that check the connected state throw instead of changing the settings.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
