/*
 * Answers SELECT queries on virtual metadata tables such as sys_tables, sys_tablecolumns,
 * sys_keycolumns and sys_procedures, using rows fetched from a DataProvider. execute rejects
 * non-SELECT commands and evaluates the WHERE clause. Unless that clause is false, resolveItems
 * pulls a table or procedure name filter out of it through resolveTableName and sends it to the
 * matching provider call. execute then pairs the rows with the schema for the FROM name. The
 * column, key-column and procedure-parameter helpers turn an empty name into one lookup per table,
 * view or procedure and join the results with appendAll.
 */
package TalraVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import belvomex.quickbooks.RSBItem;

public class MetadataQueryExecutor {
  /**
   * Supplies both the evaluation context for WHERE clauses and every metadata lookup, and is
   * shared by all calls on this executor.
   */
  private DataProvider connection;

  final static int MODE_NONE = 0, MODE_TABLE = 1, MODE_COLUMN = 2;

  public MetadataQueryExecutor(DataProvider connection) {
    this.connection = connection;
  }

  /**
   * Executes a SELECT query against one of the metadata tables.
   */
  public ResultSet2 execute(SqlCommand command, List<ParamValue> parameters) throws Exception {
    // Non-SELECT commands fail with code 400 before any WHERE evaluation or provider lookup.
    if (command.getSelect() == null) {
      throw ExceptionFactory.create(400, "Only SELECT queries can be executed on metadata tables.");
    }
    SelectStatement select = command.getSelect();
    List<RSBItem> items = new ArrayList<RSBItem>();

    // A WHERE clause that evaluates to false, such as 1=0, leaves items as an empty list and skips
    // the provider entirely; a missing clause or any other result fetches rows.
    if (select.where == null || !select.where.evaluate(connection.evaluationContext).equals(false)) {
      items = resolveItems(select, parameters);
    }
    List<RSBItem> psMeta = null;
    Hashtable params = new Hashtable();
    // The FROM name is matched case-insensitively, so SYS_TABLES and sys_tables both work;
    // sys_tables and sys_views share the table schema, and both column tables share the column
    // schema.
    if (StringUtil.equalsIgnoreCase("sys_procedures", select.from)) {
      psMeta = new ArrayList<RSBItem>();
      return new ResultSetFactory(items, SchemaUtil.procedureSchema, connection);
    } else if (StringUtil.equalsIgnoreCase("sys_procedureparameters", select.from)) {
      psMeta = new ArrayList<RSBItem>();
      return new ResultSetFactory(items, ProcParamSchema.parameterSchema, connection);
    } else if (StringUtil.equalsIgnoreCase("sys_tables", select.from)) {
      return new ResultSetFactory(items, SchemaUtil.tableSchema, connection);
    } else if (StringUtil.equalsIgnoreCase("sys_views", select.from)) {
      return new ResultSetFactory(items, SchemaUtil.tableSchema, connection);
    } else if (StringUtil.equalsIgnoreCase("sys_tablecolumns", select.from) || StringUtil.equalsIgnoreCase("sys_viewcolumns", select.from)) {
      return new ResultSetFactory(items, SchemaUtil.columnSchema, connection);
    } else if (StringUtil.equalsIgnoreCase("sys_connection_props", select.from)) {
      // Connection properties come straight from Settings; the rows resolved for this table are
      // not used.
      return (ConnectionProps) Settings.getConnectionProps();
    } else {
      // For any other FROM name, psMeta becomes the column list of the queried table itself, so
      // FROM Customers is described by the columns of Customers; for sys_keycolumns psMeta stays
      // null.
      if (!StringUtil.equalsIgnoreCase("sys_keycolumns", select.from)) {
        // column metadata for the queried table
        psMeta = null;
        // The table name is passed as a value, so it needs no quoting in any query text.
        psMeta = getTableColumns(select.from);
      }
    }
    // Reached only for sys_keycolumns and unrecognized FROM names.
    ResultSet2 result = new ResultSetWrapper(items, psMeta, connection);

    return result;
  }

  public static List<RSBItem> unsupportedRows() {
    List<RSBItem> result = new ArrayList<RSBItem>();
    return null;
  }

  public static List<RSBItem> unsupportedColumns() {
    List<RSBItem> result = new ArrayList<RSBItem>();

    return null;
  }

  public static List<RSBItem> unsupportedKeys() {
    List<RSBItem> result = new ArrayList<RSBItem>();
    return null;
  }

  public static List<RSBItem> unsupportedProcedures() {
    List<RSBItem> result = new ArrayList<RSBItem>();
    return null;
  }

  private List<RSBItem> resolveItems(SelectStatement select, List<ParamValue> parameters) throws Exception {
    List<RSBItem> items = null;
    String tableName = null;
    // Procedure tables filter on ProcedureName; all others try TableName first and fall back to
    // TABLE_NAME when it yields null or an empty string, so WHERE TABLE_NAME = 'Invoices' still
    // gives "Invoices".
    if (StringUtil.equalsIgnoreCase(select.from, "sys_procedures") || StringUtil.equalsIgnoreCase(select.from, "sys_procedureparameters")) {
      tableName = resolveTableName(select, "ProcedureName", parameters);
    } else {
      tableName = resolveTableName(select, "TableName", parameters);
      if (tableName == null || tableName.length() <= 0) {
        tableName = resolveTableName(select, "TABLE_NAME", parameters);
      }
    }

    if (StringUtil.equalsIgnoreCase("sys_procedures", select.from)) {
      items = connection.getProcedures(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_procedureparameters", select.from)) {
      items = getProcedureParameters(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_tables", select.from)) {
      items = connection.getTables(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_views", select.from)) {
      items = connection.getViews(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_tablecolumns", select.from)) {
      items = getTableColumns(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_viewcolumns", select.from)) {
      items = getViewColumns(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_keycolumns", select.from)) {
      items = getKeyColumns(tableName);
    } else if (StringUtil.equalsIgnoreCase("sys_connection_props", select.from)) {
      // connection properties have no items
    } else {
      // An unrecognized FROM name gives an empty row list rather than null.
      items = new ArrayList<RSBItem>();
    }

    return items;
  }

  // Returns null if the column is not in the where clause. A parameter
  // reference is resolved from the parameter collection.
  private String resolveTableName(SelectStatement select, String column, List<ParamValue> parameters) throws Exception {
    ColumnRef columnRef = WhereClauseUtil.findColumn(select.where, column);
    String val = null;
    if (columnRef == null) {
      return null;
    } else if (columnRef.isParam()) {
      ParamValue param = ParamLookup.find(parameters, columnRef.value);
      if (param == null) {
        throw ExceptionFactory.create(400, "Parameter " + columnRef.value + " was not found in the parameter collection.");
      } else {
        // The parameter value is returned as a string; a literal comparison instead returns
        // columnRef.value as written.
        return CommonUtils.asString(param.value);
      }
    } else {
      val = columnRef.value;
    }
    return val;
  }

  // Columns of the given table, or of all tables when no name is given
  private List<RSBItem> getTableColumns(String tableName) throws Exception {
    // A null name becomes empty so that normalization and the emptiness check below get a string.
    tableName = tableName == null ? "" : tableName;
    String resolvedName = SchemaUtil.normalizeTableName(tableName);
    List<RSBItem> list = null;
    // An empty normalized name lists every table, then recurses once per table using its TableName
    // attribute and joins the per-table column lists in table order.
    if (resolvedName == null || resolvedName.equals("")) {
      List<RSBItem> tables = connection.getTables(tableName);
      list = new ArrayList<RSBItem>();
      for (int i = 0; i < tables.size(); i++) {
        RSBItem table = tables.get(i);
        List<RSBItem> columns = getTableColumns(table.getAttr("TableName"));
        appendAll(columns, list);
      }
    } else {
      // A single named table is handed to the provider with the ADO_NET_SCHEMA kind.
      list = connection.getColumns(resolvedName, SchemaKind.ADO_NET_SCHEMA);
    }
    return list;
  }

  // Columns of the given view, or of all views when no name is given
  private List<RSBItem> getViewColumns(String tableName) throws Exception {
    String resolvedName = SchemaUtil.normalizeTableName(tableName == null ? "" : tableName);
    List<RSBItem> list = null;
    if (!CommonUtils.isNullOrEmpty(resolvedName)) {
      return connection.getColumns(resolvedName, SchemaKind.ADO_NET_SCHEMA);
    } else {
      // Unlike the table variant, this passes the original argument, which may be null, to
      // getViews.
      List<RSBItem> views = connection.getViews(tableName);
      list = new ArrayList<RSBItem>();
      for (int i = 0; i < views.size(); i++) {
        RSBItem view = views.get(i);
        List<RSBItem> columns = getViewColumns(view.getAttr("TableName"));
        appendAll(columns, list);
      }
    }
    return list;
  }

  // Key columns of the given table, or of all tables when no name is given
  private List<RSBItem> getKeyColumns(String tableOrViewName) throws Exception {
    // Same expansion pattern as getTableColumns: an empty name lists the tables and recurses on
    // each, and a non-empty name asks the provider for that table's key columns.
    tableOrViewName = tableOrViewName != null ? tableOrViewName : "";
    String tableName = SchemaUtil.normalizeTableName(tableOrViewName);
    List<RSBItem> result = null;
    if (tableName == null || tableName.equals("")) {
      List<RSBItem> tables = connection.getTables(tableOrViewName);
      result = new ArrayList<RSBItem>();
      for (int i = 0; i < tables.size(); i++) {
        RSBItem table = tables.get(i);
        List<RSBItem> columns = getKeyColumns(table.getAttr("TableName"));
        appendAll(columns, result);
      }
    } else {
      result = connection.getKeyColumns(tableName, SchemaKind.ADO_NET_SCHEMA);
    }
    return result;
  }

  // Parameters of the given procedure, or of all procedures when no name is given
  private List<RSBItem> getProcedureParameters(String procedureName) throws Exception {
    // A null or empty name lists procedures with that same value, then fetches each procedure's
    // parameters directly rather than recursing.
    if (procedureName == null || procedureName.equals("")) {
      List<RSBItem> procedures = connection.getProcedures(procedureName);
      List<RSBItem> list = new ArrayList<RSBItem>();
      for (int i = 0; i < procedures.size(); i++) {
        RSBItem procedure = procedures.get(i);
        List<RSBItem> records = connection.getProcedureParameters(procedure.getAttr("ProcedureName"));
        appendAll(records, list);
      }
      return list;
    } else {
      return connection.getProcedureParameters(procedureName);
    }
  }

  /**
   * Appends in the order of the source list; the source list must not be null.
   */
  private void appendAll(List<RSBItem> from, List<RSBItem> to) {
    for (int i = 0; i < from.size(); i++) {
      to.add(from.get(i));
    }
  }

  /**
   * Tells the provider which schema flavor to use for column and key lookups; every call in this
   * class passes ADO_NET_SCHEMA.
   */
  enum SchemaKind {
    ADO_NET_SCHEMA, SYS_SCRIPT_SCHEMA
  }

}
