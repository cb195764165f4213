package kd.epm.emr.business.adjust.model.colmun;

import java.io.Serializable;

/** One entry field of an adjustment as a list column: its key, title and kind (dimension, base data). */
public class AdjustColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;
    private final String name;
    private final boolean dim;
    private final boolean baseData;

    public AdjustColumn(String fieldKey, String name, boolean dim, boolean baseData) {
        this.fieldKey = fieldKey;
        this.name = name;
        this.dim = dim;
        this.baseData = baseData;
    }

    public String getFieldKey() { return fieldKey; }
    public String getName() { return name; }
    public boolean isDim() { return dim; }
    public boolean isBaseData() { return baseData; }
}
