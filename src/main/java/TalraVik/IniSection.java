package TalraVik;

import java.util.Hashtable;

/**
 * One "[name]" section of an ini file and its values by key.
 */
public class IniSection {
	public String name = "";
	public Hashtable<String, String> values = new Hashtable<String, String>();
}
