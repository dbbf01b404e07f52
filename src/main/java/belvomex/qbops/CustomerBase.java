/*
 * Moves customer data between a request/response context and a customer record, both for adding
 * customers (job type 0) and for updating them (job type 1). Inputs reach the record in three
 * places: getData handles scalar fields, getNotesAggregate handles additional notes and
 * getShipToAddr handles ship-to addresses. The notes and addresses are stored as a count field
 * such as "ShipToAddressCount" plus indexed XML fragments such as "ShipToAddressAggregate[i]".
 * After the record holds a response, pushCustomer emits either one combined row or one row per
 * ship-to address or note, and pushEntity fills in the shared customer columns. Request and
 * response XML are appended to a log file only when a "logfile" input is present.
 */
package belvomex.qbops;

import TalraVik.CustomerRecord;
import TalraVik.ShipToAddress;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

/**
 * Several methods branch on getJobType, where 0 is the add path and 1 is the update path. For any
 * other value, the note and ship-to methods do nothing, and logRequest writes a generic line.
 */
public class CustomerBase extends QBBase {
	/**
	 * Output column spec, built once when the class is initialized. It joins the fixed customer
	 * columns with the inherited credit card, job, billing and shipping address, and custom field
	 * specs. Most of these names match the setOutput keys used in pushEntity.
	 */
	public static String outputColumns =
			
			"<output name=accountnumber                 desc='The account number of the customer.'/>" +
			    "<output name=id                          desc='The unique identifier for this customer.'/>" +
		    	"<output name=name                        desc='The name of the customer.'/>" +      
			    "<output name=fullname                    desc='The full name of the customer, including parents in the form Parent:Customer.'/>" +
	    		"<output name=firstname                   desc='The first name of the customer.'/>" +
		    	"<output name=middleinitial               desc='The middle initial of the customer.'/>" +
			    "<output name=salutation                  desc='A salutation, such as Mr., Mrs., etc.'/>" +
	    		"<output name=lastname                    desc='The last name of the customer.'/>" +
	    		"<output name=company                     desc='The name of the company for the customer.'/>" +
		    	"<output name=contact                     desc='The name of the main contact person for the customer.'/>" +
		    	"<output name=alternatecontact            desc='The name of an alternate contact person for the customer.'/>" +
		    	"<output name=printas                     desc='The name print on check. This field only works for QuickBooks Online.'/>" +
		    	"<output name=phone                       desc='The main telephone number for the customer.'/>" +
		    	"<output name=fax                         desc='The Fax number for the customer.'/>" +
		    	"<output name=alternatephone              desc='The alternate telephone number for the customer.'/>" +
		    	"<output name=email                       desc='The email address for communicating with the customer.'/>" +
		    	"<output name=cc                          desc='A cc email associated with the customer.'/>" +
		    	"<output name=notes                       desc='Notes on this customer.'/>" +
		    	"<output name=notesaggregate              desc='AdditionalNotesAggregate for this customer.'/>" +
		    	"<output name=preferreddeliverymethod     desc='The preferred delivery method of the customer.'/>" +
		    	"<output name=sublevel                    desc='The number of ancestors this Customer has.'/>" +
		    	"<output name=editsequence                desc='An identifier for this copy of the object, used for versioning.'/>" +
		    	"<output name=balance                     desc='The balance owned by this customer including sub-customers.'/>" +
		    	"<output name=customerbalance             desc='The balance of the Customer, not including sub-customers.'/>" +
		    	"<output name=parentname                  desc='This is a reference to a parent Customer.'/>" +
		    	"<output name=parentid                    desc='This is a reference to a parent Customer.'/>" +
		    	"<output name=preferredpaymentmethodname  desc='This is a reference to the preferred payment method for the Customer.'/>" +
		    	"<output name=preferredpaymentmethodid    desc='This is a reference to the preferred payment method for the Customer.'/>" +
		    	"<output name=resalenumber                desc='The resale number of the Customer, if he/she has one.'/>" +
		    	"<output name=salesrep                    desc='A reference to a sales rep for the Customer.'/>" +
		    	"<output name=salesrepid                  desc='A reference to a sales rep for the Customer.'/>" +
		    	"<output name=isactive                    desc='Whether or not entity is active.'/>" +
		    	"<output name=currencyname                desc='The name of the type of currency being used.'/>" +
		    	"<output name=currencyid                  desc='The unique id of the type of currency being used.'/>" +
		    	"<output name=terms                       desc='A reference to terms of payment for this Customer. A typical example might be " +
		    			"\"2% 10 Net 60\", i.e.'/>" +
		    	"<output name=termsid                     desc='A reference to terms of payment for this Customer.'/>" +
		    	"<output name=taxcode                     desc='This is a reference to a sales tax code predefined within QuickBooks.'/>" +
		    	"<output name=taxcodeid                   desc='This is a reference to a sales tax code predefined within QuickBooks.'/>" +
		    	"<output name=taxitem                     desc='A sales tax item refers to a single sales tax that is collected at a specified " +
		    			"rate and paid to a single agency.'/>" +
		    	"<output name=taxitemid                   desc='A sales tax item refers to a single sales tax that is collected at a specified " +
		    			"rate and paid to a single agency.'/>" +
		    	"<output name=salestaxcountry             desc='Identifies the country collecting applicable sales taxes. Only available in " +
		    			"international editons of QuickBooks.'/>" +
		    	"<output name=pricelevel                  desc='Reference to a price level for the customer.'/>" +
		    	"<output name=pricelevelid                desc='Reference to a price level for the customer.'/>" +
		    	"<output name=creditlimit                 desc='The credit limit for this customer.'/>" +
		    	"<output name=type                        desc='CustomerType refers to a predefined customer type within QuickBooks.'/>" +
		    	"<output name=typeid                      desc='CustomerType refers to a predefined customer type within QuickBooks.'/>" +
		    	"<output name=timecreated                 desc='The time the customer was created.'/>" +
		    	"<output name=timemodified                desc='The time the customer was modified.'/>" +
	    	creditCardOutputSpec +
	    	jobOutputSpec +
    		getOutputAddrInfo("billing", "Customer", "billing ") +
			getOutputAddrInfo("shipping", "Customer", "shipping ") +
		    	
	    	customFieldOutputSpec;
	
	/**
	 * Built on every call rather than stored, because the trailing shiptobehavior entry is added
	 * only when getJobType is 1. Names ending in # are the repeated ship-to inputs that
	 * getShipToAggregate and getShipToAddr read by index, so the entries at the same index
	 * describe one address.
	 */
	protected String InCustInfo() {
		return
		    	"<input name=accountnumber             desc='The account number of the customer.'/>" +
		    	"<input name=firstname                 desc='The first name of the customer.'/>" +
		    	"<input name=lastname                  desc='The last name of the customer.'/>" +
		    	"<input name=salutation                desc='A salutation, such as Mr., Mrs., etc.'/>" +
		    	"<input name=middleinitial             desc='A middle initial.'/>" +
		    	"<input name=company                   desc='The name of the company.'/>" +
		    	"<input name=contact                   desc='The name of the main contact person for the customer.'/>" +
		    	"<input name=alternatecontact          desc='The name of an alternate contact person for the customer.'/>" +
		    	"<input name=printas                   desc='The name print on check. This field only works for QuickBooks Online.'/>" +
		    	"<input name=phone                     desc='The main telephone number for the customer.'/>" +
		    	"<input name=fax                       desc='The Fax number number for the customer.'/>" +
		    	"<input name=alternatephone            desc='The alternate telephone number for the customer.'/>" +
		    	"<input name=cc                       desc='The email address for communicating with the customer.'/>" +
		    	"<input name=email                     desc='A cc email associated witht he customer.'/>" +
		    	"<input name=isactive                  desc='Boolean indicating whether or not entity is active.'/>" +
		    	"<input name=resalenumber              desc='The resale number of the Customer, if he/she has one.'/>" +
		    	"<input name=salesrep              desc='A reference to a sales rep for the Customer.'/>" +
		    	"<input name=salesrepid                desc='A reference to a sales rep for the Customer.'/>" +
		    	"<input name=parentname                desc='This is a reference to a parent Customer.'/>" +
		    	"<input name=parentid                  desc='This is a reference to a parent Customer.'/>" +
		    	"<input name=currencyname              desc='The name of the type of currency being used.'/>" +
		    	"<input name=currencyid                desc='The unique id of the type of currency being used.'/>" +
		    	"<input name=terms                     desc='A reference to terms of payment for this Customer. A typical example might be " +
		    			"\"2% 10 Net 60\", i.e.'/>" +
		    	"<input name=termsid                   desc='A reference to terms of payment for this Customer.'/>" +
		    	"<input name=taxcode                   desc='This is a reference to a sales tax code predefined within QuickBooks.'/>" +
		    	"<input name=taxcodeid                 desc='This is a reference to a sales tax code predefined within QuickBooks.'/>" +
		    	"<input name=taxitem                   desc='A sales tax item refers to a single sales tax that is collected at a specified " +
		    			"rate and paid to a single agency.'/>" +
		    		"<input name=taxitemid                 desc='A sales tax item refers to a single sales tax that is collected at a specified " +
		    			"rate and paid to a single agency.'/>" +
		    	"<input name=salestaxcountry           desc='Identifies the country collecting applicable sales taxes. Only available in " +
		    			"international editons of QuickBooks.'/>" +
		    	"<input name=pricelevel                desc='Reference to a price level for the customer.'/>" +
		    	"<input name=pricelevelid              desc='Reference to a price level for the customer.'/>" +
		    	"<input name=creditlimit               desc='The credit limit for this customer. If it is equal to 0, there is no credit limit.'/>" +
		    	"<input name=type                      desc='CustomerType refers to a predefined customer type within QuickBooks. " +
		    			"Typical customer types, if defined, might be \"Commercial\", \"Residential\", etc.'/>" +
		    	"<input name=typeid                    desc='CustomerType refers to a predefined customer type within QuickBooks.'/>" +
		    	"<input name=notes                     desc='Notes on this customer.'/>" +
		    	"<input name=notesaggregate            desc='AdditionalNotesAggregate for this customer.'/>" +
		    	"<input name=preferreddeliverymethod   desc='The customers preferred delivery method. Enter Email, Fax, or None.'/>" +
	    	    "<input name=preferredpaymentmethodname desc='This is a reference to the preferred payment method for the Customer.'/>" +
		    	"<input name=preferredpaymentmethodid   desc='This is a reference to the preferred payment method for the Customer.'/>" +
	    	    creditCardInputSpec +
	    	    jobInputSpec +
           		getInputAddrInfo("billing", "Customer", "billing ") +
	    		getInputAddrInfo("shipping", "Customer", "shipping ") +
	    		
	    		"<input name=shiptoname#               desc='Name of the shipping address in QuickBooks.'/>" +
		    	"<input name=shiptoaddr1#              desc='First line of the shipping address.'/>" +
		    	"<input name=shiptoaddr2#              desc='Second line of the shipping address.'/>" +
		    	"<input name=shiptoaddr3#              desc='Third line of the shipping address.'/>" +
		    	"<input name=shiptoaddr4#              desc='Forth line of the shipping address.'/>" +
		    	"<input name=shiptoaddr5#              desc='Fifth line of the shipping address.'/>" +
		    	"<input name=shiptocity#               desc='City name for the shipping address of the customer.'/>" +
		    	"<input name=shiptostate#              desc='State name for the shipping address of the customer.'/>" +
		    	"<input name=shiptopostalcode#         desc='Postal code for the shipping address of the customer.'/>" +
		    	"<input name=shiptocountry#            desc='Country for the shipping address of the customer.'/>" +
		    	"<input name=shiptonote#               desc='Note for the shipping address of the customer.'/>" +
		    	"<input name=shiptodefaultshipto#      desc='Boolean indicating if this shipping address is the default shipping address for the customer.'/>" + 
		    	(getJobType() == 1 ? "<input name=shiptobehavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "");
	}
	
	
	/**
	 * Copies each present input into the record. A null input leaves that field untouched, but an
	 * empty string is still passed through, so a caller can send an empty value on purpose. Fields
	 * without a dedicated setter are written through rec.field with a "Name=value" string, and the
	 * same form is used to read them back in pushEntity.
	 */
	protected void getData(RSBContext c, CustomerRecord rec) throws RSBException {
		try {
			if (c.getInput("accountnumber") != null) rec.setAccountNumber(c.getInput("accountnumber"));
			if (c.getInput("name") != null) rec.setName(c.getInput("name"));
			if (c.getInput("company") != null) rec.setCompanyName(c.getInput("company"));
			if (c.getInput("contact") != null) rec.setContact(c.getInput("contact"));
			if (c.getInput("firstname") != null) rec.field("FirstName=" + c.getInput("firstname"));
			if (c.getInput("lastname") != null) rec.field("LastName=" + c.getInput("lastname"));
			if (c.getInput("salutation") != null) rec.field("Salutation=" + c.getInput("salutation"));
			if (c.getInput("middleinitial") != null) rec.field("MiddleInitial=" + c.getInput("middleinitial"));
			if (c.getInput("alternatecontact") != null) rec.setAltContact(c.getInput("alternatecontact"));
			if (c.getInput("printas") != null) rec.field("PrintAs=" + c.getInput("printas"));
			if (c.getInput("phone") != null) rec.setPhone(c.getInput("phone"));
			if (c.getInput("alternatephone") != null) rec.setAltPhone(c.getInput("alternatephone"));
			if (c.getInput("fax") != null) rec.setFax(c.getInput("fax"));
			if (c.getInput("email") != null) rec.setEmail(c.getInput("email"));
			if (c.getInput("cc") != null) rec.field("Cc=" + c.getInput("cc"));
			if (c.getInput("creditlimit") != null) rec.setCreditLimit(c.getInput("creditlimit"));
			if (c.getInput("type") != null) rec.setCustomerTypeName(c.getInput("type"));
			if (c.getInput("typeid") != null) rec.setCustomerTypeId(c.getInput("typeid"));
			if (c.getInput("resalenumber") != null) rec
				.setResaleNumber(c.getInput("resalenumber"));                  
			if (c.getInput("salesrep") != null) rec
				.setSalesRepName(c.getInput("salesrep"));          
			if (c.getInput("salesrepid") != null) rec
				.setSalesRepId(c.getInput("salesrepid"));     
			if (c.getInput("parentname") != null) rec
				.setParentName(c.getInput("parentname"));
			if (c.getInput("parentid") != null) rec
				.setParentId(c.getInput("parentid"));
			if (c.getInput("taxcode") != null) rec
				.setSalesTaxCodeName(c.getInput("taxcode"));
			if (c.getInput("taxcodeid") != null) rec
				.setSalesTaxCodeId(c.getInput("taxcodeid"));
			if (c.getInput("taxitem") != null) rec
				.setItemSalesTaxName(c.getInput("taxitem"));
			if (c.getInput("taxitemid") != null) rec
				.setItemSalesTaxId(c.getInput("taxitemid"));
			if (c.getInput("salestaxcountry") != null) rec.field("SalesTaxCountry=" +
					c.getInput("salestaxcountry"));
			if (c.getInput("pricelevel") != null) rec.field("PriceLevelName=" +
					c.getInput("pricelevel"));
			if (c.getInput("pricelevelid") != null) rec.field("PriceLevelId=" +
					c.getInput("pricelevelid"));
			// Terms are sent whenever the input is non-null, except in one case: when the
			// connection string contains "connectionticket" in any letter case, an empty value is
			// skipped. For example, terms="" with such a connection string leaves the terms unset,
			// while terms="" with any other connection string sets it to "".
			if (c.getInput("terms") != null &&
					(rec.getConnectionString().toLowerCase().indexOf("connectionticket") == -1 || !c.getInput("terms").equals("")))
				rec.setTermsName(c.getInput("terms"));
			// Same rule as terms: an empty termsid is dropped only when the connection string
			// contains "connectionticket".
			if (c.getInput("termsid") != null &&
					(rec.getConnectionString().toLowerCase().indexOf("connectionticket") == -1 || !c.getInput("termsid").equals("")))
				rec.setTermsId(c.getInput("termsid"));
			if (c.getInput("currencyname") != null) rec.field("CurrencyName=" +
					c.getInput("currencyname"));
			if (c.getInput("currencyid") != null) rec.field("CurrencyId=" +
					c.getInput("currencyid"));
			// isactive is converted with RSBUtils.getAsBool, so it needs a non-empty value. An
			// empty string is skipped here just like a missing one.
			if (!CommonUtils.isNullOrEmpty(c.getInput("isactive"))) rec.setActive(
					RSBUtils.getAsBool(c.getInput("isactive"))); 
			if (c.getInput("creditcardaddress") != null) rec.setCreditCardAddress(c.getInput("creditcardaddress")); 
			// The expiry month and year are converted to int, so they also require a non-empty
			// value. This differs from the plain string inputs around them, which accept "".
			if (!CommonUtils.isNullOrEmpty(c.getInput("creditcardexpmonth"))) rec.setCreditCardExpMonth(
					RSBUtils.getAsInt(c.getInput("creditcardexpmonth"))); 
			if (!CommonUtils.isNullOrEmpty(c.getInput("creditcardexpyear"))) rec.setCreditCardExpYear(
					RSBUtils.getAsInt(c.getInput("creditcardexpyear"))); 
			if (c.getInput("creditcardnameoncard") != null) rec.setCreditCardNameOnCard(c.getInput("creditcardnameoncard")); 
			if (c.getInput("creditcardnumber") != null) rec.setCreditCardNumber(c.getInput("creditcardnumber")); 
			if (c.getInput("creditcardpostalcode") != null) rec.setCreditCardPostalCode(c.getInput("creditcardpostalcode")); 
			if (c.getInput("jobstatus") != null) rec.field("JobStatus=" + c.getInput("jobstatus"));
			// Job dates go through normalizeDate before being stored, and the other two job date
			// fields below are handled the same way.
			if (c.getInput("jobstartdate") != null) rec.field("JobStartDate=" + normalizeDate(c.getInput("jobstartdate")));
			if (c.getInput("jobprojectedenddate") != null) rec.field("JobProjectedEndDate=" + normalizeDate(c.getInput("jobprojectedenddate")));
			if (c.getInput("jobenddate") != null) rec.field("JobEndDate=" + normalizeDate(c.getInput("jobenddate")));
			if (c.getInput("jobdescription") != null) rec.field("JobDescription=" + c.getInput("jobdescription"));
			if (c.getInput("jobtype") != null) rec.field("JobTypeName=" + c.getInput("jobtype"));
			if (c.getInput("jobtypeid") != null) rec.field("JobTypeId=" + c.getInput("jobtypeid"));
			if (c.getInput("notes") != null) rec.setNotes(c.getInput("notes"));
			// Matching ignores letter case and stores the canonical spelling. For example, "EMAIL"
			// becomes PreferredDeliveryMethod=Email. Any value other than fax, email or none is
			// silently ignored, so the field keeps whatever it held before.
			if (c.getInput("preferreddeliverymethod") != null) {
				String s = c.getInput("preferreddeliverymethod").toLowerCase();
				if(s.equals("fax")) rec.field("PreferredDeliveryMethod=Fax");
				else if (s.equals("email")) rec.field("PreferredDeliveryMethod=Email");
				else if (s.equals("none")) rec.field("PreferredDeliveryMethod=None");
			}
			if (c.getInput("preferredpaymentmethodname") != null) {
				rec.field("PreferredPaymentMethodName=" + c.getInput("preferredpaymentmethodname"));
			}
			if (c.getInput("preferredpaymentmethodid") != null) {
				rec.field("PreferredPaymentMethodId=" + c.getInput("preferredpaymentmethodid"));
			}
		} catch (Exception e) {
			// Any exception raised while copying inputs is rethrown wrapped in QbException.
			throw new QbException(e);
		}
	}
	
	// job type 0 adds a new customer, job type 1 updates an existing one
	protected void getNotesAggregate(RSBContext c, CustomerRecord rec) throws RSBException {
		// The "note", "noteid" and "notebehavior" inputs are read by the same index i, so together
		// they describe one note change. If the code throws partway through, the notes written
		// before the failure stay on the record.
		try {
			int total = c.getInputCount("note");
			// This is the number of notes the record already holds. It falls back to 0 when the
			// field is missing or not a number, so in that case every note on the update path
			// counts as new.
			int initialTotal = CommonUtils.toIntOrDefault(rec.field("AdditionalNotesCount"), 0);
			int addedCount = 0;
			for (int i = 0; i < total; i++) {
				// On the add path, the count is raised on each pass and note i goes to slot i. For
				// example, two notes end with AdditionalNotesCount=2 and slots [0] and [1]. With
				// no note inputs, the count field is not written at all.
				if (getJobType() == 0) {
					rec.field("AdditionalNotesCount=" + (i+1));
					rec.field("AdditionalNotesAggregate["+ i +"]=<Note>" + CommonUtils.xmlEncode(c.getInput("note", i)) + "</Note>");
				}
				else if (getJobType() == 1) {	
					
					// Only the update path reads the behavior and the id. A note whose behavior is
					// neither ADD nor UPDATE and whose id is in range is skipped.
					String behavior = c.getInput("notebehavior", i);
					String noteID = c.getInput("noteid", i);					
					
					// a missing or out of range note id always adds a new note
					if (CommonUtils.toIntOrDefault(noteID, -1) < 0 || 
							CommonUtils.toIntOrDefault(noteID, -1) > initialTotal - 1) {
						behavior = "ADD";
					}
					
					if ("ADD".equals(behavior)) {
						// New notes are numbered after the existing ones, in input order. With
						// initialTotal 3, the first added note takes slot and NoteID 3 and sets
						// the count to 4, and the second takes slot 4 and sets the count to 5.
						int updatedTotal = initialTotal + addedCount++;
						rec.field("AdditionalNotesCount=" + (updatedTotal+1));
						rec.field("AdditionalNotesAggregate[" + updatedTotal + "]=<NoteID>" + updatedTotal + "</NoteID>" +
									"<Note>" + CommonUtils.xmlEncode(c.getInput("note", i)) + "</Note>");					
					}					  	
					 
					else if ("UPDATE".equals(behavior)) {
						// UPDATE rewrites the slot named by the note id in place and keeps the
						// same NoteID. The count is unchanged.
						rec.field("AdditionalNotesAggregate[" + noteID + "]=<NoteID>" + noteID + "" +
											 "</NoteID><Note>" + CommonUtils.xmlEncode(c.getInput("note", i)) + "</Note>");
					}					
				}
			}
		} catch (Exception e) {
			throw new QbException(e);
		}
	}
	
	/**
	 * On the add path, the ship-to list comes straight from the indexed inputs. On the update
	 * path, the existing addresses are loaded, edited and written back, with the whole list
	 * replaced at the end.
	 */
	protected void getShipToAddr(RSBContext c, CustomerRecord rec) throws RSBException {
		try {
			// Comma-separated names of the addresses that were added or updated in this call. The
			// deleteabsentlines step uses it to decide which addresses to keep.
			String insertShipToFields = "";
			if(getJobType() == 0) {				
				// One address is created per shiptoname input. The count is written even when it
				// is 0, which leaves the record with no ship-to addresses.
				int addrCount = c.getInputCount("shiptoname");
				rec.field("ShipToAddressCount=" + addrCount);
				for (int i = 0; i < addrCount; i++) {
					String aggregate = getShipToAggregate(c, i); 
					rec.field("ShipToAddressAggregate["+ i +"]=" + aggregate);
				}
			}
			else if(getJobType() == 1) {
				// The update path starts from the record's current addresses. A missing or
				// non-numeric count is treated as none.
				int exShipToAddrCount = CommonUtils.toIntOrDefault(rec.field("ShipToAddressCount"), 0);
				Vector<ShipToAddress> vShipToAddress = new Vector<ShipToAddress>();
				
				for (int i = 0; i < exShipToAddrCount; i++) {
					ShipToAddress temp = new ShipToAddress();
					temp.parse(rec.field("ShipToAddressAggregate[" + i + "]"));
					vShipToAddress.add(temp);
				}
				
				int shiptobehaviorcount = c.getInputCount("shiptobehavior");
				
				// without ship-to behaviors the shipping address inputs update the first ship-to address
				if (shiptobehaviorcount == 0 && exShipToAddrCount > 0) {
					// get(0) returns the element held in the vector, so the edits below are also
					// carried through the final rewrite loop.
					ShipToAddress s = vShipToAddress.get(0);
					
					// Only non-empty shipping inputs overwrite fields, so a blank input keeps the
					// stored value.
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingline1")))	s.setAddr1(c.getInput("shippingline1"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingline2"))) s.setAddr2(c.getInput("shippingline2"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingline3"))) s.setAddr3(c.getInput("shippingline3"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingline4"))) s.setAddr4(c.getInput("shippingline4"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingline5"))) s.setAddr5(c.getInput("shippingline5"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingcity"))) s.setCity(c.getInput("shippingcity"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingstate"))) s.setState(c.getInput("shippingstate"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingpostalcode"))) s.setPostalCode(c.getInput("shippingpostalcode"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingcountry"))) s.setCountry(c.getInput("shippingcountry"));
					if(!CommonUtils.isNullOrEmpty(c.getInput("shippingnote"))) s.setNote(c.getInput("shippingnote"));
					
					rec.field("ShipToAddressAggregate[" + 0 + "]=" + s.toAggregate());
				}
				
				// Behaviors are handled in input order. Behavior i uses the shipto inputs at the
				// same index i.
				for (int i = 0; i < shiptobehaviorcount; i++) {
					String behavior = c.getInput("shiptobehavior", i);
					// DELETE removes only the first address whose Name matches, and does nothing
					// when no address matches. Deleted names are not added to insertShipToFields.
					if (behavior.equals("DELETE")) {
						String deleteShipToName = c.getInput("shiptoname", i);
					
						for (int j = 0; j < vShipToAddress.size(); j++) {
							ShipToAddress shipToName = (ShipToAddress)vShipToAddress.elementAt(j);
							// The comparison uses the decoded Name text from the address
							// aggregate, so it is exact and case-sensitive.
							if (deleteShipToName.equals(getXMLContents(shipToName.toAggregate(), "Name"))) {
								vShipToAddress.removeElementAt(j);
								break;
							}     
						} 
					} 					
					else if (behavior.equals("UPDATE")) {
						int found = 0;
						String updateShipToName = c.getInput("shiptoname", i);	
												
						for (int j = 0; j < vShipToAddress.size(); j++) {
							ShipToAddress shipToName = (ShipToAddress)vShipToAddress.elementAt(j);
							if (updateShipToName.equals(getXMLContents(shipToName.toAggregate(), "Name"))) {
								// Only non-empty inputs replace fields of the matched address.
								// Blank inputs leave that part unchanged.
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr1", i))) shipToName.setAddr1(c.getInput("shiptoaddr1", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr2", i))) shipToName.setAddr2(c.getInput("shiptoaddr2", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr3", i))) shipToName.setAddr3(c.getInput("shiptoaddr3", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr4", i))) shipToName.setAddr4(c.getInput("shiptoaddr4", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr5", i))) shipToName.setAddr5(c.getInput("shiptoaddr5", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptocity", i))) shipToName.setCity(c.getInput("shiptocity", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptostate", i))) shipToName.setState(c.getInput("shiptostate", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptocountry", i))) shipToName.setCountry(c.getInput("shiptocountry", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptopostalcode", i))) shipToName.setPostalCode(c.getInput("shiptopostalcode", i));
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptonote", i))) shipToName.setNote(c.getInput("shiptonote", i));
								// The default flag is stored as the raw input text here.
								// getShipToAggregate, by contrast, normalizes it to true or false.
								if(!CommonUtils.isNullOrEmpty(c.getInput("shiptodefaultshipto", i))) shipToName.field("DefaultShipTo=" + c.getInput("shiptodefaultshipto", i));
								
								found = 1;
								insertShipToFields += updateShipToName + ",";
								break;
							}
						} 	
						
						//insert a new shiptoaddress if UPDATE is not fit for an existing row
						if (found == 0) {
								insertShipToFields += updateShipToName + ",";
								ShipToAddress s = new ShipToAddress();
							    s.parse(getShipToAggregate(c, i));
							    vShipToAddress.add(s);
						}
					}
					else if (behavior.equals("ADD")) {
							// ADD always appends and does not check for an existing address with
							// the same name.
							ShipToAddress s = new ShipToAddress();
							s.parse(getShipToAggregate(c, i));
							insertShipToFields += c.getInput("shiptoname", i) + ",";
							vShipToAddress.add(s);
					}
				}
				
				// This runs only when the "deleteabsentlines" input mentions
				// customershippingaddresses, in any letter case. It then drops every address not
				// named in an ADD or UPDATE of this call, including addresses that were untouched.
				if (getJobType() == 1 &&
						!CommonUtils.isNullOrEmpty(c.getInput("deleteabsentlines")) && 
						c.getInput("deleteabsentlines").toLowerCase().contains("customershippingaddresses")) {
					
					for (int i = 0; i < vShipToAddress.size(); i++) {
						String shipToName =  ((ShipToAddress) vShipToAddress.elementAt(i)).field("Name");
						
						// Both sides are wrapped in commas, so only whole names match. For
						// example, "Home,Office," becomes ",Home,Office,". "Office" is kept, while
						// "Off" and "Warehouse" are removed.
						if(("," + insertShipToFields).indexOf("," + shipToName + ",") == -1) {						
							// The index is stepped back after a removal, so the element that
							// slides into position i is checked on the next pass instead of being
							// skipped.
							vShipToAddress.removeElementAt(i--);
						}
					}
				}
				
				
				// The count and the slots are rewritten from 0, in vector order. Removals
				// therefore close the gaps: with three addresses and the middle one deleted, the
				// old slot [2] is written as [1] and the count becomes 2.
				rec.field("ShipToAddressCount=" + vShipToAddress.size());
				for (int i = 0; i < vShipToAddress.size(); i++) {
					ShipToAddress s = (ShipToAddress)vShipToAddress.elementAt(i);
					rec.field("ShipToAddressAggregate["+i+"]=" + s.toAggregate());
				} 
			} 
		} catch(Exception e) {
			throw new QbException(e);
		}
	}
	
	/**
	 * Builds an XML fragment for one ship-to input index in a fixed tag order. Empty inputs are
	 * left out and each value is XML-encoded. For example, name "Main" and city "Oslo" give
	 * "<Name>Main</Name><City>Oslo</City>". If every input is empty, the result is an empty
	 * string.
	 */
	protected String getShipToAggregate(RSBContext c, int counter) throws RSBException {
		String s = "";
		
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptoname", counter))) {
			s += "<Name>" + CommonUtils.xmlEncode(c.getInput("shiptoname", counter)) + "</Name>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr1", counter))) {
			s += "<Addr1>" + CommonUtils.xmlEncode(c.getInput("shiptoaddr1", counter)) + "</Addr1>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr2", counter))) {
			s += "<Addr2>" + CommonUtils.xmlEncode(c.getInput("shiptoaddr2", counter)) + "</Addr2>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr3", counter))) {
			s += "<Addr3>" + CommonUtils.xmlEncode(c.getInput("shiptoaddr3", counter)) + "</Addr3>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr4", counter))) {
			s += "<Addr4>" + CommonUtils.xmlEncode(c.getInput("shiptoaddr4", counter)) + "</Addr4>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptoaddr5", counter))) {
			s += "<Addr5>" + CommonUtils.xmlEncode(c.getInput("shiptoaddr5", counter)) + "</Addr5>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptocity", counter))) {
			s += "<City>" + CommonUtils.xmlEncode(c.getInput("shiptocity", counter)) + "</City>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptostate", counter))) {
			s += "<State>" + CommonUtils.xmlEncode(c.getInput("shiptostate", counter)) + "</State>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptopostalcode", counter))) {
			s += "<PostalCode>" + CommonUtils.xmlEncode(c.getInput("shiptopostalcode", counter)) + "</PostalCode>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptocountry", counter))) {
			s += "<Country>" + CommonUtils.xmlEncode(c.getInput("shiptocountry", counter)) + "</Country>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptonote", counter))) {
			s += "<Note>" + CommonUtils.xmlEncode(c.getInput("shiptonote", counter)) + "</Note>";
		}
		if (!CommonUtils.isNullOrEmpty(c.getInput("shiptodefaultshipto", counter))) {
			// parseBool defaults to false, so unrecognized text becomes false rather than failing.
			if (CommonUtils.parseBool(c.getInput("shiptodefaultshipto", counter), false) == true) {
				s += "<DefaultShipTo>true</DefaultShipTo>";
			} else {
				s += "<DefaultShipTo>false</DefaultShipTo>";
			}			
		}
				
		return s;
	}
	
	/**
	 * Adds one custom field per customfield_name input, pairing it with the customfield_value at
	 * the same index.
	 */
	protected void updateCustomFields(RSBContext c, CustomerRecord rec) throws RSBException {
		int count = c.getInputCount("customfield_name");
		boolean updated = false;
		// The owner id is set from the record's id before any field is added, but only when at
		// least one name input exists.
		if (count > 0) rec.setOwnerId(rec.getId());
		for (int i = 0; i < count; i++) {
			String fieldName = c.getInput("customfield_name", i);
			// Blank names are skipped entirely. A missing value is stored as an empty string, so
			// the field is still sent.
			if (!CommonUtils.isNullOrEmpty(fieldName)) {
				String fieldValue = c.getInput("customfield_value", i);
				rec.addCustomField(fieldName, fieldValue == null ? "" : fieldValue);
				updated = true;
			}
		}
		if (updated) rec.setOwnerId(rec.getId());
	}
	
	/**
	 * Used when there is no paging token; it passes an empty rows@next value.
	 */
	protected void pushCustomer(RSBContext c, CustomerRecord rec) throws RSBException {
		pushCustomer(c, rec, "");
	}
	
	/**
	 * The "outputitem" input chooses how rows are produced. "shipto" pushes one row per ship-to
	 * address and "note" pushes one row per note, and in both cases each row repeats the customer
	 * columns. With zero addresses or notes in those modes, no row is pushed at all. Any other
	 * value, or no value, pushes a single row.
	 */
	protected void pushCustomer(RSBContext c, CustomerRecord rec, String rowsNext) throws RSBException {
		try {
			logResponse(c, rec);
			String output = c.getInput("outputitem");
			if (!CommonUtils.isNullOrEmpty(output) && output.equals("shipto")) {
				pushShipTo(c, rec, true, rowsNext);
			} else if (!CommonUtils.isNullOrEmpty(output) && output.equals("note")) {
				pushNote(c, rec, true, rowsNext);
			} else {
				// In combined mode, the ship-to and note outputs are only set, not pushed. The
				// single pushItem below then emits them together with the customer columns.
				pushShipTo(c, rec, false, rowsNext);
				pushNote(c, rec, false, rowsNext);
				pushEntity(c, rec);
				c.setOutput("rows@next", rowsNext);
				c.pushItem();
			}
		} catch (Exception e) {
			throw new QbException(e);
		}
	}
	
	/**
	 * Reads the addresses back from the record's indexed aggregates, not from the inputs. For that
	 * reason it reflects what getShipToAddr or the response left in the record.
	 */
	private void pushShipTo(RSBContext c, CustomerRecord rec, boolean singlePush, String rowsNext) throws RSBException {
		int shiptoCount = CommonUtils.toIntOrDefault(rec.field("ShipToAddressCount"), 0);
		for (int i = 0; i < shiptoCount; i++) {
			String shipTo = rec.field("ShipToAddressAggregate[" + i + "]");
			c.setOutput("shiptoname#", getXMLContents(shipTo, "Name"));
			c.setOutput("shiptoaddr1#", getXMLContents(shipTo, "Addr1"));
			c.setOutput("shiptoaddr2#", getXMLContents(shipTo, "Addr2"));
			c.setOutput("shiptoaddr3#", getXMLContents(shipTo, "Addr3"));
			c.setOutput("shiptoaddr4#", getXMLContents(shipTo, "Addr4"));
			c.setOutput("shiptoaddr5#", getXMLContents(shipTo, "Addr5"));
			c.setOutput("shiptocity#", getXMLContents(shipTo, "City"));
			c.setOutput("shiptostate#", getXMLContents(shipTo, "State"));
			c.setOutput("shiptopostalcode#", getXMLContents(shipTo, "PostalCode"));
			c.setOutput("shiptocountry#", getXMLContents(shipTo, "Country"));
			c.setOutput("shiptonote#", getXMLContents(shipTo, "Note"));
			c.setOutput("shiptodefaultshipto#", getXMLContents(shipTo, "DefaultShipTo"));
			
			// In singlePush mode, each address becomes its own row. pushEntity must run before
			// pushItem so that every row carries the customer columns and the paging token.
			if (singlePush) {
				pushEntity(c, rec);
				c.setOutput("rows@next", rowsNext);
				c.pushItem();
			}
		}
	}
	
	/**
	 * Follows the same pattern as pushShipTo, but for the note aggregates: it sets the note id and
	 * text per slot, and pushes a row per note only in singlePush mode.
	 */
	private void pushNote(RSBContext c, CustomerRecord rec, boolean singlePush, String rowsNext) throws RSBException {
		int noteCount = CommonUtils.toIntOrDefault(rec.field("AdditionalNotesCount"), 0);
		for (int i = 0; i < noteCount; i++) {
			String note = rec.field("AdditionalNotesAggregate[" + i + "]");
			c.setOutput("noteid#", getXMLContents(note, "NoteID"));
			c.setOutput("note#", getXMLContents(note, "Note"));						
			
			if (singlePush) {
				pushEntity(c, rec);
				c.setOutput("rows@next", rowsNext);
				c.pushItem();
			}
		}
	}
	
	/**
	 * Returns the decoded text between the first opening tag and the first closing tag of that
	 * name. For "<City>Oslo</City>" and the tag City, i = 6 and j = 10, which gives "Oslo". When
	 * both tags are missing, or the element is empty, j is not greater than i and the result is
	 * "".
	 */
	private String getXMLContents(String aggregate, String tagName) {
		String s = "";
		int i = aggregate.indexOf("<" + tagName + ">") + ("<" + tagName + ">").length();
		int j = aggregate.indexOf("</" + tagName + ">");
		if (j > i) s = aggregate.substring(i,j);
		s = CommonUtils.xmlDecode(s);
		return s;
	}
	
	/**
	 * Sets every customer column from the record, then appends the custom fields parsed from the
	 * response XML. It sets outputs but does not push a row, so callers must call pushItem
	 * afterward.
	 */
	protected void pushEntity(RSBContext c, CustomerRecord rec) throws RSBException {
		logResponse(c, rec);
		c.setOutput("accountnumber", rec.getAccountNumber());
		c.setOutput("id", rec.getId());
		c.setOutput("name", rec.getName());
		c.setOutput("fullname", rec.field("FullName"));
		c.setOutput("firstname", rec.field("FirstName"));
		c.setOutput("middleinitial", rec.field("MiddleInitial"));
		c.setOutput("lastname", rec.field("LastName"));
		c.setOutput("salutation", rec.field("Salutation"));
		c.setOutput("company", rec.getCompanyName());
		c.setOutput("contact", rec.getContact());
		c.setOutput("alternatecontact", rec.getAltContact());
		c.setOutput("printas", rec.field("PrintAs"));
		c.setOutput("phone", rec.getPhone());
		c.setOutput("fax", rec.getFax());
		c.setOutput("alternatephone", rec.getAltPhone());
		c.setOutput("email", rec.getEmail());
		c.setOutput("cc", rec.field("Cc"));
		c.setOutput("notes", rec.getNotes());
		c.setOutput("preferreddeliverymethod", rec.field("PreferredDeliveryMethod"));
		// The balance is turned into a string by concatenation, so any numeric type the record
		// returns ends up as text.
		c.setOutput("balance", "" + rec.getBalance());
		c.setOutput("customerbalance", "" + rec.field("NonInclusiveBalance"));
		c.setOutput("preferredpaymentmethodname", rec.field("PreferredPaymentMethodName"));
		c.setOutput("preferredpaymentmethodid", rec.field("PreferredPaymentMethodId"));
		outputAddress(c, "billing", rec.getBillingAddress());
		outputAddress(c, "shipping", rec.getShippingAddress());
		c.setOutput("sublevel", rec.field("Sublevel"));
		c.setOutput("editsequence", rec.field("EditSequence"));
		// The creation and modification times are output only when the record has a value for
		// them, so an empty time never overwrites the column.
		if (!CommonUtils.isNullOrEmpty(rec.field("TimeCreated"))) 
			c.setOutput("timecreated", rec.field("TimeCreated"));
		if (!CommonUtils.isNullOrEmpty(rec.field("TimeModified"))) 
			c.setOutput("timemodified", rec.field("TimeModified"));
		c.setOutput("creditlimit", rec.getCreditLimit());
		c.setOutput("type", rec.getCustomerTypeName());
		c.setOutput("typeid", rec.getCustomerTypeId());   
		c.setOutput("resalenumber", rec.getResaleNumber());
		c.setOutput("salesrep", rec.getSalesRepName());
		c.setOutput("salesrepid", rec.getSalesRepId());
		c.setOutput("parentname", rec.getParentName());
		c.setOutput("parentid", rec.getParentId());
		c.setOutput("taxcode", rec.getSalesTaxCodeName());
		c.setOutput("taxcodeid", rec.getSalesTaxCodeId());
		c.setOutput("taxitem", rec.getItemSalesTaxName());
		c.setOutput("taxitemid", rec.getItemSalesTaxId());
		c.setOutput("salestaxcountry", rec.field("SalesTaxCountry"));
		c.setOutput("pricelevel", rec.field("PriceLevelName"));
		c.setOutput("pricelevelid", rec.field("PriceLevelId"));
		c.setOutput("terms", rec.getTermsName());
		c.setOutput("termsid", rec.getTermsId());
		c.setOutput("currencyname", rec.field("CurrencyName"));
		c.setOutput("currencyid", rec.field("CurrencyId"));
		// isactive is always written, as "true" or "false".
		c.setOutput("isactive", String.valueOf(rec.isActive()));
		c.setOutput("creditcardaddress", rec.getCreditCardAddress());
		c.setOutput("creditcardexpmonth", "" + rec.getCreditCardExpMonth());
		c.setOutput("creditcardexpyear", "" + rec.getCreditCardExpYear());
		c.setOutput("creditcardnameoncard", rec.getCreditCardNameOnCard());
		c.setOutput("creditcardnumber", rec.getCreditCardNumber());
		c.setOutput("creditcardpostalcode", rec.getCreditCardPostalCode());
		// The job columns appear only when "includejobs" is non-empty and converts to true. The
		// job dates are also skipped when they are empty.
		String includeJobs = c.getInput("includejobs");
		if (!CommonUtils.isNullOrEmpty(includeJobs) && RSBUtils.getAsBool(includeJobs)) {
			c.setOutput("jobstatus", rec.field("JobStatus"));
			if (!CommonUtils.isNullOrEmpty(rec.field("JobStartDate"))) c.setOutput("jobstartdate", rec.field("JobStartDate"));
			if (!CommonUtils.isNullOrEmpty(rec.field("JobProjectedEndDate"))) c.setOutput("jobprojectedenddate", rec.field("JobProjectedEndDate"));
			if (!CommonUtils.isNullOrEmpty(rec.field("JobEndDate"))) c.setOutput("jobenddate", rec.field("JobEndDate"));
			c.setOutput("jobdescription", rec.field("JobDescription"));
			c.setOutput("jobtype", rec.field("JobTypeName"));
			c.setOutput("jobtypeid", rec.field("JobTypeId"));
		}
		
		//custom fields
		parseCustomField(c, rec.getResponseXml());
	}
	
	/**
	 * Nothing is written unless a "logfile" input is given. The entry includes the full request
	 * XML for adds and updates.
	 */
	protected void logRequest(RSBContext c, CustomerRecord rec) throws RSBException {
		String logFile = c.getInput("logfile");
		if (!CommonUtils.isNullOrEmpty(logFile)) {
			String strVerbosity = c.getInput("verbosity");
			if (CommonUtils.isNullOrEmpty(strVerbosity)) strVerbosity = "2";
			// Each entry starts with a line break, then a timestamp with milliseconds and zone
			// offset, then the verbosity, with tabs between the parts. Verbosity defaults to "2"
			// when it is absent.
			String log = "\r\n" + CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ") + "\t" + strVerbosity + "\t";
			
			// The label depends on the job type. Any type other than 0 or 1 logs only the class
			// name followed by "request sent", with no XML.
			if (getJobType() == 1) log += "Update request:\r\n" + rec.getRequestXml() + "\r\n";
			else if (getJobType() == 0) log += "Add request:\r\n" + rec.getRequestXml() + "\r\n";
			else log += CommonUtils.getClassName(this) + " request sent\r\n";
			CommonUtils.writeLog(c, log, logFile);
		}
	}
	
	/**
	 * Uses the same entry layout as logRequest but always writes the response XML. pushCustomer
	 * and pushEntity both call it.
	 */
	protected void logResponse(RSBContext c, CustomerRecord rec) throws RSBException {
		String logFile = c.getInput("logfile");
		if (!CommonUtils.isNullOrEmpty(logFile)) {
			String strVerbosity = c.getInput("verbosity");
			if (CommonUtils.isNullOrEmpty(strVerbosity)) strVerbosity = "2";
			String log = "\r\n" + CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ") + "\t" + strVerbosity + "\t";
			log += "Response:\r\n" + rec.getResponseXml() + "\r\n";
			CommonUtils.writeLog(c, log, logFile);
		}
	}

}
