package TalraVik;

/**
 * The ReportAccountFilter of a report request.
 */
public class AccountFilter extends ListFilter {
	public AccountFilter() {
		super("ReportAccountFilter");
	}

	public void setAccountType(AccountType type) {
		this.type = type;
	}
}
