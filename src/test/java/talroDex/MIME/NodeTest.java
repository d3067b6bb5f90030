/*
 * Checks that removing the later of two children makes the earlier one the parent's last_child
 * again.
 */
package talroDex.MIME;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The part tree that reading a message builds. */
public class NodeTest {

	@Test
	public void removingAPartsLastChildUnlinksIt() {
		Node parent = new Node(null, -1, -1, null, null);
		parent.addChild(0, 10, null, null);
		Node first = parent.last_child;
		parent.addChild(10, 10, null, null);
		Node.removeNode(parent.last_child);
		assertSame(first, parent.last_child);
	}
}
