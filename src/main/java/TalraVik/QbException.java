/*
 * An RSBException with an empty code. The cause constructor keeps the cause's message and passes
 * the cause's full printed stack trace as the third argument.
 */
package TalraVik;

import java.io.PrintWriter;
import java.io.StringWriter;

import belvomex.quickbooks.RSBException;

public class QbException extends RSBException {
	public QbException(String message) {
		super("", message);
	}

	public QbException(Exception cause) {
		super("", cause.getMessage(), QbException.stackTraceToString(cause));
	}

	/**
	 * Captures printStackTrace output as a string through a PrintWriter over a StringWriter.
	 */
	private static String stackTraceToString(Exception e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter, true);
		e.printStackTrace(printWriter);
		printWriter.flush();
		stringWriter.flush();
		return stringWriter.toString();
	}
}
