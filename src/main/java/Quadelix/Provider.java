package Quadelix;

import unnamed.DataModel;
import unnamed.SortableItem;

/**
 * An operator record. recordId starts at -1 and nativeFlow at false until data is loaded.
 */
public final class Provider
        extends DataModel {
    public int groupId;
    public String name;
    public int code;
    public String minAmount;
    public String maxAmount;
    public String[] prefixes;
    public int currencyId;
    public boolean quickPayment;
    public boolean nativeFlow = false;
    public int recordId = -1;
    public int rank;
    public int minLength;
    public int maxLength;
    public boolean numericOnly;
    public String inputLabel;
    public String mask;
    public boolean balanceEnabled;
    public String prefixList;
    public String commission;
    public int cancelMode;

    protected final Object getProperty(final String s) {
        if ("name".equals(s)) {
            // prefixList must be non-null. A non-empty prefixList is appended in parentheses: name "A"
            // with prefixList "B" gives "A (B)". "nameclr" always gives the bare name.
            return this.name + (this.prefixList.length() > 0 ? " (" + this.prefixList + ")" : "");
        }
        if ("nameclr".equals(s)) {
            return this.name;
        }
        if ("comission".equals(s)) {
            return String.valueOf(this.commission);
        }
        return null;
    }

    /**
     * Orders by rank only. The result is 1 when this rank is greater and otherwise 0, never
     * negative.
     */
    public final int compare(final SortableItem itm, final int c) {
        if ((itm instanceof Provider)) {
            final Provider other = (Provider) itm;
            switch (c) {
                case 0: {
                    if (this.rank > other.rank) {
                        return 1;
                    }
                    return 0;
                }
            }
        }
        return 0;
    }
}
