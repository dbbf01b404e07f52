/*
 * Joins two criteria with AND or OR under three-valued logic; hasOr reports whether any node of a
 * criteria tree uses OR.
 */
package TalraVik;

public class CompoundCriteria extends Criteria {
	public enum Operator {
		And, Or
	}

	public Criteria left;
	public Criteria right;
	public Operator operator;

	public CompoundCriteria(Criteria left, Operator operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Object evaluate(Object context) {
		// Both sides are always evaluated, with no short-circuit.
		Object l = left.evaluate(context);
		Object r = right.evaluate(context);
		// FALSE decides an AND and TRUE decides an OR, whatever the other side is.
		Boolean decides = operator == Operator.And ? Boolean.FALSE : Boolean.TRUE;
		if (decides.equals(l) || decides.equals(r))
			return decides;
		// Otherwise, two booleans can only both be the non-deciding value, which gives its result;
		// any UNKNOWN gives UNKNOWN.
		return l instanceof Boolean && r instanceof Boolean ? (Object) !decides : EvaluationContext.UNKNOWN;
	}

	public static boolean hasOr(Criteria criteria) {
		if (!(criteria instanceof CompoundCriteria))
			return false;
		CompoundCriteria c = (CompoundCriteria) criteria;
		return c.operator == Operator.Or || hasOr(c.left) || hasOr(c.right);
	}
}
