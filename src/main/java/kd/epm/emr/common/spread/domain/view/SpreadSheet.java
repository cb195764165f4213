package kd.epm.emr.common.spread.domain.view;

import java.io.Serializable;

/** A sheet of a spread control: its index and name. */
public class SpreadSheet implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int index;
    private final String name;

    public SpreadSheet(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getSheetName() {
        return name;
    }

    public String getName() {
        return name;
    }
}
