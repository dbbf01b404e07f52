package TalraVik;

/**
 * A filter on classes, under the element name given.
 */
public class ClassFilter extends ListFilter {
	public ClassFilter(String elementName) {
		super(elementName);
	}
}
