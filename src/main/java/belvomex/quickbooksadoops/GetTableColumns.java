/*
 * Lists the columns of a table for a script. It resolves a DataProvider from the connectionobject
 * input or, failing that, from the request's _connection hashcode. It asks that provider for the
 * table's column items and copies each one into the output item before pushing it.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.DataProvider;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;
import belvomex.quickbooks.RSBOperation;

/**
 * Pushes one item per column of a table of the connection's catalog: columnname, datatype,
 * isreadonly, iskey, islist and the other:* settings; with sysresults FALSE the name also comes as
 * column_name.
 */
public class GetTableColumns implements RSBOperation {

	public void exec(RSBContext context) throws RSBException {
		String hashcode = context.getInput("connectionobject");
		// An empty connectionobject falls back to the shared _connection item, so the operation
		// works inside the current request without naming a connection.
		if (CommonUtils.isEmpty(hashcode))
			hashcode = ((RSBLanguageService) context.getService("language.service")).getItem("_connection").getAttr("_hashcode");
		DataProvider provider = DataProvider.find(hashcode);
		if (provider == null)
			throw new QbException("The columns of " + context.getInput("query:table") + " need an open connection.");

		java.util.List<RSBItem> columns;
		try {
			columns = provider.getScriptColumns(context.getInput("query:table"));
		} catch (Exception e) {
			throw new QbException(e);
		}
		// When the input is absent, OperationContext.exec has already filled in the TRUE default
		// that info() declares.
		boolean sysResults = CommonUtils.toBoolean(context.getInput("sysresults"), true);
		for (RSBItem column : columns) {
			// pushItem does not clear the output item, so each column starts empty; otherwise
			// attributes such as column_name would carry over from the previous column.
			context.clear(null);
			for (String name : column.listAttrs())
				context.setOutput(name, column.getAttr(name));
			// With sysresults false, columnname=Id also yields column_name=Id.
			if (!sysResults)
				context.setOutput("column_name", column.getAttr("columnname"));
			context.pushItem();
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                       desc='Gets the columns of a table.'>");
		sb.append("<input name='query:table'        desc='The name of the table.' required='true' />");
		sb.append("<input name='sysresults'         desc='Whether the columns come in the script shape (columnname) or also as column_name.' default='TRUE' />");
		sb.append("<input name='connectionobject'   desc='The connection whose catalog holds the table.' />");
		sb.append("<output name='columnname'        desc='The name of the column.' />");
		sb.append("<output name='datatype'          desc='The data type of the column.' />");
		sb.append("<output name='isreadonly'        desc='Whether the column is read-only.' />");
		sb.append("<output name='islist'            desc='Whether the column holds the lines of a child table.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}
}
