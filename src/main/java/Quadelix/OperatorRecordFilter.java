package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Operators for the quick payment: those flagged fg, and those of group 0.
 */
final class OperatorRecordFilter implements RecordFilter {
    private final RecordDatabase database;

    OperatorRecordFilter(final RecordDatabase database) {
        this.database = database;
    }

    public final boolean matches(final byte[] rawRecord) {
        final Operator operator = new Operator();
        return operator.fromBytes(rawRecord) && (operator.quickPayment || operator.groupId == 0);
    }
}
