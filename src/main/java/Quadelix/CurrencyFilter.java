package Quadelix;

import javax.microedition.rms.RecordFilter;

/**
 * The currency of the current operator: its id is the operator's currencyId (cid).
 */
final class CurrencyFilter implements RecordFilter {
    private final RecordDatabase database;

    CurrencyFilter(final RecordDatabase database) {
        this.database = database;
    }

    public final boolean matches(final byte[] rawRecord) {
        final Message currency = new Message();
        return currency.fromCurrencyBytes(rawRecord) && currency.flag == this.database.currentOperator.currencyId;
    }
}
