package TalraVik;

/**
 * A WHERE condition: a comparison, or two conditions joined by AND or OR.
 */
public abstract class Criteria {
	/**
	 * Boolean.TRUE or Boolean.FALSE, or EvaluationContext.UNKNOWN where a value it needs is not
	 * known in the context (an EvaluationContext, or null for one without a row).
	 */
	public abstract Object evaluate(Object context);
}
