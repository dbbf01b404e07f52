package TalraVik;

import belvomex.quickbooks.RSBException;
import quickbookscore.ObjSearch;
import quickbookscore.XmlNavigator;

/**
 * Sends a qbXML document built by hand and reads the answer by paths.
 */
public class QbXmlDocument extends ObjSearch {
	private final XmlNavigator navigator = new XmlNavigator();

	/**
	 * Sends the document and returns the answer; a status of severity Error is raised.
	 */
	public String wrap(String document) throws RSBException {
		requestXml = document;
		String answer = transmit(document);
		readResponse(answer, false);
		return answer;
	}

	public void load(String xml) throws RSBException {
		navigator.setInputData(xml);
	}

	public void select(String path) throws RSBException {
		navigator.setXPath(path);
	}

	public int count() {
		return navigator.getChildCount();
	}

	public String getValue() {
		return navigator.getText();
	}
}
