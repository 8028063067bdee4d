/*
 * Stand-in for the ISIMUI framework: a radio button of a screen (see Component); its image shows
 * whether it is chosen (a name with "_s", as radio_s.png, is the chosen one).
 */
package unnamed;

public class RadioButton extends Component {
	RadioButton() {
		super("radio");
	}

	public String getValue() {
		return attribute("value");
	}

	public void setImage(String image) {
		setAttribute("image", image);
	}
}
