/*
 * Moves rule task flow nodes between three shapes: JSON for the flow control, stored ruleentry
 * rows, and the fields of the page's node area. Nodes come from generateNodeByType or
 * generateNodeByDbDyn. nodeContentJson2Page and showNodeCorrectContent put a node's content on the
 * page, and buildNode reads the edited fields back into a RuleTaskNode. Content is RuleTaskConfig
 * JSON, or a container's child array.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;

/**
 * Converts the nodes of a rule task flow between the JSON the flow control shows
 * ({id, type, label, number, desc, content, containerId}), the stored rows and the node area of the page.
 */
public class RuleTaskExecuteNodeUtil {
    /** The panel of the node area that shows each node type's content. */
    private static final Map<RuleTaskNodeTypeEnum, String> PANELS = new LinkedHashMap<>();

    static {
        // RULE and RULE_CATEGORY share one panel. BEGIN and END have no panel, so selecting them
        // hides every panel.
        PANELS.put(RuleTaskNodeTypeEnum.RULE, "ruleflex");
        PANELS.put(RuleTaskNodeTypeEnum.RULE_CATEGORY, "ruleflex");
        PANELS.put(RuleTaskNodeTypeEnum.ETL_TASK, "etlflex");
        PANELS.put(RuleTaskNodeTypeEnum.SUB_TASK, "subtaskflex");
        PANELS.put(RuleTaskNodeTypeEnum.CONTAINER, "containerflex");
    }

    public static JSONObject generateNodeByType(RuleTaskNodeTypeEnum type) {
        return generateNodeByType(type, null);
    }

    /** A new node of the type with a fresh id, the type's caption and default number. */
    public static JSONObject generateNodeByType(RuleTaskNodeTypeEnum type, String containerId) {
        JSONObject node = new JSONObject();
        // The new global id is written as text, as generateNodeByDbDyn also does; buildNode later
        // parses the page's node id back with Long.valueOf.
        node.put("id", String.valueOf(DB.genGlobalLongId()));
        node.put("type", type.getType());
        node.put("label", type.getDesc());
        node.put("number", type.getDefNumber());
        // desc and content start as empty strings, not absent. parseConfig turns the empty content
        // into a blank RuleTaskConfig.
        node.put("desc", "");
        node.put("content", "");
        if (containerId != null) {
            node.put("containerId", containerId);
        }
        return node;
    }

    public static JSONObject generateNodeByDbDyn(DynamicObject dyn) {
        return generateNodeByDbDyn(dyn, null);
    }

    /** The node of a stored ruleentry row; its content is the first detail's property. */
    public static JSONObject generateNodeByDbDyn(DynamicObject dyn, String containerId) {
        JSONObject node = new JSONObject();
        node.put("id", dyn.getString("id"));
        node.put("type", dyn.getString("nodetype"));
        node.put("label", dyn.getString("name"));
        node.put("number", dyn.getString("number"));
        node.put("desc", dyn.getString("description"));
        // Only the first detail is read. saveTaskEntity stores its property as JSON text, so
        // content is that text, or empty when there is no detail or the property is null.
        DynamicObjectCollection details = dyn.getDynamicObjectCollection("nodedetail");
        node.put("content", details == null || details.isEmpty() || details.get(0).getString("property") == null ? "" : details.get(0).getString("property"));
        if (containerId != null) {
            node.put("containerId", containerId);
        }
        return node;
    }

    /** Lists the nodes in the container entry of the page. */
    public static void containerJsonArray2PageEntry(IDataModel model, JSONArray nodeArray) {
        // Rows are appended, not replaced. nodeContentJson2Page clears the entry first, and other
        // callers must do the same to avoid duplicates.
        for (Object o : nodeArray) {
            // Elements that are not a JSONObject, such as plain maps, are round-tripped through
            // JSON text so getString works on them.
            JSONObject node = o instanceof JSONObject ? (JSONObject) o : JSON.parseObject(JSON.toJSONString(o));
            int row = model.createNewEntryRow("containerentry");
            model.setValue("container_nodeid", node.getString("id"), row);
            model.setValue("container_nodename", node.getString("label"), row);
            model.setValue("container_nodenumber", node.getString("number"), row);
            RuleTaskNodeTypeEnum type = RuleTaskNodeTypeEnum.getByType(node.getString("type"));
            // An unknown type code is shown as the raw code instead of a caption.
            model.setValue("container_nodetype", type == null ? node.getString("type") : type.getDesc(), row);
        }
    }

    /** Shows a node's content (a RuleTaskConfig JSON, or a container's children) in the node area. */
    public static void nodeContentJson2Page(IDataModel model, Object content, RuleTaskNodeTypeEnum type) {
        // With no type, nothing on the page is changed or cleared.
        if (type == null) {
            return;
        }
        if (type == RuleTaskNodeTypeEnum.CONTAINER) {
            // The entry is cleared even when content is null, so a previous container's children
            // never stay on the page.
            model.deleteEntryData("containerentry");
            if (content != null) {
                containerJsonArray2PageEntry(model, content instanceof JSONArray ? (JSONArray) content : JSON.parseArray(JSON.toJSONString(content)));
            }
            return;
        }
        // parseConfig never returns null, so a node with empty content still gets its entries
        // cleared below.
        RuleTaskConfig config = parseConfig(content);
        switch (type) {
            case RULE:
            case RULE_CATEGORY:
                model.deleteEntryData("ruleentry");
                String entity = type == RuleTaskNodeTypeEnum.RULE ? "emr_rule_entity" : "emr_rule_category";
                List<Long> ids = type == RuleTaskNodeTypeEnum.RULE ? config.getRuleIds() : config.getRuleCategoryIds();
                // Each id is loaded on its own. A deleted record still gets a row, with a null
                // number and name, so the id survives a later buildNode.
                for (Long id : ids) {
                    DynamicObject rule = BusinessDataServiceHelper.loadSingle(id, entity);
                    int row = model.createNewEntryRow("ruleentry");
                    model.setValue("ruleid", id, row);
                    model.setValue("rulenumber", rule == null ? null : rule.getString("number"), row);
                    model.setValue("rulename", rule == null ? null : rule.getString("name"), row);
                }
                break;
            case ETL_TASK:
                // The ETL task field is set before its parameter rows are rebuilt. A null
                // etlParams leaves the entry empty.
                model.setValue("eltlask", config.getEtlTaskId());
                model.deleteEntryData("etltaskenttry");
                if (config.getEtlParams() != null) {
                    for (Map.Entry<String, String> e : config.getEtlParams().entrySet()) {
                        int row = model.createNewEntryRow("etltaskenttry");
                        model.setValue("etltask_param", e.getKey(), row);
                        model.setValue("etltask_paramvalue", e.getValue(), row);
                    }
                }
                break;
            case SUB_TASK:
                model.setValue("subtask", config.getSubTaskId());
                break;
            default:
                break;
        }
    }

    /** Shows only the panel of the node type. */
    public static void showNodeCorrectContent(IFormView view, RuleTaskNodeTypeEnum type) {
        // The set drops the repeated ruleflex so each panel is toggled once. For a null type, or
        // one missing from PANELS, get returns null and every panel is hidden.
        for (String panel : new java.util.LinkedHashSet<>(PANELS.values())) {
            view.setVisible(panel.equals(PANELS.get(type)), panel);
        }
    }

    /** The node shown in the node area, with its content read back from the page. */
    public static RuleTaskNode buildNode(IDataModel model) {
        Object nodeId = model.getValue("nodeid");
        // With no selected node, or a blank id, the result is null, and callers must handle that.
        if (nodeId == null || String.valueOf(nodeId).trim().isEmpty()) {
            return null;
        }
        RuleTaskNode node = new RuleTaskNode();
        // The id text must be a decimal long, as both generators write it. Anything else throws
        // NumberFormatException.
        node.setId(Long.valueOf(String.valueOf(nodeId)));
        node.setName((String) model.getValue("nodename"));
        node.setNumber((String) model.getValue("nodenumber"));
        node.setDescription((String) model.getValue("nodedesc"));
        node.setNodeType((String) model.getValue("nodetype"));
        RuleTaskNodeTypeEnum type = RuleTaskNodeTypeEnum.getByType(node.getNodeType());
        // These types carry no config, so the node is returned with no detail.
        if (type == RuleTaskNodeTypeEnum.CONTAINER || type == RuleTaskNodeTypeEnum.BEGIN || type == RuleTaskNodeTypeEnum.END || type == null) {
            return node;
        }
        RuleTaskConfig config = new RuleTaskConfig();
        if (type == RuleTaskNodeTypeEnum.RULE || type == RuleTaskNodeTypeEnum.RULE_CATEGORY) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : model.getEntryEntity("ruleentry")) {
                // Rows whose ruleid reads as 0 are skipped. For example, rows 101, 0 and 102 give
                // the list [101, 102].
                if (row.getLong("ruleid") != 0L) {
                    ids.add(row.getLong("ruleid"));
                }
            }
            if (type == RuleTaskNodeTypeEnum.RULE) {
                config.setRuleIds(ids);
            } else {
                config.setRuleCategoryIds(ids);
            }
        } else if (type == RuleTaskNodeTypeEnum.ETL_TASK) {
            config.setEtlTaskId(toId(model.getValue("eltlask")));
            Map<String, String> params = new LinkedHashMap<>();
            for (DynamicObject row : model.getEntryEntity("etltaskenttry")) {
                // Parameters keep the entry order. A repeated parameter name keeps only its last
                // value.
                params.put(row.getString("etltask_param"), row.getString("etltask_paramvalue"));
            }
            config.setEtlParams(params);
        } else if (type == RuleTaskNodeTypeEnum.SUB_TASK) {
            config.setSubTaskId(toId(model.getValue("subtask")));
        }
        // A single detail built from the config is attached. generateNodeByDbDyn reads only the
        // first detail's property back as content.
        node.getDetail().add(new RuleTaskNodeDetail(node.getId(), config));
        return node;
    }

    /** The RuleTaskConfig of a node content (JSON text or object); an empty config without content. */
    public static RuleTaskConfig parseConfig(Object content) {
        if (content instanceof RuleTaskConfig) {
            return (RuleTaskConfig) content;
        }
        // Text is used as is. Other objects, such as a JSONObject, are first written to JSON text
        // and then bound to RuleTaskConfig.
        String s = content == null ? null : (content instanceof String ? (String) content : JSON.toJSONString(content));
        RuleTaskConfig config = s == null || s.trim().isEmpty() ? null : JSON.parseObject(s, RuleTaskConfig.class);
        // Null, empty or blank content gives a new empty config, so callers never get null.
        return config == null ? new RuleTaskConfig() : config;
    }

    private static Long toId(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        // Null or blank gives null. Otherwise the text is parsed, so "1024" gives 1024L, and
        // non-numeric text throws NumberFormatException.
        return v == null || String.valueOf(v).trim().isEmpty() ? null : Long.valueOf(String.valueOf(v));
    }
}
