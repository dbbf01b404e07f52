/*
 * Marker type joining Describable and Statable, adding no members of its own.
 */
package TalraVik;

public interface QuickBooksProvider extends Describable, Statable {

}
