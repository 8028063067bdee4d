package Quadelix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: runs a MIDlet in MicroEmulator's Headless host and acts on its screens as a user does. */
final class Phone {
	private static com.sun.net.httpserver.HttpServer gateway;
	private final MIDlet midlet;
	private final Common common;

	private Phone(MIDlet midlet, Common common) {
		this.midlet = midlet;
		this.common = common;
	}

	/** Starts a fresh gateway stand-in and points the MIDlets' HTTP at it. */
	static synchronized void gateway() throws Exception {
		if (gateway != null) {
			gateway.stop(0);
		}
		gateway = new gateway.Gateway(new java.io.File("stubs/gateway/gateway.xml")).start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
	}

	/** Starts the MIDlet as Headless.main does, but keeps the JVM alive when it calls notifyDestroyed. */
	static Phone start(String midletClass) throws Exception {
		return start(midletClass, null);
	}

	/** A new start of the MIDlet's program: its static state is new, as in a new JVM. */
	private static void reset(String midletClass) {
		if (midletClass.endsWith("frmMain")) {
			TerminalStore.instance = new TerminalStore();
		} else {
			RecordDatabase.instance = new RecordDatabase();
		}
	}

	/** Starts the MIDlet again on the storage this one left. */
	Phone restart() throws Exception {
		return start(midlet.getClass().getName(), common.getRecordStoreManager());
	}

	private static Phone start(String midletClass, org.microemu.RecordStoreManager storage) throws Exception {
		reset(midletClass);
		String jad = "src/main/jad/" + midletClass.substring(midletClass.indexOf('.') + 1) + ".jad";
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(new Headless());
		common.initParams(new Vector<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass, "--propertiesjad", jad)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
		exit.setAccessible(true);
		exit.setBoolean(common, false);
		if (storage != null) {
			common.setRecordStoreManager(storage);
		}
		common.initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet(), common);
	}

	/** Adds a record that no program can read to one of the running MIDlet's stores, as a broken write leaves it. */
	static void addBrokenRecord(String store) throws Exception {
		javax.microedition.rms.RecordStore records = javax.microedition.rms.RecordStore.openRecordStore(store, false);
		records.addRecord(new byte[] { 1 }, 0, 1);
		records.closeRecordStore();
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen passes the test, and returns it. */
	Displayable waitFor(Predicate<Displayable> test, String what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && test.test(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		Displayable d = current();
		throw new AssertionError("expected " + what + ", current is " + (d == null ? null : d.getClass().getSimpleName() + " " + d.getTitle() + (d instanceof javax.microedition.lcdui.Alert ? " " + ((javax.microedition.lcdui.Alert) d).getString() : "")));
	}

	Displayable waitFor(String title) throws InterruptedException {
		return waitFor(d -> title.equals(d.getTitle()), "screen " + title);
	}

	void press(String label) throws Exception {
		Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (label.equals(((Command) c).getLabel())) {
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Selects the list entry that starts with the text, as the select key does. */
	void select(String text) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(text)) {
				list.setSelectedIndex(i, true);
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + text + " on " + list.getTitle());
	}

	/** Presses select on the form's choice that shows the text (a list row, a button, a radio), as the select key does. */
	void activate(String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup) {
				ChoiceGroup group = (ChoiceGroup) form.get(i);
				for (int j = 0; j < group.size(); j++) {
					if (group.getString(j).startsWith(text)) {
						group.setSelectedIndex(j, true);
						group.notifyStateChanged();
						return;
					}
				}
			}
		}
		throw new AssertionError("no choice " + text + " on " + form.getTitle());
	}

	/** The entries of a list screen; none while another screen shows. */
	String[] entries() {
		if (!(current() instanceof Choice)) {
			return new String[0];
		}
		Choice list = (Choice) current();
		String[] out = new String[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.getString(i);
		}
		return out;
	}

	Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		throw new AssertionError("no item " + label + " on " + form.getTitle());
	}

	/** Types into the text field, which tells the form's ItemStateListener as the keys do. */
	void type(String label, String text) {
		TextField field = (TextField) item(label);
		field.setString(text);
		field.notifyStateChanged();
	}

	/** Waits until the MIDlet has been destroyed and the host has moved on to its launcher. */
	void waitDestroyed() throws InterruptedException {
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			throw new AssertionError("the MIDlet was not destroyed");
		}
	}

	/** The texts that the form's items show. */
	java.util.List<String> texts() {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; current() instanceof Form && i < ((Form) current()).size(); i++) {
			Item item = ((Form) current()).get(i);
			out.add(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
			for (int j = 0; item instanceof ChoiceGroup && j < ((ChoiceGroup) item).size(); j++) {
				out.add(((ChoiceGroup) item).getString(j));
			}
		}
		return out;
	}

	String text(String label) {
		return ((StringItem) item(label)).getText();
	}
}
