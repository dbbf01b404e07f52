package TalraVik;

/**
 * A part of the program that has a state.
 */
public interface Statable {
}
