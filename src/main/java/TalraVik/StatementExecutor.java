/*
 * Runs a query through a DataProvider and reports the result to the script context: the output
 * item gets a rows attribute plus the attributes of the provider's first output item, and is then
 * pushed. When a table name is given, a provider for that table is looked up, key-checked, opened
 * and later closed here; otherwise the context's provider is used and left open. Errors are
 * rethrown as RSBException under the name executestatement.
 */
package TalraVik;

import java.util.List;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

public class StatementExecutor {

    public StatementExecutor(){}

    /**
     * Takes the query text from the query input and the parameters from the context.
     */
    public static void execute(KeyChecker dataCtl, RSBContext context, String tablename) throws RSBException {

        executeQuery(dataCtl, context, tablename, context.getInput("query"), ScriptSupport.getParameters(context));
    }

    public static void executeQuery(KeyChecker dataCtl, RSBContext context, String tableName, String query, List<ParamValue> params) throws RSBException {

        DataProvider dataProvider = null;
        ResultSet2 rs = null;

        boolean isProvider = false;
        Exception e = null;
        try {
            try {
                if (tableName != null && tableName.length() > 0) {

                    dataProvider = ScriptSupport.getProvider(tableName, context);

                    dataCtl.DoKeyCheck(dataProvider);
                    dataProvider.open();
                    isProvider = true;
                } else {
                    dataProvider = ScriptSupport.getProvider(context);
                }
                rs = ScriptSupport.executeStatement(dataProvider, query, params, 1);

                // Stays 0 unless the statement produced an UpdateResultSet, so reads report rows
                // as 0.
                int updatedCount = 0;
                if (rs instanceof UpdateResultSet) {
                    // Get the count of affected rows.
                    updatedCount = dataProvider.getUpdateCount();
                }

                List statementOutput = dataProvider.getOutputItems();
                RSBItem resultItem = context.getOutputItem();

                resultItem.setAttr("rows", ""+updatedCount);

                if (statementOutput != null && statementOutput.size() > 0) {
                    ScriptSupport.copyAttrs((RSBItem)statementOutput.get(0), resultItem);
                }
                context.pushItem();
            } catch (Exception ex) {
                throw new RSBException("executestatement",ex.getMessage());
            }
        } catch (Throwable t) {
            // On failure, clean up quietly and pass the original error on
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (isProvider && dataProvider != null) {
                    dataProvider.close();
                }
            } catch (Exception exception) { }
            throw t;
        }
        // Both closes are tried even if the first fails; when both fail, the provider's error is
        // the one rethrown.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception exception) {
            e = exception;
        }
        try {
            if (isProvider && dataProvider != null) {
                dataProvider.close();
            }
        } catch (Exception exception) {
            e = exception;
        }
        if(e != null){
            throw new RSBException("executestatement", e.getMessage());
        }
    }
}
