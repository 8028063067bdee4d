/*
 * Replacement for the memory record store manager of the host, MicroEmulator 2.0.4: the same class
 * name, ahead of the emulator's jar on the class path (FileRecordStoreManager builds on it). As
 * MIDP 2.0 says and the programs expect, opening a record store that is open gives the same
 * object, and it closes only on the last of as many closeRecordStore() calls as there were
 * openings; the host's one closed it on the first call, under the caller that still used it.
 */
package org.microemu.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

public class MemoryRecordStoreManager implements RecordStoreManager {
	/** A record store that counts its openings. */
	protected static final class SharedRecordStore extends RecordStoreImpl {
		private int openings;

		public SharedRecordStore(RecordStoreManager manager, String name) {
			super(manager, name);
		}

		public SharedRecordStore(RecordStoreManager manager, DataInputStream in) throws IOException {
			super(manager, in);
		}

		public void closeRecordStore() throws RecordStoreException {
			if (!isOpen()) {
				throw new RecordStoreNotOpenException();
			}
			if (--openings == 0) {
				super.closeRecordStore();
			}
		}
	}

	private final Hashtable<String, SharedRecordStore> stores = new Hashtable<>();
	private ExtendedRecordListener recordListener;
	protected MicroEmulator emulator;

	public void init(MicroEmulator emulator) {
		this.emulator = emulator;
	}

	public void init() {
	}

	public String getName() {
		return "Memory record store";
	}

	public synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		SharedRecordStore store = stores.get(name);
		boolean created = false;
		if (store == null) {
			store = load(name);
			if (store == null) {
				if (!create) {
					throw new RecordStoreNotFoundException(name);
				}
				store = new SharedRecordStore(this, name);
				created = true;
			}
			stores.put(name, store);
		}
		if (store.openings++ == 0) {
			store.setOpen(true);
			if (recordListener != null) {
				store.addRecordListener(recordListener);
			}
		}
		if (created) {
			saveChanges(store);
		}
		fireRecordStoreListener(ExtendedRecordListener.RECORDSTORE_OPEN, name);
		return store;
	}

	public synchronized void deleteRecordStore(String name) throws RecordStoreException {
		SharedRecordStore store = stores.get(name);
		if (store != null && store.isOpen()) {
			throw new RecordStoreException("record store " + name + " is open");
		}
		if (stores.remove(name) == null & !remove(name)) {
			throw new RecordStoreNotFoundException(name);
		}
		fireRecordStoreListener(ExtendedRecordListener.RECORDSTORE_DELETE, name);
	}

	public synchronized String[] listRecordStores() {
		java.util.Set<String> names = new java.util.TreeSet<>(stores.keySet());
		names.addAll(java.util.Arrays.asList(stored()));
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}

	public synchronized void deleteStores() {
		for (String name : listRecordStores() == null ? new String[0] : listRecordStores()) {
			stores.remove(name);
			remove(name);
		}
	}

	public void saveChanges(RecordStoreImpl store) throws RecordStoreException {
	}

	/** A stored record store that is not in memory yet, or null. */
	protected SharedRecordStore load(String name) throws RecordStoreException {
		return null;
	}

	/** Removes a stored record store; false when there was none. */
	protected boolean remove(String name) {
		return false;
	}

	protected String[] stored() {
		return new String[0];
	}

	public int getSizeAvailable(RecordStoreImpl store) {
		return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().freeMemory());
	}

	public void setRecordListener(ExtendedRecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void fireRecordStoreListener(int type, String name) {
		if (recordListener != null) {
			recordListener.recordStoreEvent(type, System.currentTimeMillis(), name);
		}
	}
}
