package TalraVik;

/**
 * The ReportTxnTypeFilter of a report request.
 */
public class TransactionTypeFilter extends ListFilter {
	public TransactionTypeFilter() {
		super("ReportTxnTypeFilter");
	}

	public void setTransactionType(TransactionType type) {
		this.type = type;
	}
}
