/*
 * Optional value source: hasValue reports presence, and getValue returns the value.
 */
package TalraVik;

interface ValueSupplier {
	boolean hasValue();
	Object getValue(); 	
}
