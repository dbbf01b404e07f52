package TalraVik;

import belvomex.quickbooks.RSBException;
import quickbookscore.ObjSearch;

/**
 * A search by query type code (SearchBase.resolveQueryType); a special query type names the query
 * itself (OtherTransaction, OtherList).
 */
public class QbSearchRequest extends ObjSearch {
	private static final String[] QUERIES = { "", "Vendor", "Employee", "Bill", "Invoice", "CreditMemo",
			"VendorCredit", "SalesReceipt", "PurchaseOrder", "Check", "CreditCardCredit", "CreditCardCharge",
			"Customer", "Estimate", "SalesOrder", "TimeTracking", "ReceivePayment", "JournalEntry", "Item", "Account",
			"Deposit", "InventoryAdjustment", "PriceLevel", "Class", "CustomerType", "JobType", "PaymentMethod",
			"PayrollItemWage", "SalesTaxCode", "ShipMethod", "SalesRep", "VendorType", "BillToPay",
			"ItemAssembliesCanBuild", "ListDeleted", "Preferences", "ReceivePaymentToDeposit", "SalesTaxPaymentCheck",
			"TxnDeleted", "ItemReceipt", "BillPaymentCheck", "BillPaymentCreditCard", "Charge", "VehicleMileage" };

	private boolean pagingEnabled = true;
	private boolean deletedSearch;
	private int maxReturned;

	public void setQueryType(int code) {
		if (code > 0 && code < QUERIES.length)
			objectName = QUERIES[code];
	}

	public void setSpecialQueryType(String name) {
		objectName = name;
	}

	/**
	 * Deleted lists and transactions (query types 34 and 38) are not paged.
	 */
	public void setDeletedSearch(boolean deleted) {
		deletedSearch = deleted;
	}

	/**
	 * With the iterator off the search is answered whole: MaxReturned is the max results alone,
	 * never the page size.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
		if (!enabled)
			super.setMaxResults(maxReturned);
	}

	@Override
	public void setMaxResults(int max) {
		maxReturned = max;
		super.setMaxResults(max);
	}

	public void setPageSize(int size) {
		if (pagingEnabled)
			super.setMaxResults(size);
	}

	public boolean isPagingEnabled() {
		return pagingEnabled && !deletedSearch;
	}

	/**
	 * An item kind of ItemRecord.ITEM_TYPES (0 any) chooses the item query; set after the query type.
	 */
	public void setItemType(int type) {
		objectName = "Item" + (type > 0 && type < ItemRecord.ITEM_TYPES.length ? ItemRecord.ITEM_TYPES[type] : "");
	}

	/**
	 * Page 1 starts the search over: the connector's iterators only go forward.
	 */
	public void setStartPage(int page) {
		if (page <= 1)
			closeQBConnection();
	}

	@Override
	protected boolean isPageable() {
		return isPagingEnabled() && super.isPageable();
	}

	public void setSearchType(int code) {
		setQueryType(code);
	}

	public void setEntityType(int code) {
		setQueryType(code);
	}

	/**
	 * Custom fields (OwnerID 0) come with the results.
	 */
	public void setOwnerIdEnabled(boolean enabled) {
		if (enabled)
			addSearchOption("OwnerID=0");
	}

	public void doSearch() throws RSBException {
		search();
	}

	public void continueSearch() throws RSBException {
		fetchNextPage();
	}

	public void continueQuery() throws RSBException {
		fetchNextPage();
	}

	public void searchNext() throws RSBException {
		fetchNextPage();
	}

	public void rewind() throws RSBException {
		fetchNextPage();
	}

	public int size() {
		return getResultCount();
	}

	public String getRecordXml(int i) {
		return getResult(i);
	}

	public int remainingCount() {
		return getRemainingCount();
	}

	// Other names the entity searches use

	public void setRequestType(int code) {
		setQueryType(code);
	}

	public void setPaidFilter(int status) {
		setPaidStatus(status);
	}

	public void prepare() throws RSBException {
		search();
	}

	public void searchNextPage() throws RSBException {
		fetchNextPage();
	}

	public void reset() throws RSBException {
		fetchNextPage();
	}

	public String getRecord(int i) {
		return getResult(i);
	}
}
