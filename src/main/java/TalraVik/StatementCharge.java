package TalraVik;

import belvomex.quickbooks.RSBException;

/**
 * A statement charge (qbXML Charge): one item charged to a customer.
 */
public class StatementCharge extends QuickBooksEntity {
	public StatementCharge() {
		super("Charge", true);
		defineLines("LinkedTxn", "", "LinkedTxn", "LinkedTxn", "LinkedTxn", null);
		mapTransactionConfig();
	}

	public String addOption(String setting) {
		return config(setting);
	}

	public void finish() throws RSBException {
		send();
	}

	public void finishRequest() throws RSBException {
		send();
	}

	public String getAccountsReceivableId() {
		return getField("ARAccountRef/ListID");
	}

	public String getAccountsReceivableName() {
		return getField("ARAccountRef/FullName");
	}

	public String getAmount() {
		return getField("Amount");
	}

	public String getBalance() {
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

	public String getCustomerId() {
		return getField("CustomerRef/ListID");
	}

	public String getCustomerName() {
		return getField("CustomerRef/FullName");
	}

	public String getDescription() {
		return getField("Desc");
	}

	public String getDueDate() {
		return getField("DueDate");
	}

	public String getItemId() {
		return getField("ItemRef/ListID");
	}

	public String getItemName() {
		return getField("ItemRef/FullName");
	}

	public int getLinkedTxnCount() {
		return getLineCount("LinkedTxn");
	}

	public String getQuantity() {
		return getField("Quantity");
	}

	public String getRate() {
		return getField("Rate");
	}

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public String getRequestAggregate() {
		return getRequestXml();
	}

	public String getResponseAggregate() {
		return getResponseXml();
	}

	public String getTxnDate() {
		return getField("TxnDate");
	}

	public boolean isPaid() {
		return "true".equals(getField("IsPaid"));
	}

	public void parse(String retXml) {
		loadResult(retXml);
	}

	public void setAccountsReceivableId(String value) {
		setField("ARAccountRef/ListID", value);
	}

	public void setAccountsReceivableName(String value) {
		setField("ARAccountRef/FullName", value);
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

	public void setCustomerId(String value) {
		setField("CustomerRef/ListID", value);
	}

	public void setCustomerName(String value) {
		setField("CustomerRef/FullName", value);
	}

	public void setDescription(String value) {
		setField("Desc", value);
	}

	public void setDueDate(String value) {
		setField("DueDate", value);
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

	public void setReferenceNumber(String value) {
		setField("RefNumber", value);
	}

	public void setTxnDate(String value) {
		setField("TxnDate", value);
	}

	public String toRequestString() {
		return getRequestXml();
	}
}
