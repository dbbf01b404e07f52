/*
 * Models a QuickBooks TimeTracking transaction on top of QuickBooksEntity: the getters and setters
 * read and write paths such as EntityRef/FullName, setElementOrder fixes the order of request
 * elements, and request fills in the fields a mod must carry. Durations are stored as ISO 8601
 * durations and shown as hours:minutes.
 */
package TalraVik;

import java.time.Duration;

import quickbookscore.BillableStatus;

/**
 * A TimeTracking transaction: time an employee, vendor or other name spent, maybe for a customer.
 * The duration is given and read as hours:minutes ("2:30").
 */
public class TimeTrackingRecord extends QuickBooksEntity {
	public TimeTrackingRecord() {
		super("TimeTracking", true);
		setElementOrder("TxnDate", "EntityRef", "CustomerRef", "ItemServiceRef", "Duration", "ClassRef",
				"PayrollItemWageRef", "Notes", "BillableStatus", "ListID", "FullName");
		// The config names ClassName and ClassId reach the class reference's FullName and ListID.
		mapConfig("ClassName", "ClassRef/FullName");
		mapConfig("ClassId", "ClassRef/ListID");
	}

	/**
	 * A TimeTrackingMod requires EntityRef and Duration: a mod that doesn't set them sends the loaded ones.
	 */
	@Override
	protected String request(boolean mod) {
		// Runs before super.request so the copied values go into the mod; fields the caller set
		// are left as they are.
		if (mod && !hasField("EntityRef"))
			setFieldXml("EntityRef", getFieldXml("EntityRef"));
		if (mod && !hasField("Duration"))
			setField("Duration", getField("Duration"));
		return super.request(mod);
	}

	public void parse(String retXml) {
		loadResult(retXml);
	}

	public String getRefId() {
		return getId();
	}

	public String getResponse() {
		return getResponseXml();
	}

	public String getTransactionDate() {
		return getField("TxnDate");
	}

	public void setTransactionDate(String date) {
		setField("TxnDate", date);
	}

	public String getDuration() {
		// An empty field gives back empty text instead of failing in Duration.parse.
		String value = getField("Duration");
		if (value.isEmpty())
			return value;
		// Hours are the total, not a part of a day: PT2H30M gives 2:30, PT90M gives 1:30 and PT26H
		// gives 26:00.
		Duration d = Duration.parse(value);
		return d.toHours() + ":" + String.format("%02d", d.toMinutesPart());
	}

	public void setDuration(String duration) {
		// Text with a colon becomes an ISO 8601 duration, "2:30" to PT2H30M and " 2 : 5" to PT2H5M
		// after trimming; text without a colon is stored unchanged, so it must already be in that
		// form.
		int colon = duration.indexOf(':');
		setField("Duration", colon < 0 ? duration
				: "PT" + duration.substring(0, colon).trim() + "H" + duration.substring(colon + 1).trim() + "M");
	}

	/**
	 * A quickbookscore.BillableStatus code; 0 leaves the status out.
	 */
	public int getBillableStatus() {
		return BillableStatus.parse(getField("BillableStatus"));
	}

	public void setBillableStatus(int status) {
		// Zero removes the element instead of writing a code.
		if (status == 0)
			removeField("BillableStatus");
		else
			setField("BillableStatus", BillableStatus.format(status));
	}

	public String getEmployeeName() {
		return getField("EntityRef/FullName");
	}

	public void setEmployeeName(String name) {
		setField("EntityRef/FullName", name);
	}

	public String getEmployeeId() {
		return getField("EntityRef/ListID");
	}

	public void setEmployeeId(String id) {
		setField("EntityRef/ListID", id);
	}

	public String getCustomerName() {
		return getField("CustomerRef/FullName");
	}

	public void setCustomerName(String name) {
		setField("CustomerRef/FullName", name);
	}

	public String getCustomerId() {
		return getField("CustomerRef/ListID");
	}

	public void setCustomerId(String id) {
		setField("CustomerRef/ListID", id);
	}

	public String getServiceItemName() {
		return getField("ItemServiceRef/FullName");
	}

	public void setServiceItemName(String name) {
		setField("ItemServiceRef/FullName", name);
	}

	public String getServiceItemId() {
		return getField("ItemServiceRef/ListID");
	}

	public void setServiceItemId(String id) {
		setField("ItemServiceRef/ListID", id);
	}

	public String getPayrollWageItemName() {
		return getField("PayrollItemWageRef/FullName");
	}

	public void setPayrollWageItemName(String name) {
		setField("PayrollItemWageRef/FullName", name);
	}

	public String getPayrollWageItemId() {
		return getField("PayrollItemWageRef/ListID");
	}

	public void setPayrollWageItemId(String id) {
		setField("PayrollItemWageRef/ListID", id);
	}

	public String getNotes() {
		return getField("Notes");
	}

	public void setNotes(String notes) {
		setField("Notes", notes);
	}
}
