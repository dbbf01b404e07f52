/*
 * Exposes a DataProvider's connection settings as a named-attribute item. A few reserved names map
 * to computed values or to the provider's empty-value and null-value modes, and every other name
 * reads the provider's properties. Writes are accepted only for names that start with an
 * underscore.
 */
package TalraVik;

import java.io.File;
import java.util.List;

import belvomex.quickbooks.RSBBasicItem;

class ConnectionItem implements RSBBasicItem {
	private static final String EMPTY_VALUE_READ_KEY = "emptyvaluereadmode";
	private static final String EMPTY_VALUE_UPDATE_KEY = "emptyvalueupdatemode";
	private static final String EMPTY_VALUE_INSERT_KEY = "emptyvalueinsertmode";
	private static final String NULL_VALUE_READ_KEY = "nullvaluereadmode";
	private static final String NULL_VALUE_UPDATE_KEY = "nullvalueupdatemode";
	private static final String NULL_VALUE_INSERT_KEY = "nullvalueinsertmode";
	DataProvider connection;

	public ConnectionItem(DataProvider connection) {
		super();
		this.connection = connection;
	}

	/**
	 * Reserved names are checked first; _hashcode and _defaultlocation must match exactly, while
	 * the others ignore case. Any other name is read with getProperty.
	 */
	public String getAttr(String name) {
		String returnValue = null;
		if (name.equals("_hashcode")) {
			returnValue = connection.hashcode;
		} else if (name.equalsIgnoreCase(DataProvider.EXTRA_ATTR)) {
			returnValue = this.connection.getExtraAttr(true);
		} else if (name.equals("_defaultlocation")) {
			returnValue = this.connection.getProperty("Location");
			// An empty or missing Location falls back to the parent folder of the connection's
			// file path; if that throws, the empty or null Location value is returned.
			if (returnValue == null || returnValue.length() <= 0) {
				try {
					File file = new File(connection.getFilePath());
					returnValue = file.getParent();
				} catch (Exception e) {
				}
			}
		} else if (name.equalsIgnoreCase(EMPTY_VALUE_READ_KEY)) {
			return connection.emptyValueModes.getReadMode();
		} else if (name.equalsIgnoreCase(EMPTY_VALUE_UPDATE_KEY)) {
			return connection.emptyValueModes.getUpdateMode();
		} else if (name.equalsIgnoreCase(EMPTY_VALUE_INSERT_KEY)) {
			return connection.emptyValueModes.getInsertMode();
		} else if (name.equalsIgnoreCase(NULL_VALUE_READ_KEY)) {
			return connection.nullValueModes.getReadMode();
		} else if (name.equalsIgnoreCase(NULL_VALUE_UPDATE_KEY)) {
			return connection.nullValueModes.getUpdateMode();
		} else if (name.equalsIgnoreCase(NULL_VALUE_INSERT_KEY)) {
			return connection.nullValueModes.getInsertMode();
		} else {
			returnValue = connection.getProperty(name);
		}
		
		return returnValue;
	}

	/**
	 * Returns the stored value, or null when the name lacks a leading underscore or is _hashcode,
	 * which stays read-only.
	 */
	public String setAttr(String attribute, String value) {
		if (attribute.startsWith("_") && !attribute.equals("_hashcode")) {
			this.connection.setProperty(attribute, value);
			return value;
		} else {
			return null;
		}
	}

	public String[] listAttrs() {
		List temp = connection.getPropertyNames();
		// The extra attribute is appended so it is listed along with the stored property names.
		temp.add(DataProvider.EXTRA_ATTR);
		return (String[])temp.toArray(new String[temp.size()]);
	}

	public String getName() {

		return ("_connection");

	}
}
