package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Each call to matches overwrites TerminalStore.instance.provider. After an enumeration it
 * holds the last record examined, not the last match.
 */
final class ProviderRecordFilter implements RecordFilter {
    private final int providerId;
    private final boolean activeOnly;

    public ProviderRecordFilter(final int parentId, final boolean activeOnly) {
        this.providerId = parentId;
        this.activeOnly = activeOnly;
    }

    public final boolean matches(final byte[] rawRecord) {
        TerminalStore.instance.provider = new Provider();
        TerminalStore.instance.deserializeOperator(rawRecord);
        // With activeOnly, every calcEnabled record matches whatever its id. A providerId match
        // passes in both modes.
        if (activeOnly && (TerminalStore.instance.provider.calcEnabled)) {
            return true;
        }
        if (TerminalStore.instance.provider.providerId == this.providerId) {
            return true;
        }
        return false;
    }
}
