package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Each call to matches overwrites TerminalStore.instance.provider. After an enumeration it
 * holds the last record examined, not the last match.
 */
final class ProviderRecordFilter implements RecordFilter {
    private final int groupId;
    private final boolean withQuickPayment;

    public ProviderRecordFilter(final int groupId, final boolean withQuickPayment) {
        this.groupId = groupId;
        this.withQuickPayment = withQuickPayment;
    }

    public final boolean matches(final byte[] rawRecord) {
        TerminalStore.instance.provider = new Provider();
        TerminalStore.instance.deserializeOperator(rawRecord);
        // With withQuickPayment, every quickPayment record matches whatever its group. A groupId match
        // passes in both modes.
        if (withQuickPayment && (TerminalStore.instance.provider.quickPayment)) {
            return true;
        }
        if (TerminalStore.instance.provider.groupId == this.groupId) {
            return true;
        }
        return false;
    }
}
