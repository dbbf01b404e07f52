package belvomex.quickbooks;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A script item: case-insensitive attributes, each with one or more values. "name#" appends a
 * value and "name#n" addresses value n, counted from 1. An item made over an RSBBasicItem reads
 * and writes through it.
 */
public class RSBItem {
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> names = new LinkedHashMap<String, String>();
	private RSBBasicItem source;
	private final Hashtable<String, String> namespaces = new Hashtable<String, String>();

	public RSBItem() {
	}

	public RSBItem(RSBBasicItem source) {
		this.source = source;
	}

	public String getAttr(String name) {
		int hash = name.lastIndexOf('#');
		if (hash >= 0 && hash < name.length() - 1)
			return getAttr(name.substring(0, hash), Integer.parseInt(name.substring(hash + 1)) - 1);
		return getAttr(hash >= 0 ? name.substring(0, hash) : name, 0);
	}

	public String getAttr(String name, int index) {
		if (source != null)
			return index == 0 ? source.getAttr(name) : null;
		List<String> list = values.get(name.toLowerCase());
		return list == null || index < 0 || index >= list.size() ? null : list.get(index);
	}

	public String getProperty(String name) {
		return getAttr(name);
	}

	public void setProperty(String name, String value) {
		setAttr(name, value);
	}

	public int getAttrCount(String name) {
		if (source != null)
			return source.getAttr(name) == null ? 0 : 1;
		List<String> list = values.get(name.toLowerCase());
		return list == null ? 0 : list.size();
	}

	public void setAttr(String name, String value) {
		int hash = name.lastIndexOf('#');
		if (hash < 0) {
			setAttr(name, value, -1);
		} else if (hash == name.length() - 1) {
			setAttr(name.substring(0, hash), value, getAttrCount(name.substring(0, hash)));
		} else {
			setAttr(name.substring(0, hash), value, Integer.parseInt(name.substring(hash + 1)) - 1);
		}
	}

	/**
	 * Sets value number index (from 0); -1 replaces all values of the attribute, and a null value
	 * then removes it.
	 */
	public void setAttr(String name, String value, int index) {
		if (source != null) {
			source.setAttr(name, value);
			return;
		}
		String key = name.toLowerCase();
		if (index < 0) {
			values.remove(key);
			names.remove(key);
			if (value == null)
				return;
			index = 0;
		}
		List<String> list = values.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			values.put(key, list);
			names.put(key, name);
		}
		while (list.size() <= index)
			list.add(null);
		list.set(index, value);
	}

	public String[] listAttrs() {
		if (source != null)
			return source.listAttrs();
		return names.values().toArray(new String[names.size()]);
	}

	/**
	 * The names of the attributes that match the pattern ("item*", or a name).
	 */
	public String[] listAttrs(String pattern) {
		List<String> found = new ArrayList<String>();
		for (String name : listAttrs())
			if (matches(name, pattern))
				found.add(name);
		return found.toArray(new String[found.size()]);
	}

	public void copyFrom(RSBItem other) {
		for (String name : other.listAttrs()) {
			int count = other.getAttrCount(name);
			for (int i = 0; i < count; i++)
				setAttr(name, other.getAttr(name, i), i);
		}
	}

	/**
	 * Removes the attributes whose names match the pattern ("*", "qb:*", or a name).
	 */
	public void clearAttrs(String pattern) {
		for (String name : listAttrs()) {
			if (matches(name, pattern)) {
				setAttr(name, null, -1);
			}
		}
	}

	/**
	 * The namespaces of the item's prefixed names: prefix to namespace name.
	 */
	public Hashtable<String, String> getNamespaces() {
		return namespaces;
	}

	public void addNamespace(String prefix, String namespace) {
		namespaces.put(prefix, namespace);
	}

	public static boolean matches(String name, String pattern) {
		if (pattern == null || pattern.equals("*"))
			return true;
		if (pattern.endsWith("*"))
			return name.toLowerCase().startsWith(pattern.substring(0, pattern.length() - 1).toLowerCase());
		return name.equalsIgnoreCase(pattern);
	}
}
