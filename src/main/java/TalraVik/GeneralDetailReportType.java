/*
 * Holds the fixed set of GeneralDetailReportType values: GeneralLedger, which is also the default,
 * plus the names built from the list in the static block. Both fromName and valueList resolve
 * through NamedValue by this class.
 */
package TalraVik;

/**
 * The general detail reports.
 */
public class GeneralDetailReportType extends NamedValue {
	public final static GeneralDetailReportType GENERAL_LEDGER = new GeneralDetailReportType("GeneralLedger");
	public final static GeneralDetailReportType DEFAULT = GENERAL_LEDGER;

	static {
		// Runs after GENERAL_LEDGER is initialized, because static initializers run in order. The
		// list does not contain GeneralLedger, so that value is built only once. Names are split
		// on commas.
		for (String value : "1099Detail,AuditTrail,BalanceSheetDetail,CheckDetail,CustomerBalanceDetail,DepositDetail,EstimatesByJob,ExpenseByVendorDetail,IncomeByCustomerDetail,IncomeTaxDetail,InventoryValuationDetail,JobProgressInvoicesVsEstimates,Journal,MissingChecks,OpenInvoices,OpenPOs,OpenPOsByJob,OpenSalesOrderByCustomer,OpenSalesOrderByItem,PendingSales,ProfitAndLossDetail,PurchaseByItemDetail,PurchaseByVendorDetail,SalesByCustomerDetail,SalesByItemDetail,SalesByRepDetail,TxnDetailByAccount,TxnListByCustomer,TxnListByDate,TxnListByVendor,UnbilledCostsByJob,UnpaidBillsDetail,VendorBalanceDetail".split(","))
			new GeneralDetailReportType(value);
	}

	private GeneralDetailReportType(String value) {
		super("GeneralDetailReportType", value);
	}

	public static GeneralDetailReportType fromName(String name) throws ConnectorException {
		return parse(GeneralDetailReportType.class, name);
	}

	public static String valueList() {
		return valueList(GeneralDetailReportType.class);
	}
}
