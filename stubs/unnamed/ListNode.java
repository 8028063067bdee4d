/*
 * Stand-in for the ISIMUI framework: a node of an ItemList; each node stands in one list at a time.
 */
package unnamed;

public class ListNode {
	ListNode nextNode;

	public ListNode next() {
		return nextNode;
	}
}
