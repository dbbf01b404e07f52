package TalraVik;

/**
 * The ReturnRows or ReturnColumns element of a report request.
 */
public class ReturnElement extends ValueElement {
	public ReturnElement(String elementName) {
		super(ReturnOption.DEFAULT, elementName);
	}

	public void setValue(ReturnOption option) {
		value = option;
	}
}
