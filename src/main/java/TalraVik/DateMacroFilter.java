package TalraVik;

/**
 * A predefined date range of a report request.
 */
public class DateMacroFilter extends ValueElement {
	public DateMacroFilter(DateMacro macro, String elementName) {
		super(macro, elementName);
	}

	public void setMacro(DateMacro macro) {
		value = macro;
	}

	public DateMacro getMacro() {
		return (DateMacro) value;
	}
}
