/*
 * Stand-in for the ISIMUI framework: a popup over the current screen, drawn as an LCDUI Alert.
 * Its buttons come from the flags of UIManager.showMessage: 64 Ок and 256 Да send the ok action,
 * 512 Нет and 1024 Отложить the cancel action; each closes the popup first. A popup loaded from
 * a screen file (<popup text="..."/>) shows its text and has no buttons.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ISIMUI.core.UIManager;

public class Popup implements CommandListener {
	private final Alert alert;
	private final SoftKey softKey = new SoftKey("left");
	private final String okAction;
	private final String cancelAction;
	private Command ok;

	public Popup(Alert alert, int flags, String okAction, String cancelAction) {
		this.alert = alert;
		this.okAction = okAction;
		this.cancelAction = cancelAction;
		alert.setTimeout(Alert.FOREVER);
		if ((flags & 64) != 0) {
			alert.addCommand(ok = new Command("Ок", Command.OK, 1));
		}
		if ((flags & 256) != 0) {
			alert.addCommand(ok = new Command("Да", Command.OK, 1));
		}
		if ((flags & 512) != 0) {
			alert.addCommand(new Command("Нет", Command.CANCEL, 2));
		}
		if ((flags & 1024) != 0) {
			alert.addCommand(new Command("Отложить", Command.CANCEL, 3));
		}
		alert.setCommandListener(this);
	}

	public SoftKey getSoftKey() {
		return softKey;
	}

	public Alert alert() {
		return alert;
	}

	public void hide() {
		UIManager.hide(alert);
	}

	public void dispose() {
	}

	public void commandAction(Command command, Displayable displayable) {
		hide();
		String action = command == ok ? okAction : cancelAction;
		if (action != null) {
			UIManager.dispatch(action, null);
		}
	}
}
