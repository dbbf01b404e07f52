package TalraVik;

/**
 * A reference aggregate (CustomerRef, a transaction's TxnID...): its parts name the object.
 */
class ObjectRef extends XmlSection {
	ObjectRef(String name, SectionWriter... parts) {
		super(name, parts);
	}
}
