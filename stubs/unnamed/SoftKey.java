/*
 * Stand-in for the ISIMUI framework: the left or right soft key of a screen (see Component),
 * drawn as an LCDUI Command.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public class SoftKey extends Component {
	private final Hashtable commands = new Hashtable();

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

	/** The command that draws this key, or one item of its menu, now; null without a text. */
	Command command(Component owner, int index) {
		String text = owner.attribute("text");
		if (text == null) {
			return null;
		}
		Command command = (Command) commands.get(owner);
		if (command == null || !text.equals(command.getLabel())) {
			command = new Command(text, "left".equals(kind) ? Command.SCREEN : Command.BACK, index + 1);
			commands.put(owner, command);
		}
		return command;
	}
}
