/*
 * An immutable, serializable description of one sheet column, pairing its index with the field key
 * and, for a dimension column, the dimension id.
 */
package kd.epm.emr.common.adjust.model;

import java.io.Serializable;

/** A column of the adjustment sheet: its index, the field it shows (colKey) and, for a dimension field, the dimension. */
public class Colmun implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int col;
    private final String colKey;
    private final Long dimId;

    public Colmun(int col, String colKey, Long dimId) {
        this.col = col;
        this.colKey = colKey;
        this.dimId = dimId;
    }

    public int getCol() {
        return col;
    }

    public String getColKey() {
        return colKey;
    }

    /** The dimension of the column, 0 for a column that is not a dimension. */
    public Long getDimId() {
        // The stored dimId may be null, which is mapped to 0, so this getter never returns null.
        return dimId == null ? 0L : dimId;
    }
}
