/*
 * Marker interface that extends Options without adding any members.
 */
package TalraVik;

public interface ReadOnlyOptions extends Options {

}
