/*
 * A qbXML statement charge built on SalesTransaction. The constructor names the aggregate "Charge"
 * and lists the order of its elements. Each getter and setter reads or writes one field by its
 * path, and a reference's id and name are separate paths, as "ItemRef/ListID" and
 * "ItemRef/FullName". parse loads the XML of a response.
 */
package TalraVik;

/**
 * A statement charge (qbXML Charge): one item charged to a customer.
 */
public class StatementCharge extends SalesTransaction {
	public StatementCharge() {
		super("Charge", null);
		setElementOrder("CustomerRef", "TxnDate", "RefNumber", "ItemRef", "InventorySiteRef", "Quantity", "UnitOfMeasure",
				"Rate", "Amount", "Desc", "ARAccountRef", "ClassRef", "BilledDate", "DueDate", "OverrideItemAccountRef");
	}

	public String getAmount() {
		return getField("Amount");
	}

	public String getBalance() {
		// BalanceRemaining has no setter here and is not in the element order, so it is only read
		// back from a response.
		return getField("BalanceRemaining");
	}

	public String getBilledDate() {
		return getField("BilledDate");
	}

	public String getClassId() {
		return getField("ClassRef/ListID");
	}

	public String getClassName() {
		return getField("ClassRef/FullName");
	}

	public String getDescription() {
		return getField("Desc");
	}

	public String getItemId() {
		return getField("ItemRef/ListID");
	}

	public String getItemName() {
		return getField("ItemRef/FullName");
	}

	public String getQuantity() {
		return getField("Quantity");
	}

	public String getRate() {
		return getField("Rate");
	}

	public void parse(String retXml) {
		loadResult(retXml);
	}

	public void setAmount(String value) {
		setField("Amount", value);
	}

	public void setBilledDate(String value) {
		setField("BilledDate", value);
	}

	public void setClassId(String value) {
		setField("ClassRef/ListID", value);
	}

	public void setClassName(String value) {
		setField("ClassRef/FullName", value);
	}

	public void setDescription(String value) {
		setField("Desc", value);
	}

	public void setItemId(String value) {
		setField("ItemRef/ListID", value);
	}

	public void setItemName(String value) {
		setField("ItemRef/FullName", value);
	}

	public void setQuantity(String value) {
		setField("Quantity", value);
	}

	public void setRate(String value) {
		setField("Rate", value);
	}
}
