/*
 * Holds the values of IncludeColumn: Account, which is also the default, and the names built in
 * the static block. parse resolves one name through NamedValue by this class. getValueList,
 * valueList and getAllNames all return the same list.
 */
package TalraVik;

/**
 * The columns a report can be asked to include.
 */
public class IncludeColumn extends NamedValue {
	public final static IncludeColumn ACCOUNT = new IncludeColumn("Account");
	public final static IncludeColumn DEFAULT = ACCOUNT;

	static {
		// Account is built before this loop because static initializers run in order, and the list
		// leaves it out, so Account is built only once. The names are split on commas, so none may
		// contain one.
		for (String value : "Aging,Amount,AmountDifference,AverageCost,BilledDate,BillingStatus,CalculatedAmount,Class,ClearedStatus,CostPrice,Credit,Currency,Date,Debit,DeliveryDate,DueDate,EstimateActive,ExchangeRate,FOB,IncomeSubjectToTax,Invoiced,Item,ItemDesc,LastModifiedBy,LatestOrPriorState,Memo,ModifiedTime,Name,NameAccountNumber,NameAddress,NameCity,NameContact,NameEmail,NameFax,NamePhone,NameState,NameZip,OpenBalance,OriginalAmount,PaidAmount,PaidStatus,PaidThroughDate,PaymentMethod,PayrollItem,PONumber,PrintStatus,ProgressAmount,ProgressPercent,Quantity,QuantityAvailable,QuantityOnHand,QuantityOnSalesOrder,ReceivedQuantity,RefNumber,RunningBalance,SalesRep,SalesTaxCode,SerialOrLotNumber,ShipDate,ShipMethod,SourceName,SplitAccount,SSNOrTaxID,TaxLine,TaxTableVersion,Terms,TxnID,TxnNumber,TxnType,UnitPrice,UserEdit,ValueOnHand,WageBase,WageBaseTips".split(","))
			new IncludeColumn(value);
	}

	private IncludeColumn(String value) {
		super("IncludeColumn", value);
	}

	public static IncludeColumn parse(String name) throws ConnectorException {
		return parse(IncludeColumn.class, name);
	}

	public static String getValueList() {
		return valueList(IncludeColumn.class);
	}

	public static String valueList() {
		return getValueList();
	}

	public static String getAllNames() {
		return getValueList();
	}
}
