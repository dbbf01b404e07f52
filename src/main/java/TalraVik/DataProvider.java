package TalraVik;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One driver connection's settings and state. Setting names are case-insensitive: the driver sets
 * "OAuthClientID" and the operations read "oauthclientid".
 */
public class DataProvider {
	/**
	 * The "_connection" attribute that gives the merged settings as one connection string.
	 */
	public static final String EXTRA_ATTR = "_connectionstring";

	private static int connectionCount = 0;

	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public String connectionString;
	public String connectionUrl;
	public String hashcode;
	public boolean licenseFlag;
	public int evaluationLimit;
	public ValueModes emptyValueModes;
	public ValueModes nullValueModes;

	public DataProvider(String connectionString) throws Exception {
		this.connectionString = connectionString;
	}

	public void setProperty(String name, String value) {
		if (!names.containsKey(name))
			names.put(name, name);
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * A new list on every call, in the case the names were first set with.
	 */
	public List getPropertyNames() {
		return new ArrayList<String>(names.values());
	}

	/**
	 * Called once every setting is set: names the connection and reads the empty and null value
	 * modes.
	 */
	public void initialize() throws Exception {
		synchronized (DataProvider.class) {
			hashcode = "qbconn" + (++connectionCount) + "_" + Integer.toHexString(System.identityHashCode(this));
		}
		emptyValueModes = new ValueModes("emptyvalue");
		nullValueModes = new ValueModes("nullvalue");
	}

	/**
	 * The settings as one connection string; secret values are masked when hideSecrets is set.
	 */
	public String getExtraAttr(boolean hideSecrets) {
		StringBuilder sb = new StringBuilder();
		for (String name : names.values()) {
			String value = properties.get(name);
			if (value == null || value.length() == 0)
				continue;
			String lower = name.toLowerCase();
			if (hideSecrets && (lower.contains("password") || lower.contains("secret") || lower.contains("token")))
				value = "********";
			sb.append(sb.length() > 0 ? ";" : "").append(name).append("=\"").append(value).append("\"");
		}
		return sb.toString();
	}

	/**
	 * The file the driver was loaded from; its folder is the default Location.
	 */
	public String getFilePath() {
		try {
			return new File(DataProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * How empty or null values are read, updated and inserted, from the settings
	 * &lt;kind&gt;ReadMode, &lt;kind&gt;UpdateMode and &lt;kind&gt;InsertMode.
	 */
	public class ValueModes {
		private final String kind;

		ValueModes(String kind) {
			this.kind = kind;
		}

		public String getReadMode() {
			return getProperty(kind + "readmode");
		}

		public String getUpdateMode() {
			return getProperty(kind + "updatemode");
		}

		public String getInsertMode() {
			return getProperty(kind + "insertmode");
		}
	}
}
