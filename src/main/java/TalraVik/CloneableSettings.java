package TalraVik;

/**
 * The base of the settings that copy themselves with clone().
 */
public class CloneableSettings implements Cloneable {
}
