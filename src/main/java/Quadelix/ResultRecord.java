package Quadelix;

import unnamed.DataModel;

/**
 * A record exposed by key. "msg" returns the same code as "code", and "id" is the resultId as a
 * string.
 */
public final class ResultRecord
        extends DataModel {
    int index;
    public String code;
    public int resultId;
    public String rateText;
    public boolean success;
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
            return this.code;
        }
        if ("id".equals(s)) {
            return String.valueOf(this.resultId);
        }
        if ("msg".equals(s)) {
            return this.code;
        }
        return null;
    }

    public final void refresh(final String field) {
        fireChange(field);
    }
}
