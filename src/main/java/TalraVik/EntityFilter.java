package TalraVik;

/**
 * The ReportEntityFilter of a report request.
 */
public class EntityFilter extends ListFilter {
	public EntityFilter() {
		super("ReportEntityFilter");
	}

	public void setEntityType(EntityType type) {
		this.type = type;
	}
}
