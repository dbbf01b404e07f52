/*
 * Marker interface that extends Options and declares nothing of its own.
 */
package TalraVik;

public interface WritableOptions extends Options {

}
