// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): output node and output names of a design.
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;

public class IntegratedModeConverter {
    /** The node no edge leaves from (the design's output), or null. */
    public static FlowNodeSerialize getLastNode(UiData data) {
        if (data.getFlowNodes() == null) {
            return null;
        }
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            String id = JSON.parseObject(JSON.toJSONString(node)).getString("id");
            boolean hasOut = false;
            if (data.getFlowEdges() != null) {
                for (Object edge : data.getFlowEdges()) {
                    hasOut |= id != null && id.equals(JSON.parseObject(JSON.toJSONString(edge)).getString("source"));
                }
            }
            if (!hasOut) {
                return node;
            }
        }
        return null;
    }

    /** The output number of a field: its entry in the node's rename map (keyed by table.field or field), else the number. */
    public static String getRenameMapOutputNumber(TableField field, String number, Object fieldRenames) {
        if (fieldRenames == null) {
            return number;
        }
        JSONObject renames = JSON.parseObject(JSON.toJSONString(fieldRenames));
        String key = field.getFromTable() + "." + number;
        if (renames.containsKey(key)) {
            return renames.getString(key);
        }
        return renames.containsKey(number) ? renames.getString(number) : number;
    }
}
