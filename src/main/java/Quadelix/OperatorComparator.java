package Quadelix;

import javax.microedition.rms.RecordComparator;

/**
 * Orders operators by planCode (the gateway's sort attribute s).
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
        if (a.planCode == b.planCode) {
            return EQUIVALENT;
        }
        return a.planCode < b.planCode ? PRECEDES : FOLLOWS;
    }
}
