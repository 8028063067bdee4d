/*
 * Stand-in for the ISIMUI framework: the desktop that holds the pushed frames, and the canvas
 * that the screens are drawn on (the phone's display).
 */
package unnamed;

import java.util.Vector;

import ISIMUI.core.UIManager;

public class Desktop {
	private final Vector frames = new Vector();

	public void pushFrame(Frame frame) {
		frames.addElement(frame);
		frame.onAdded();
	}

	/** Sends an action to the frames, the last pushed first, until one handles it. */
	public void send(Object event, Object[] params) {
		for (int i = frames.size() - 1; i >= 0; i--) {
			if (!((Frame) frames.elementAt(i)).onMessage(event, params)) {
				return;
			}
		}
	}

	public void removeFrames() {
		while (!frames.isEmpty()) {
			Frame frame = (Frame) frames.lastElement();
			frames.removeElement(frame);
			frame.onRemoved();
		}
	}

	public int getWidth() {
		return UIManager.currentDisplayable().getWidth();
	}

	public int getHeight() {
		return UIManager.currentDisplayable().getHeight();
	}

	public String getPlatformName() {
		String platform = System.getProperty("microedition.platform");
		return platform == null ? "j2me" : platform;
	}

	public void repaint() {
		UIManager.refresh();
	}
}
