package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Deserializes into a fresh ResultRecord per call. Only records with flag 0 and news set
 * match.
 */
final class ResultRecordFilter implements RecordFilter {
    private final TerminalStore session;

    ResultRecordFilter(final TerminalStore session) {
        this.session = session;
    }

    public final boolean matches(final byte[] rawRecord) {
        final ResultRecord record = new ResultRecord();
        TerminalStore.deserializeMail(rawRecord, record);
        if ((record.flag == 0) && (record.news)) {
            return true;
        }
        return false;
    }
}
