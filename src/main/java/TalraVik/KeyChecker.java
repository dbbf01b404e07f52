package TalraVik;

/**
 * The licence check of the script operations that run statements: the same check a JDBC
 * statement makes, with the provider's runtime key.
 */
public class KeyChecker {
	public void DoKeyCheck(DataProvider provider) throws Exception {
		QuickBooksLicense.checkRuntimeKey(1, getClass(), provider.getProperty("RTK"), new int[1]);
	}
}
