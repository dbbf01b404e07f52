/*
 * Builds an InventoryAdjustment request. Header fields are set by path. Lines are kept as
 * InventoryAdjustmentLine entries, which can also be read and written through config with
 * Adjustments[i].Name. request() takes the base XML and wraps each line's fields after ItemRef in
 * a ValueAdjustment or QuantityAdjustment element. When a line field is read, it is looked up at
 * the top of the line first and then inside either aggregate. finalizeRequest sends the request as
 * an add.
 */
package TalraVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.quickbooks.RSBException;

/**
 * An InventoryAdjustment: new quantities or values of items, booked against an account. A line that
 * sets a new value is written as a ValueAdjustment, any other as a QuantityAdjustment.
 */
public class InventoryAdjustmentRequest extends QuickBooksEntity {
	private static final String LINE = "InventoryAdjustmentLine";
	/**
	 * Must match the whole setting name, for example "Adjustments[2].NewQuantity".
	 */
	private static final Pattern LINE_CONFIG = Pattern.compile("Adjustments\\[(\\d+)\\]\\.(\\w+)");
	/**
	 * The reluctant .*? matches each line separately, even when several lines sit next to each
	 * other. Without DOTALL, a line whose XML contains a line break is not matched and is left
	 * unwrapped.
	 */
	private static final Pattern LINE_ADD = Pattern.compile("<InventoryAdjustmentLineAdd>(.*?)</InventoryAdjustmentLineAdd>");

	public InventoryAdjustmentRequest() {
		super("InventoryAdjustment", true);
		setElementOrder("AccountRef", "TxnDate", "RefNumber", "InventorySiteRef", "CustomerRef", "ClassRef", "Memo",
				"ItemRef", "NewQuantity", "QuantityDifference", "NewValue", "ValueDifference", "SerialNumber",
				"LotNumber", "ListID", "FullName");
		mapConfig("InventorySiteName", "InventorySiteRef/FullName");
		mapConfig("InventorySiteId", "InventorySiteRef/ListID");
	}

	/**
	 * Adjustments[i].Name is the field Name of line i.
	 */
	@Override
	public String config(String setting) {
		int eq = setting.indexOf('=');
		Matcher m = LINE_CONFIG.matcher((eq < 0 ? setting : setting.substring(0, eq)).trim());
		if (!m.matches())
			return super.config(setting);
		int i = Integer.parseInt(m.group(1));
		if (eq < 0)
			return i < getItemCount() ? adjusted(i, m.group(2)) : "";
		setLineField(LINE, i, m.group(2), setting.substring(eq + 1));
		return "";
	}

	@Override
	protected String request(boolean mod) {
		// Example: "<ItemRef>…</ItemRef><NewQuantity>5</NewQuantity>" becomes
		// "<ItemRef>…</ItemRef><QuantityAdjustment><NewQuantity>5</NewQuantity></QuantityAdjustment>"
		// inside the same line element.
		Matcher m = LINE_ADD.matcher(super.request(mod));
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String line = m.group(1);
			// 10 is the length of "</ItemRef>". A line without ItemRef has all of its content
			// wrapped, starting at 0.
			int item = line.indexOf("</ItemRef>") < 0 ? 0 : line.indexOf("</ItemRef>") + 10;
			// Either value field makes the line a ValueAdjustment. Every other line becomes a
			// QuantityAdjustment, even one with only a serial or lot number.
			String kind = line.contains("<NewValue>") || line.contains("<ValueDifference>") ? "ValueAdjustment"
					: "QuantityAdjustment";
			// quoteReplacement keeps a $ or backslash in the line data from being read as a group
			// reference.
			m.appendReplacement(out, Matcher.quoteReplacement("<InventoryAdjustmentLineAdd>" + line.substring(0, item) + "<"
					+ kind + ">" + line.substring(item) + "</" + kind + "></InventoryAdjustmentLineAdd>"));
		}
		// appendTail copies the XML after the last line unchanged.
		m.appendTail(out);
		return out.toString();
	}

	public void finalizeRequest() throws RSBException {
		add();
	}

	public String getDate() {
		return getField("TxnDate");
	}

	public void setDate(String date) {
		setField("TxnDate", date);
	}

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public void setReferenceNumber(String number) {
		setField("RefNumber", number);
	}

	public String getMemo() {
		return getField("Memo");
	}

	public void setMemo(String memo) {
		setField("Memo", memo);
	}

	public String getAccount() {
		return getField("AccountRef/FullName");
	}

	@Override
	public void setAccountName(String name) {
		setField("AccountRef/FullName", name);
	}

	public String getAccountId() {
		return getField("AccountRef/ListID");
	}

	@Override
	public void setAccountId(String id) {
		setField("AccountRef/ListID", id);
	}

	public String getClassName() {
		return getField("ClassRef/FullName");
	}

	public void setClassName(String name) {
		setField("ClassRef/FullName", name);
	}

	public String getClassId() {
		return getField("ClassRef/ListID");
	}

	public void setClassId(String id) {
		setField("ClassRef/ListID", id);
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

	// Adjustment lines

	public int getItemCount() {
		return getLineCount(LINE);
	}

	/**
	 * Another name for getItemCount.
	 */
	public int getLineItemCount() {
		return getItemCount();
	}

	public void addItem() {
		addLine(LINE);
	}

	public String getItemLineId(int i) {
		return getLineId(LINE, i);
	}

	public String getItemName(int i) {
		return getLineField(LINE, i, "ItemRef/FullName");
	}

	public void setItemName(int i, String name) {
		setLineField(LINE, i, "ItemRef/FullName", name);
	}

	public String getItemId(int i) {
		return getLineField(LINE, i, "ItemRef/ListID");
	}

	public void setItemId(int i, String id) {
		setLineField(LINE, i, "ItemRef/ListID", id);
	}

	/**
	 * A line field as set, else as read: at the top of the line or in its adjustment aggregate.
	 */
	private String adjusted(int i, String name) {
		// The top-level path is checked first, then QuantityAdjustment, then ValueAdjustment. The
		// first non-empty value wins, and "" is returned when all three are empty.
		for (String path : new String[] { name, "QuantityAdjustment/" + name, "ValueAdjustment/" + name }) {
			String value = getLineField(LINE, i, path);
			if (!value.isEmpty())
				return value;
		}
		return "";
	}

	public String getItemNewQuantity(int i) {
		return adjusted(i, "NewQuantity");
	}

	public void setItemNewQuantity(int i, String quantity) {
		setLineField(LINE, i, "NewQuantity", quantity);
	}

	public String getItemNewValue(int i) {
		return adjusted(i, "NewValue");
	}

	public void setItemNewValue(int i, String value) {
		setLineField(LINE, i, "NewValue", value);
	}

	public String getItemQuantityDiff(int i) {
		return adjusted(i, "QuantityDifference");
	}

	public void setItemQuantityDiff(int i, String difference) {
		setLineField(LINE, i, "QuantityDifference", difference);
	}

	public String getItemValueDiff(int i) {
		// There is no setter for this field here. It can still be set through config as
		// Adjustments[i].ValueDifference=value.
		return adjusted(i, "ValueDifference");
	}
}
