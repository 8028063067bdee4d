package Quadelix;

import unnamed.DataModel;
import unnamed.SortableItem;

/**
 * A named list entry that sorts by code.
 */
public final class ListItem
        extends DataModel {
    public String name;
    public int code;

    protected final Object getProperty(final String s) {
        if ("name".equals(s)) {
            return this.name;
        }
        return null;
    }

    /**
     * Returns 1 only when this code is greater and 0 otherwise, never a negative value. Any
     * key other than 0, or a non-ListItem, compares equal.
     */
    public final int compare(final SortableItem itm, final int c) {
        if ((itm instanceof ListItem)) {
            final ListItem other = (ListItem) itm;
            switch (c) {
                case 0: {
                    if (this.code > other.code) {
                        return 1;
                    }
                    return 0;
                }
            }
        }
        return 0;
    }
}
