/*
 * Stand-in for the ISIMUI framework: one element of a screen file, drawn with an LCDUI item.
 * Every attribute may hold %{key} bindings to the screen's DataModel (a list row: to the row).
 * The kinds (tag names) and their LCDUI items:
 *   text     read-only text (value; <br/> breaks the line)       StringItem
 *   input    text field (label, value, type, maxsize, onchange)   TextField
 *   radio    one radio button (text, value, image, action)       ChoiceGroup of one
 *   check    check box (label, selected); its value true/false   ChoiceGroup, multiple
 *   choice   options (label, value; <option value text/>)        ChoiceGroup, exclusive
 *   button   a button (text, action)                             ChoiceGroup of one
 *   list     the rows of the model's list source, each drawn with text and acting with action;
 *            or its own <item text action/> children             ChoiceGroup, or a List
 *   group    holds other elements, to show or hide them together
 *   left, right   the soft keys (text, action); a menu when they hold <item text action/>
 *                 (each item a Command)                         Commands
 * Any element may have id and visible ("false" hides it).
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Component {
	final String kind;
	final Hashtable attributes = new Hashtable();
	final Vector children = new Vector();
	Component parent;
	Screen screen;
	/** The model row that a generated list row stands for. */
	DataModel row;
	Item item;
	private final Hashtable rows = new Hashtable();
	private String boundValue;
	private boolean valueSet = true;
	private Vector shownChoices;

	Component(String kind) {
		this.kind = kind;
	}

	public static Component create(String kind) {
		if ("input".equals(kind)) {
			return new InputField();
		} else if ("radio".equals(kind)) {
			return new RadioButton();
		} else if ("text".equals(kind)) {
			return new RichText();
		} else if ("left".equals(kind) || "right".equals(kind)) {
			return new SoftKey(kind);
		}
		return new Component(kind);
	}

	public void add(Component child) {
		child.parent = this;
		children.addElement(child);
	}

	public Component findById(String id) {
		if (id.equals(attributes.get("id"))) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			Component found = ((Component) children.elementAt(i)).findById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void putAttribute(String name, String value) {
		attributes.put(name, value);
		valueSet |= "value".equals(name);
	}

	public void setAttribute(String name, String value) {
		putAttribute(name, value);
		if (screen() != null) {
			screen().refresh();
		}
	}

	Screen screen() {
		return screen != null || parent == null ? screen : parent.screen();
	}

	public DataModel model() {
		if (row != null) {
			return row;
		}
		return parent == null ? (screen() == null ? null : screen().model) : parent.model();
	}

	/** The attribute with its bindings filled in; null when it is not set. */
	public String attribute(String name) {
		String template = (String) attributes.get(name);
		return template == null ? null : ISIMUI.core.UIManager.resolve(template, model());
	}

	boolean visible() {
		return !"false".equals(attribute("visible"));
	}

	/** The value that an action's #id argument takes. */
	public String value() {
		if (item instanceof TextField) {
			return ((TextField) item).getString();
		}
		if ("check".equals(kind)) {
			return item == null ? String.valueOf(Attributes.toBoolean(attribute("selected")))
					: String.valueOf(((ChoiceGroup) item).isSelected(0));
		}
		if ("choice".equals(kind) && item != null && ((ChoiceGroup) item).getSelectedIndex() >= 0) {
			return ((Component) children.elementAt(((ChoiceGroup) item).getSelectedIndex())).attribute("value");
		}
		return attribute("value");
	}

	/** The model row that a list row stands for; null for other elements. */
	public DataModel row() {
		return row;
	}

	/** Does what the key press on this element does: sends its action. */
	public void activate() {
		String action = attribute("action");
		if (action == null && row != null && parent != null) {
			action = (String) parent.attributes.get("action");
		}
		if (action != null) {
			ISIMUI.core.UIManager.dispatch(action, this);
		}
	}

	/** The rows of a list: its own items, or one per item of the model's list. */
	Vector rows() {
		Vector out = new Vector();
		String source = (String) attributes.get("source");
		if (source == null) {
			for (int i = 0; i < children.size(); i++) {
				out.addElement(children.elementAt(i));
			}
			return out;
		}
		DataModel model = model();
		Hashtable kept = new Hashtable();
		for (ListNode node = model == null ? null : model.getList(source).first(); node != null; node = node.next()) {
			Component row = (Component) rows.get(node);
			if (row == null) {
				row = new Component("item");
				row.parent = this;
				row.row = (DataModel) node;
				row.attributes.put("text", attributes.containsKey("text") ? attributes.get("text") : "%{name}");
			}
			kept.put(node, row);
			out.addElement(row);
		}
		rows.clear();
		rows.putAll(kept);
		return out;
	}

	/** Appends the LCDUI items that draw this element now, made or brought up to date. */
	void render(Vector out) {
		if (!visible() || "left".equals(kind) || "right".equals(kind) || "option".equals(kind)) {
			return;
		}
		if ("group".equals(kind)) {
			for (int i = 0; i < children.size(); i++) {
				((Component) children.elementAt(i)).render(out);
			}
			return;
		}
		if ("list".equals(kind) || "button".equals(kind) || "radio".equals(kind)) {
			Vector choices = new Vector();
			Vector all = "list".equals(kind) ? rows() : new Vector();
			for (int i = 0; i < all.size(); i++) {
				if (((Component) all.elementAt(i)).visible()) {
					choices.addElement(all.elementAt(i));
				}
			}
			if (!"list".equals(kind)) {
				choices.addElement(this);
			}
			renderChoices(choices);
		} else if ("input".equals(kind)) {
			String value = attribute("value");
			if (item == null) {
				item = new TextField(attribute("label"), value, size(), constraints());
			}
			TextField field = (TextField) item;
			if (field.getMaxSize() != size()) {
				field.setMaxSize(size());
			}
			if (field.getConstraints() != constraints()) {
				field.setConstraints(constraints());
			}
			// what the user types stays until the field's own value is set or its binding changes
			String changed = screen() == null ? null : screen().changedKey;
			String template = (String) attributes.get("value");
			boolean bound = changed != null && template != null && template.indexOf("%{" + changed + "}") >= 0;
			if (value != null && (valueSet || bound)) {
				field.setString(value.length() > size() ? value.substring(0, size()) : value);
			}
			valueSet = false;
			field.setLabel(attribute("label"));
		} else if ("check".equals(kind)) {
			if (item == null) {
				item = new ChoiceGroup(attribute("label"), ChoiceGroup.MULTIPLE, new String[] { attribute("text") == null ? "" : attribute("text") }, null);
			}
			String selected = attribute("selected");
			if (selected != null && !selected.equals(boundValue)) {
				((ChoiceGroup) item).setSelectedIndex(0, Attributes.toBoolean(selected));
			}
			boundValue = selected;
		} else if ("choice".equals(kind)) {
			if (item == null) {
				ChoiceGroup group = new ChoiceGroup(attribute("label"), ChoiceGroup.EXCLUSIVE);
				for (int i = 0; i < children.size(); i++) {
					group.append(((Component) children.elementAt(i)).attribute("text"), null);
				}
				item = group;
			}
			String value = attribute("value");
			for (int i = 0; value != null && !value.equals(boundValue) && i < children.size(); i++) {
				if (value.equals(((Component) children.elementAt(i)).attribute("value"))) {
					((ChoiceGroup) item).setSelectedIndex(i, true);
				}
			}
			boundValue = value;
		} else {
			String text = text();
			if (item == null) {
				item = new StringItem(attribute("label"), text);
			} else if (!text.equals(((StringItem) item).getText())) {
				((StringItem) item).setText(text);
			}
			((StringItem) item).setFont(ISIMUI.core.UIManager.textFont());
			item.setLabel(attribute("label"));
		}
		out.addElement(item);
		if (screen() != null) {
			screen().owners.put(item, this);
		}
	}

	/**
	 * Draws the elements that act (a list's rows, a button, a radio) as the choices of an
	 * exclusive ChoiceGroup: the select key on a choice acts with it (see Screen).
	 */
	private void renderChoices(Vector choices) {
		if (item == null) {
			item = new ChoiceGroup(attribute("label"), ChoiceGroup.EXCLUSIVE);
		}
		ChoiceGroup group = (ChoiceGroup) item;
		boolean same = choices.size() == group.size();
		for (int i = 0; same && i < choices.size(); i++) {
			same = ((Component) choices.elementAt(i)).text().equals(group.getString(i));
		}
		if (!same) {
			group.deleteAll();
			for (int i = 0; i < choices.size(); i++) {
				group.append(((Component) choices.elementAt(i)).text(), null);
			}
		}
		group.setLabel(attribute("label"));
		shownChoices = choices;
	}

	/** The element that the choice at the index stands for. */
	Component choice(int index) {
		return shownChoices != null && index >= 0 && index < shownChoices.size() ? (Component) shownChoices.elementAt(index) : null;
	}

	/** The text that a text, button, radio or list row shows. */
	String text() {
		if ("radio".equals(kind)) {
			String image = attribute("image");
			return (image != null && image.indexOf("_s") >= 0 ? "(*) " : "( ) ") + nonNull(attribute("text"));
		}
		String text = attribute("text") != null ? attribute("text") : attribute("value");
		return RichText.plain(nonNull(text));
	}

	private static String nonNull(String text) {
		return text == null ? "" : text;
	}

	private int size() {
		String size = attribute("maxsize");
		return size == null || size.length() == 0 ? 30 : Integer.parseInt(size);
	}

	private int constraints() {
		String type = nonNull(attribute("type"));
		int constraints = TextField.ANY;
		if (type.indexOf("numeric") >= 0) {
			constraints = TextField.NUMERIC;
		} else if (type.indexOf("decimal") >= 0) {
			constraints = TextField.DECIMAL;
		} else if (type.indexOf("phonenumber") >= 0) {
			constraints = TextField.PHONENUMBER;
		}
		return type.indexOf("password") >= 0 ? constraints | TextField.PASSWORD : constraints;
	}
}
