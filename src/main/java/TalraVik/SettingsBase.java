package TalraVik;

/**
 * Settings made of two values that a subclass sets before initialize().
 */
public class SettingsBase {
	protected int primaryValue;
	protected int secondaryValue;

	/**
	 * Sets up what follows from the values; the base has nothing more to set up.
	 */
	protected void initialize() throws Exception {
	}

	public void copyTo(SettingsBase target) {
		target.primaryValue = primaryValue;
		target.secondaryValue = secondaryValue;
	}
}
