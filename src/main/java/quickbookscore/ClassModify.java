/*
 * Declares no members of its own and adds nothing to ObjSearch.
 */
package quickbookscore;

public class ClassModify extends ObjSearch {
}
