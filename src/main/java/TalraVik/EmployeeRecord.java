/*
 * Builds and reads a QuickBooks employee through the inherited field and line helpers: plain
 * fields by path, payroll fields under EmployeePayrollInfo, and earnings as indexed lines. Each
 * coded property is an int to callers but a name in the element, converted by two private helpers
 * and one array per property. finalizeRequest runs add, and setCustomFieldsOwner runs get with the
 * id.
 */
package TalraVik;

import java.util.Arrays;

import belvomex.quickbooks.RSBException;

/**
 * A QuickBooks employee (Employee list) with its payroll info and earnings lines (Earnings in
 * EmployeePayrollInfo, addressed by index). Codes: EmployeeType 0 Unspecified, 1 Regular, 2
 * Officer, 3 Statutory, 4 Owner; Gender 0 Unspecified, 1 Male, 2 Female; PayPeriod 0 NotSet, 1
 * Daily ... 7 Yearly; TimeDataForPaychecks 0 NotSet, 1 UseTimeData, 2 DoNotUseTimeData; accrual
 * periods 0 none, 1 BeginningOfYear, 2 EveryHourOnPaycheck, 3 EveryPaycheck.
 */
public class EmployeeRecord extends QuickBooksEntity {
	/**
	 * Each array's index is the code, and slot 0 is an empty string, so code 0 writes an empty
	 * value and an empty value reads back as 0.
	 */
	private static final String[] EMPLOYEE_TYPES = { "", "Regular", "Officer", "Statutory", "Owner" };
	private static final String[] GENDERS = { "", "Male", "Female" };
	private static final String[] PAY_PERIODS = { "", "Daily", "Weekly", "Biweekly", "Semimonthly", "Monthly",
			"Quarterly", "Yearly" };
	private static final String[] TIME_DATA = { "", "UseTimeData", "DoNotUseTimeData" };
	private static final String[] ACCRUAL_PERIODS = { "", "BeginningOfYear", "EveryHourOnPaycheck", "EveryPaycheck" };

	public EmployeeRecord() {
		super("Employee", false);
		setElementOrder("Name", "IsActive", "Salutation", "FirstName", "MiddleName", "LastName", "JobTitle",
				"EmployeeAddress", "PrintAs", "Phone", "Mobile", "Pager", "PagerPIN", "AltPhone", "Fax", "SSN", "Email",
				"EmployeeType", "Gender", "HiredDate", "ReleasedDate", "BirthDate", "AccountNumber", "Notes",
				"EmployeePayrollInfo", "PayPeriod", "ClassRef", "ClearEarnings", "Earnings", "UseTimeDataToCreatePaychecks",
				"SickHours", "VacationHours", "PayrollItemWageRef", "Rate", "RatePercent", "HoursAvailable",
				"AccrualPeriod", "HoursAccrued", "MaximumHours", "IsResettingHoursEachNewYear", "HoursUsed",
				"AccrualStartDate", "ListID", "FullName", "Addr1", "Addr2", "Addr3", "Addr4", "Addr5", "City", "State",
				"PostalCode", "Country", "Note");
		// Every Earnings method below passes this same line name to the inherited line helpers.
		defineLines("Earnings", "EmployeePayrollInfo", "Earnings", "Earnings", "Earnings", null);
		keepLoaded("EmployeePayrollInfo");
		// EmployeePayrollInfo is given to both keepLoaded and modAggregate; no other aggregate is
		// given to them here.
		modAggregate("EmployeePayrollInfo");
		// The config names MiddleInitial and ClearEarningsFlag are paired with field paths, the
		// second one inside EmployeePayrollInfo.
		mapConfig("MiddleInitial", "MiddleName");
		mapConfig("ClearEarningsFlag", "EmployeePayrollInfo/ClearEarnings");
	}

	public void finalizeRequest() throws RSBException {
		add();
	}

	/**
	 * Loads the employee with this id through get; the id is used for nothing else.
	 */
	public void setCustomFieldsOwner(String id) throws RSBException {
		get(id);
	}

	/**
	 * toQbXml returns the request XML and getXml the response XML.
	 */
	public String toQbXml() {
		return getRequestXml();
	}

	public String getXml() {
		return getResponseXml();
	}

	private void setCode(String path, String[] names, int code) {
		// Example: setGender(2) writes "Female". Code 0, a negative code, or one past the array
		// such as setGender(5) writes an empty string instead of throwing.
		setField(path, code > 0 && code < names.length ? names[code] : "");
	}

	private int getCode(String path, String[] names) {
		// indexOf gives -1 for any text not in the array, null included, and max turns that into
		// 0, so an unknown or empty name reads as 0; "Weekly" reads back as 2 for PayPeriod.
		return Math.max(Arrays.asList(names).indexOf(getField(path)), 0);
	}

	public void setAccountNumber(String value) {
		setField("AccountNumber", value);
	}

	public String getAccountNumber() {
		return getField("AccountNumber");
	}

	public void setAlternatePhone(String value) {
		setField("AltPhone", value);
	}

	public String getAlternatePhone() {
		return getField("AltPhone");
	}

	public void setEmail(String value) {
		setField("Email", value);
	}

	public String getEmail() {
		return getField("Email");
	}

	public void setPhone(String value) {
		setField("Phone", value);
	}

	public String getPhone() {
		return getField("Phone");
	}

	public void setNotes(String value) {
		setField("Notes", value);
	}

	public String getNotes() {
		return getField("Notes");
	}

	/**
	 * SSN, phone, email and account number are all written and read as plain text, with no format
	 * check here.
	 */
	public void setSsn(String value) {
		setField("SSN", value);
	}

	public String getSsn() {
		return getField("SSN");
	}

	/**
	 * Dates are kept as the text given and are not checked here.
	 */
	public void setHiredDate(String value) {
		setField("HiredDate", value);
	}

	public String getHiredDate() {
		return getField("HiredDate");
	}

	public void setReleasedDate(String value) {
		setField("ReleasedDate", value);
	}

	public String getReleasedDate() {
		return getField("ReleasedDate");
	}

	public void setPayrollClassName(String value) {
		// The payroll class lives under EmployeePayrollInfo/ClassRef, by FullName or by ListID.
		setField("EmployeePayrollInfo/ClassRef/FullName", value);
	}

	public String getPayrollClassName() {
		return getField("EmployeePayrollInfo/ClassRef/FullName");
	}

	public void setPayrollClassId(String value) {
		setField("EmployeePayrollInfo/ClassRef/ListID", value);
	}

	public String getPayrollClassId() {
		return getField("EmployeePayrollInfo/ClassRef/ListID");
	}

	public void setEmployeeType(int code) {
		// Example: setEmployeeType(4) writes Owner, and getEmployeeType reads it back as 4.
		setCode("EmployeeType", EMPLOYEE_TYPES, code);
	}

	public int getEmployeeType() {
		return getCode("EmployeeType", EMPLOYEE_TYPES);
	}

	public void setGender(int code) {
		setCode("Gender", GENDERS, code);
	}

	public int getGender() {
		return getCode("Gender", GENDERS);
	}

	public void setPayPeriod(int code) {
		// PayPeriod codes run up to 7, the length of PAY_PERIODS minus one; 8 or more writes an
		// empty value.
		setCode("EmployeePayrollInfo/PayPeriod", PAY_PERIODS, code);
	}

	public int getPayPeriod() {
		return getCode("EmployeePayrollInfo/PayPeriod", PAY_PERIODS);
	}

	public void setTimeDataForPaychecks(int code) {
		// The UseTimeDataToCreatePaychecks element holds the name from TIME_DATA, so 1 writes
		// UseTimeData.
		setCode("EmployeePayrollInfo/UseTimeDataToCreatePaychecks", TIME_DATA, code);
	}

	public int getTimeDataForPaychecks() {
		return getCode("EmployeePayrollInfo/UseTimeDataToCreatePaychecks", TIME_DATA);
	}

	public void setSickAccrualPeriod(int code) {
		// Sick and vacation hours share ACCRUAL_PERIODS and the same child names, under SickHours
		// or VacationHours.
		setCode("EmployeePayrollInfo/SickHours/AccrualPeriod", ACCRUAL_PERIODS, code);
	}

	public int getSickAccrualPeriod() {
		return getCode("EmployeePayrollInfo/SickHours/AccrualPeriod", ACCRUAL_PERIODS);
	}

	public void setSickAccrualStartDate(String value) {
		setField("EmployeePayrollInfo/SickHours/AccrualStartDate", value);
	}

	public String getSickAccrualStartDate() {
		return getField("EmployeePayrollInfo/SickHours/AccrualStartDate");
	}

	public void setSickAccrued(String value) {
		setField("EmployeePayrollInfo/SickHours/HoursAccrued", value);
	}

	public String getSickAccrued() {
		return getField("EmployeePayrollInfo/SickHours/HoursAccrued");
	}

	public void setSickAvailable(String value) {
		setField("EmployeePayrollInfo/SickHours/HoursAvailable", value);
	}

	public String getSickAvailable() {
		return getField("EmployeePayrollInfo/SickHours/HoursAvailable");
	}

	public void setSickMaximum(String value) {
		setField("EmployeePayrollInfo/SickHours/MaximumHours", value);
	}

	public String getSickMaximum() {
		return getField("EmployeePayrollInfo/SickHours/MaximumHours");
	}

	public void setSickUsed(String value) {
		setField("EmployeePayrollInfo/SickHours/HoursUsed", value);
	}

	public String getSickUsed() {
		return getField("EmployeePayrollInfo/SickHours/HoursUsed");
	}

	public void setSickYearlyReset(boolean value) {
		// String.valueOf writes "true" or "false".
		setField("EmployeePayrollInfo/SickHours/IsResettingHoursEachNewYear", String.valueOf(value));
	}

	public boolean isSickYearlyReset() {
		// Only exactly "true" counts, so an empty or unset value reads as false.
		return "true".equals(getField("EmployeePayrollInfo/SickHours/IsResettingHoursEachNewYear"));
	}

	public void setVacationAccrualPeriod(int code) {
		// Vacation codes map the same way as sick codes, so 3 writes EveryPaycheck.
		setCode("EmployeePayrollInfo/VacationHours/AccrualPeriod", ACCRUAL_PERIODS, code);
	}

	public int getVacationAccrualPeriod() {
		return getCode("EmployeePayrollInfo/VacationHours/AccrualPeriod", ACCRUAL_PERIODS);
	}

	public void setVacationAccrualStartDate(String value) {
		setField("EmployeePayrollInfo/VacationHours/AccrualStartDate", value);
	}

	public String getVacationAccrualStartDate() {
		return getField("EmployeePayrollInfo/VacationHours/AccrualStartDate");
	}

	public void setVacationAccrued(String value) {
		setField("EmployeePayrollInfo/VacationHours/HoursAccrued", value);
	}

	public String getVacationAccrued() {
		return getField("EmployeePayrollInfo/VacationHours/HoursAccrued");
	}

	public void setVacationAvailable(String value) {
		setField("EmployeePayrollInfo/VacationHours/HoursAvailable", value);
	}

	public String getVacationAvailable() {
		return getField("EmployeePayrollInfo/VacationHours/HoursAvailable");
	}

	public void setVacationMaximum(String value) {
		setField("EmployeePayrollInfo/VacationHours/MaximumHours", value);
	}

	public String getVacationMaximum() {
		return getField("EmployeePayrollInfo/VacationHours/MaximumHours");
	}

	public void setVacationUsed(String value) {
		setField("EmployeePayrollInfo/VacationHours/HoursUsed", value);
	}

	public String getVacationUsed() {
		return getField("EmployeePayrollInfo/VacationHours/HoursUsed");
	}

	public void setVacationYearlyReset(boolean value) {
		setField("EmployeePayrollInfo/VacationHours/IsResettingHoursEachNewYear", String.valueOf(value));
	}

	public boolean isVacationYearlyReset() {
		return "true".equals(getField("EmployeePayrollInfo/VacationHours/IsResettingHoursEachNewYear"));
	}

	public void setEarningsRate(int i, String value) {
		// Rate and RatePercent are separate text fields of the same earnings line.
		setLineField("Earnings", i, "Rate", value);
	}

	public String getEarningsRate(int i) {
		return getLineField("Earnings", i, "Rate");
	}

	public void setEarningsRatePercent(int i, String value) {
		setLineField("Earnings", i, "RatePercent", value);
	}

	public String getEarningsRatePercent(int i) {
		return getLineField("Earnings", i, "RatePercent");
	}

	public void setEarningsWageName(int i, String value) {
		// Sets the wage item of line i by FullName; setEarningsWageId sets its ListID instead.
		setLineField("Earnings", i, "PayrollItemWageRef/FullName", value);
	}

	public String getEarningsWageName(int i) {
		return getLineField("Earnings", i, "PayrollItemWageRef/FullName");
	}

	public void setEarningsWageId(int i, String value) {
		setLineField("Earnings", i, "PayrollItemWageRef/ListID", value);
	}

	public String getEarningsWageId(int i) {
		return getLineField("Earnings", i, "PayrollItemWageRef/ListID");
	}

	public void setActive(boolean active) {
		setField("IsActive", String.valueOf(active));
	}

	public boolean isActive() {
		// Unlike the yearly-reset flags, anything but exactly "false" reads as active, so an unset
		// field gives true.
		return !"false".equals(getField("IsActive"));
	}

	public void setAddress(String xml) {
		// The address goes in and out as an XML fragment for EmployeeAddress, not as a single text
		// field.
		setFieldXml("EmployeeAddress", xml);
	}

	public String getAddress() {
		return getFieldXml("EmployeeAddress");
	}

	public int getEarningsCount() {
		// Number of Earnings lines; the indexed earnings methods take i as given, with no check
		// against it.
		return getLineCount("Earnings");
	}

	public void addEarnings() {
		addLine("Earnings");
	}

	public void deleteEarnings(int i) {
		removeLine("Earnings", i);
	}

	public void clearEarnings() {
		// Calls resetLines on Earnings; the ClearEarningsFlag config is a separate setting paired
		// in the constructor.
		resetLines("Earnings");
	}
}
