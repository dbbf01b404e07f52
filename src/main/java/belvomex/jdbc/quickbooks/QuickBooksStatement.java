/*
 * Builds statements that, on construction, check the connection's rtk setting through
 * QuickBooksLicense, clear licenseFlag, and may cap evaluationLimit.
 */
package belvomex.jdbc.quickbooks;

import TalraVik.ConnectionBase;
import TalraVik.QuickBooksLicense;
import TalraVik.StatementBase;

import java.sql.SQLException;
import java.sql.Statement;

public class QuickBooksStatement extends StatementBase implements Statement {
	QuickBooksStatement(ConnectionBase connectionBase) throws SQLException {
		super(connectionBase);
		int[] result = new int[1];
		String rtk = connectionBase.internalConnection.getProperty("rtk");
		QuickBooksLicense.checkRuntimeKey(1, this.getClass(), rtk, result);
    	connectionBase.internalConnection.licenseFlag = false;
    	// Only a result from 1 to 30 inclusive sets evaluationLimit to 20; any other result leaves
    	// it unchanged.
    	if (result[0] > 0 && result[0] <= 30) {
    		connectionBase.internalConnection.evaluationLimit = 20;
    	}
	}
}
