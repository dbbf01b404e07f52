/*
 * Models a QuickBooks Vendor list record: each getter and setter reads or writes one field path,
 * such as CompanyName or TermsRef/ListID, in the data QuickBooksEntity holds, and the constructor
 * fixes the element order and maps config names to paths. loadFrom fills the record from a
 * response, toRequestXml and toXml give the request and response XML, and setRef loads a record by
 * id.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A QuickBooks vendor (Vendor list).
 */
public class VendorRecord extends QuickBooksEntity {
	public VendorRecord() {
		super("Vendor", false);
		setElementOrder("Name", "IsActive", "CompanyName", "Salutation", "FirstName", "MiddleName", "LastName",
				"VendorAddress", "ShipAddress", "Phone", "AltPhone", "Fax", "Email", "Contact", "AltContact", "NameOnCheck",
				"AccountNumber", "Notes", "VendorTypeRef", "TermsRef", "CreditLimit", "VendorTaxIdent",
				"IsVendorEligibleFor1099", "SalesTaxCountry", "CurrencyRef", "ListID", "FullName", "Addr1", "Addr2",
				"Addr3", "Addr4", "Addr5", "City", "State", "PostalCode", "Country", "Note");
		// MiddleInitial is an alias for MiddleName; CurrencyName and CurrencyId reach the currency
		// reference's FullName and ListID.
		mapConfig("MiddleInitial", "MiddleName");
		mapConfig("CurrencyName", "CurrencyRef/FullName");
		mapConfig("CurrencyId", "CurrencyRef/ListID");
	}

	public String customField(String setting) {
		return config(setting);
	}

	/**
	 * Loads the vendor with this id through get, which may throw RSBException, instead of only
	 * storing the id.
	 */
	public void setRef(String id) throws RSBException {
		get(id);
	}

	public void loadFrom(String retXml) {
		loadResult(retXml);
	}

	public String toRequestXml() {
		return getRequestXml();
	}

	public String toXml() {
		return getResponseXml();
	}

	public void setAccountNumber(String value) {
		setField("AccountNumber", value);
	}

	public String getAccountNumber() {
		return getField("AccountNumber");
	}

	public void setCompany(String value) {
		setField("CompanyName", value);
	}

	public String getCompany() {
		return getField("CompanyName");
	}

	public void setContact(String value) {
		setField("Contact", value);
	}

	public String getContact() {
		return getField("Contact");
	}

	public void setAlternateContact(String value) {
		setField("AltContact", value);
	}

	public String getAlternateContact() {
		return getField("AltContact");
	}

	public void setPhone(String value) {
		setField("Phone", value);
	}

	public String getPhone() {
		return getField("Phone");
	}

	public void setAlternatePhone(String value) {
		setField("AltPhone", value);
	}

	public String getAlternatePhone() {
		return getField("AltPhone");
	}

	public void setFax(String value) {
		setField("Fax", value);
	}

	public String getFax() {
		return getField("Fax");
	}

	public void setEmail(String value) {
		setField("Email", value);
	}

	public String getEmail() {
		return getField("Email");
	}

	public void setNotes(String value) {
		setField("Notes", value);
	}

	public String getNotes() {
		return getField("Notes");
	}

	public void setCreditLimit(String value) {
		setField("CreditLimit", value);
	}

	public String getCreditLimit() {
		return getField("CreditLimit");
	}

	public void setNameOnCheck(String value) {
		setField("NameOnCheck", value);
	}

	public String getNameOnCheck() {
		return getField("NameOnCheck");
	}

	public void setTaxIdentity(String value) {
		setField("VendorTaxIdent", value);
	}

	public String getTaxIdentity() {
		return getField("VendorTaxIdent");
	}

	/**
	 * The type is set by full name here and by ListID in setVendorTypeId; the two fill separate
	 * children of VendorTypeRef.
	 */
	public void setVendorType(String value) {
		setField("VendorTypeRef/FullName", value);
	}

	public String getVendorType() {
		return getField("VendorTypeRef/FullName");
	}

	public void setVendorTypeId(String value) {
		setField("VendorTypeRef/ListID", value);
	}

	public String getVendorTypeId() {
		return getField("VendorTypeRef/ListID");
	}

	public void setTerms(String value) {
		setField("TermsRef/FullName", value);
	}

	public String getTerms() {
		return getField("TermsRef/FullName");
	}

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public String getTermsId() {
		return getField("TermsRef/ListID");
	}

	public void setActive(boolean active) {
		// Writes the lowercase text true or false that getActive and isEligibleFor1099 compare
		// against.
		setField("IsActive", String.valueOf(active));
	}

	public boolean getActive() {
		// Only the exact text false counts as inactive, so an unset or empty field reads as
		// active.
		return !"false".equals(getField("IsActive"));
	}

	public void setEligibleFor1099(boolean eligible) {
		setField("IsVendorEligibleFor1099", String.valueOf(eligible));
	}

	public boolean isEligibleFor1099() {
		// Unlike getActive, only the exact text true counts here, so an unset field reads as not
		// eligible.
		return "true".equals(getField("IsVendorEligibleFor1099"));
	}

	/**
	 * Balance has no setter and is not in the element order; this class only reads it from a
	 * loaded response.
	 */
	public String getBalance() {
		return getField("Balance");
	}

	public void setBillAddress(String xml) {
		// Takes XML for the whole VendorAddress element rather than a single text value.
		setFieldXml("VendorAddress", xml);
	}

	public String getBillAddress() {
		return getFieldXml("VendorAddress");
	}

	/**
	 * getAddress and getVendorAddress both return the same XML as getBillAddress.
	 */
	public String getAddress() {
		return getBillAddress();
	}

	public String getVendorAddress() {
		return getBillAddress();
	}
}
