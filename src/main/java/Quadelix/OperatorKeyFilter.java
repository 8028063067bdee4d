/*
 * Selects the operator record whose code, as String.valueOf text, equals the given string exactly.
 * A record that fails to parse never matches, and neither does a null string.
 */
package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * The operator whose id (code) is the given string.
 */
final class OperatorKeyFilter implements RecordFilter {
    private final RecordDatabase database;
    private final String code;

    OperatorKeyFilter(final RecordDatabase database, final String code) {
        this.database = database;
        this.code = code;
    }

    public final boolean matches(final byte[] rawRecord) {
        final Operator operator = new Operator();
        return operator.fromBytes(rawRecord) && String.valueOf(operator.code).equals(this.code);
    }
}
