/*
 * Builds a two-column string result set, Name and Default, with one row per driver setting. The
 * name is trimmed, and the setting's value becomes the Default.
 */
package TalraVik;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

import belvomex.quickbooks.RSBItem;

/**
 * sys_connection_props: the driver's settings with their defaults.
 */
public class ConnectionProps extends ResultSetFactory {
	public ConnectionProps(DriverPropertyInfo[] settings) {
		super(rows(settings), new String[][] { { "Name", "string" }, { "Default", "string" } }, null);
	}

	/**
	 * Rows follow the order of the settings array.
	 */
	private static List<RSBItem> rows(DriverPropertyInfo[] settings) {
		List<RSBItem> rows = new ArrayList<RSBItem>();
		for (DriverPropertyInfo setting : settings) {
			RSBItem row = new RSBItem();
			row.setAttr("Name", setting.name.trim());
			row.setAttr("Default", setting.value);
			rows.add(row);
		}
		return rows;
	}
}
