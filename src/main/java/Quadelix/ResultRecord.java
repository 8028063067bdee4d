package Quadelix;

import unnamed.DataModel;

/**
 * A record exposed by key. "msg" returns the same text as "code", and "id" is the flag as a
 * string.
 */
public final class ResultRecord
        extends DataModel {
    int recordId;
    public String text;
    public int flag;
    public String rateText;
    public boolean news;
    public String name;

    protected final Object getProperty(final String s) {
        if ("name".equals(s)) {
            return this.name;
        }
        // rateText is returned as stored, with no formatting.
        if ("rate".equals(s)) {
            return this.rateText;
        }
        if ("code".equals(s)) {
            return this.text;
        }
        if ("id".equals(s)) {
            return String.valueOf(this.flag);
        }
        if ("msg".equals(s)) {
            return this.text;
        }
        return null;
    }

    public final void refresh(final String field) {
        fireChange(field);
    }
}
