// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): stored integrated-model designs and their flow.
package kd.epm.epbs.business.integratedmode;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;

/**
 * A design is stored as JSON text in field "uidata" of entity "epbs_integratedmode" (row id = the
 * design's owner id); edges are read through their JSON form ("id", "source", "target"), a node's
 * fields are those of its table.
 */
public class IntegratedModeUtils {
    static final String ENTITY = "epbs_integratedmode";

    public static UiData getUiData(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,uidata", new QFilter[]{new QFilter("id", "=", id)});
        String text = row == null ? null : row.getString("uidata");
        return text == null || text.isEmpty() ? new UiData() : JSON.parseObject(text, UiData.class);
    }

    /** Copies the stored design of one owner to another. */
    public static void copyConfig(Long sourceId, Long targetId) {
        DynamicObject source = QueryServiceHelper.queryOne(ENTITY, "id,uidata", new QFilter[]{new QFilter("id", "=", sourceId)});
        if (source == null) {
            return;
        }
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        target.set("id", targetId);
        target.set("uidata", source.getString("uidata"));
        SaveServiceHelper.save(new DynamicObject[]{target});
    }

    /** Points the stored rows linked to the source owner ("linkmodel") at the target as copies. */
    public static void copyByLinkModelId(Long sourceId, Long targetId) {
        DynamicObject[] links = BusinessDataServiceHelper.load("epbs_integratedmode_link", "id,linkmodel,config",
                new QFilter[]{new QFilter("linkmodel", "=", sourceId)});
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject link : links) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("epbs_integratedmode_link");
            copy.set("linkmodel", targetId);
            copy.set("config", link.get("config"));
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /** The node an edge leads from into the given node, or null. */
    public static FlowNodeSerialize findNodeParent(FlowNodeSerialize node, List<?> edges, List<FlowNodeSerialize> nodes) {
        String id = JSON.parseObject(JSON.toJSONString(node)).getString("id");
        for (Object edge : edges) {
            JSONObject e = JSON.parseObject(JSON.toJSONString(edge));
            if (id != null && id.equals(e.getString("target"))) {
                for (FlowNodeSerialize n : nodes) {
                    if (e.getString("source").equals(JSON.parseObject(JSON.toJSONString(n)).getString("id"))) {
                        return n;
                    }
                }
            }
        }
        return null;
    }

    /** The node's own output fields, or, when it has none, those of the node before it. */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<?> edges) {
        if (node == null) {
            return new ArrayList<>();
        }
        List<TableField> fields = node.getTable() == null ? null : node.getTable().getTableFields();
        if (fields != null && !fields.isEmpty()) {
            return fields;
        }
        return getFields(findNodeParent(node, edges, nodes), nodes, edges);
    }

    public static DataType convertBizModelErDataTypeEnum2DataType(BizModelErDataTypeEnum type) {
        if (type == BizModelErDataTypeEnum.DATETIME) {
            return DataType.DateType;
        }
        if (type == BizModelErDataTypeEnum.NUMBER || type == BizModelErDataTypeEnum.CURRENCY || type == BizModelErDataTypeEnum.RATIO
                || type == BizModelErDataTypeEnum.INTEGER || type == BizModelErDataTypeEnum.LONG) {
            return DataType.BigDecimalType;
        }
        return DataType.StringType;
    }
}
