/*
 * Stand-in for the ISIMUI framework (outside code that no registry serves), written from its
 * callers: it loads screens from XML files under /ui/ (see unnamed.Component for the elements),
 * binds them to their DataModel, draws them with LCDUI, and sends each action to the frames of
 * the desktop. An action is "name" or "name(arg, ...)"; an argument is a literal, #id (the
 * current value of that element), $item (the list row acted on) or %{key} (a model value);
 * several actions are separated by ";", and "!exit" ends the MIDlet. Styles: only the font size
 * of "text" (small, medium, large) is used.
 */
package ISIMUI.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import unnamed.Component;
import unnamed.DataModel;
import unnamed.Desktop;
import unnamed.Popup;
import unnamed.RichText;
import unnamed.Screen;

public final class UIManager {
	private static ISIMMIDlet midlet;
	private static Display display;
	private static Desktop desktop = new Desktop();
	private static Screen currentScreen;
	private static Displayable shown;
	private static int fontSize = Font.SIZE_SMALL;

	private UIManager() {
	}

	static void init(ISIMMIDlet owner) {
		midlet = owner;
		display = Display.getDisplay(owner);
		desktop = new Desktop();
		currentScreen = null;
	}

	public static Display getDisplay() {
		return display;
	}

	public static Desktop getDesktop() {
		return desktop;
	}

	public static Desktop getCanvas() {
		return desktop;
	}

	public static Screen loadScreen(String file, DataModel model) {
		return (Screen) build(resource(file), model);
	}

	public static Screen parseScreen(InputStream in, DataModel model) {
		return (Screen) build(in, model);
	}

	public static Popup loadPopup(String file, DataModel model) {
		String text = build(resource(file), model).attribute("text");
		Alert alert = new Alert(null, text == null ? "" : text, null, null);
		return show(new Popup(alert, 0, null, null));
	}

	public static Popup showMessage(String text) {
		return showMessage(text, 64, null, null);
	}

	public static Popup showMessage(String text, int flags, String okAction, String cancelAction) {
		return show(new Popup(new Alert(null, RichText.plain(text), null, (flags & 16) != 0 ? AlertType.CONFIRMATION : AlertType.INFO), flags, okAction, cancelAction));
	}

	private static Popup show(Popup popup) {
		show(null, popup.alert());
		return popup;
	}

	/** Runs the actions that a stream holds. */
	public static void parseActions(InputStream in, DataModel model) throws IOException {
		dispatch(read(in), null);
	}

	public static void resetStyles() {
		fontSize = Font.SIZE_SMALL;
	}

	public static void loadStyle(String file) {
		loadStyle(resource(file));
	}

	/** Reads CSS rules; of them, text {font-size: small | medium | large}. */
	public static void loadStyle(InputStream in) {
		try {
			String css = read(in);
			int rule = css.indexOf("text");
			int size = rule < 0 ? -1 : css.indexOf("font-size", rule);
			if (size >= 0) {
				String value = css.substring(css.indexOf(':', size) + 1).trim();
				fontSize = value.startsWith("large") ? Font.SIZE_LARGE : value.startsWith("medium") ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		refresh();
	}

	public static Font textFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
	}

	public static void dispose() {
		currentScreen = null;
	}

	/** Fills in the %{key} bindings of a template from the model. */
	public static String resolve(String template, DataModel model) {
		StringBuffer out = new StringBuffer();
		int at = 0;
		for (int start = template.indexOf("%{"); start >= 0; start = template.indexOf("%{", at)) {
			int end = template.indexOf('}', start);
			out.append(template.substring(at, start));
			String value = null;
			try {
				value = model == null ? null : model.valueOf(template.substring(start + 2, end));
			} catch (RuntimeException e) {
				// a value that the model can't give yet shows as empty
			}
			out.append(value == null ? "" : value);
			at = end + 1;
		}
		return out.append(template.substring(at)).toString();
	}

	/** Sends the actions to the frames; source is the element acted on, or null. */
	public static void dispatch(String actions, Component source) {
		Vector parts = split(actions, ';');
		for (int i = 0; i < parts.size(); i++) {
			String action = (String) parts.elementAt(i);
			if ("!exit".equals(action)) {
				desktop.removeFrames();
				midlet.exit();
				return;
			} else if (action.length() > 0) {
				send(action, source);
			}
		}
	}

	/** The trimmed parts of the text between the separators that stand outside brackets. */
	private static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : separator;
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == separator && depth == 0) {
				parts.addElement(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		return parts;
	}

	private static void send(String action, Component source) {
		int open = action.indexOf('(');
		if (open < 0) {
			desktop.send(action, new Object[0]);
			return;
		}
		String list = action.substring(open + 1, action.lastIndexOf(')'));
		Vector args = list.trim().length() == 0 ? new Vector() : split(list, ',');
		Object[] params = new Object[args.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = argument((String) args.elementAt(i), source);
		}
		desktop.send(action.substring(0, open).trim(), params);
	}

	private static Object argument(String text, Component source) {
		Screen screen = currentScreen;
		if (text.startsWith("#") && screen != null && screen.findById(text.substring(1)) != null) {
			// an empty field gives no value
			String value = screen.findById(text.substring(1)).value();
			return value == null || value.length() == 0 ? null : value;
		}
		if ("$item".equals(text)) {
			// a soft key acts on the chosen row of the screen's list
			if (source != null && source.row() != null) {
				return source.row();
			}
			return screen == null || screen.getFocusManager().getFocused() == null ? null : screen.getFocusManager().getFocused().row();
		}
		if (text.startsWith("%{")) {
			return resolve(text, screen == null ? null : screen.model());
		}
		if (text.length() > 1 && text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'') {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** Shows a screen (or, with screen null, a popup over it). */
	public static synchronized void show(Screen screen, Displayable displayable) {
		if (screen != null) {
			currentScreen = screen;
		}
		shown = displayable;
		display.setCurrent(displayable);
	}

	/** Hides a popup: its screen comes back, unless something else was shown since. */
	public static synchronized void hide(Displayable popup) {
		if (shown == popup && currentScreen != null) {
			currentScreen.show();
		}
	}

	public static Displayable currentDisplayable() {
		return shown != null ? shown : display.getCurrent();
	}

	/** Redraws the shown screen after a model change. */
	public static void modelChanged(DataModel model, String key) {
		if (currentScreen != null) {
			currentScreen.refresh(key);
		}
	}

	public static void refresh() {
		if (currentScreen != null) {
			currentScreen.refresh();
		}
	}

	private static InputStream resource(String file) {
		InputStream in = UIManager.class.getResourceAsStream("/ui/" + file);
		if (in == null) {
			throw new IllegalArgumentException("no screen file /ui/" + file);
		}
		return in;
	}

	private static String read(InputStream in) throws IOException {
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer out = new StringBuffer();
		for (int c = reader.read(); c >= 0; c = reader.read()) {
			out.append((char) c);
		}
		reader.close();
		return out.toString();
	}

	/** Builds the elements of a screen file. */
	private static Component build(InputStream in, DataModel model) {
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(in, "UTF-8"));
			Stack open = new Stack();
			Component root = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					Component c = root == null ? new Screen(model) : Component.create(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						c.putAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					if (root == null) {
						root = c;
					} else {
						((Component) open.peek()).add(c);
					}
					open.push(c);
				} else if (event == XmlPullParser.END_TAG) {
					open.pop();
				}
			}
			return root;
		} catch (Exception e) {
			throw new IllegalArgumentException("screen file: " + e);
		}
	}
}
