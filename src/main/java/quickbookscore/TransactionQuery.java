/*
 * An ObjSearch subclass that declares no members of its own.
 */
package quickbookscore;

public class TransactionQuery extends ObjSearch {
}
