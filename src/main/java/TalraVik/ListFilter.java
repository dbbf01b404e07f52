package TalraVik;

/**
 * A report filter on list elements: a type of element, or the elements a list names by ListID or
 * FullName (each alone, several, or one with its children, as the ListType says). A list given
 * replaces the type; the type All (or none) filters nothing and leaves the element out.
 */
public class ListFilter {
	private final String elementName;
	protected NamedValue type = null;
	private ListType listType = ListType.DEFAULT;
	private String list = "";

	public ListFilter(String elementName) {
		this.elementName = elementName;
	}

	public void setListType(ListType listType) {
		this.listType = listType;
	}

	public void setList(String list) {
		this.list = list;
	}

	public void writeXml(StringBuffer buf) {
		StringBuffer filter = new StringBuffer();
		if (!CommonUtils.isEmpty(list)) {
			String element = listType.getName().replaceFirst("List$", "");
			String[] names = listType.getName().endsWith("List") ? list.split(",") : new String[] { list };
			for (String name : names)
				filter.append("<" + element + ">" + CommonUtils.xmlEncode(name.trim()) + "</" + element + ">");
		} else if (type != null && !type.getName().equals("All"))
			type.writeXml(filter);
		if (filter.length() > 0)
			buf.append("<" + elementName + ">" + filter + "</" + elementName + ">");
	}
}
