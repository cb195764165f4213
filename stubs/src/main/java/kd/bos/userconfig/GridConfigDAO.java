// Stand-in for the host platform (kd.bos): the grid column configuration a user saves per form and grid, kept in memory.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.GridConfigurationRow;
import standin.Trace;

public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new HashMap<>();

    public void saveGridConfig(String formId, String gridKey, List<GridConfigurationRow> rows) {
        synchronized (CONFIGS) {
            CONFIGS.put(formId + "/" + gridKey, new ArrayList<>(rows));
        }
        Trace.add("grid-config", "form", formId, "grid", gridKey, "columns", rows.size());
    }

}
