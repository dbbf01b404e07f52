/*
 * Shared base for time-tracking operations. It describes the accepted inputs and the produced
 * outputs, copies request inputs into a TimeTrackingRecord, writes custom fields, and turns a
 * record back into one output item. The integer billable-status codes link the two directions:
 * getData maps the four bs* input strings to 0–3, and pushTimeTracking maps 0–3 back to the same
 * strings. updateCustomFields passes the record's current RefId to syncCustomFields. Both log
 * methods write only when a logfile input is given, and pushTimeTracking logs the response before
 * it reads anything from the record.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.TimeTrackingRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class TimeTrackingBase extends QBBase
{
	/**
	 * Billable status codes stored on the record. getData sets them through these constants, but
	 * the switch in pushTimeTracking uses the literals 0–3, so a changed value here must also be
	 * changed in those cases or the output mapping breaks.
	 */
	public static final int billableStatusEmpty          = 0;
	public static final int billableStatusBillable       = 1;
	public static final int billableStatusNotBillable    = 2;
	public static final int billableStatusHasBeenBilled  = 3;
	
	
	/**
	 * Descriptions of the accepted inputs, as XML input elements joined into one string. The value
	 * list of billablestatus names exactly the four strings that getData recognizes.
	 */
	public static String inputSpec =
	"<input name='billablestatus'           desc='The billing status of this line item. If the billing status is empty (that is, if no billing status appears in QuickBooks), then no BillableStatus value will be returned.' value='bsEmpty,bsBillable,bsNotBillable,bsHasBeenBilled' />" +
	"<input name='customername'             desc='The Customer property indicates the Customer who has purchased goods or services from the company. Either CustomerId or CustomerName is required if BillableStatus is not bsNotBillable.' />" + 
	"<input name='customerId'               desc='The Customer property indicates the Customer who has purchased goods or services from the company. Either CustomerId or CustomerName is required if BillableStatus is not bsNotBillable.' />" +
	"<input name='employeeid'               desc='A reference to the employee or subcontractor whose time is being tracked. The person is typically an Employee but may be a Vendor or an \"Other Name\" as well. Name/Id Reference Properties. Either EmployeeId or EmployeeName is required.' />" +
	"<input name='employeename'             desc='A reference to the employee or subcontractor whose time is being tracked. The person is typically an Employee but may be a Vendor or an \"Other Name\" as well. Name/Id Reference Properties. Either EmployeeId or EmployeeName is required.' />" +
	"<input name='notes'                    desc='Notes about this transaction.' />" +
	"<input name='class'                    desc='A reference to the class of transaction.'/>" + 
    "<input name='classid'                  desc='A reference to the class of transaction.'/>" +
	"<input name='payrollwageitemid'        desc='A payment scheme, such as \"Regular Pay\", \"Overtime Pay\", etc. This property may only be specified if (1) Employee in fact refers to an employee, and not a vendor or subcontractor, and (2) the \"Use time data to create paychecks\" option is selected for this employee (from within the QuickBooks UI.)' />" +
	"<input name='payrollwageitemname'      desc='A payment scheme, such as \"Regular Pay\", \"Overtime Pay\", etc. This property may only be specified if (1) Employee in fact refers to an employee, and not a vendor or subcontractor, and (2) the \"Use time data to create paychecks\" option is selected for this employee (from within the QuickBooks UI.)' />" +
	"<input name='serviceitemid'            desc='The type of work being performed. If a Customer is not specified, ServiceItem is not needed. If BillableStatus is set to bsBillable, then both ServiceItem and Customer are required.' />" +
	"<input name='serviceitemname'          desc='The type of work being performed. If a Customer is not specified, ServiceItem is not needed. If BillableStatus is set to bsBillable, then both ServiceItem and Customer are required.' />";


		
	/**
	 * Descriptions of the outputs pushTimeTracking can set. The string ends with
	 * customFieldOutputSpec, appended after the fixed fields.
	 */
	public static String outputSpec = "<output name='billablestatus'          desc='The billing status of this line item. If the billing status is empty (that is, if no billing status appears in QuickBooks), then no BillableStatus value will be returned.' />" +
	"<output name='customername'            desc='The name of the customer who has purchased goods or services from the company.' />" + 
	"<output name='customerId'              desc='The ID of the customer who has purchased goods or services from the company.' />" + 
	"<output name='duration'                desc='The duration of time being tracked.Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\".' />" +
	"<output name='employeeid'              desc='A reference to the employee or subcontractor whose time is being tracked. The person is typically an Employee but may be a Vendor or an \"Other Name\" as well. Name/Id Reference Properties.' />" +
	"<output name='employeename'            desc='A reference to the employee or subcontractor whose time is being tracked. The person is typically an Employee but may be a Vendor or an \"Other Name\" as well. Name/Id Reference Properties.' />" +
	"<output name='notes'                   desc='Notes about this transaction.' />" +
	"<output name='class'                   desc='A reference to the class of transaction.'/>" + 
    "<output name='classid'                 desc='A reference to the class of transaction.'/>" +
	"<output name='payrollwageitemid'       desc='A payment scheme, such as \"Regular Pay\", \"Overtime Pay\", etc. This property may only be specified if (1) Employee in fact refers to an employee, and not a vendor or subcontractor, and (2) the \"Use time data to create paychecks\" option is selected for this employee (from within the QuickBooks UI.)' />" +
	"<output name='payrollwageitemname'     desc='A payment scheme, such as \"Regular Pay\", \"Overtime Pay\", etc. This property may only be specified if (1) Employee in fact refers to an employee, and not a vendor or subcontractor, and (2) the \"Use time data to create paychecks\" option is selected for this employee (from within the QuickBooks UI.)' />" +
	"<output name='id'                      desc='An Id is an alphanumerical identifier assigned by the server whenever an object is added to QuickBooks. It is guaranteed to be unique across all objects of the same type.' />" +
	"<output name='serviceitemid'           desc='The type of work being performed. If a Customer is not specified, ServiceItem is not needed. If BillableStatus is set to bsBillable, then both ServiceItem and Customer are required.' />" +
	"<output name='serviceitemname'         desc='The type of work being performed. If a Customer is not specified, ServiceItem is not needed. If BillableStatus is set to bsBillable, then both ServiceItem and Customer are required.' />" +
	"<output name='timecreated'             desc='The time the entry was created.' />" +
	"<output name='timemodified'            desc='The time the entry was modified.' />" +
	"<output name='date'                    desc='The date of the transaction. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02. When getting the value of a date property, the date will always be in this format.' />" + customFieldOutputSpec;
				
	
	
	/**
	 * fill data to the TimeTrackingRecord
	 * 
	 * @param ctx
	 * @param tt
	 * @throws RSBException
	 */
	protected void  getData(RSBContext ctx, TimeTrackingRecord tt) throws RSBException {

		
		// Only a non-blank status is mapped. Any string other than the four bs* names falls
		// through every branch and leaves the record's status as it was. For example, "bsBillable"
		// sets 1, while "billable" or "BSBILLABLE" sets nothing, because equals is case-sensitive.
		if (CommonUtils.isBlank(ctx.getInput("billablestatus")) == false){
			String billStatus = ctx.getInput("billablestatus");
			if (billStatus.equals("bsEmpty")){
				tt.setBillableStatus(billableStatusEmpty);
			}
			else if (billStatus.equals("bsBillable")){
				tt.setBillableStatus(billableStatusBillable);
			}
			else if (billStatus.equals("bsNotBillable")){
				tt.setBillableStatus(billableStatusNotBillable);
			}
			else if (billStatus.equals("bsHasBeenBilled")){
				tt.setBillableStatus(billableStatusHasBeenBilled);
			}
		}

		// Each remaining input is copied only when check returns true for it; otherwise the record
		// keeps its current value for that field.
		if (check(ctx.getInput("customername")) == true){
			tt.setCustomerName(ctx.getInput("customername"));
		}
		
		if (check(ctx.getInput("customerId")) == true){
			tt.setCustomerId(ctx.getInput("customerId"));
		}
		if (check(ctx.getInput("duration")) == true){
			tt.setDuration(ctx.getInput("duration"));
		}
		
		if (check(ctx.getInput("employeeid")) == true){
			tt.setEmployeeId(ctx.getInput("employeeid"));
		}
		
		if (check(ctx.getInput("employeename")) == true){
			tt.setEmployeeName(ctx.getInput("employeename"));
		}
		
		if (check(ctx.getInput("notes")) == true){
			tt.setNotes(ctx.getInput("notes"));
		}

		// Class has no setter here. It goes through the record's config string as
		// "ClassName=<value>", for example "ClassName=Consulting", and pushTimeTracking reads it
		// back with config("ClassName").
		if (check(ctx.getInput("class")) == true){
			tt.config("ClassName=" + ctx.getInput("class"));
		}
		
		// Same config route as class, as "ClassId=<value>", read back later with
		// config("ClassId").
		if (check(ctx.getInput("classid")) == true){
			tt.config("ClassId=" + ctx.getInput("classid"));
		}
		
		if (check(ctx.getInput("payrollwageitemid")) == true){
			tt.setPayrollWageItemId(ctx.getInput("payrollwageitemid"));
		}
		
		if (check(ctx.getInput("payrollwageitemname")) == true){
			tt.setPayrollWageItemName(ctx.getInput("payrollwageitemname"));
		}
		
		if (check(ctx.getInput("serviceitemid")) == true){
			tt.setServiceItemId(ctx.getInput("serviceitemid"));
		}
		
		if (check(ctx.getInput("serviceitemname")) == true){
			tt.setServiceItemName(ctx.getInput("serviceitemname"));
		}
		
		// The date is passed through normalizeDate first, so the record stores the normalized form
		// and not the raw input.
		if (check(ctx.getInput("date")) == true){
			tt.setTransactionDate(normalizeDate(ctx.getInput("date")));
		}
		
		
	}
	
	/**
	 * update custom field
	 * @param ctx
	 * @param tt
	 * @throws RSBException
	 */
	protected void updateCustomFields(RSBContext ctx, TimeTrackingRecord tt)throws RSBException{
		// Custom fields arrive as parallel indexed inputs, customfield_name and customfield_value,
		// that share index i. The loop count comes from the names alone.
		int customFieldCount = ctx.getInputCount("customfield_name");
		boolean bAdded = false;
		// When any names were sent, syncCustomFields runs once with the record's RefId before any
		// field is set.
		if (customFieldCount > 0){
			tt.syncCustomFields(tt.getRefId());
		}
		for (int i = 0; i < customFieldCount; ++i){
			String fieldName = ctx.getInput("customfield_name", i);
			// Blank names are skipped, and a missing value becomes the empty string. Example:
			// names Color, blank, Size with values red, null, null set Color=red and Size="", and
			// skip index 1.
			if (CommonUtils.isBlank(fieldName) == false){
				String value = ctx.getInput("customfield_value", i);
				tt.setCustomField(fieldName, value != null ? value : ""  );
				bAdded = true;
			}
		}			
		// The second sync runs only when at least one field was set. A request whose names are all
		// blank therefore does only the first sync.
		if (bAdded == true){
			tt.syncCustomFields(tt.getRefId());
		}			
	}
	
	/**
	 * push result back
	 * 
	 * @param ctx
	 * @param tt
	 * @throws RSBException
	 */
	protected void pushTimeTracking(RSBContext ctx, TimeTrackingRecord tt) throws RSBException
	{

		// The response is written to the log before any output is read from the record.
		logResponse(ctx, tt);
			// A status outside 0–3 matches no case, so no billablestatus output is set for that
			// item.
			switch (tt.getBillableStatus()){
			case 0:
				ctx.setOutput("billablestatus", "bsEmpty");
				break;
			case 1:
				ctx.setOutput("billablestatus", "bsBillable");
				break;
			case 2:
				ctx.setOutput("billablestatus", "bsNotBillable");
				break;
			case 3:
				ctx.setOutput("billablestatus", "bsHasBeenBilled");
				break;
			}

			
			// These outputs are always set from the getters, whatever they hold, unlike date and
			// the two timestamps below.
			ctx.setOutput("customername", tt.getCustomerName());
			ctx.setOutput("customerId", tt.getCustomerId());
			ctx.setOutput("duration", tt.getDuration());
			ctx.setOutput("employeeid", tt.getEmployeeId());
			ctx.setOutput("employeename", tt.getEmployeeName());
			ctx.setOutput("notes", tt.getNotes());
			ctx.setOutput("class", tt.config("ClassName"));
			ctx.setOutput("classid", tt.config("ClassId"));
			ctx.setOutput("payrollwageitemid", tt.getPayrollWageItemId());
			ctx.setOutput("payrollwageitemname", tt.getPayrollWageItemName());
			ctx.setOutput("id", tt.getRefId());
			ctx.setOutput("serviceitemid", tt.getServiceItemId());
			ctx.setOutput("serviceitemname", tt.getServiceItemName());
			// Date, TimeCreated and TimeModified are output only when non-blank, so an item may
			// lack these keys.
			if (CommonUtils.isBlank(tt.getTransactionDate()) == false){
				ctx.setOutput("date", tt.getTransactionDate());
			}
			
			if (CommonUtils.isBlank(tt.config("TimeCreated")) == false){
				ctx.setOutput("timecreated", tt.config("TimeCreated"));
			}
			
			if (CommonUtils.isBlank(tt.config("TimeModified")) == false){
				ctx.setOutput("timemodified", tt.config("TimeModified"));
			}
			
			// Custom fields are parsed from the raw response text, not from the record. pushItem
			// then emits the outputs set above as one item.
			parseCustomField(ctx, tt.getResponse());
			ctx.pushItem();
				
				
	
}
	
	
	/**
	 * log request
	 * 
	 * @param ctx
	 * @param timetracking
	 * @throws RSBException
	 */
	protected void logRequest(RSBContext ctx, TimeTrackingRecord timetracking) throws RSBException
	{

		// Logging is skipped entirely when the logfile input is blank.
		String logfile = ctx.getInput("logfile");
		if (CommonUtils.isBlank(logfile) == false)
		{
			// Verbosity defaults to "2". In this method it is only written into the entry.
			String verbosity = ctx.getInput("verbosity");
			if (CommonUtils.isBlank(verbosity) == true)
				verbosity = "2";
			
			// Each entry starts with CRLF, then a timestamp with milliseconds and zone offset,
			// then the verbosity, separated by tabs. Example prefix: "<timestamp>\t2\tUpdate
			// request:".
			String ts = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			// Any job type other than 1 or 0 logs only the class name followed by "request sent",
			// without the request body.
			String logentry = "\r\n" + ts + "\t" + verbosity + "\t";
			
			// job type 1 is an update, 0 is an add
			if (getJobType() == 1)
				logentry += "Update request:\r\n" + timetracking.getRequest() + "\r\n";
			else if (getJobType() == 0)
				logentry += "Add request:\r\n" + timetracking.getRequest() + "\r\n";
			else
				logentry += CommonUtils.getClassName(this) + " request sent\r\n";
			
			CommonUtils.writeLog(ctx, logentry, logfile);
		}
	}
	
	/**
	 * log response from QuickBooks
	 * 
	 * @param ctx
	 * @param timetracking
	 * @throws RSBException
	 */
	protected void logResponse(RSBContext ctx, TimeTrackingRecord timetracking) throws RSBException
	{
		// Uses the same gating, default verbosity and timestamp format as logRequest. The entry
		// holds the record's response text under a "Response:" label.
		String logfile = ctx.getInput("logfile");
		if (CommonUtils.isBlank(logfile) == false)
		{
			String verbosity = ctx.getInput("verbosity");
			if (CommonUtils.isBlank(verbosity) == true)
				verbosity = "2";
			
			String ts = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String logentry = "\r\n" + ts + "\t" + verbosity + "\tResponse:\r\n" + timetracking.getResponse() + "\r\n";
			CommonUtils.writeLog(ctx, logentry, logfile);
		}
	}
	
}
