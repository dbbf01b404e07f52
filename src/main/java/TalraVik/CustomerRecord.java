/*
 * Holds a Customer list record as qbXML element paths. The constructor fixes the element order,
 * defines the ShipToAddress and AdditionalNotes line sets and maps config setting names onto
 * element paths. After that, most public methods are thin pairs over setField and getField, and
 * addresses pass as XML through setFieldXml and getFieldXml. Records load through get by id or
 * getByName by name, and finalizeRequest calls add.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A QuickBooks customer or job (Customer list): its fields, ship-to addresses (lines
 * ShipToAddress) and additional notes (lines AdditionalNotes, NoteID).
 */
public class CustomerRecord extends QuickBooksEntity {
	public CustomerRecord() {
		// Passes false as the second argument to QuickBooksEntity; the order list has child names
		// such as Addr1, ListID and NoteID alongside the top-level ones.
		super("Customer", false);
		setElementOrder("Name", "IsActive", "ClassRef", "ParentRef", "CompanyName", "Salutation", "FirstName",
				"MiddleName", "LastName", "JobTitle", "BillAddress", "ShipAddress", "ShipToAddress", "PrintAs", "Phone",
				"AltPhone", "Fax", "Email", "Cc", "Contact", "AltContact", "CustomerTypeRef", "TermsRef", "SalesRepRef",
				"OpenBalance", "OpenBalanceDate", "SalesTaxCodeRef", "ItemSalesTaxRef", "SalesTaxCountry", "ResaleNumber",
				"AccountNumber", "CreditLimit", "PreferredPaymentMethodRef", "CreditCardInfo", "JobStatus", "JobStartDate",
				"JobProjectedEndDate", "JobEndDate", "JobDesc", "JobTypeRef", "Notes", "AdditionalNotes",
				"AdditionalNotesMod", "PreferredDeliveryMethod", "PriceLevelRef", "CurrencyRef", "ListID", "FullName",
				"Addr1", "Addr2", "Addr3", "Addr4", "Addr5", "City", "State", "PostalCode", "Country", "Note",
				"DefaultShipTo", "CreditCardNumber", "ExpirationMonth", "ExpirationYear", "NameOnCard",
				"CreditCardAddress", "CreditCardPostalCode", "NoteID");
		// ShipToAddress repeats its own name for the three element-name arguments and passes null
		// last. AdditionalNotes instead uses AdditionalNotesMod and AdditionalNotesRet and ends
		// with NoteID.
		defineLines("ShipToAddress", "", "ShipToAddress", "ShipToAddress", "ShipToAddress", null);
		defineLines("AdditionalNotes", "", "AdditionalNotes", "AdditionalNotesMod", "AdditionalNotesRet", "NoteID");
		// Each mapping pairs a setting name with a path, for example JobTypeName with
		// JobTypeRef/FullName. NonInclusiveBalance maps to Balance, while getBalance reads
		// TotalBalance.
		mapConfig("MiddleInitial", "MiddleName");
		mapConfig("JobDescription", "JobDesc");
		mapConfig("JobTypeName", "JobTypeRef/FullName");
		mapConfig("JobTypeId", "JobTypeRef/ListID");
		mapConfig("PriceLevelName", "PriceLevelRef/FullName");
		mapConfig("PriceLevelId", "PriceLevelRef/ListID");
		mapConfig("CurrencyName", "CurrencyRef/FullName");
		mapConfig("CurrencyId", "CurrencyRef/ListID");
		mapConfig("PreferredPaymentMethodName", "PreferredPaymentMethodRef/FullName");
		mapConfig("PreferredPaymentMethodId", "PreferredPaymentMethodRef/ListID");
		mapConfig("NonInclusiveBalance", "Balance");
	}

	/**
	 * Reads a setting through config.
	 */
	public String field(String setting) {
		return config(setting);
	}

	public void finalizeRequest() throws RSBException {
		add();
	}

	/**
	 * setOwnerId, loadById and setCustomerId all load by id through get; loadByName and
	 * setCustomerName both go through getByName.
	 */
	public void setOwnerId(String id) throws RSBException {
		get(id);
	}

	public void loadById(String id) throws RSBException {
		get(id);
	}

	public void loadByName(String name) throws RSBException {
		getByName(name);
	}

	public void setCustomerId(String id) throws RSBException {
		get(id);
	}

	public void setCustomerName(String name) throws RSBException {
		getByName(name);
	}

	public void setCompanyName(String value) {
		setField("CompanyName", value);
	}

	public String getCompanyName() {
		return getField("CompanyName");
	}

	public void setPhone(String value) {
		setField("Phone", value);
	}

	public String getPhone() {
		return getField("Phone");
	}

	public void setAltPhone(String value) {
		setField("AltPhone", value);
	}

	public String getAltPhone() {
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

	public void setContact(String value) {
		setField("Contact", value);
	}

	public String getContact() {
		return getField("Contact");
	}

	public void setAltContact(String value) {
		setField("AltContact", value);
	}

	public String getAltContact() {
		return getField("AltContact");
	}

	public void setAccountNumber(String value) {
		setField("AccountNumber", value);
	}

	public String getAccountNumber() {
		return getField("AccountNumber");
	}

	/**
	 * The credit limit is passed and returned as unparsed text.
	 */
	public void setCreditLimit(String value) {
		setField("CreditLimit", value);
	}

	public String getCreditLimit() {
		return getField("CreditLimit");
	}

	public void setResaleNumber(String value) {
		setField("ResaleNumber", value);
	}

	public String getResaleNumber() {
		return getField("ResaleNumber");
	}

	public void setNotes(String value) {
		setField("Notes", value);
	}

	public String getNotes() {
		return getField("Notes");
	}

	/**
	 * Reference fields come in pairs: the FullName and the ListID under the same Ref element are
	 * set and read separately.
	 */
	public void setCustomerTypeName(String value) {
		setField("CustomerTypeRef/FullName", value);
	}

	public String getCustomerTypeName() {
		return getField("CustomerTypeRef/FullName");
	}

	public void setCustomerTypeId(String value) {
		setField("CustomerTypeRef/ListID", value);
	}

	public String getCustomerTypeId() {
		return getField("CustomerTypeRef/ListID");
	}

	public void setTermsName(String value) {
		setField("TermsRef/FullName", value);
	}

	public String getTermsName() {
		return getField("TermsRef/FullName");
	}

	public void setTermsId(String value) {
		setField("TermsRef/ListID", value);
	}

	public String getTermsId() {
		return getField("TermsRef/ListID");
	}

	public void setSalesRepName(String value) {
		setField("SalesRepRef/FullName", value);
	}

	public String getSalesRepName() {
		return getField("SalesRepRef/FullName");
	}

	public void setSalesRepId(String value) {
		setField("SalesRepRef/ListID", value);
	}

	public String getSalesRepId() {
		return getField("SalesRepRef/ListID");
	}

	public void setSalesTaxCodeName(String value) {
		setField("SalesTaxCodeRef/FullName", value);
	}

	public String getSalesTaxCodeName() {
		return getField("SalesTaxCodeRef/FullName");
	}

	public void setSalesTaxCodeId(String value) {
		setField("SalesTaxCodeRef/ListID", value);
	}

	public String getSalesTaxCodeId() {
		return getField("SalesTaxCodeRef/ListID");
	}

	public void setItemSalesTaxName(String value) {
		setField("ItemSalesTaxRef/FullName", value);
	}

	public String getItemSalesTaxName() {
		return getField("ItemSalesTaxRef/FullName");
	}

	public void setItemSalesTaxId(String value) {
		setField("ItemSalesTaxRef/ListID", value);
	}

	public String getItemSalesTaxId() {
		return getField("ItemSalesTaxRef/ListID");
	}

	/**
	 * Card fields live under CreditCardInfo, each at its own child path.
	 */
	public void setCreditCardNumber(String value) {
		setField("CreditCardInfo/CreditCardNumber", value);
	}

	public String getCreditCardNumber() {
		return getField("CreditCardInfo/CreditCardNumber");
	}

	public void setCreditCardNameOnCard(String value) {
		setField("CreditCardInfo/NameOnCard", value);
	}

	public String getCreditCardNameOnCard() {
		return getField("CreditCardInfo/NameOnCard");
	}

	public void setCreditCardAddress(String value) {
		setField("CreditCardInfo/CreditCardAddress", value);
	}

	public String getCreditCardAddress() {
		return getField("CreditCardInfo/CreditCardAddress");
	}

	public void setCreditCardPostalCode(String value) {
		setField("CreditCardInfo/CreditCardPostalCode", value);
	}

	public String getCreditCardPostalCode() {
		return getField("CreditCardInfo/CreditCardPostalCode");
	}

	/**
	 * Stores the text "true" or "false".
	 */
	public void setActive(boolean active) {
		setField("IsActive", String.valueOf(active));
	}

	/**
	 * Anything other than exactly "false" reads as active, including an unset field or "False".
	 */
	public boolean isActive() {
		return !"false".equals(getField("IsActive"));
	}

	/**
	 * The balance with the jobs'.
	 */
	public String getBalance() {
		return getField("TotalBalance");
	}

	/**
	 * The month is written as decimal text.
	 */
	public void setCreditCardExpMonth(int month) {
		setField("CreditCardInfo/ExpirationMonth", String.valueOf(month));
	}

	/**
	 * Passes 0 as the default to CommonUtils.toIntOrDefault.
	 */
	public int getCreditCardExpMonth() {
		return CommonUtils.toIntOrDefault(getField("CreditCardInfo/ExpirationMonth"), 0);
	}

	public void setCreditCardExpYear(int year) {
		setField("CreditCardInfo/ExpirationYear", String.valueOf(year));
	}

	/**
	 * Read the same way as the month, with 0 as the default.
	 */
	public int getCreditCardExpYear() {
		return CommonUtils.toIntOrDefault(getField("CreditCardInfo/ExpirationYear"), 0);
	}

	/**
	 * Addresses are whole XML aggregates rather than single values, so they use the Xml field
	 * methods.
	 */
	public void setBillingAddress(String xml) {
		setFieldXml("BillAddress", xml);
	}

	public String getBillingAddress() {
		return getFieldXml("BillAddress");
	}

	public void setShippingAddress(String xml) {
		setFieldXml("ShipAddress", xml);
	}

	public String getShippingAddress() {
		return getFieldXml("ShipAddress");
	}

	/**
	 * The Bill and Ship names are aliases of the Billing and Shipping methods and touch the same
	 * BillAddress and ShipAddress elements.
	 */
	public void setBillAddress(String xml) {
		setBillingAddress(xml);
	}

	public String getBillAddress() {
		return getBillingAddress();
	}

	public void setShipAddress(String xml) {
		setShippingAddress(xml);
	}

	public String getShipAddress() {
		return getShippingAddress();
	}
}
