package belvomex.quickbooks;

/**
 * A named set of single-valued attributes, such as the "_connection" item.
 */
public interface RSBBasicItem {
	public String getAttr(String name);

	public String setAttr(String name, String value);

	public String[] listAttrs();

	public String getName();
}
