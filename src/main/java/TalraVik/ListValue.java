/*
 * Holds the members of an IN list in the order they are added, as a ColumnRef of type
 * ValueType.List with an empty name.
 */
package TalraVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of an IN (...) list.
 */
public class ListValue extends ColumnRef {
	private final List<ColumnRef> values = new ArrayList<ColumnRef>();

	public ListValue() {
		super("", ValueType.List);
	}

	public void add(ColumnRef value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	public ColumnRef get(int index) {
		return values.get(index);
	}
}
