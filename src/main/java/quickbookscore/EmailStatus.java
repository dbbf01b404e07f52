/*
 * Inherits everything from ObjSearch and declares nothing of its own.
 */
package quickbookscore;

public class EmailStatus extends ObjSearch {
}
