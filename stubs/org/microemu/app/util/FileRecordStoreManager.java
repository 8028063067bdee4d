/*
 * Replacement for the file record store manager of the host, MicroEmulator 2.0.4: the same class
 * name, ahead of the emulator's jar on the class path. It keeps the MIDP 2.0 sharing and counting
 * of open record stores of MemoryRecordStoreManager (the host's one loaded a new copy from disk on
 * each opening), and writes each record store to a file of the suite's folder in the emulator's
 * configuration folder, so that each MIDlet suite keeps its own stores from one run to the next.
 */
package org.microemu.app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Config;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class FileRecordStoreManager extends MemoryRecordStoreManager {
	private static final String SUFFIX = ".rs";

	public String getName() {
		return "File record store";
	}

	private File folder() {
		File folder = new File(Config.getConfigPath(), "suite-" + emulator.getAppProperty("MIDlet-Name"));
		folder.mkdirs();
		return folder;
	}

	private File file(String name) {
		return new File(folder(), URLEncoder.encode(name, StandardCharsets.UTF_8) + SUFFIX);
	}

	protected SharedRecordStore load(String name) throws RecordStoreException {
		File file = file(name);
		if (!file.exists()) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			return new SharedRecordStore(this, in);
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	public void saveChanges(RecordStoreImpl store) throws RecordStoreException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(store.getName())))) {
			store.write(out);
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	protected boolean remove(String name) {
		return file(name).delete();
	}

	protected String[] stored() {
		List<String> names = new ArrayList<>();
		for (String file : folder().list()) {
			if (file.endsWith(SUFFIX)) {
				names.add(URLDecoder.decode(file.substring(0, file.length() - SUFFIX.length()), StandardCharsets.UTF_8));
			}
		}
		return names.toArray(new String[0]);
	}

	public int getSizeAvailable(RecordStoreImpl store) {
		return (int) Math.min(Integer.MAX_VALUE, folder().getUsableSpace());
	}
}
