/*
 * Evaluates one comparison against an EvaluationContext with three-valued results: TRUE, FALSE or
 * EvaluationContext.UNKNOWN. An UNKNOWN column or needed operand is passed straight up.
 */
package TalraVik;

import java.util.regex.Pattern;

/**
 * column operator value, where operator is one of = &lt;&gt; != &lt; &lt;= &gt; &gt;= LIKE IN IS
 * "IS NOT"; IN takes a ListValue and IS a NULL value.
 */
public class ComparisonCriteria extends Criteria {
	public ColumnRef column;
	public String operator;
	public ColumnRef value;

	public ComparisonCriteria(ColumnRef column, String operator, ColumnRef value) {
		this.column = column;
		this.operator = operator;
		this.value = value;
	}

	public Object evaluate(Object context) {
		// Any other context is replaced by one with no row.
		EvaluationContext ec = context instanceof EvaluationContext ? (EvaluationContext) context : new EvaluationContext(null, null);
		Object left = ec.valueOf(column);
		if (left == EvaluationContext.UNKNOWN)
			return left;
		// Operators match case-insensitively; IS gives TRUE for a null left value, and IS NOT
		// gives TRUE for a non-null one.
		String op = operator.toUpperCase();
		if (op.equals("IS") || op.equals("IS NOT"))
			return (left == null) == op.equals("IS");
		// IN stops at the first equal element. An UNKNOWN element makes the result UNKNOWN only
		// when nothing matches, and a null never matches.
		if (op.equals("IN")) {
			Object result = Boolean.FALSE;
			ListValue list = (ListValue) value;
			for (int i = 0; i < list.size(); i++) {
				Object v = ec.valueOf(list.get(i));
				if (v == EvaluationContext.UNKNOWN)
					result = v;
				else if (left != null && v != null && EvaluationContext.compare(left, v) == 0)
					return Boolean.TRUE;
			}
			return result;
		}
		Object right = ec.valueOf(value);
		if (right == EvaluationContext.UNKNOWN)
			return right;
		// A null on either side gives FALSE, not UNKNOWN.
		if (left == null || right == null)
			return Boolean.FALSE;
		// Splitting before and after each % and _ turns "a%b_" into a, %, b, _, which becomes
		// quoted a, .*, quoted b, then a dot. The match must cover the whole string, ignores case
		// and lets the dot cross line ends.
		if (op.equals("LIKE")) {
			StringBuilder regex = new StringBuilder();
			for (String part : right.toString().split("(?=[%_])|(?<=[%_])"))
				regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
			return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
		}
		int c = EvaluationContext.compare(left, right);
		if (op.equals("="))
			return c == 0;
		if (op.equals("<>") || op.equals("!="))
			return c != 0;
		if (op.equals("<"))
			return c < 0;
		if (op.equals("<="))
			return c <= 0;
		if (op.equals(">"))
			return c > 0;
		return c >= 0;
	}

	public String toString() {
		return column + " " + operator + " " + value;
	}
}
