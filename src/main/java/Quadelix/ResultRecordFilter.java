package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * Deserializes into a fresh ResultRecord per call. Only records with resultId 0 and success set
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
        if ((record.resultId == 0) && (record.success)) {
            return true;
        }
        return false;
    }
}
