/*
 * Stand-in for the ISIMUI framework: runs posted tasks on the UI thread (Display.callSerially).
 */
package unnamed;

import ISIMUI.core.UIManager;

public final class EventQueue {
	public static final EventQueue instance = new EventQueue();

	public void post(final UiTask task) {
		UIManager.getDisplay().callSerially(new Runnable() {
			public void run() {
				task.execute();
			}
		});
	}
}
