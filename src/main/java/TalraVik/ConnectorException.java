/*
 * A QbException built from either a message or another exception.
 */
package TalraVik;

public class ConnectorException extends QbException {
	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(Exception cause) {
		super(cause);
	}
}
