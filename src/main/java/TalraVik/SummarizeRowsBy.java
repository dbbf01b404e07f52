/*
 * Wraps a SummarizeBy value under the SummarizeRowsBy element; parse builds a new wrapper on each
 * call.
 */
package TalraVik;

public class SummarizeRowsBy extends SummarizeElement {
	SummarizeRowsBy(SummarizeBy value) {
		super(value, "SummarizeRowsBy");
	}

	public static SummarizeRowsBy parse(String name) throws ConnectorException {
		return new SummarizeRowsBy(SummarizeBy.parse(name));
	}
}
