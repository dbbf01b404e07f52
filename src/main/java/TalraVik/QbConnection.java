package TalraVik;

import quickbookscore.ObjSearch;

/**
 * A connection to QuickBooks with no request of its own.
 */
public class QbConnection extends ObjSearch {
}
