/*
 * Sorts group records by code, ascending, for a record enumeration: code 3 precedes code 5, and
 * equal codes are EQUIVALENT.
 */
package Quadelix;

import javax.microedition.rms.RecordComparator;

/**
 * Orders groups by code, group 0 first.
 */
final class GroupComparator implements RecordComparator {
    private final RecordDatabase database;

    GroupComparator(final RecordDatabase database) {
        this.database = database;
    }

    public final int compare(final byte[] first, final byte[] second) {
        final Group a = new Group();
        final Group b = new Group();
        // A record that cannot be read keeps the new Group's code of 0, so it sorts with group 0.
        a.fromBytes(first);
        b.fromBytes(second);
        if (a.code == b.code) {
            return EQUIVALENT;
        }
        return a.code < b.code ? PRECEDES : FOLLOWS;
    }
}
