/*
 * Wraps a SummarizeBy value under the SummarizeColumnsBy element; NONE wraps SummarizeBy.NONE, so
 * it writes nothing.
 */
package TalraVik;

public class SummarizeColumnsBy extends SummarizeElement {
	public final static SummarizeColumnsBy NONE = new SummarizeColumnsBy(SummarizeBy.NONE);

	SummarizeColumnsBy(SummarizeBy value) {
		super(value, "SummarizeColumnsBy");
	}

	public static SummarizeColumnsBy parse(String name) throws ConnectorException {
		return new SummarizeColumnsBy(SummarizeBy.parse(name));
	}
}
