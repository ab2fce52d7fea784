package tech.ixnolio.bcore.mo;

import java.util.ArrayList;

/**
 * Rows of a result. A paged result is page cp of size ps out of total rows; an unpaged one has
 * no total (null) and cp = ps = 0.
 */
public class RecordSet<T> extends ArrayList<T> {
    public final Long total;
    public final int cp;
    public final int ps;

    public RecordSet() {
        this.total = null;
        this.cp = 0;
        this.ps = 0;
    }

    public RecordSet(long total, int cp, int ps) {
        this.total = total;
        this.cp = cp;
        this.ps = ps;
    }
}
