// Stand-in for the host platform (kd.bos): what a spread posts with an action: the selection, changed cell values and call parameters.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo implements java.io.Serializable {
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private LinkedHashMap<String, Object> invokeParams;
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
    private int selcIndex;
    private int oprtCount;

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols;
    }

    /** Changed cells, each a map of r, c, v. */
    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    /** The call parameters; a map inside them (the cell of an f7Click, ...) arrives as an ordered map too. */
    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams == null ? null : ordered(invokeParams);
    }

    private static LinkedHashMap<String, Object> ordered(java.util.Map<?, ?> map) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof java.util.Map ? ordered((java.util.Map<?, ?>) v) : v));
        return out;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    public int getSelcIndex() {
        return selcIndex;
    }

    public void setSelcIndex(int selcIndex) {
        this.selcIndex = selcIndex;
    }

    public int getOprtCount() {
        return oprtCount;
    }

    public void setOprtCount(int oprtCount) {
        this.oprtCount = oprtCount;
    }
}
