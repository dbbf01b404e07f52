/*
 * Checks the item and operation-context core without a server: how RSBItem names and counts
 * attributes, that unknown operation names are refused, and how output names get a prefix while
 * missing inputs get the defaults from an operation's info block.
 */
package belvomex.quickbooks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class ScriptCoreTest {
	@Test
	void itemsAreCaseInsensitiveAndMultiValued() {
		RSBItem item = new RSBItem();
		// Names match without regard to case. A bare "#" appends a value and "#n" sets the nth, so
		// the values end as z, b, c with a count of 3.
		item.setAttr("Property#", "a");
		item.setAttr("property#", "b");
		item.setAttr("PROPERTY#3", "c");
		item.setAttr("property#1", "z");
		assertEquals(3, item.getAttrCount("property"));
		assertEquals("z", item.getAttr("Property"));
		assertEquals("c", item.getAttr("property#3"));
		assertEquals("b", item.getAttr("property", 1));
		// Only one name is listed for the three values, spelled as it was first set.
		assertArrayEquals(new String[] { "Property" }, item.listAttrs());
		// A name set without "#" replaces all of its values.
		item.setAttr("property", "only");
		assertEquals(1, item.getAttrCount("property"));
		item.setAttr("qb:id", "1");
		item.clearAttrs("qb:*");
		assertNull(item.getAttr("qb:id"));
	}

	@Test
	void unknownOperationsAreRefused() {
		// No input, connection or sink is needed to refuse an unknown name.
		OperationContext context = new OperationContext(null, null, null);
		RSBException e = assertThrows(RSBException.class, () -> context.call("rsbNoSuchOp", new RSBItem()));
		assertEquals("Unknown operation: rsbNoSuchOp.", e.getMessage());
		assertThrows(RSBException.class, () -> context.call("xyzWriteItem", new RSBItem()));
	}

	@Test
	void pushedItemsArePrefixedAndDefaultsApply() throws Exception {
		RSBOperation op = new RSBOperation() {
			public String info() {
				// The info gives the qb prefix and defaults under both def and default. The input
				// 13.0 overrides 6.0, mode takes EXACT, and reading it as "MODE" shows inputs are
				// matched without regard to case.
				return "<rsb:info desc='x'><ns prefix=qb name=http://x/y/><input name=size desc='it&apos;s' def='6.0'/>"
						+ "<input name='mode' default='EXACT'/></rsb:info>";
			}

			public void exec(RSBContext context) throws RSBException {
				context.setOutput("size", context.getInput("size"));
				context.setOutput("mode", context.getInput("MODE"));
				context.setOutput("other:x", "kept");
				context.pushItem();
			}
		};
		RSBItem input = new RSBItem();
		input.setAttr("size", "13.0");
		RSBItem[] got = new RSBItem[1];
		new OperationContext(input, null, item -> got[0] = item).exec(op);
		// Outputs without a prefix gain "qb:", an output that has one keeps it, and the bare name
		// is absent.
		assertEquals("13.0", got[0].getAttr("qb:size"));
		assertEquals("EXACT", got[0].getAttr("qb:mode"));
		assertEquals("kept", got[0].getAttr("other:x"));
		assertNull(got[0].getAttr("size"));
	}
}
