package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Operators whose commission is set: every operator for code 0, else those of that group.
 */
final class OperatorRateFilter implements RecordFilter {
    private final RecordDatabase database;
    private final int code;

    OperatorRateFilter(final RecordDatabase database, final int groupCode) {
        this.database = database;
        this.code = groupCode;
    }

    public final boolean matches(final byte[] rawRecord) {
        if (this.code == 0) {
            return true;
        }
        final Operator operator = new Operator();
        return operator.fromBytes(rawRecord) && operator.groupId == this.code;
    }
}
