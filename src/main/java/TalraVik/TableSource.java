package TalraVik;

/**
 * Where a cached table's rows come from, with its options.
 */
public interface TableSource {
	public Options getOptions();
}
