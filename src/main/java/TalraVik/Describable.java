package TalraVik;

/**
 * A part of the program that describes itself.
 */
public interface Describable {
}
