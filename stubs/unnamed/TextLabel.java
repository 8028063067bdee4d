/*
 * Stand-in for the ISIMUI framework: the label of a soft key.
 */
package unnamed;

public class TextLabel {
	String text;

	public TextLabel setText(String text) {
		this.text = text;
		return this;
	}
}
