// Stand-in for the host platform (kd.bos): what a bill list keeps besides its rows: the flexible dimensions it spreads into columns.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListContext implements java.io.Serializable {
    private final Map<String, List<String>> extendedFlexDimensions = new LinkedHashMap<>();

    public Map<String, List<String>> getExtendedFlexDimensionsList() {
        return extendedFlexDimensions;
    }

    public void putExtendedFlexDimensions(Map<String, List<String>> dims) {
        extendedFlexDimensions.putAll(dims);
    }
}
