/*
 * Stand-in for the ISIMUI framework: the MIDlet that runs an ISIMUI application. On start it
 * calls initDesktopStyles() and then initDesktopContent(desktop), which pushes the frames.
 */
package ISIMUI.core;

import javax.microedition.midlet.MIDlet;

import unnamed.Desktop;

public abstract class ISIMMIDlet extends MIDlet {
	private static ISIMMIDlet instance;
	private boolean started;

	protected ISIMMIDlet() {
		instance = this;
	}

	public static ISIMMIDlet getDefault() {
		return instance;
	}

	public String getAppVersion() {
		return getAppProperty("MIDlet-Version");
	}

	public abstract void initDesktopStyles();

	public abstract void initDesktopContent(Desktop desktop);

	protected void startApp() {
		if (!started) {
			started = true;
			UIManager.init(this);
			initDesktopStyles();
			initDesktopContent(UIManager.getDesktop());
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
