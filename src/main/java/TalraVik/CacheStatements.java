/*
 * Builds and caches parameterized INSERT, UPDATE, DELETE and SELECT statements for one cached
 * table, deriving each statement's SQL from the column layout of the result set passed on its
 * first use. Each prepare method builds its SQL once and prepares it through the table's session.
 * On every call it clears the old bindings and collects the current row's column types and values
 * into the shared rows list, in placeholder order, leaving the binding itself to the caller. Key
 * columns, as ResultSetUtils decides them for this table, drive the WHERE clauses. Closing drops
 * all statements, so the next prepare call rebuilds them.
 */
package TalraVik;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class CacheStatements {
    private String insertSql;
    private String updateSql;
    private String deleteSql;
    private String selectSql;
    private PreparedStatement insertStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement deleteStatement;
    private PreparedStatement selectStatement;
    /**
     * Result-set column positions (1-based) for each statement, in the order its placeholders
     * appear; they are built alongside the SQL and reused on every later call.
     */
    private List<Integer> insertParams;
    private List<Integer> updateParams;
    private List<Integer> deleteParams;
    private List<Integer> selectParams;
    /**
     * Values for the most recent prepare call, one per placeholder; the same list is cleared and
     * refilled each time, so getRows reflects only the last call that loaded values.
     */
    private List<ParamValue> rows;
    private CachedTable table;
    private DatabaseSession dialect;
    /**
     * One-element array so buildUpdateSql can report back, as an out parameter, that the update
     * statement became a SELECT because every column is a key.
     */
    private boolean[] selectFallback;

    public CacheStatements(CachedTable table) {
        this.table = table;
        this.dialect = table.getDialect();
        this.rows = new ArrayList<ParamValue>();
        this.selectFallback = new boolean[1];
    }

    /**
     * Closes whichever statements exist and clears the references, so the following prepare call
     * builds and prepares its statement afresh.
     */
    public void close() throws Exception {
        if (insertStatement != null) {
            insertStatement.close();
        }
        if (updateStatement != null) {
            updateStatement.close();
        }
        if (deleteStatement != null) {
            deleteStatement.close();
        }
        if (selectStatement != null) {
            selectStatement.close();
        }
        insertStatement = null;
        updateStatement = null;
        deleteStatement = null;
        selectStatement = null;
    }

    public boolean isSelectFallback() {
        return selectFallback[0];
    }

    /**
     * Reads the type and value for each listed position from the result set's current row, keeping
     * list order so the first entry matches the first placeholder, the second the second, and so
     * on.
     */
    private void loadRows(ResultSet resultSet, List<Integer> parameters) throws SQLException {
        rows.clear();
        for (int i = 0; i < parameters.size(); i++) {
            int position = parameters.get(i);
            rows.add(new ParamValue(ResultSetUtils.getColumnType(resultSet, position), ResultSetUtils.getColumnValue(resultSet, position)));
        }
    }

    public String getInsertSql() {
        return insertSql;
    }

    public String getUpdateSql() {
        return updateSql;
    }

    public String getDeleteSql() {
        return deleteSql;
    }

    public String getSelectSql() {
        return selectSql;
    }

    /**
     * The SQL is fixed by the first result set seen; later calls must pass result sets with the
     * same column layout, because the cached positions and column names are reused as they are.
     */
    public PreparedStatement prepareInsert(ResultSet modificator) throws Exception {
        if (insertStatement == null) {
            insertParams = new ArrayList<Integer>();
            insertSql = buildInsertSql(modificator, insertParams);
            insertStatement = dialect.prepare(insertSql, true);
        }

        // Old bindings are cleared before the new row's values are gathered; the values are only
        // stored in rows and are not bound to the statement here.
        insertStatement.clearParameters();
        loadRows(modificator, insertParams);
        return insertStatement;
    }

    public PreparedStatement prepareUpdate(ResultSet modificator) throws Exception {
        if (updateStatement == null) {
            updateParams = new ArrayList<Integer>();
            // Also sets selectFallback; this happens only on the first call, so the flag describes
            // the cached statement.
            updateSql = buildUpdateSql(modificator, updateParams, selectFallback);
            updateStatement = dialect.prepare(updateSql, true);
        }

        updateStatement.clearParameters();
        loadRows(modificator, updateParams);
        return updateStatement;
    }

    public PreparedStatement prepareDelete(ResultSet modificator) throws Exception {
        if (deleteStatement == null) {
            deleteParams = new ArrayList<Integer>();
            deleteSql = buildDeleteSql(modificator, deleteParams);
            deleteStatement = dialect.prepare(deleteSql, true);
        }

        deleteStatement.clearParameters();
        loadRows(modificator, deleteParams);
        return deleteStatement;
    }

    /**
     * Returns null when the result set has no key columns; in that case nothing is cached, so each
     * call tries building again, and rows is left untouched.
     */
    public PreparedStatement prepareSelect(ResultSet modificator) throws Exception {
        if (selectStatement == null) {
            selectParams = new ArrayList<Integer>();
            selectSql = buildSelectSql(modificator, selectParams);
            if (selectSql != null) {
                selectStatement = dialect.prepare(selectSql, true);
            }
        }

        if (selectStatement != null) {
            selectStatement.clearParameters();
            loadRows(modificator, selectParams);
        }
        return selectStatement;
    }

    public List<ParamValue> getRows() {
        return rows;
    }

    /**
     * Collects key-column positions and returns null when there are none; otherwise it produces
     * SELECT * with one equality per key joined by AND. For example, keys id at 1 and region at 3
     * give parameters [1, 3] and WHERE id=? AND region=?, with names quoted by the dialect.
     */
    private String buildSelectSql(ResultSet resultSet, List<Integer> parameters) throws Exception {
        int fieldCount = ResultSetUtils.getColumnCount(resultSet);
        for (int i = 1; i <= fieldCount; i++) {
            if (ResultSetUtils.isKeyColumn(table, resultSet, i)) {
                parameters.add(i);
            }
        }
        if (parameters.size() <= 0) {
            return null;
        }
        StringBuffer sbSelect = new StringBuffer();
        dialect.reset();
        sbSelect.append("SELECT * FROM ").append(dialect.quote(table.getTableName())).append(" WHERE ");
        String val;
        List vals = new ArrayList();
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sbSelect.append(" AND ");
            }
            val = ResultSetUtils.getColumnName(resultSet, parameters.get(i));
            sbSelect.append(dialect.quote(val)).append("=").append("?");
        }
        return sbSelect.toString();
    }

    /**
     * Puts every non-key column into SET and every key column into WHERE, so parameters hold the
     * non-key positions first, then the keys. For columns id (key), name, qty this gives SET name
     * = ?, qty = ? WHERE id = ? with parameters [2, 3, 1]. It throws when no column is a key.
     */
    private String buildUpdateSql(ResultSet resultSet, List<Integer> parameters, boolean[] fallback) throws Exception {
        StringBuilder sbUpdate = new StringBuilder();
        fallback[0] = false;
        sbUpdate.append("UPDATE ").append(dialect.quote(table.getTableName())).append(" SET ");

        boolean allKeys = true;
        boolean first = true;
        List<Integer> keyPositions = new ArrayList<Integer>();
        int fieldCount = ResultSetUtils.getColumnCount(resultSet);

        for (int i = 1; i <= fieldCount; i++) {
            if (ResultSetUtils.isKeyColumn(table, resultSet, i)) {
                keyPositions.add(i);
                continue;
            }
            if (!first) {
                sbUpdate.append(", ");
            }
            sbUpdate.append(dialect.quote(ResultSetUtils.getColumnName(resultSet, i))).append(" = ?");
            parameters.add(i);
            // Any non-key column clears allKeys and makes later SET entries start with a comma.
            allKeys = first = false;
        }

        // Checked after the loop, so a table without keys fails before any WHERE clause is built.
        if (keyPositions.size() <= 0) {
            throw new Exception("Primary keys are required to update cached rows.");
        }

        // Only key columns: nothing to set, so look the row up instead
        if (allKeys) {
            fallback[0] = true;
            // No SET positions were added to parameters in this case, so only the key positions
            // added below remain to bind.
            sbUpdate.setLength(0);
            sbUpdate.append("SELECT * FROM ").append(dialect.quote(table.getTableName()));
        }

        first = true;
        sbUpdate.append(" WHERE ");
        for (int i = 0; i < keyPositions.size(); i++) {
            if (!first) {
                sbUpdate.append(" AND ");
            }
            int position = keyPositions.get(i);
            sbUpdate.append(dialect.quote(ResultSetUtils.getColumnName(resultSet, position))).append(" = ?");
            parameters.add(position);
            first = false;
        }
        return sbUpdate.toString();
    }

    /**
     * Lists every column in result-set order and binds them all, so parameters become 1..n; three
     * columns a, b, c give (a, b, c) VALUES (?, ?, ?) with parameters [1, 2, 3].
     */
    private String buildInsertSql(ResultSet resultSet, List<Integer> parameters) throws Exception {
        int fieldCount = ResultSetUtils.getColumnCount(resultSet);
        StringBuilder sbInsert = new StringBuilder();
        dialect.reset();
        sbInsert.append("INSERT INTO ").append(dialect.quote(table.getTableName())).append(" (");
        for (int i = 1; i <= fieldCount; i++) {
            if (i > 1) {
                sbInsert.append(", ");
            }
            sbInsert.append(dialect.quote(ResultSetUtils.getColumnName(resultSet, i)));
        }
        sbInsert.append(") VALUES (");
        for (int i = 1; i <= fieldCount; i++) {
            if (i > 1) {
                sbInsert.append(", ");
            }
            sbInsert.append("?");
            parameters.add(i);
        }
        sbInsert.append(")");
        return sbInsert.toString();
    }

    /**
     * Matches on key columns, or on every column when the table's source has a row filter option
     * set. It throws when no column ends up in the WHERE clause, which without a row filter means
     * there are no key columns.
     */
    private String buildDeleteSql(ResultSet resultSet, List<Integer> parameters) throws Exception {
        int fieldCount = ResultSetUtils.getColumnCount(resultSet);
        StringBuilder sbUpdate = new StringBuilder();
        dialect.reset();
        sbUpdate.append("DELETE FROM ").append(dialect.quote(table.getTableName())).append(" WHERE ");
        boolean first = true;
        TableSource ds = table.source;
        // With a row filter configured, every column takes part in the match
        boolean addAll = ds != null && ds.getOptions() != null && ds.getOptions().getRowFilter() != null;
        for (int i = 1; i <= fieldCount; i++) {
            if (ResultSetUtils.isKeyColumn(table, resultSet, i) || addAll) {
                if (!first) {
                    sbUpdate.append(" AND ");
                }
                sbUpdate.append(dialect.quote(ResultSetUtils.getColumnName(resultSet, i))).append(" = ").append("?");
                parameters.add(i);
                first = false;
            }
        }
        // first stays true only when the loop added no condition at all.
        if (first)//no columns to match on
         {
            throw new Exception("Primary keys are required to update cache.");
        }
        return sbUpdate.toString();
    }
}
