/*
 * Adds nothing to ObjSearch and behaves exactly like a plain ObjSearch.
 */
package quickbookscore;

public class ItemOtherChargeAdd extends ObjSearch {
}
