/*
 * Stand-in for the ISIMUI framework: the left or right soft key of a screen (see Component),
 * drawn as an LCDUI Command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class SoftKey extends Component {
	Command command;

	SoftKey(String kind) {
		super(kind);
	}

	public void setAction(String action) {
		setAttribute("action", action);
	}

	public void setLabel(TextLabel label) {
		setAttribute("text", label.text);
	}

	public void setVisible(boolean visible) {
		setAttribute("visible", String.valueOf(visible));
	}

	/** The command that draws this key now; null when it is hidden. */
	Command command() {
		String text = attribute("text");
		if (!visible() || text == null) {
			return null;
		}
		if (command == null || !text.equals(command.getLabel())) {
			command = new Command(text, "left".equals(kind) ? Command.SCREEN : Command.BACK, 1);
		}
		return command;
	}
}
