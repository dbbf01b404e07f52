package TalraVik;

public class QBException extends QbException {
	public QBException(String message) {
		super(message);
	}

	public QBException(Exception cause) {
		super(cause);
	}
}
