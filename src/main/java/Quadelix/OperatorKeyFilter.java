package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * The operator whose id (priority) is the given string.
 */
final class OperatorKeyFilter implements RecordFilter {
    private final RecordDatabase database;
    private final String priority;

    OperatorKeyFilter(final RecordDatabase database, final String priority) {
        this.database = database;
        this.priority = priority;
    }

    public final boolean matches(final byte[] rawRecord) {
        final Operator operator = new Operator();
        return operator.fromBytes(rawRecord) && String.valueOf(operator.priority).equals(this.priority);
    }
}
