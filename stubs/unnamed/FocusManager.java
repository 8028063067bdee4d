/*
 * Stand-in for the ISIMUI framework: tells which element of a screen has the focus.
 */
package unnamed;

public class FocusManager {
	private final Screen screen;

	FocusManager(Screen screen) {
		this.screen = screen;
	}

	/** The focused element, or null when none can act. */
	public Component getFocused() {
		return screen.focused();
	}
}
