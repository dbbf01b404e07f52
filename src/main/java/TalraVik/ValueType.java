package TalraVik;

/**
 * What a value in a statement is: a literal string or number, NULL, a column or a named parameter.
 */
public enum ValueType {
	Str, Num, Null, Column, Param, List
}
