package TalraVik;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooksadoops.QuickBooksQueryItem;

/**
 * The engine behind a statement. A statement on a sys_* table goes to MetadataQueryExecutor. One
 * on a table of the catalog runs its schema's adapter operation, "quickbooksado" + Schema +
 * Search, Add, Update or Delete (quickbooksadoDesktopSearch...), with the table's fixed inputs and
 * the values the statement sets; an EXEC runs the operation the catalog gives the procedure, with
 * its fixed inputs and the parameters. The operations run through the script core with the items
 * "_connection", "_query" and "_output". Every row they push is a row of the result, to which the
 * whole WHERE, ORDER BY and LIMIT then apply.
 */
class ScriptSupport {
	static final int TEXT = 1, STORED_PROCEDURE = 4;

	/**
	 * Runs SQL text (commandType 1), or the procedure named by sql with the parameters as its
	 * inputs (4).
	 */
	static ResultSet2 executeStatement(DataProvider provider, String sql, List<ParamValue> params, int commandType) throws Exception {
		if (params == null)
			params = new ArrayList<ParamValue>();
		SqlCommand cmd;
		if (commandType == STORED_PROCEDURE) {
			cmd = new SqlCommand();
			cmd.kind = SqlCommand.EXEC;
			cmd.table = sql == null ? "" : sql.trim();
			for (ParamValue p : params) {
				cmd.columns.add(p.name);
				cmd.values.add(new ColumnRef(p.name, ValueType.Param));
			}
		} else {
			cmd = SqlCommand.parse(sql);
		}
		// A parameter not given fails the statement before anything is read or changed.
		for (ColumnRef p : cmd.params)
			value(p, params);
		provider.params = params;
		provider.updateCount = -1;
		provider.outputItems = new ArrayList<RSBItem>();
		ResultSet2 result;
		if (SchemaUtil.normalizeTableName(cmd.table).toLowerCase().startsWith("sys_")) {
			result = new MetadataQueryExecutor(provider).execute(cmd, params);
			result.select(cmd.select, params);
		} else if (cmd.kind.equals(SqlCommand.EXEC)) {
			result = executeProcedure(provider, cmd, params);
		} else {
			result = executeTable(provider, cmd, params);
		}
		if (!(result instanceof UpdateResultSet))
			provider.outputItems = result.rows;
		return result.limitRows(provider.evaluationLimit);
	}

	private static ResultSet2 executeTable(DataProvider provider, SqlCommand cmd, List<ParamValue> params) throws Exception {
		String name = SchemaUtil.normalizeTableName(cmd.table);
		TableCatalog.Entry table = provider.getCatalog().find(name, false);
		if (table == null || provider.getTables(name).isEmpty() && provider.getViews(name).isEmpty())
			throw ExceptionFactory.create(400, "The table " + name + " was not found.");
		if (table.kind.equals("VIEW") && !cmd.kind.equals(SqlCommand.SELECT))
			throw ExceptionFactory.create(400, name + " is a view: it can only be read.");
		RSBItem input = inputs(table);
		SelectStatement query = cmd.getSelect();
		if (cmd.kind.equals(SqlCommand.INSERT) || cmd.kind.equals(SqlCommand.UPDATE)) {
			for (int i = 0; i < cmd.values.size(); i++)
				input.setAttr(cmd.columns.get(i), value(cmd.values.get(i), params));
		}
		if (query == null) {
			query = new SelectStatement();
			query.from = name;
			query.where = cmd.where;
		}
		// Offline, a SELECT is answered from the cache.
		if (cmd.kind.equals(SqlCommand.SELECT) && CommonUtils.parseBool(provider.getProperty("Offline"), false))
			return new ResultSetWrapper(CachedTable.load(provider, table.name), provider.getColumns(name, MetadataQueryExecutor.SchemaKind.ADO_NET_SCHEMA),
					provider).select(query, params);
		String verb = cmd.kind.equals(SqlCommand.SELECT) ? "Search" : cmd.kind.equals(SqlCommand.INSERT) ? "Add"
				: cmd.kind.equals(SqlCommand.UPDATE) ? "Update" : "Delete";
		QueryContext context = new QueryContext(provider, name, query, params);
		if (cmd.kind.equals(SqlCommand.INSERT) && cmd.select != null)
			context.insertSelect = cmd.select.text;
		List<RSBItem> rows;
		if (cmd.kind.equals(SqlCommand.UPDATE) || cmd.kind.equals(SqlCommand.DELETE)) {
			// Once per row: the keys the WHERE gives (key = value for each, a line's being its parent's
			// and its own), or else the keys of the rows a SELECT with that WHERE finds.
			List<RSBItem> keys = provider.getKeyColumns(name, MetadataQueryExecutor.SchemaKind.ADO_NET_SCHEMA);
			List<RSBItem> found = new ArrayList<RSBItem>();
			RSBItem given = new RSBItem();
			for (RSBItem key : keys) {
				ColumnRef id = WhereClauseUtil.findColumn(cmd.where, key.getAttr("ColumnName"));
				if (id != null)
					given.setAttr(key.getAttr("ColumnName"), value(id, params));
			}
			if (given.listAttrs().length == keys.size() && WhereClauseUtil.countComparisons(cmd.where) == keys.size()) {
				found.add(given);
			} else {
				found = new ResultSetWrapper(runOperation(provider, "quickbooksado" + provider.getSchema() + "Search", inputs(table), context),
						provider.getColumns(name, MetadataQueryExecutor.SchemaKind.ADO_NET_SCHEMA), provider).select(query, params).rows;
			}
			rows = new ArrayList<RSBItem>();
			for (RSBItem r : found) {
				RSBItem one = new RSBItem();
				one.copyFrom(input);
				for (RSBItem key : keys)
					one.setAttr(key.getAttr("ColumnName"), EvaluationContext.columnValue(r, key.getAttr("ColumnName")));
				one.setAttr("id", EvaluationContext.columnValue(r, keys.get(0).getAttr("ColumnName")));
				rows.addAll(runOperation(provider, "quickbooksado" + provider.getSchema() + verb, one, context));
			}
		} else {
			rows = runOperation(provider, "quickbooksado" + provider.getSchema() + verb, input, context);
		}
		if (!cmd.kind.equals(SqlCommand.SELECT)) {
			provider.updateCount = rows.size();
			provider.outputItems = rows;
			return new UpdateResultSet(rows, provider);
		}
		List<RSBItem> columns = provider.getColumns(name, MetadataQueryExecutor.SchemaKind.ADO_NET_SCHEMA);
		if (CommonUtils.parseBool(provider.getProperty("AutoCache"), false))
			CachedTable.store(provider, table.name, new ResultSetWrapper(rows, columns, provider));
		ResultSet2 result = new ResultSetWrapper(rows, columns, provider);
		return result.select(query, params);
	}

	private static ResultSet2 executeProcedure(DataProvider provider, SqlCommand cmd, List<ParamValue> params) throws Exception {
		String name = SchemaUtil.normalizeTableName(cmd.table);
		TableCatalog.Entry procedure = provider.getCatalog().find(name, true);
		if (procedure == null)
			throw ExceptionFactory.create(400, "The procedure " + name + " was not found.");
		RSBItem input = inputs(procedure);
		input.setAttr("operation", null);
		for (int i = 0; i < cmd.values.size(); i++)
			input.setAttr(cmd.columns.get(i), value(cmd.values.get(i), params));
		List<RSBItem> rows = runOperation(provider, procedure.inputs.getAttr("operation"), input,
				new QueryContext(provider, name, null, params));
		return new ResultSetWrapper(rows, null, provider);
	}

	/**
	 * The fixed inputs of a catalog entry, without those the catalog itself reads.
	 */
	private static RSBItem inputs(TableCatalog.Entry entry) {
		RSBItem input = new RSBItem();
		input.copyFrom(entry.inputs);
		input.setAttr("columns", null);
		input.setAttr("parameters", null);
		input.setAttr("description", null);
		return input;
	}

	private static String value(ColumnRef ref, List<ParamValue> params) throws Exception {
		if (ref.type == ValueType.Column)
			throw ExceptionFactory.create(400, "A value is expected where the statement names " + ref.value + ".");
		Object v = new EvaluationContext(null, params).valueOf(ref);
		if (v == EvaluationContext.UNKNOWN)
			throw ExceptionFactory.create(400, "Parameter " + ref.value + " was not found in the parameter collection.");
		return v == null ? null : v.toString();
	}

	/**
	 * Runs an operation by name for a statement (query: what its "_query" item is worked out from,
	 * or null for none) and returns the items it pushes.
	 */
	static List<RSBItem> runOperation(DataProvider provider, String operation, RSBItem input, QueryContext query) throws SQLException {
		RSBLanguageService service = new RSBLanguageService();
		service.setItem("_connection", new RSBItem(new ConnectionItem(provider)));
		if (query != null)
			service.setItem("_query", new QuickBooksQueryItem().toItem(query));
		if (query != null && query.query != null && !query.query.getSelectColumns().equals("*"))
			service.getItem("_output").setAttr("includecolumns", query.query.getSelectColumns());
		final List<RSBItem> rows = new ArrayList<RSBItem>();
		try {
			new OperationContext(null, service, null).call(operation, input, new RSBCallback() {
				public void fireItem(RSBItem item) {
					rows.add(item);
				}
			});
		} catch (RSBException e) {
			throw new SQLException(e.getMessage(), "HY000", e);
		} catch (IllegalStateException e) {
			if (!(e.getCause() instanceof RSBException))
				throw e;
			throw new SQLException(e.getMessage(), "HY000", e.getCause());
		}
		return rows;
	}

	/**
	 * A provider of its own for a script: connection is its connection string.
	 */
	static DataProvider getProvider(String connection, RSBContext context) throws Exception {
		DataProvider provider = new DataProvider(connection);
		for (Map.Entry<String, String> setting : ConnectionStringParser.parse(connection).entrySet())
			provider.setProperty(setting.getKey().trim(), setting.getValue().trim());
		provider.initialize();
		return provider;
	}

	/**
	 * The provider of the script's own connection (its "_connection" item); only one that runs
	 * statements already.
	 */
	static DataProvider getProvider(RSBContext context) throws Exception {
		RSBLanguageService service = (RSBLanguageService) context.getService(RSBLanguageService.NAME);
		DataProvider provider = DataProvider.find(service == null ? null : service.getItem("_connection").getAttr("_hashcode"));
		if (provider == null)
			throw ExceptionFactory.create(400, "The script has no open connection to run the statement on.");
		return provider;
	}

	/**
	 * The statement's parameters: the inputs, but query, procedure and connection.
	 */
	static List<ParamValue> getParameters(RSBContext context) {
		List<ParamValue> params = new ArrayList<ParamValue>();
		for (String name : context.getInputItem().listAttrs()) {
			if (!name.equalsIgnoreCase("query") && !name.equalsIgnoreCase("procedure") && !name.equalsIgnoreCase("connection"))
				params.add(new ParamValue(name, context.getInputItem().getAttr(name, 0)));
		}
		return params;
	}

	static void copyAttrs(RSBItem from, RSBItem to) {
		to.copyFrom(from);
	}

	/**
	 * Pushes one item per row of the result, its columns as attributes.
	 */
	static void writeResults(ResultSet2 result, RSBContext context) throws Exception {
		try {
			while (result.next()) {
				context.clear(null);
				for (int i = 1; i <= result.getColumnCount(); i++) {
					String value = result.getString(i);
					if (value != null)
						context.setOutput(result.getColumnLabel(i), value);
				}
				context.pushItem();
			}
		} finally {
			result.close();
		}
	}
}
