/*
 * Lists the eleven columns of sys_procedureparameters as pairs of column name and type name, from
 * CatalogName to Description.
 */
package TalraVik;

/**
 * The columns of sys_procedureparameters.
 */
public class ProcParamSchema {
	public static final String[][] parameterSchema = { { "CatalogName", "string" }, { "SchemaName", "string" },
			{ "ProcedureName", "string" }, { "ColumnName", "string" }, { "Direction", "string" },
			{ "DataTypeName", "string" }, { "DataType", "int" }, { "IsRequired", "boolean" }, { "Default", "string" },
			{ "Ordinal", "int" }, { "Description", "string" } };
}
