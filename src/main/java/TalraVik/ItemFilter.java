package TalraVik;

/**
 * The ReportItemFilter of a report request.
 */
public class ItemFilter extends ListFilter {
	public ItemFilter() {
		super("ReportItemFilter");
	}

	public void setItemType(ItemType type) {
		this.type = type;
	}
}
