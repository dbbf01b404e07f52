/*
 * Translates employee inputs from an RSBContext into an EmployeeRecord, and writes a record's
 * fields back out as outputs, for the add or update job chosen by getJobType. getData copies the
 * scalar fields and maps text enumerations to integer codes. It ends with getEarningsData, which
 * edits the record's list of earnings rows; updateCustomFields and checkRecordToFile attach
 * further request data. On the way back, pushEmployee logs the response and calls pushEntity and
 * pushEarnings to emit either one item per employee or one item per earnings row. The integer
 * codes stored by getData are the same ones pushEntity turns back into names, so the two mappings
 * must change together.
 */
package belvomex.qbops;

import java.util.TreeSet;

import TalraVik.CommonUtils;
import TalraVik.EmployeeRecord;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

/**
 * Employee-specific input, output and record handling built on QBBase, whose helpers check,
 * normalizeDate, getJobType and the address and custom-field routines it calls throughout.
 */
public class EmployeeBase extends QBBase {
	/**
	 * Output schema built once as a string of output elements; names ending in # are set once per
	 * earnings row by pushEarnings, the address block comes from getOutputAddrInfo, and
	 * customFieldOutputSpec is appended last. The names correspond to the keys written by
	 * pushEntity and pushEarnings.
	 */
	public static String outputFields = 
			"<output name='accountnumber'                 desc='The account number for this employee.'/>" +
			"<output name='name'                          desc='The name of the employee.'/>" +
			getOutputAddrInfo("", "Employee") +
			"<output name='alternatephone'                desc='An alternate phone number for the employee.'/>" +
			"<output name='earningsid#'                   desc='Id of the employee earnings entry.'/>" +
			"<output name='earningsrate#'                 desc='Employee Earnings rate. Used for payroll. Format Float.'/>" +
			"<output name='earningsratepercent#'          desc='Employee Earnings ratepercent. Used for payroll. Format Float.'/>" +
			"<output name='earningswageid#'               desc='A reference id to the wage. Used for payroll.'/>" +
			"<output name='earningswagename#'             desc='A reference name to the wage. Used for payroll.'/>" +
			"<output name='email'                         desc='The email address of the employee.'/>" +
			"<output name='salutation'                    desc='A salutation, such as Mr., Mrs., etc.'/>" +
			"<output name='firstname'                     desc='First name of the employee.'/>" +
			"<output name='middleinitial'                 desc='Middle initial of the employee.'/>" +
			"<output name='lastname'                      desc='Last name of the employee.'/>" +
			"<output name='jobtitle'                      desc='Job title of the employee.'/>" +
			"<output name='employeetype'                  desc='The type of employee.'/>" +
			"<output name='gender'                        desc='The gender of the Employee: gMale or gFemale.'/>" +
			"<output name='hireddate'                     desc='The date the employee was hired.'/>" +
			"<output name='ssn'                           desc='The social security number for the employee.'/>" +
			"<output name='isactive'                      desc='This property indicates whether this object is currently enabled for use by QuickBooks.'/>" +
			"<output name='notes'                         desc='This property may contain any notes you wish to make concerning the transaction.'/>" +
			"<output name='payperiod'                     desc='Indicates how often employees are paid. The default value is whatever the QuickBooks user has set in the QuickBooks Employee Preferences.'/>" +
			"<output name='payrollclassid'                desc='A reference to the class into which this employee payroll falls. Id/Name Reference Properties.'/>" +
			"<output name='payrollclassname'              desc='A reference to the class into which this employee payroll falls. Id/Name Reference Properties.'/>" +
			"<output name='phone'                         desc='The phone number of the employee.'/>" +
			"<output name='printas'                       desc='The name to be printed.'/>" +
			"<output name='mobilephone'                   desc='The employees mobile phone number.'/>" +
			"<output name='pager'                         desc='The employee&apos;s pager number.'/>" +
			"<output name='pagerpin'                      desc='A personal identification number for the employees pager.'/>" +
			"<output name='fax'                           desc='The employees fax number.'/>" +
			"<output name='birthdate'                     desc='The employees date of birth.'/>" +
			"<output name='id'                            desc='A RefId is an alphanumerical identifier assigned by the server whenever an object is added to QuickBooks.'/>" +
			"<output name='releaseddate'                  desc='The date the employee was released (if he/she was released).'/>" +
			"<output name='timedataforpaychecks'          desc='Indicates whether time data is used to create paychecks for this employee.'/>" +
			"<output name='timecreated'                   desc='The time the employee was created.'/>" +
			"<output name='timemodified'                  desc='The time the employee was modified.'/>" +
			"<output name='editsequence'                  desc='An identifier for this copy of the object.'/>" +
			"<output name='sicktimeaccrualperiod'         desc='Sicktime hours accrual period.'/>" +
			"<output name='sicktimeaccrualstartdate'      desc='Sicktime accrual start date. Minimum QBXMLVersion \"5.0\". The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.'/>" +
			"<output name='sicktimeaccrued'               desc='Sicktime hours accrued. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. The integrated application has no permission to access personal data. The QuickBooks administrator can grant permission to access personal data through the Integrated Application preferences.'/>" +
			"<output name='sicktimeavailable'             desc='Sicktime hours available. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. The integrated application has no permission to access personal data. The QuickBooks administrator can grant permission to access personal data through the Integrated Application preferences.'/>" +
			"<output name='sicktimemaximum'               desc='Sicktime maximum hours. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported'/>" +
			"<output name='sicktimeyearlyreset'        desc='Sicktime hours resets each year. Default false.'/>" +
			"<output name='sicktimeused'                  desc='Sicktime hours used. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. Minimum QBXMLVersion \"5.0\". '/>" +
			"<output name='vacationtimeaccrualperiod'     desc='Vacationtime hours accrual period.'/>" +
			"<output name='vacationtimeaccrualstartdate ' desc='Vacationtime accrual start date. Minimum QBXMLVersion \"5.0\". The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.'/>" +
			"<output name='vacationtimeaccrued'           desc='Vacationtime hours accrued. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported.'/>" +
			"<output name='vacationtimeavailable'         desc='Vacationtime hours available. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported.'/>" +
			"<output name='vacationtimemaximum'           desc='VacationTime maximum hours. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported.'/>" +
			"<output name='vacationtimeyearlyreset'    desc='Vacationtime hours resets each year. Default false.'/>" +
			"<output name='vacationtimeused'              desc='Vacationtime hours used. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. Minimum QBXMLVersion \"5.0\".'/>" +
			customFieldOutputSpec;
	
	/**
	 * Built per call rather than held in a static field because the result depends on the job
	 * type: earningsbehavior# is listed only for update jobs, where getEarningsData requires it on
	 * every earnings row.
	 */
	protected String getInEmplInfo()
	{
		// job type 1 is an update job, 0 is an add job.
		return "<input name='accountnumber'                  desc='The account number for this employee.'/>" +
			   getInputAddrInfo("","Employee") +
			   "<input name='alternatephone'                 desc='An alternate phone number for the employee.'/>" +
			   "<input name='earningsid#'                    desc='Id of the employee earnings entry.'/>" +
			   "<input name='earningsrate#'                  desc='Employee Earnings rate. Used for payroll. Format Float.'/>" +
			   "<input name='earningsratepercent#'           desc='Employee Earnings ratepercent. Used for payroll. Format Float.'/>" +
			   "<input name='earningswageid#'                desc='A reference id to the wage. Used for payroll.'/>" +
			   "<input name='earningswagename#'              desc='A reference name to the wage. Used for payroll.'/>" +
			   ((getJobType() == 1) ? "<input name='earningsbehavior#'   desc='The behavior for the earning. This is required for updating earnings. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") + 
			   "<input name='salutation'                     desc='A salutation, such as Mr., Mrs., etc.'/>" +
			   "<input name='firstname'                      desc='First name of the employee.'/>" +
			   "<input name='middleinitial'                  desc='Middle initial of the employee.'/>" +
			   "<input name='lastname'                       desc='Last name of the employee.'/>" +
			   "<input name='jobtitle'                       desc='Job title of the employee.'/>" +
			   "<input name='email'                          desc='The email address of the employee.'/>" +
			   "<input name='employeetype'                   desc='The type of employee. A default value of etRegular will be assigned after Add operations if the field is not specified. This property is allowed in Add operations, and not used in Update operations.' />"+
			   "<input name='gender'                         desc='The gender of the Employee: gMale or gFemale. This property is allowed in Add operations, and not used in Update operations.' />"+
			   "<input name='hireddate'                      desc='The date the employee was hired. The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.'/>"+
			   "<input name='isactive'                       desc='Boolean indicating whether this object is currently enabled for use by QuickBooks.' />"+
			   "<input name='notes'                          desc='This property may contain any notes you wish to make concerning the transaction.' />"+
			   "<input name='payperiod'                      desc='Indicates how often employees are paid. The default value is whatever the QuickBooks user has set in the QuickBooks Employee Preferences.' />"+
			   "<input name='payrollclassid'                 desc='A reference to the class into which this employee payroll falls. Id/Name Reference Properties.'/>"+
			   "<input name='payrollclassname'               desc='A reference to the class into which this employee payroll falls. Id/Name Reference Properties.'/>"+
			   "<input name='phone'                          desc='The phone number of the employee.'/>"+
			   "<input name='printas'                        desc='The name to be printed.'/>"+
			   "<input name='mobilephone'                    desc='The employees mobile phone number.'/>"+
			   "<input name='pager'                          desc='The employee&apos;s pager number.'/>"+
			   "<input name='pagerpin'                       desc='A personal identification number for the employees pager.'/>"+
			   "<input name='fax'                            desc='The employees fax number.'/>"+
			   "<input name='birthdate'                      desc='The employees date of birth.'/>"+
			   "<input name='timedataforpaychecks'           desc='Indicates whether time data is used to create paychecks for this employee.' />"+
			   "<input name='sicktimeaccrualperiod'          desc='Sicktime hours accrual period.' value='BeginningOfYear,EveryHourOnPaycheck,EveryPaycheck' />"+
			   "<input name='sicktimeaccrualstartdate'       desc='Sicktime accrual start date. Minimum QBXMLVersion \"5.0\". The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.'/>"+
			   "<input name='sicktimeaccrued'                desc='Sicktime hours accrued. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. The integrated application has no permission to access personal data. The QuickBooks administrator can grant permission to access personal data through the Integrated Application preferences.'/>"+
			   "<input name='sicktimeavailable'              desc='Sicktime hours available. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. The integrated application has no permission to access personal data. The QuickBooks administrator can grant permission to access personal data through the Integrated Application preferences.' />"+
			   "<input name='sicktimemaximum'                desc='Sicktime maximum hours. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported'/>"+
			   "<input name='sicktimeyearlyreset'            desc='Sicktime hours resets each year. Default false.' values='true,false' def='false' />"+
			   "<input name='sicktimeused'                   desc='Sicktime hours used. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. Minimum QBXMLVersion \"5.0\". '/>"+
			   "<input name='vacationtimeaccrualperiod'      desc='Vacationtime hours accrual period.' value='BeginningOfYear,EveryHourOnPaycheck,EveryPaycheck' />"+
			   "<input name='vacationtimeaccrualstartdate'   desc='Vacationtime accrual start date. Minimum QBXMLVersion \"5.0\". The standard formatting for dates is YYYY-MM-DD; i.e., September 2, 2002 is formatted as 2002-09-02.'/>"+
			   "<input name='vacationtimeaccrued'            desc='Vacationtime hours accrued. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported.'/>"+
			   "<input name='vacationtimeavailable'          desc='Vacationtime hours available. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported.' />"+
			   "<input name='vacationtimemaximum'            desc='VacationTime maximum hours. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported.'/>"+
			   "<input name='vacationtimeyearlyreset'        desc='Vacationtime hours resets each year. Default false.' values='true,false' def='false' />"+
			   "<input name='vacationtimeused'               desc='Vacationtime hours used. Time is represented in hours followed by minutes, with the character \":\" (colon) separating them. For instance, two hours and thirty minutes is represented as \"2:30\". Seconds are not supported. Minimum QBXMLVersion \"5.0\".'/>";
	}
	
	/**
	 * Applies the request's earnings rows to eRec. For an add job the record's earnings are
	 * cleared and rebuilt, one entry per input index; for an update job each row carries a
	 * behavior that appends, edits or deletes an existing entry addressed by its zero-based
	 * earningsid, the same index pushEarnings reports. Any other job type reads no rows. Deletions
	 * wait until every row is processed so that each id keeps naming a position in the list as it
	 * stood before any removal.
	 */
	private void getEarningsData(RSBContext ctx, EmployeeRecord eRec ) throws RSBException {
		// first, loop through the input fields and get the earnings update/delete info.
		int iCount=0;
		if (getJobType() == 1) {
			// Every update row must carry a behavior, so the number of earningsbehavior values
			// sets how many rows are read.
			iCount = ctx.getInputCount("earningsbehavior");
		} else if (getJobType() == 0) {
			int iCount1 = ctx.getInputCount("earningswagename");
			int iCount2 = ctx.getInputCount("earningswageid");
			// An add row needs only a wage name or a wage id, so the larger count wins; for
			// example 2 names and 3 ids give 3 rows, and row 2 then has an id but no name.
			iCount = (iCount1 > iCount2) ? iCount1 : iCount2;
			
			// clear out all existing earnings items.
			eRec.clearEarnings();
		}
		
		int indx;
		String id;
		String name;
		String wageid;
		String percent;
		String rate;
		String behavior;
		// TreeSet keeps the delete indices sorted for the reverse pass below and drops duplicates,
		// so naming the same earningsid twice with DELETE removes a single entry.
		TreeSet<Integer> deletes = new TreeSet<Integer>();
		// Row ii takes the ii-th value of each earnings input, so the repeated inputs have to be
		// given in matching order.
		for (int ii=0; ii < iCount; ii++) {
			id         = ctx.getInput("earningsid", ii);
			name       = ctx.getInput("earningswagename", ii);
			wageid     = ctx.getInput("earningswageid", ii);
			percent    = ctx.getInput("earningsratepercent", ii);
			rate       = ctx.getInput("earningsrate", ii);
			// The behavior is read for every job type but only consulted for update jobs.
			behavior   = ctx.getInput("earningsbehavior", ii);
			
			// default to the current index.
			indx = ii;
			
			// indx is where this row's fields are written: ii for add jobs, the new last position
			// for ADD, or the parsed earningsid for UPDATE and DELETE.
			if (getJobType() == 1) {
				// if this is an update, a behavior must be provided.
				if (CommonUtils.isEmpty(behavior)) {
					throw new QbException("The earningsbehavior must be specified for Update earnings.");
				}
				
				// The behavior is compared without regard to case; any value other than ADD or
				// DELETE, UPDATE included, takes the id path below and is applied as an in-place
				// edit.
				if (behavior.toUpperCase().equals("ADD")) {
					// this is an add request.  Ignore passed IDs and just add to the end
					indx = eRec.getEarningsCount();
					// indx was read before the append, so with 3 existing entries the new entry
					// lands at index 3.
					eRec.addEarnings();
				} else {
					// for update and delete we must have an id.
					if (CommonUtils.isEmpty(id)){
						// no id.  Blow up.
						throw new QbException("The earningsid must be specified to update or delete earnings items.");
					}
					
					// verify the id is real
					int idInt = -1;
					// A non-numeric id leaves idInt at -1, which the range check below rejects;
					// for example "abc" fails while "1" with three entries passes.
					try {
						idInt = Integer.parseInt(id);
						indx = idInt;
					} catch ( Exception e ) {
					}
					
					// The bound is the current count, which includes entries appended by earlier
					// ADD rows in this call and is not yet reduced by deletes; with three entries,
					// id 3 is rejected unless an earlier row added one.
					if (idInt == -1 || idInt >= eRec.getEarningsCount() ) {
						// invalid id.  Blow up.
						throw new QbException("The earningsid " + id + " is not a proper id.");
					}
				}
				
				// DELETE rows skip the field updates below, so any rate or wage values given on
				// them are ignored.
				if (behavior.toUpperCase().equals("DELETE")) {
					// this is a delete request.  All we need is the index.  record it for deletion after the loop and continue.
					deletes.add(indx);
					continue;
				}
			} else if (getJobType() == 0) {
				// for adds, either name or wageid must be provided.
				if (CommonUtils.isEmpty(name) && CommonUtils.isEmpty(wageid)) {
					throw new QbException("Either the earningswagename or the earningswageid must be provided.");
				}
				// Each add row appends one entry, and since the list was cleared before the loop
				// the appended entry sits at index ii, matching indx.
				eRec.addEarnings();
			}
			
			// if we made it here, then we're adding or updating an earning item.  Ensure all the 
			// field updates are handled.
			if (check(rate)){
				// Each field is written only when its test passes, so an UPDATE row that supplies
				// only a rate leaves the entry's wage id and name as they were.
				eRec.setEarningsRate(indx, rate);
			}
			
			if (check(percent)){
				eRec.setEarningsRatePercent(indx, percent);
			}
			
			if (!CommonUtils.isEmpty(wageid)){
				eRec.setEarningsWageId(indx, wageid);
			}
			
			if (!CommonUtils.isEmpty(name)){
				eRec.setEarningsWageName(indx, name);
			}

		}
		
		// Deleting from the highest index down keeps the remaining indices valid: for deletes {1,
		// 3} on five entries, removing 3 then 1 removes the intended pair, whereas removing 1
		// first would shift old entry 3 to index 2 and remove old entry 4 instead.
		for (int delIndx : deletes.descendingSet()) {
			eRec.deleteEarnings(delIndx);
		}
		
		// flag an update that removed all earnings items.
		if (getJobType() == 1 && iCount > 0 && eRec.getEarningsCount() == 0 ) {
			// Only an update that processed at least one earnings row and ended with none gets
			// this flag; an update with no earnings rows, or any add job, never sets it, even when
			// the record holds no earnings.
			eRec.extraField("ClearEarningsFlag=True");
		}
	}
	
	/**
	 * Copies request inputs into eRec in a fixed order, ending with the earnings rows. Optional
	 * fields are set only when their input passes check, so absent inputs leave the record's
	 * current values in place, letting the same method serve adds and updates. Enumerated inputs
	 * are lowercased, accept both a plain and a prefixed spelling, and throw QbException on any
	 * other text.
	 */
	protected void getData(RSBContext ctx, EmployeeRecord eRec ) throws RSBException {
		if (check(ctx.getInput("accountnumber"))) {
			eRec.setAccountNumber(ctx.getInput("accountnumber"));
		}
		
		// The current address is handed to the QBBase helper and its result replaces it, so
		// merging address inputs is left to that helper.
		eRec.setAddress(inputAddress(ctx, "", eRec.getAddress()));
		if (check(ctx.getInput("alternatephone"))) eRec.setAlternatePhone(ctx.getInput("alternatephone"));
		if (check(ctx.getInput("email"))) eRec.setEmail(ctx.getInput("email"));
		
		// extra fields.
		if (check(ctx.getInput("salutation"))) eRec.extraField("Salutation=" + ctx.getInput("salutation"));
		// Fields without a dedicated setter, including Salutation above, are stored as Name=value
		// extra fields; pushEntity reads them back by the same keys, so a key renamed here must
		// also be renamed there.
		if (check(ctx.getInput("firstname"))) eRec.extraField("FirstName=" + ctx.getInput("firstname"));
		if (check(ctx.getInput("middleinitial"))) eRec.extraField("MiddleInitial=" + ctx.getInput("middleinitial"));
		if (check(ctx.getInput("lastname"))) eRec.extraField("LastName=" + ctx.getInput("lastname"));
		if (check(ctx.getInput("jobtitle"))) eRec.extraField("JobTitle=" + ctx.getInput("jobtitle"));
		
		// Codes 0 to 4 stand for Unspecified, Regular, Officer, Statutory and Owner, the same
		// order pushEntity prints them in; for example "ETOfficer" lowercases to etofficer and
		// stores 2.
		if (!CommonUtils.isEmpty(ctx.getInput("employeetype"))){
			String temp = ctx.getInput("employeetype").toLowerCase();
			if (temp.equals("unspecified")) {
			    eRec.setEmployeeType( 0 );
			} else if (temp.equals("regular")) {
			    eRec.setEmployeeType( 1 );
			} else if (temp.equals("officer")) {
			    eRec.setEmployeeType( 2 );
			} else if (temp.equals("statutory")) {
			    eRec.setEmployeeType( 3 );
			} else if (temp.equals("owner")) {
			    eRec.setEmployeeType( 4 );
			} else if (temp.equals("etunspecified")) {
			    eRec.setEmployeeType( 0 );
			} else if (temp.equals("etregular")) {
			    eRec.setEmployeeType( 1 );
			} else if (temp.equals("etofficer")) {
			    eRec.setEmployeeType( 2 );
			} else if (temp.equals("etstatutory")) {
			    eRec.setEmployeeType( 3 );
			} else if (temp.equals("etowner")) {
			    eRec.setEmployeeType( 4 );
			} else 	{
				throw new QbException("Unknown EmployeeType.  Please set one of the following: Unspecified, Regular, Officer, Statutory, Owner.");
			}
		}
		
		// Gender uses 0 for Unspecified, 1 for Male and 2 for Female; the g-prefixed forms such as
		// gFemale map to the same codes.
		if (!CommonUtils.isEmpty(ctx.getInput("gender"))){
			String temp = ctx.getInput("gender").toLowerCase();
			if (temp.equals("unspecified")) {
			    eRec.setGender( 0 );
			} else if (temp.equals("male")) {
			    eRec.setGender( 1 );
			} else if (temp.equals("female")) {
			    eRec.setGender( 2 );
			} else if (temp.equals("gunspecified")) {
				eRec.setGender( 0 );
			} else if (temp.equals("gmale")) {
			    eRec.setGender( 1 );
			} else if (temp.equals("gfemale")) {
			    eRec.setGender( 2 );
			} else {
				throw new QbException("Unknown Gender.  Please set one of the following: Unspecified, Male, Female.");
			}
		}
		
		// Every date input here, hireddate, releaseddate, birthdate and both accrual start dates,
		// goes through normalizeDate before it is stored.
		if (check(ctx.getInput("hireddate"))) eRec.setHiredDate(normalizeDate(ctx.getInput("hireddate")));
		// isactive is tested with isEmpty rather than check and is parsed by RSBUtils.getAsBool.
		if (!CommonUtils.isEmpty(ctx.getInput("isactive"))) eRec.setActive(RSBUtils.getAsBool(ctx.getInput("isactive")));
		if (check(ctx.getInput("notes"))) eRec.setNotes(ctx.getInput("notes"));
		
		// Pay periods are stored as 1 through 7 from Daily to Yearly; 0 is never stored here, but
		// pushEntity prints it as NotSet.
		if (!CommonUtils.isEmpty(ctx.getInput("payperiod"))){
			String temp = ctx.getInput("payperiod").toLowerCase();
			if (temp.equals("daily")) {
			    eRec.setPayPeriod( 1 );
			} else if (temp.equals("weekly")) {
			    eRec.setPayPeriod( 2 );
			} else if (temp.equals("biweekly")) {
			    eRec.setPayPeriod( 3 );
			} else if (temp.equals("semimonthly")) {
			    eRec.setPayPeriod( 4 );
			} else if (temp.equals("monthly")) {
			    eRec.setPayPeriod( 5 );
			} else if (temp.equals("quarterly")) {
			    eRec.setPayPeriod( 6 );
			} else if (temp.equals("yearly")) {
			    eRec.setPayPeriod( 7 );
			} else if (temp.equals("ppdaily")) {
			    eRec.setPayPeriod( 1 );
			} else if (temp.equals("ppweekly")) {
			    eRec.setPayPeriod( 2 );
			} else if (temp.equals("ppbiweekly")) {
			    eRec.setPayPeriod( 3 );
			} else if (temp.equals("ppsemimonthly")) {
			    eRec.setPayPeriod( 4 );
			} else if (temp.equals("ppmonthly")) {
			    eRec.setPayPeriod( 5 );
			} else if (temp.equals("ppquarterly")) {
			    eRec.setPayPeriod( 6 );
			} else if (temp.equals("ppyearly")) {
			    eRec.setPayPeriod( 7 );
			} else {
				throw new QbException("Unknown PayPeriod.  Please set one of the following: Daily, Weekly, Biweekly, Semimonthly, Monthly, Quarterly, Yearly.");
			}
		}
		
		if (check(ctx.getInput("payrollclassid"))) eRec.setPayrollClassId(ctx.getInput("payrollclassid"));
		if (check(ctx.getInput("payrollclassname"))) eRec.setPayrollClassName(ctx.getInput("payrollclassname"));
		if (check(ctx.getInput("phone"))) eRec.setPhone(ctx.getInput("phone"));
		if (check(ctx.getInput("releaseddate"))) eRec.setReleasedDate(normalizeDate(ctx.getInput("releaseddate")));
		if (check(ctx.getInput("ssn"))) eRec.setSsn(ctx.getInput("ssn"));

		// The stored key can differ from the input name: mobilephone is kept under Mobile, and
		// pushEntity reads it back under that key.
		if (check(ctx.getInput("printas"))) eRec.extraField("PrintAs=" + ctx.getInput("printas"));
		if (check(ctx.getInput("mobilephone"))) eRec.extraField("Mobile=" + ctx.getInput("mobilephone"));
		if (check(ctx.getInput("pager"))) eRec.extraField("Pager=" + ctx.getInput("pager"));
		if (check(ctx.getInput("pagerpin"))) eRec.extraField("PagerPIN=" + ctx.getInput("pagerpin"));
		if (check(ctx.getInput("fax"))) eRec.extraField("Fax=" + ctx.getInput("fax"));
		if (check(ctx.getInput("birthdate"))) {
			String stringDate = ctx.getInput("birthdate");
			eRec.extraField("BirthDate=" + normalizeDate(stringDate));
		}
		
		// more textual values
		if (!CommonUtils.isEmpty(ctx.getInput("timedataforpaychecks"))){
			// 1 means use time data and 2 means do not; UseTimeData and tdUseTimeData both store
			// 1.
			String temp = ctx.getInput("timedataforpaychecks").toLowerCase();
			if (temp.equals("usetimedata")) {
			    eRec.setTimeDataForPaychecks( 1 );
			} else if (temp.equals("donotusetimedata")) {
			    eRec.setTimeDataForPaychecks( 2 );
			} else if (temp.equals(("tdusetimedata"))) {
			    eRec.setTimeDataForPaychecks( 1 );
			} else if (temp.equals("tddonotusetimedata")) {
			    eRec.setTimeDataForPaychecks( 2 );
			} else {
				throw new QbException("Unknown TimeDataForPaychecks.  Please set one of the following: UseTimeData, DoNotUseTimeData.");
			}
		}
		
		// The sick-time block is entered only when one of these six inputs passes check;
		// sicktimeyearlyreset is not among them, so a yearly-reset value sent alone is not
		// applied.
		if (check(ctx.getInput("sicktimeaccrualperiod")) ||
				check(ctx.getInput("sicktimeaccrualstartdate")) ||
				check(ctx.getInput("sicktimeaccrued")) ||
				check(ctx.getInput("sicktimemaximum")) ||
				check(ctx.getInput("sicktimeavailable")) ||
				check(ctx.getInput("sicktimeused"))) {
			String temp = ctx.getInput("sicktimeaccrualperiod");
			
			if(!CommonUtils.isEmpty(temp)) {
				// Unlike the other enumerations, the accrual period is matched with its exact
				// case, and an unrecognized value is skipped without error; codes 1 to 3 follow
				// the order BeginningOfYear, EveryHourOnPaycheck, EveryPaycheck.
				if ( temp.equals("BeginningOfYear") ) {
					eRec.setSickAccrualPeriod( 1 );
				} else if ( temp.equals("EveryHourOnPaycheck") ) {
					eRec.setSickAccrualPeriod( 2 );
				} else if ( temp.equals("EveryPaycheck") ) {
					eRec.setSickAccrualPeriod( 3 );
				}
			}
			
			if (check(ctx.getInput("sicktimeaccrualstartdate"))) eRec.setSickAccrualStartDate(normalizeDate(ctx.getInput("sicktimeaccrualstartdate")));
			// Hour amounts are passed through as text in the hours:minutes form the schema
			// describes, for example 2:30.
			if (check(ctx.getInput("sicktimeaccrued"))) eRec.setSickAccrued(ctx.getInput("sicktimeaccrued"));
			if (check(ctx.getInput("sicktimemaximum"))) eRec.setSickMaximum(ctx.getInput("sicktimemaximum"));
			if (check(ctx.getInput("sicktimeavailable"))) eRec.setSickAvailable(ctx.getInput("sicktimeavailable"));
			if (check(ctx.getInput("sicktimeused"))) eRec.setSickUsed(ctx.getInput("sicktimeused"));
			
			// this has a default of false.  only set if provided.
			temp = ctx.getInput("sicktimeyearlyreset");
			if (!CommonUtils.isEmpty(temp)) {
				eRec.setSickYearlyReset(RSBUtils.getAsBool( temp ));
			}
		}
		
		// Vacation time mirrors the sick-time block field for field, including the exact-case
		// accrual period and a yearly reset that is read only when another vacation input opens
		// the block.
		if (check(ctx.getInput("vacationtimeaccrualperiod")) ||
				check(ctx.getInput("vacationtimeaccrualstartdate")) ||
				check(ctx.getInput("vacationtimeaccrued")) ||
				check(ctx.getInput("vacationtimemaximum")) ||
				check(ctx.getInput("vacationtimeavailable")) ||
				check(ctx.getInput("vacationtimeused"))) {
			String temp = ctx.getInput("vacationtimeaccrualperiod");
			
			if(!CommonUtils.isEmpty(temp)) {
				if ( temp.equals("BeginningOfYear") ) {
					eRec.setVacationAccrualPeriod( 1 );
				} else if ( temp.equals("EveryHourOnPaycheck") ) {
					eRec.setVacationAccrualPeriod( 2 );
				} else if ( temp.equals("EveryPaycheck") ) {
					eRec.setVacationAccrualPeriod( 3 );
				}
			}
			
			if (check(ctx.getInput("vacationtimeaccrualstartdate"))) eRec.setVacationAccrualStartDate(normalizeDate(ctx.getInput("vacationtimeaccrualstartdate")));
			if (check(ctx.getInput("vacationtimeaccrued"))) eRec.setVacationAccrued(ctx.getInput("vacationtimeaccrued"));
			if (check(ctx.getInput("vacationtimemaximum"))) eRec.setVacationMaximum(ctx.getInput("vacationtimemaximum"));
			if (check(ctx.getInput("vacationtimeavailable"))) eRec.setVacationAvailable(ctx.getInput("vacationtimeavailable"));
			if (check(ctx.getInput("vacationtimeused"))) eRec.setVacationUsed(ctx.getInput("vacationtimeused"));
			
			// this has a default of false.  only set if provided.
			temp = ctx.getInput("vacationtimeyearlyreset");
			if (!CommonUtils.isEmpty(temp)) {
				eRec.setVacationYearlyReset(RSBUtils.getAsBool( temp ));
			}
		}
		
		// loop through the earnings items.
		getEarningsData(ctx, eRec);
	}
	
	/**
	 * Adds each named custom field from the parallel customfield_name and customfield_value
	 * inputs, matched by index. Rows with an empty name are skipped. The owner is set to the
	 * record's id as soon as any customfield_name input exists, and again once at least one field
	 * has been added.
	 */
	protected void updateCustomFields(RSBContext ctx, EmployeeRecord eRec) throws RSBException {
		int customFieldCount = ctx.getInputCount("customfield_name");
		boolean bModified = false;
		
		if (customFieldCount > 0 ) {
			eRec.setCustomFieldsOwner(eRec.getId());
		}
		
		// check for custom fields.
		for (int ii=0; ii < customFieldCount; ii++) {
			String cfN = ctx.getInput("customfield_name", ii);
			
			if (!CommonUtils.isEmpty(cfN)) {
				String cfV = ctx.getInput("customfield_value", ii);
				
				// a missing value sets the field to blank.
				if (cfV == null) cfV = "";
				
				eRec.addCustomField(cfN, cfV);
				bModified = true;
			}
		}
		
		if (bModified) {
			eRec.setCustomFieldsOwner(eRec.getId());
		}
	}
	
	/**
	 * Produces output for one employee record after logging its response XML. With outputitem set
	 * to earnings, one item is pushed per earnings row, so an employee with no earnings yields no
	 * item at all; otherwise a single item holds the employee fields plus every earnings row.
	 */
	protected void pushEmployee(RSBContext ctx, EmployeeRecord eRec) throws RSBException {
		logResponse(ctx, eRec);
		// check to see if there is an item push request.
		String outputItem = ctx.getInput("outputitem");
		
		// The comparison is case-sensitive, so EARNINGS takes the single-item path.
		if (!CommonUtils.isEmpty(outputItem) && outputItem.equals("earnings")) {
			pushEarnings(ctx, eRec, true);
		} else {
			// pushEntity runs first and pushItem runs last, so the single item carries both the
			// employee fields and the # earnings fields.
			pushEntity(ctx, eRec);
			pushEarnings(ctx, eRec, false);
			ctx.pushItem();
		}
	}
	
	/**
	 * Writes the employee fields from eRec to the current output row, turning stored codes back
	 * into the names getData accepts. A code outside a switch's cases writes nothing for that
	 * field, while a code of 0 writes fixed text: Unspecified for type and gender, NotSet for pay
	 * period and time data, and an empty string for accrual periods.
	 */
	private void pushEntity(RSBContext ctx, EmployeeRecord eRec) throws RSBException {
		ctx.setOutput("accountnumber", eRec.getAccountNumber() );
		if (!CommonUtils.isEmpty(eRec.getName()) ) ctx.setOutput("name", eRec.getName() );
		
		ctx.setOutput("salutation", eRec.extraField("Salutation") );
		ctx.setOutput("firstname", eRec.extraField("FirstName") );
		ctx.setOutput("middleinitial", eRec.extraField("MiddleInitial") );
		ctx.setOutput("lastname", eRec.extraField("LastName") );
		ctx.setOutput("jobtitle", eRec.extraField("JobTitle") );
		
		outputAddress( ctx, "", eRec.getAddress());
		ctx.setOutput("alternatephone", eRec.getAlternatePhone() );
		ctx.setOutput("email", eRec.getEmail() );
		
		switch (eRec.getEmployeeType()){
			case 0:
				ctx.setOutput("employeetype", "Unspecified");
				break;
			case 1:
				ctx.setOutput("employeetype", "Regular");
				break;
			case 2:
				ctx.setOutput("employeetype", "Officer");
				break;
			case 3:
				ctx.setOutput("employeetype", "Statutory");
				break;
			case 4:
				ctx.setOutput("employeetype", "Owner");
				break;
		}

		switch (eRec.getGender()){
			case 0:
				ctx.setOutput("gender", "Unspecified");
				break;
			case 1:
				ctx.setOutput("gender", "Male");
				break;
			case 2:
				ctx.setOutput("gender", "Female");
				break;
		}

		// Dates are written only when present, while most text fields are set unconditionally.
		if (!CommonUtils.isEmpty(eRec.getHiredDate()) )  ctx.setOutput("hireddate", eRec.getHiredDate() );
		// Concatenation with an empty string renders the boolean as true or false.
		ctx.setOutput("isactive", "" + eRec.isActive() );
		ctx.setOutput("notes", eRec.getNotes() );
		
		switch (eRec.getPayPeriod()){
			case 0:
				ctx.setOutput("payperiod", "NotSet");
				break;
			case 1:
				ctx.setOutput("payperiod", "Daily");
				break;
			case 2:
				ctx.setOutput("payperiod", "Weekly");
				break;
			case 3:
				ctx.setOutput("payperiod", "Biweekly");
				break;
			case 4:
				ctx.setOutput("payperiod", "Semimonthly");
				break;
			case 5:
				ctx.setOutput("payperiod", "Monthly");
				break;
			case 6:
				ctx.setOutput("payperiod", "Quarterly");
				break;
			case 7:
				ctx.setOutput("payperiod", "Yearly");
				break;
		}

		ctx.setOutput("payrollclassid", eRec.getPayrollClassId() );
		ctx.setOutput("payrollclassname", eRec.getPayrollClassName() );
		ctx.setOutput("phone", eRec.getPhone() );
		ctx.setOutput("ssn", eRec.getSsn() );
		ctx.setOutput("id", eRec.getId() );
		if (!CommonUtils.isEmpty(eRec.getReleasedDate()) ) ctx.setOutput("releaseddate", eRec.getReleasedDate() );
		
		ctx.setOutput("printas", eRec.extraField("PrintAs") );
		ctx.setOutput("mobilephone", eRec.extraField("Mobile") );
		ctx.setOutput("pager", eRec.extraField("Pager") );
		ctx.setOutput("pagerpin", eRec.extraField("PagerPIN") );
		ctx.setOutput("fax", eRec.extraField("Fax") );
		if ( !CommonUtils.isEmpty(eRec.extraField("BirthDate")) ) ctx.setOutput("birthdate", eRec.extraField("BirthDate") );
		
		switch (eRec.getTimeDataForPaychecks()){
			case 0:
				ctx.setOutput("timedataforpaychecks", "NotSet");
				break;
			case 1:
				ctx.setOutput("timedataforpaychecks", "UseTimeData");
				break;
			case 2:
				ctx.setOutput("timedataforpaychecks", "DoNotUseTimeData");
				break;
		}

		// TimeCreated, TimeModified and EditSequence are never set by getData; they are read here
		// as extra fields already on the record.
		if (!CommonUtils.isEmpty(eRec.extraField("TimeCreated"))) ctx.setOutput("timecreated", eRec.extraField("TimeCreated") );
		if (!CommonUtils.isEmpty(eRec.extraField("TimeModified"))) ctx.setOutput("timemodified", eRec.extraField("TimeModified") );
		ctx.setOutput("editsequence", eRec.extraField("EditSequence") );
		
		if( eRec.getSickAccrualPeriod() == 0 )
		    ctx.setOutput("sicktimeaccrualperiod", "");
		else if( eRec.getSickAccrualPeriod() == 1 )
		    ctx.setOutput("sicktimeaccrualperiod", "BeginningOfYear");
		else if( eRec.getSickAccrualPeriod() == 2 )
		    ctx.setOutput("sicktimeaccrualperiod", "EveryHourOnPaycheck");
		else if( eRec.getSickAccrualPeriod() == 3 )
		    ctx.setOutput("sicktimeaccrualperiod", "EveryPaycheck");
		
		ctx.setOutput("sicktimeaccrued", eRec.getSickAccrued() );
		ctx.setOutput("sicktimeavailable", eRec.getSickAvailable() );
		ctx.setOutput("sicktimeused", eRec.getSickUsed() );
		ctx.setOutput("sicktimemaximum", eRec.getSickMaximum() );
		if (!CommonUtils.isEmpty(eRec.getSickAccrualStartDate()) ) ctx.setOutput("sicktimeaccrualstartdate", eRec.getSickAccrualStartDate() );
		// The yearly resets are always written as true or false, whatever the record holds when no
		// input set them.
		ctx.setOutput("sicktimeyearlyreset", eRec.isSickYearlyReset() ? "true":"false" );

		if( eRec.getVacationAccrualPeriod() == 0 )
			ctx.setOutput("vacationtimeaccrualperiod", "");
		else if( eRec.getVacationAccrualPeriod() == 1 )
		    ctx.setOutput("vacationtimeaccrualperiod", "BeginningOfYear");
		else if( eRec.getVacationAccrualPeriod() == 2 )
		    ctx.setOutput("vacationtimeaccrualperiod", "EveryHourOnPaycheck");
		else if( eRec.getVacationAccrualPeriod() == 3 )
		    ctx.setOutput("vacationtimeaccrualperiod", "EveryPaycheck");
	
		ctx.setOutput("vacationtimeaccrued", eRec.getVacationAccrued() );
		ctx.setOutput("vacationtimeavailable", eRec.getVacationAvailable() );
		ctx.setOutput("vacationtimeused", eRec.getVacationUsed() );
		ctx.setOutput("vacationtimemaximum", eRec.getVacationMaximum() );
		if (!CommonUtils.isEmpty(eRec.getVacationAccrualStartDate()) ) ctx.setOutput("vacationtimeaccrualstartdate", eRec.getVacationAccrualStartDate() );
		ctx.setOutput("vacationtimeyearlyreset", eRec.isVacationYearlyReset() ? "true":"false" );
		
		// Custom fields are parsed from the record's raw XML rather than from getters, after all
		// fixed fields are written.
		parseCustomField(ctx, eRec.getXml());

	}
	
	/**
	 * Writes each earnings entry under the # names, with its list index as earningsid#, the same
	 * index getEarningsData accepts as an id for update and delete. When outputItem is true, each
	 * pass also writes the employee fields and pushes an item, so every pushed item pairs one
	 * earnings row with the full employee; when false, the caller pushes once after the loop.
	 */
	private void pushEarnings(RSBContext ctx, EmployeeRecord eRec, boolean outputItem ) throws RSBException {
		 int iCount = eRec.getEarningsCount();
		 for (int ii=0; ii < iCount; ii++) {
			 ctx.setOutput("earningsid#", "" + ii );
			 ctx.setOutput("earningsrate#", eRec.getEarningsRate(ii) );
			 ctx.setOutput("earningsratepercent#", eRec.getEarningsRatePercent(ii) );
			 ctx.setOutput("earningswageid#", eRec.getEarningsWageId(ii) );
			 ctx.setOutput("earningswagename#", eRec.getEarningsWageName(ii) );
			 if (outputItem) {
				 pushEntity(ctx, eRec);
				 ctx.pushItem();
			 }
		 }
	}
	
	/**
	 * Appends the outgoing request to the file named by the logfile input, if one is given. Each
	 * entry starts on a new line with a timestamp, the verbosity (2 when none is given) and a
	 * label, separated by tabs. Add and update jobs also log the record's toQbXml output, while
	 * any other job type logs only the class name.
	 */
	protected void logRequest(RSBContext ctx, EmployeeRecord eRec) throws RSBException {
		String log = ctx.getInput("logfile");
		if (!CommonUtils.isEmpty(log)) {
			String verbosity = ctx.getInput("verbosity");
			if (CommonUtils.isEmpty(verbosity)) verbosity = "2";
			String dt = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String toLog = "\r\n" + dt + "\t" + verbosity + "\t";
			
			if (getJobType() == 1) {
				toLog += "Update request:\r\n" + eRec.toQbXml() + "\r\n" ;
			} else if ( getJobType() == 0 ) {
				toLog += "Add request:\r\n" + eRec.toQbXml() + "\r\n" ;
			} else {
				toLog += CommonUtils.getClassName(this) + " request sent\r\n";
			}
			
		    CommonUtils.appendToFile(ctx, toLog, log );    
		}
	}
	
	/**
	 * Uses the same entry layout as logRequest but logs the record's getXml content under a
	 * Response label; pushEmployee calls it before any output is written.
	 */
	protected void logResponse(RSBContext ctx, EmployeeRecord eRec) throws RSBException {
		String log = ctx.getInput("logfile");
		if (!CommonUtils.isEmpty(log)) {
			String verbosity = ctx.getInput("verbosity");
			if (CommonUtils.isEmpty(verbosity)) verbosity = "2";
			String dt = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		    CommonUtils.appendToFile(ctx, "\r\n" + dt + "\t" + verbosity + "\tResponse:\r\n" + eRec.getXml() + "\r\n", log );    
		}
	}
	
	
	/**
	 * Stores the recordtofile input as a RecordToFile extra field with the path wrapped in double
	 * quotes; when the input is empty nothing is stored.
	 */
	protected void checkRecordToFile(RSBContext ctx, EmployeeRecord eRec) throws RSBException {
		String filePath = ctx.getInput("recordtofile");
		if (!CommonUtils.isEmpty(filePath)) {
			eRec.extraField("RecordToFile=\"" + filePath + "\"");
		}
	}
	
}
