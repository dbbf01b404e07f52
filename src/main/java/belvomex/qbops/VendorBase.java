/*
 * Shared vendor logic for a QuickBooks connector: it declares the input and output field schemas,
 * copies request inputs onto a VendorRecord, adds indexed custom fields, and turns a VendorRecord
 * back into one output item. Most fields go through named setters and getters. Name parts, sales
 * tax country, currency, the shipping address, edit sequence and timestamps go through customField
 * under a key. pushVendor calls logResponse before writing any outputs. When a "logfile" input is
 * given, logRequest and logResponse append timestamped, tab-separated entries to that file.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.VendorRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

/**
 * Builds on QBBase, whose getInputAddrInfo, getOutputAddrInfo, customFieldOutputSpec,
 * inputAddress, outputAddress, parseCustomField and getJobType are used here.
 */
public class VendorBase extends QBBase {

	/**
	 * Built once when the class loads, by string concatenation. The two getInputAddrInfo calls add
	 * a set of address inputs with no prefix and a set with the "Shipping" prefix.
	 */
	public static String inputSchema = 
			  "<input name=accountnumber             desc='The account number for this vendor.'/>" +
			  "<input name=company                 desc='The name of the company.'/>" +
			  "<input name=contact                 desc='The name of the contact.'/>" +
			  "<input name=creditlimit             desc='The credit limit for this vendor. If it is equal to 0, there is no credit limit.'/>" +
			  "<input name=alternatecontact        desc='The name of the alternate contact.'/>" +
			  "<input name=phone                   desc='The telephone number of the vendor.'/>" +
			  "<input name=fax                     desc='The Fax number of the vendor.'/>" +
			  "<input name=isactive                desc='This boolean property indicates whether this vendor is currently enabled for use by QuickBooks.'/>" +
			  "<input name=alternatephone          desc='The alternate telephone number of the vendor.'/>" +
			  "<input name=firstname               desc='A first name.'/>" +
			  "<input name=middleinitial           desc='A middle initial.'/>" +
			  "<input name=lastname                desc='A last name.'/>" +
			  "<input name=salutation              desc='A saulutation such as Mr, Mrs.'/>" +
			  "<input name=email                   desc='The Email address of the vendor.'/>" +
			  "<input name=notes                   desc='Notes on this vendor.'/>" +
			  
			  getInputAddrInfo("", "Vendor") +
			  getInputAddrInfo("Shipping", "Vendor") +
			  
			  "<input name=eligiblefor1099         desc='Boolean indicating whether this vendor is eligible for 1099.'/>" +
			  "<input name=currencyname            desc='Name of the currency code used for this vendor. Requires QBXML Version 8.0 or higher.'/>" +
			  "<input name=currencyid              desc='Id of the currency code used for this vendor. Requires QBXML Version 8.0 or higher.'/>" +
			  "<input name=type                    desc='Type refers to a type of Vendor predefined within QuickBooks.'/>" +
			  "<input name=typeid                  desc='Type refers to a type of Vendor predefined within QuickBooks.'/>" +
			  "<input name=terms                   desc='A reference to terms of payment for this Customer or Vendor.'/>" +

			  "<input name=taxidentity             desc='The Federal Employer Identification Number (EIN); a string that identifies a 1099 recipient to the IRS. This property must be specified for Add operations if EligibleFor1099 is set to true.'/>" + 
			  "<input name=salestaxcountry           desc='Identifies the country collecting applicable sales taxes. Only available in international editons of QuickBooks.'/>" + 
			  "<input name=nameoncheck             desc='The name to be printed on checks.'/>";

	  /**
	   * customFieldOutputSpec is appended last. pushVendor also sets outputs that this schema does
	   * not list, such as type, typeid and termsid.
	   */
	  public static String outputSchema = 
			  "<output name=accountnumber            desc='The account number for this vendor.'/>" +
			  "<output name=id                       desc='The vendor ID.'/>" +
			  "<output name=name                     desc='The name of the vendor.'/>" +
			  "<output name=company                  desc='The company name of the vendor.'/>" +
			  "<output name=contact                  desc='The name of the contact.'/>" +
			  "<output name=creditlimit              desc='The credit limit for this vendor. If it is equal to 0, there is no credit limit.'/>" +
			  "<output name=alternatecontact               desc='The name of the alternate contact.'/>" +
			  "<output name=phone                    desc='The telephone number of the vendor.'/>" +
			  "<output name=fax                      desc='The Fax number of the vendor.'/>" +
			  "<output name=isactive                 desc='This property indicates whether this vendor is currently enabled for use by QuickBooks.'/>" +
			  "<output name=alternatephone                 desc='The alternate telephone number of the vendor.'/>" +
			  "<output name=firstname                desc='A first name.'/>" +
			  "<output name=middleinitial            desc='A middle initial.'/>" +
			  "<output name=lastname                 desc='A last name.'/>" +
			  "<output name=salutation               desc='A saulutation such as Mr, Mrs.'/>" +
			  "<output name=email                    desc='The Email address of the vendor.'/>" +
			  "<output name=notes                    desc='Notes on this vendor.'/>" +
			  
			  getOutputAddrInfo("", "Vendor") +
			  getOutputAddrInfo("Shipping", "Vendor") +
			  
			  "<output name=balance                  desc='Open balance for this vendor.'/>" +
			  "<output name=eligiblefor1099          desc='Whether this vendor is eligible for 1099.'/>" +
			  "<output name=currencyname             desc='Name of the currency code used for this vendor. Requires QBXML Version 8.0 or higher.'/>" +
			  "<output name=currencyid               desc='Id of the currency code used for this vendor. Requires QBXML Version 8.0 or higher.'/>" +
			  "<output name=vendortype               desc='VendorType refers to a type of Vendor predefined within QuickBooks.'/>" +
			  "<output name=terms                    desc='A reference to terms of payment for this Customer or Vendor.'/>" +
			  "<output name=taxidentity              desc='The Federal Employer Identification Number (EIN); a string that identifies a 1099 recipient to the IRS. This property must be specified for Add operations if EligibleFor1099 is set to true.'/>" +
			  "<output name=salestaxcountry             desc='Identifies the country collecting applicable sales taxes. Only available in international editons of QuickBooks.'/>" +
			  "<output name=nameoncheck              desc='The name to be printed on checks.'/>" +

			  "<output name=timecreated              desc='The time the vendor was created.'/>" +
			  "<output name=timemodified             desc='The time the vendor was modified.'/>" +
			  "<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>" + 
			  customFieldOutputSpec;

	  /**
	   * Each field is copied only when its input is present, so a field left out of the request
	   * keeps the value already in the record. For most fields an empty string is not null, so it
	   * still overwrites.
	   */
	  protected void getData(RSBContext context, VendorRecord pendor) throws RSBException 
	  {
		  try
		  {
			  // "name" is read here although the input schema does not list it.
			  if (context.getInput("name") != null)
				  pendor.setName(context.getInput("name"));
			  if (context.getInput("accountnumber") != null)
				  pendor.setAccountNumber(context.getInput("accountnumber"));
			  if (context.getInput("company") != null)
				  pendor.setCompany(context.getInput("company"));
			  if (context.getInput("contact") != null)
				  pendor.setContact(context.getInput("contact"));
			  if (context.getInput("creditlimit") != null)
				  pendor.setCreditLimit(context.getInput("creditlimit"));
			  if (context.getInput("alternatecontact") != null)
				  pendor.setAlternateContact(context.getInput("alternatecontact"));
			  if (context.getInput("phone") != null)
				  pendor.setPhone(context.getInput("phone"));
			  if (context.getInput("alternatephone") != null)
				  pendor.setAlternatePhone(context.getInput("alternatephone"));
			  
			  // These values are passed as a single "Key=value" string. pushVendor reads them back
			  // with the key alone, for example customField("FirstName").
			  if (context.getInput("firstname") != null)
				  pendor.customField("FirstName=" + context.getInput("firstname"));
			  if (context.getInput("middleinitial") != null)
				  pendor.customField("MiddleInitial=" + context.getInput("middleinitial"));
			  if (context.getInput("lastname") != null)
				  pendor.customField("LastName=" + context.getInput("lastname"));
			  if (context.getInput("salutation") != null)
				  pendor.customField("Salutation=" + context.getInput("salutation"));
			  
			  if (context.getInput("fax") != null)
				  pendor.setFax(context.getInput("fax"));
			  // Uses isEmpty rather than a null check, so a missing or blank isactive leaves the
			  // flag unchanged. Any other text is converted by RSBUtils.getAsBool.
			  if (!CommonUtils.isEmpty(context.getInput("isactive")))
			      pendor.setActive(RSBUtils.getAsBool(context.getInput("isactive")));
			  if (context.getInput("email") != null)
				  pendor.setEmail(context.getInput("email"));
			  if (context.getInput("notes") != null)
				  pendor.setNotes(context.getInput("notes"));
			  // Uses the same empty check as isactive, so a blank eligiblefor1099 does not reset
			  // the flag to false.
			  if (!CommonUtils.isEmpty(context.getInput("eligiblefor1099")))
				  pendor.setEligibleFor1099(RSBUtils.getAsBool(context.getInput("eligiblefor1099")));
			  if (context.getInput("type") != null)
				  pendor.setVendorType(context.getInput("type"));
			  if (context.getInput("typeid") != null)
				  pendor.setVendorTypeId(context.getInput("typeid"));
	
			  if (context.getInput("taxidentity") != null)
				  pendor.setTaxIdentity(context.getInput("taxidentity"));
			  if (context.getInput("salestaxcountry") != null)
				  pendor.customField("SalesTaxCountry=" + context.getInput("salestaxcountry"));
			  
			  if (context.getInput("terms") != null)
				  pendor.setTerms(context.getInput("terms"));
			  // termsid is read alongside terms and is also written back as an output, though the
			  // input schema lists only terms.
			  if (context.getInput("termsid") != null)
				  pendor.setTermsId(context.getInput("termsid"));
			  
			  if (context.getInput("nameoncheck") != null)
				  pendor.setNameOnCheck(context.getInput("nameoncheck"));
			  	
			  // Unlike most fields, the currency inputs are skipped when empty as well as when
			  // null.
			  if (!CommonUtils.isEmpty(context.getInput("currencyname")))
				  pendor.customField("CurrencyName=" + context.getInput("currencyname"));
			  if (!CommonUtils.isEmpty(context.getInput("currencyid")))
				  pendor.customField("CurrencyId=" + context.getInput("currencyid"));
			  
			  // Passes the record's current bill address to inputAddress together with the
			  // unprefixed inputs, and stores the result back as the bill address.
			  pendor.setBillAddress(inputAddress(context, "", pendor.getBillAddress()));
			  
			  // The shipping address has no setter here. It is read from and stored as the
			  // "ShipAddress" custom field, using the "Shipping" input prefix.
			  pendor.customField("ShipAddress=" + inputAddress(context, "Shipping", pendor.customField("ShipAddress")));			  
		  }
		  catch (Exception ex) 
		  { 
			  // Any exception raised while copying inputs is rethrown wrapped in a QbException.
			  throw new QbException(ex); 
		  }
		  
	  }
	  
	  /**
	   * Pairs the customfield_name and customfield_value inputs by position. Index i of the names
	   * goes with index i of the values.
	   */
	  protected void updateCustomFields(RSBContext context, VendorRecord pendor) throws RSBException {
		
		int count = context.getInputCount("customfield_name");
		boolean setRef = false;
		
    	// setRef is called before the loop whenever any names were supplied, and again after the
    	// loop if at least one pair was added. Example: with names "" and "Region", setRef runs,
    	// one field "Region" is added, and setRef runs again.
    	if (count > 0)
    		pendor.setRef(pendor.getId());
		
    	for (int i=0; i < count; i++) {
    		String name = context.getInput("customfield_name", i);
    		// A blank name skips its pair, so any value at the same index is ignored.
    		if (CommonUtils.isEmpty(name))
    			continue;
    		String val = context.getInput("customfield_value", i);
    		// A missing value is stored as an empty string, never as null.
    		pendor.addCustomField(name, val==null ? "" : val);
    		setRef = true;
    	}
    	
    	if (setRef)
    		pendor.setRef(pendor.getId());
		  
	  }
	  
	  /**
	   * The response is logged first. Every setOutput must come before the pushItem at the end,
	   * because that call emits the item.
	   */
	  protected  void pushVendor(RSBContext context, VendorRecord pendor) throws RSBException
	  {
		logResponse(context, pendor);
		  
		context.setOutput("id", pendor.getId());
		context.setOutput("accountnumber", pendor.getAccountNumber());
		context.setOutput("company", pendor.getCompany());
		context.setOutput("contact", pendor.getContact());
		context.setOutput("creditlimit", pendor.getCreditLimit());
		context.setOutput("alternatecontact", pendor.getAlternateContact());
		context.setOutput("phone", pendor.getPhone());
		context.setOutput("fax", pendor.getFax());
	    // String.valueOf yields lowercase "true"/"false", while eligiblefor1099 below is written
	    // as "True"/"False".
	    context.setOutput("isactive", String.valueOf(pendor.getActive()));
	    context.setOutput("alternatephone", pendor.getAlternatePhone());
	    
	    context.setOutput("firstname", pendor.customField("FirstName"));
	    context.setOutput("middleinitial", pendor.customField("MiddleInitial"));
	    context.setOutput("lastname", pendor.customField("LastName"));
	    context.setOutput("salutation", pendor.customField("Salutation"));

	    context.setOutput("notes", pendor.getNotes());
	    context.setOutput("email", pendor.getEmail());
	    if (pendor.isEligibleFor1099())
	    	context.setOutput("eligiblefor1099", "True");
	    else
	    	context.setOutput("eligiblefor1099", "False");
	    // Concatenating with "" turns the balance into text, whatever numeric type getBalance
	    // returns.
	    context.setOutput("balance", "" + pendor.getBalance());
	    context.setOutput("nameoncheck", pendor.getNameOnCheck());
	    // The vendor type is written twice, under "type" to match the input name and under
	    // "vendortype" to match the output schema.
	    context.setOutput("type", pendor.getVendorType());
	    context.setOutput("vendortype", pendor.getVendorType());
	    context.setOutput("typeid", pendor.getVendorTypeId());
	    context.setOutput("terms", pendor.getTerms());
	    context.setOutput("termsid", pendor.getTermsId());
	    context.setOutput("taxidentity", pendor.getTaxIdentity());
	    context.setOutput("salestaxcountry", pendor.customField("SalesTaxCountry"));
	    context.setOutput("currencyname", pendor.customField("CurrencyName"));
	    context.setOutput("currencyid", pendor.customField("CurrencyId"));
	    
	    
	    // Uses the same prefixes as getData: the bill address is unprefixed, and the ShipAddress
	    // custom field uses "Shipping".
	    outputAddress(context, "", pendor.getBillAddress());
	    outputAddress(context, "Shipping", pendor.customField("ShipAddress"));
	    
	    context.setOutput("name", pendor.getName());
	    context.setOutput("editsequence", pendor.customField("EditSequence"));

	    // The timestamps are set only when non-empty, so a record without them adds no timecreated
	    // or timemodified output.
	    if (!CommonUtils.isEmpty(pendor.customField("TimeCreated")))
	    	context.setOutput("timecreated", pendor.customField("TimeCreated"));
	    if (!CommonUtils.isEmpty(pendor.customField("TimeModified")))
	    	context.setOutput("timemodified", pendor.customField("TimeModified"));
	    
	    // parseCustomField receives the record's full XML, from which the custom field outputs are
	    // derived.
	    parseCustomField(context, pendor.toXml());
	    
	    // Finishes this record as one result item. A caller that lists many vendors calls
	    // pushVendor once for each.
	    context.pushItem();
	  }
	  
	  /**
	   * Does nothing unless a non-empty logfile input is given. Verbosity defaults to "2" when
	   * blank and is written into the entry's header as is.
	   */
	  protected void logRequest(RSBContext context, VendorRecord pendor) throws RSBException {
		  
			String logFile = context.getInput("logfile");
			if (!CommonUtils.isEmpty(logFile))
			{
				String verbosity = context.getInput("verbosity");
				if (CommonUtils.isEmpty(verbosity))
					verbosity = "2";
				
				// The timestamp pattern includes milliseconds and a numeric time zone offset. Each
				// entry starts with CRLF, then timestamp, tab, verbosity, tab.
				String timeStamp = CommonUtils.formatDate(CommonUtils.now(),"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				String message = "\r\n" + timeStamp + "\t" + verbosity + "\t";
				
				// job type 1 is an update, 0 is an add
				if (getJobType() == 1)
				  message += "Update request:\r\n" + pendor.toRequestXml() + "\r\n";
				else if (getJobType() == 0)
				  message += "Add request:\r\n" + pendor.toRequestXml() + "\r\n";
				else
				  message += CommonUtils.getClassName(this) + " request sent" + "\r\n";
						
				// Appends to the file, so entries from repeated calls build up in order.
				CommonUtils.appendToFile(context, message, logFile);
			}
	  }
		
	  /**
	   * Uses the same header as logRequest but logs pendor.toXml(), the full record, instead of
	   * the request XML.
	   */
	  protected void logResponse(RSBContext context, VendorRecord pendor) throws RSBException {
		  
			String logFile = context.getInput("logfile");
			if (!CommonUtils.isEmpty(logFile))
			{
				String verbosity = context.getInput("verbosity");
				if (CommonUtils.isEmpty(verbosity))
					verbosity = "2";
				
				String timeStamp = CommonUtils.formatDate(CommonUtils.now(),"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				String message = "\r\n" + timeStamp + "\t" + verbosity + "\t";
				message += "Response:\r\n" + pendor.toXml() + "\r\n";					
				CommonUtils.appendToFile(context, message, logFile);
			}
	  }
	
}
