// Stand-in for the host platform (kd.bos): the model of a tree list: the parameters its tree query is read with (order, ...).
package kd.bos.mvc.list;

import java.util.LinkedHashMap;
import java.util.Map;

public class TreeListModel implements java.io.Serializable {
    private final Map<String, Object> queryParas = new LinkedHashMap<>();

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
