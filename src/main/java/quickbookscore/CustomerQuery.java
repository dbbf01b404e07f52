/*
 * Adds nothing to ObjSearch and behaves exactly like a plain ObjSearch.
 */
package quickbookscore;

public class CustomerQuery extends ObjSearch {
}
