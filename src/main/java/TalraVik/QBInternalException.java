package TalraVik;

/**
 * An error of the component itself, with its number as the code.
 */
public class QBInternalException extends QbException {
	private final int number;

	public QBInternalException(int number, String message) {
		super(message);
		this.number = number;
	}

	@Override
	public String getCode() {
		return String.valueOf(number);
	}
}
