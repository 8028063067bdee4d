package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Each call to matches overwrites session.provider, which afterwards holds the last record
 * examined. Records match on code.
 */
final class ProviderCodeFilter implements RecordFilter {
    private final TerminalStore session;
    private final int code;

    ProviderCodeFilter(final TerminalStore session, final int providerCode) {
        this.session = session;
        this.code = providerCode;
    }

    public final boolean matches(final byte[] rawRecord) {
        this.session.provider = new Provider();
        this.session.deserializeOperator(rawRecord);
        if (this.session.provider.code == this.code) {
            return true;
        }
        return false;
    }
}
