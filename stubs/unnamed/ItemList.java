/*
 * Stand-in for the ISIMUI framework: a named list of a DataModel, linked through its nodes.
 */
package unnamed;

public class ItemList {
	private ListNode first;
	private int size;

	public ListNode first() {
		return first;
	}

	int size() {
		return size;
	}

	/** Puts the item before the first one that goes after it. */
	void insert(DataModel item) {
		ListNode previous = null;
		ListNode node = first;
		while (node != null && !(node instanceof SortableItem && ((SortableItem) node).compare(item, 0) > 0)) {
			previous = node;
			node = node.nextNode;
		}
		item.nextNode = node;
		if (previous == null) {
			first = item;
		} else {
			previous.nextNode = item;
		}
		size++;
	}

	boolean remove(ListNode item) {
		ListNode previous = null;
		for (ListNode node = first; node != null; previous = node, node = node.nextNode) {
			if (node == item) {
				if (previous == null) {
					first = node.nextNode;
				} else {
					previous.nextNode = node.nextNode;
				}
				node.nextNode = null;
				size--;
				return true;
			}
		}
		return false;
	}
}
