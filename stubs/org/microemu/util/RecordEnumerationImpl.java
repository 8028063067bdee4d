/*
 * Replacement for the record enumeration of the host, MicroEmulator 2.0.4: the same class name,
 * ahead of the emulator's jar on the class path. The host's own one has no previous element until
 * nextRecord() was called, where MIDP 2.0 says that previousRecord() on a new enumeration gives the
 * last record; the programs walk their stores that way. This one follows the MIDP spec: records
 * come in the comparator's order, else newest record id first; a new or reset enumeration gives
 * the first record on next and the last on previous; with keepUpdated it follows the store's
 * changes, and a record deleted under it does not move it off its place.
 */
package org.microemu.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordEnumerationImpl implements RecordEnumeration, RecordListener {
	private final RecordStoreImpl store;
	private final RecordFilter filter;
	private final RecordComparator comparator;
	private boolean keepUpdated;
	private List<Integer> ids = new ArrayList<>();
	private boolean fresh = true;
	private int nextIndex;
	private int previousIndex;

	public RecordEnumerationImpl(RecordStoreImpl store, RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
		this.store = store;
		this.filter = filter;
		this.comparator = comparator;
		rebuild();
		keepUpdated(keepUpdated);
	}

	public int numRecords() {
		return ids.size();
	}

	public byte[] nextRecord() throws RecordStoreException {
		return store.getRecord(nextRecordId());
	}

	public int nextRecordId() throws InvalidRecordIDException {
		if (!hasNextElement()) {
			throw new InvalidRecordIDException();
		}
		return moveTo(fresh ? 0 : nextIndex);
	}

	public byte[] previousRecord() throws RecordStoreException {
		return store.getRecord(previousRecordId());
	}

	public int previousRecordId() throws InvalidRecordIDException {
		if (!hasPreviousElement()) {
			throw new InvalidRecordIDException();
		}
		return moveTo(fresh ? ids.size() - 1 : previousIndex);
	}

	private int moveTo(int index) {
		fresh = false;
		nextIndex = index + 1;
		previousIndex = index - 1;
		return ids.get(index);
	}

	public boolean hasNextElement() {
		return fresh ? !ids.isEmpty() : nextIndex < ids.size();
	}

	public boolean hasPreviousElement() {
		return fresh ? !ids.isEmpty() : previousIndex >= 0;
	}

	public void reset() {
		fresh = true;
	}

	public void rebuild() {
		List<Integer> old = ids;
		List<Integer> found = new ArrayList<>();
		for (Object key : store.records.keySet()) {
			if (filter == null || filter.matches(((byte[]) store.records.get(key)).clone())) {
				found.add((Integer) key);
			}
		}
		Collections.sort(found, Collections.reverseOrder());
		if (comparator != null) {
			found.sort((a, b) -> comparator.compare((byte[]) store.records.get(a), (byte[]) store.records.get(b)));
		}
		ids = found;
		// the places stay at the records they stood at; deleted ones give way to their neighbours
		int next = nextIndex;
		while (next < old.size() && !found.contains(old.get(next))) {
			next++;
		}
		nextIndex = next < old.size() ? found.indexOf(old.get(next)) : found.size();
		int previous = Math.min(previousIndex, old.size() - 1);
		while (previous >= 0 && !found.contains(old.get(previous))) {
			previous--;
		}
		previousIndex = previous >= 0 ? found.indexOf(old.get(previous)) : -1;
	}

	public void keepUpdated(boolean keepUpdated) {
		if (keepUpdated && !this.keepUpdated) {
			store.addRecordListener(this);
			rebuild();
		} else if (!keepUpdated && this.keepUpdated) {
			store.removeRecordListener(this);
		}
		this.keepUpdated = keepUpdated;
	}

	public boolean isKeptUpdated() {
		return keepUpdated;
	}

	public void destroy() {
		keepUpdated(false);
	}

	public void recordAdded(RecordStore recordStore, int recordId) {
		rebuild();
	}

	public void recordChanged(RecordStore recordStore, int recordId) {
		rebuild();
	}

	public void recordDeleted(RecordStore recordStore, int recordId) {
		rebuild();
	}
}
