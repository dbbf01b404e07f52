package TalraVik;

/**
 * A search of the Vendor list.
 */
public class QbVendorQuery extends QbSearchRequest {
	public QbVendorQuery() {
		setQueryType(1);
	}
}
