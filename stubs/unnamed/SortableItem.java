/*
 * Stand-in for the ISIMUI framework (outside code no registry serves): an item that a DataModel
 * list keeps in order. compare gives 1 when this item goes after the other for that sort key.
 */
package unnamed;

public interface SortableItem {
	int compare(SortableItem other, int key);
}
