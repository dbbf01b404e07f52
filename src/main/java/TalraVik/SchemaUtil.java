/*
 * Holds the column lists of the sys_* tables for tables, columns and procedures as name and
 * datatype pairs, and removes the quoting around a table name.
 */
package TalraVik;

/**
 * The columns (name and datatype) of the sys_* tables.
 */
public class SchemaUtil {
	public static final String[][] tableSchema = { { "CatalogName", "string" }, { "SchemaName", "string" },
			{ "TableName", "string" }, { "TableType", "string" }, { "Description", "string" } };
	public static final String[][] columnSchema = { { "CatalogName", "string" }, { "SchemaName", "string" },
			{ "TableName", "string" }, { "ColumnName", "string" }, { "DataTypeName", "string" }, { "DataType", "int" },
			{ "IsKey", "boolean" }, { "IsReadOnly", "boolean" }, { "Ordinal", "int" }, { "Description", "string" } };
	public static final String[][] procedureSchema = { { "CatalogName", "string" }, { "SchemaName", "string" },
			{ "ProcedureName", "string" }, { "Description", "string" } };

	/**
	 * A table name without the brackets or quotes around it.
	 */
	public static String normalizeTableName(String name) {
		// A null name gives "" instead of an exception.
		String n = name == null ? "" : name.trim();
		// Only the first character is tested, and its partner at the end is cut with it, so
		// "[Customer]" gives "Customer".
		if (n.length() > 1 && "[\"`'".indexOf(n.charAt(0)) >= 0)
			n = n.substring(1, n.length() - 1);
		// A second trim turns "[ Customer ]" into "Customer".
		return n.trim();
	}
}
