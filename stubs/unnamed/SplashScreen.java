/*
 * Stand-in for the outside splash canvas: shows a logo, and when the given time is up it sends
 * continueCommand to its CommandListener on the UI thread.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {
	public static final Command continueCommand = new Command("Continue", Command.OK, 0);

	private final Display display;
	private CommandListener listener;
	private Image logo;

	public SplashScreen(Display display) {
		this.display = display;
	}

	public void setLogo(Image logo) {
		this.logo = logo;
		repaint();
	}

	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		this.listener = listener;
	}

	public void startAfter(long millis) {
		new Timer().schedule(new TimerTask() {
			public void run() {
				display.callSerially(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.commandAction(continueCommand, SplashScreen.this);
						}
					}
				});
			}
		}, millis);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (logo != null) {
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
