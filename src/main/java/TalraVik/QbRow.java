package TalraVik;

import java.util.Vector;

import belvomex.quickbooks.RSBItem;

/**
 * A row an operation pushed, read by column: a bare name also finds the value an operation gave
 * under its namespace prefix ("listid" reads "qb:listid"). Value indexes count from 1; a column
 * with several values (the lines pushed so far) reads as its last.
 */
public class QbRow {
	private final RSBItem item;

	public QbRow(RSBItem item) {
		this.item = item;
	}

	public RSBItem getItem() {
		return item;
	}

	public String getValue(String name) {
		return getValue(name, Math.max(1, count(name)));
	}

	public String getValue(String name, int index) {
		String value = item.getAttr(name, index - 1);
		return value != null || name.indexOf(':') >= 0 ? value : item.getAttr("qb:" + name, index - 1);
	}

	public String getString(String name) {
		return getValue(name);
	}

	public int count(String name) {
		int count = item.getAttrCount(name);
		return count > 0 || name.indexOf(':') >= 0 ? count : item.getAttrCount("qb:" + name);
	}

	public String getValueAt(String name, int index) {
		return getValue(name, index);
	}

	public int getValueCount(String name) {
		return count(name);
	}

	/**
	 * The lower-cased names of the columns matching the pattern ("*", "qb:*"; null for all).
	 */
	public Vector<String> getKeys(String pattern) {
		Vector<String> keys = new Vector<String>();
		for (String name : item.listAttrs(pattern))
			keys.add(name.toLowerCase());
		return keys;
	}

	public Vector<String> getColumnNames(String pattern) {
		return getKeys(pattern);
	}

	/**
	 * Makes this row hold the other's columns and values only.
	 */
	public void setRow(QbRow other) {
		item.clearAttrs(null);
		item.copyFrom(other.item);
	}
}
