/*
 * Stand-in for the ISIMUI framework: what a screen binds to. getProperty(key) answers the screen's
 * %{key} bindings, fireChange(key) has the shown screen take the new values, and named item lists
 * (kept in compare(other, 0) order) feed the screen's lists.
 */
package unnamed;

import java.util.Hashtable;

import ISIMUI.core.UIManager;

public abstract class DataModel extends ListNode implements SortableItem {
	private final Hashtable lists = new Hashtable();
	private final Hashtable selections = new Hashtable();

	protected abstract Object getProperty(String key);

	/** The value of a binding key as text; null when the model has none. */
	public String valueOf(String key) {
		Object value = getProperty(key);
		return value == null ? null : value.toString();
	}

	public int compare(SortableItem other, int key) {
		return 0;
	}

	protected void fireChange(String key) {
		UIManager.modelChanged(this, key);
	}

	public ItemList getList(String name) {
		ItemList list = (ItemList) lists.get(name);
		if (list == null) {
			list = new ItemList();
			lists.put(name, list);
		}
		return list;
	}

	public void addItem(String name, DataModel item) {
		getList(name).insert(item);
		fireChange(name);
	}

	public void removeItem(String name, DataModel item) {
		getList(name).remove(item);
		fireChange(name);
	}

	public void clearList(String name) {
		lists.remove(name);
		selections.remove(name);
		fireChange(name);
	}

	public int getCount(String name) {
		return getList(name).size();
	}

	public void selectItem(String name, int index) {
		selections.put(name, new Integer(index));
		fireChange(name);
	}

	int selectedIndex(String name) {
		Integer index = (Integer) selections.get(name);
		return index == null ? 0 : index.intValue();
	}
}
