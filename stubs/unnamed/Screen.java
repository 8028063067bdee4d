/*
 * Stand-in for the ISIMUI framework: a screen loaded from a screen file (see Component for its
 * elements), drawn as an LCDUI Form, or as an LCDUI List when a list is all it holds. Its items
 * and soft keys send their actions to the pushed frame: on a Form the select key on a choice
 * (a list row, a button, a radio) acts with it. fireChange of its model redraws the screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import ISIMUI.core.UIManager;

public class Screen extends Component implements CommandListener, ItemStateListener {
	final DataModel model;
	final Hashtable owners = new Hashtable();
	String changedKey;
	private Displayable displayable;
	private Vector shown = new Vector();
	private Vector listRows = new Vector();
	private final Vector commands = new Vector();

	public Screen(DataModel model) {
		super("screen");
		this.model = model;
		this.screen = this;
	}

	/** The list that is all this screen holds, or null. */
	private Component onlyList() {
		Component list = null;
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if ("list".equals(c.kind) && list == null) {
				list = c;
			} else if (!(c instanceof SoftKey)) {
				return null;
			}
		}
		return list;
	}

	public void show() {
		refresh();
		UIManager.show(this, displayable);
	}

	public void hide() {
	}

	public void dispose() {
		owners.clear();
	}

	public void setTitle(String title) {
		setAttribute("title", title);
	}

	public SoftKey getLeftSoftKey() {
		return softKey("left");
	}

	public SoftKey getRightSoftKey() {
		return softKey("right");
	}

	private SoftKey softKey(String side) {
		for (int i = 0; i < children.size(); i++) {
			if (side.equals(((Component) children.elementAt(i)).kind)) {
				return (SoftKey) children.elementAt(i);
			}
		}
		SoftKey key = new SoftKey(side);
		add(key);
		return key;
	}

	public FocusManager getFocusManager() {
		return new FocusManager(this);
	}

	/** The element that has the focus: the chosen row of a list screen. */
	Component focused() {
		if (displayable instanceof List && ((List) displayable).getSelectedIndex() >= 0
				&& ((List) displayable).getSelectedIndex() < listRows.size()) {
			return (Component) listRows.elementAt(((List) displayable).getSelectedIndex());
		}
		return null;
	}

	/** Brings the LCDUI screen up to the elements and their bindings. */
	public void refresh() {
		refresh(null);
	}

	/** The same after the model's key changed: text fields bound to the key take its value. */
	public synchronized void refresh(String key) {
		changedKey = key;
		Component list = onlyList();
		if (displayable == null) {
			displayable = list != null ? (Displayable) new List("", Choice.IMPLICIT) : new Form("");
			displayable.setCommandListener(this);
			if (displayable instanceof Form) {
				((Form) displayable).setItemStateListener(this);
			}
		}
		String title = attribute("title");
		displayable.setTitle(title == null ? "" : title);
		if (list != null) {
			refreshList(list);
		} else {
			Vector items = new Vector();
			for (int i = 0; i < children.size(); i++) {
				((Component) children.elementAt(i)).render(items);
			}
			if (!items.equals(shown)) {
				Form form = (Form) displayable;
				form.deleteAll();
				for (int i = 0; i < items.size(); i++) {
					Item item = (Item) items.elementAt(i);
					form.append(item);
				}
				shown = items;
			}
		}
		Vector keys = new Vector();
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i) instanceof SoftKey) {
				SoftKey softKey = (SoftKey) children.elementAt(i);
				Vector menu = softKey.children.isEmpty() ? null : softKey.children;
				for (int j = 0; j < (menu == null ? 1 : menu.size()); j++) {
					Component owner = menu == null ? softKey : (Component) menu.elementAt(j);
					Command command = owner.visible() && softKey.visible() ? softKey.command(owner, j) : null;
					if (command != null) {
						keys.addElement(command);
						owners.put(command, owner);
					}
				}
			}
		}
		if (!keys.equals(commands)) {
			for (int i = 0; i < commands.size(); i++) {
				displayable.removeCommand((Command) commands.elementAt(i));
			}
			for (int i = 0; i < keys.size(); i++) {
				displayable.addCommand((Command) keys.elementAt(i));
			}
			commands.removeAllElements();
			for (int i = 0; i < keys.size(); i++) {
				commands.addElement(keys.elementAt(i));
			}
		}
	}

	private void refreshList(Component list) {
		List screen = (List) displayable;
		Vector rows = new Vector();
		Vector all = list.visible() ? list.rows() : new Vector();
		for (int i = 0; i < all.size(); i++) {
			if (((Component) all.elementAt(i)).visible()) {
				rows.addElement(all.elementAt(i));
			}
		}
		boolean same = rows.equals(listRows);
		for (int i = 0; same && i < rows.size(); i++) {
			same = ((Component) rows.elementAt(i)).text().equals(screen.getString(i));
		}
		if (!same) {
			int selected = screen.getSelectedIndex();
			screen.deleteAll();
			for (int i = 0; i < rows.size(); i++) {
				screen.append(((Component) rows.elementAt(i)).text(), null);
			}
			listRows = rows;
			String source = (String) list.attributes.get("source");
			if (source != null && model != null && list.model() != null) {
				selected = list.model().selectedIndex(source);
			}
			if (selected >= 0 && selected < rows.size()) {
				screen.setSelectedIndex(selected, true);
			}
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == List.SELECT_COMMAND) {
			Component focused = focused();
			if (focused != null) {
				focused.activate();
			}
		} else if (owners.get(command) != null) {
			((Component) owners.get(command)).activate();
		}
	}

	public void itemStateChanged(Item item) {
		Component owner = (Component) owners.get(item);
		if (owner != null && owner.attributes.get("onchange") != null) {
			UIManager.dispatch((String) owner.attributes.get("onchange"), owner);
		} else if (item instanceof ChoiceGroup && owner != null && owner.choice(((ChoiceGroup) item).getSelectedIndex()) != null) {
			owner.choice(((ChoiceGroup) item).getSelectedIndex()).activate();
		}
	}
}
