// Stand-in for the host platform (kd.bos): the rows an entry grid shows on its current page.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData implements java.io.Serializable {
    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final int endIndex;

    public EntryData(DynamicObject[] dataEntitys, int startIndex, int endIndex) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /** Index after the last row shown. */
    public int getEndIndex() {
        return endIndex;
    }
}
