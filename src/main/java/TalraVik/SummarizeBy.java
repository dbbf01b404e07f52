/*
 * Defines the label values shared by report rows and columns; SummarizeRowsBy and
 * SummarizeColumnsBy wrap them under their own element names, and TotalOnly is the default.
 */
package TalraVik;

/**
 * How the rows or columns of a report are labeled; NONE leaves them as QuickBooks has them.
 */
public class SummarizeBy extends NamedValue {
	public final static SummarizeBy NONE = new SummarizeBy("None");
	public final static SummarizeBy SUMMARY_DEFAULT = new SummarizeBy("TotalOnly");
	public final static SummarizeBy DEFAULT = SUMMARY_DEFAULT;

	static {
		for (String value : "Account,BalanceSheet,Class,Customer,CustomerType,Day,Employee,FourWeek,HalfMonth,IncomeStatement,ItemDetail,ItemType,Month,Payee,PaymentMethod,PayrollItemDetail,PayrollYtdDetail,Quarter,SalesRep,SalesTaxCode,ShipVia,TaxLine,Terms,TwoWeek,Vendor,VendorType,Week,Year".split(","))
			new SummarizeBy(value);
	}

	private SummarizeBy(String value) {
		// Passes no element name: the name comes from the SummarizeElement that wraps the value
		// when it writes.
		super(null, value);
	}

	public static SummarizeBy parse(String name) throws ConnectorException {
		return parse(SummarizeBy.class, name);
	}

	public static String valueList() {
		return valueList(SummarizeBy.class);
	}
}
