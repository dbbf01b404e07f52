/*
 * Reads the company record: query names the object "Company" and sends one CompanyQueryRq through
 * exchange, and the getters then read the result back. Plain fields go through getProperty with
 * their qbXML element names. Addresses and the service count instead point an XmlNavigator at
 * /CompanyRet/<name> in the first stored response and return its raw XML or its child count.
 * Service getters take a zero-based index and build a one-based XPath predicate under
 * SubscribedServices.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;
import quickbookscore.XmlNavigator;

/**
 * The company record of the open company file (CompanyQueryRq): names, addresses, tax and contact
 * fields and the subscribed services. Addresses are returned as their qbXML aggregates.
 */
public class CompanyQuery extends ObjectRequest {
	public String option(String setting) {
		return config(setting);
	}

	public void query() throws RSBException {
		setObjectName("Company");
		exchange("<CompanyQueryRq requestID=\"1\"/>");
	}

	/**
	 * Gives null when no response is stored yet or when setting the XPath throws, so callers treat
	 * a missing element as empty; only the first response is looked at.
	 */
	private XmlNavigator find(String path) throws RSBException {
		if (responses.isEmpty())
			return null;
		XmlNavigator x = new XmlNavigator();
		x.setInputData(responses.get(0));
		try {
			x.setXPath("/CompanyRet/" + path);
		} catch (RSBException e) {
			return null;
		}
		return x;
	}

	/**
	 * An address element comes back whole as XML, or as "" when find gives null.
	 */
	private String address(String name) throws RSBException {
		XmlNavigator x = find(name);
		return x == null ? "" : x.getXml();
	}

	public String getName() throws RSBException {
		return getProperty("CompanyName");
	}

	public String getLegalName() throws RSBException {
		return getProperty("LegalCompanyName");
	}

	public String getType() throws RSBException {
		return getProperty("CompanyType");
	}

	public String getEin() throws RSBException {
		return getProperty("EIN");
	}

	public String getSsn() throws RSBException {
		return getProperty("SSN");
	}

	public String getTaxForm() throws RSBException {
		return getProperty("TaxForm");
	}

	public String getEmail() throws RSBException {
		return getProperty("Email");
	}

	public String getPhone() throws RSBException {
		return getProperty("Phone");
	}

	public String getFax() throws RSBException {
		return getProperty("Fax");
	}

	public String getWebsite() throws RSBException {
		return getProperty("CompanyWebSite");
	}

	public String getFirstMonthFiscal() throws RSBException {
		return getProperty("FirstMonthFiscalYear");
	}

	public String getFirstMonthTax() throws RSBException {
		return getProperty("FirstMonthIncomeTaxYear");
	}

	public String getAddress() throws RSBException {
		return address("Address");
	}

	public String getLegalAddress() throws RSBException {
		return address("LegalAddress");
	}

	/**
	 * The address the company shows its customers.
	 */
	public String getShippingAddress() throws RSBException {
		return address("CompanyAddressForCustomer");
	}

	/**
	 * Counts every child element of SubscribedServices, giving 0 before a response is stored or
	 * when the element cannot be selected.
	 */
	public int getServicesCount() throws RSBException {
		XmlNavigator x = find("SubscribedServices");
		return x == null ? 0 : x.getChildCount();
	}

	/**
	 * The index is shifted for XPath, so i = 0 selects Service[1] and i = 2 selects Service[3].
	 */
	public String getServiceName(int i) throws RSBException {
		return getProperty("SubscribedServices/Service[" + (i + 1) + "]/Name");
	}

	public String getServiceDomain(int i) throws RSBException {
		return getProperty("SubscribedServices/Service[" + (i + 1) + "]/Domain");
	}

	public String getServiceStatus(int i) throws RSBException {
		return getProperty("SubscribedServices/Service[" + (i + 1) + "]/ServiceStatus");
	}
}
