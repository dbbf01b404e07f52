package TalraVik;

import java.util.Vector;

/**
 * The titles of one report column, one per title row.
 */
public class TitleColumn {
	public Vector titles = new Vector();
}
