package TalraVik;

import java.math.BigDecimal;
import java.util.List;

import belvomex.quickbooks.RSBItem;

/**
 * What a WHERE condition is evaluated against: one row and the statement's parameters. Without a
 * row, every column is unknown, so only conditions on literals come out TRUE or FALSE.
 */
public class EvaluationContext {
	public static final Object UNKNOWN = new Object();

	private final RSBItem row;
	private final List<ParamValue> params;
	private final List<String> columns;

	public EvaluationContext(RSBItem row, List<ParamValue> params) {
		this(row, params, null);
	}

	/**
	 * With columns, a column not among them is unknown: its condition is left to whatever gave
	 * the rows.
	 */
	public EvaluationContext(RSBItem row, List<ParamValue> params, List<String> columns) {
		this.row = row;
		this.params = params;
		this.columns = columns;
	}

	public Object valueOf(ColumnRef ref) {
		switch (ref.type) {
		case Null:
			return null;
		case Param:
			ParamValue p = ParamLookup.find(params, ref.value);
			return p == null ? UNKNOWN : p.value;
		case Column:
			if (row == null || columns != null && !contains(columns, ref.value))
				return UNKNOWN;
			return columnValue(row, ref.value);
		default:
			return ref.value;
		}
	}

	/**
	 * The row's value of the column; a row an operation pushed may carry it under a namespace
	 * prefix, as qb:name. A value the row leaves empty is NULL.
	 */
	public static String columnValue(RSBItem row, String column) {
		String value = row.getAttr(column, 0);
		if (value == null) {
			for (String name : row.listAttrs()) {
				int colon = name.indexOf(':');
				if (colon > 0 && value == null && name.substring(colon + 1).equalsIgnoreCase(column))
					value = row.getAttr(name, 0);
			}
		}
		return "".equals(value) ? null : value;
	}

	static boolean contains(List<String> names, String name) {
		for (String n : names)
			if (n.equalsIgnoreCase(name))
				return true;
		return false;
	}

	/**
	 * Numbers compare by value, anything else as text ignoring case.
	 */
	public static int compare(Object a, Object b) {
		try {
			return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
		} catch (NumberFormatException e) {
			return a.toString().compareToIgnoreCase(b.toString());
		}
	}
}
