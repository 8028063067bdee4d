/*
 * Keeps the operator records whose groupId equals the group code given at construction. A record
 * that fails to parse is dropped before groupId is read.
 */
package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Operators of one group: records match on groupId.
 */
final class OperatorSelectionFilter implements RecordFilter {
    private final RecordDatabase database;
    private final int code;

    OperatorSelectionFilter(final RecordDatabase database, final int groupCode) {
        this.database = database;
        this.code = groupCode;
    }

    public final boolean matches(final byte[] rawRecord) {
        final Operator operator = new Operator();
        return operator.fromBytes(rawRecord) && operator.groupId == this.code;
    }
}
