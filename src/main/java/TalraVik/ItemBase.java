package TalraVik;

/**
 * A base for items that are copied with clone().
 */
public class ItemBase implements Cloneable {
}
