/*
 * Stand-in for the ISIMUI framework: a text field of a screen (see Component).
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public class InputField extends Component {
	InputField() {
		super("input");
	}

	public String getText() {
		return value() == null ? "" : value();
	}

	public void setText(String text) {
		if (item != null) {
			((TextField) item).setString(text);
		}
		setAttribute("value", text);
	}
}
