/*
 * Sorts operator records by rank, ascending, for a record enumeration. Equal ranks return
 * EQUIVALENT, which leaves their order to the enumeration.
 */
package Quadelix;

import javax.microedition.rms.RecordComparator;

/**
 * Orders operators by rank (the gateway's sort attribute s).
 */
final class OperatorComparator implements RecordComparator {
    private final RecordDatabase database;

    OperatorComparator(final RecordDatabase database) {
        this.database = database;
    }

    public final int compare(final byte[] first, final byte[] second) {
        final Operator a = new Operator();
        final Operator b = new Operator();
        a.fromBytes(first);
        b.fromBytes(second);
        if (a.rank == b.rank) {
            return EQUIVALENT;
        }
        // For example, rank 1 against rank 4 gives PRECEDES, and 4 against 1 gives FOLLOWS.
        return a.rank < b.rank ? PRECEDES : FOLLOWS;
    }
}
