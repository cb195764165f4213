/*
 * Supplies node handlers: one TypeHandler class serves every type by branching on the enum it
 * holds. buildNodeByNodeMap turns a flow control node map into a RuleTaskNode with details;
 * validNode and buildTaskRef read only those details, so they must come after a build or a load of
 * stored nodes.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskAdditionalRefEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteNodeUtil;

/** The node handler of each node type. */
public class RuleTaskNodeHandlerFactory {

    /**
     * Returns a new handler on every call; a null type is allowed and yields a handler that
     * reports any node as invalid.
     */
    public static RuleTaskNodeHandler getHandler(RuleTaskNodeTypeEnum type) {
        return new TypeHandler(type);
    }

    private static class TypeHandler implements RuleTaskNodeHandler {
        private final RuleTaskNodeTypeEnum type;

        TypeHandler(RuleTaskNodeTypeEnum type) {
            this.type = type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public RuleTaskNode buildNodeByNodeMap(Map<String, Object> curNodeMap, Map<Long, Map<String, Object>> allNodeMap) {
            // The map must hold a "data" entry; without it the label lookup below throws.
            Map<String, Object> data = (Map<String, Object>) curNodeMap.get("data");
            RuleTaskNode node = new RuleTaskNode();
            // Going through String.valueOf accepts an id held as a number or as text; non-numeric
            // text throws.
            Long id = Long.valueOf(String.valueOf(curNodeMap.get("id")));
            node.setId(id);
            // With no known type, the raw type text from the data is kept.
            node.setNodeType(type == null ? (String) data.get("type") : type.getType());
            node.setName((String) data.get("label"));
            node.setNumber((String) data.get("number"));
            node.setDescription((String) data.get("desc"));
            if (type == RuleTaskNodeTypeEnum.CONTAINER) {
                // A container keeps the content of each child, keyed by the child's id.
                for (Map.Entry<Long, Map<String, Object>> e : allNodeMap.entrySet()) {
                    Map<String, Object> childData = (Map<String, Object>) e.getValue().get("data");
                    // Ids are compared as text, so a container id 5 matches a containerId held as
                    // 5 or "5"; children appear in the map's iteration order.
                    if (childData != null && String.valueOf(id).equals(String.valueOf(childData.get("containerId")))) {
                        node.getDetail().add(new RuleTaskNodeDetail(e.getKey(), RuleTaskExecuteNodeUtil.parseConfig(childData.get("content"))));
                    }
                }
            } else if (type != RuleTaskNodeTypeEnum.BEGIN && type != RuleTaskNodeTypeEnum.END) {
                // Every other type, a null type included, gets exactly one detail under its own
                // id; begin and end nodes get none.
                node.getDetail().add(new RuleTaskNodeDetail(id, RuleTaskExecuteNodeUtil.parseConfig(data.get("content"))));
            }
            return node;
        }

        @Override
        public String validNode(RuleTaskNode node) {
            if (type == null) {
                return ResManager.loadKDString("节点“%s”的类型无效。", "RuleTaskNodeHandler_0", "epm-emr-business", node.getName());
            }
            // Only the first detail is checked; config is null when there is no detail or the
            // content parsed to null.
            RuleTaskConfig config = node.getDetail().isEmpty() ? null : node.getDetail().get(0).getProperty();
            switch (type) {
                case RULE:
                    return config == null || config.getRuleIds().isEmpty() ? ResManager.loadKDString("节点“%s”未选择业务规则。", "RuleTaskNodeHandler_1", "epm-emr-business", node.getName()) : "";
                case RULE_CATEGORY:
                    return config == null || config.getRuleCategoryIds().isEmpty() ? ResManager.loadKDString("节点“%s”未选择规则分类。", "RuleTaskNodeHandler_2", "epm-emr-business", node.getName()) : "";
                case ETL_TASK:
                    return config == null || config.getEtlTaskId() == null ? ResManager.loadKDString("节点“%s”未选择数据集成任务。", "RuleTaskNodeHandler_3", "epm-emr-business", node.getName()) : "";
                case SUB_TASK:
                    return config == null || config.getSubTaskId() == null ? ResManager.loadKDString("节点“%s”未选择子任务。", "RuleTaskNodeHandler_4", "epm-emr-business", node.getName()) : "";
                case CONTAINER:
                    // A container needs at least one child; the children's own contents are not
                    // checked here.
                    return node.getDetail().isEmpty() ? ResManager.loadKDString("并行容器“%s”没有子节点。", "RuleTaskNodeHandler_5", "epm-emr-business", node.getName()) : "";
                default:
                    return "";
            }
        }

        @Override
        public void buildTaskRef(RuleTaskNode node, Set<RuleTaskRef> refs) {
            // Walks every detail, so a container adds the references of all its children; details
            // without a config are skipped, and one config may add several kinds.
            for (RuleTaskNodeDetail detail : node.getDetail()) {
                RuleTaskConfig config = detail.getProperty();
                if (config == null) {
                    continue;
                }
                config.getRuleIds().forEach(id -> refs.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.RULE.getType(), id)));
                config.getRuleCategoryIds().forEach(id -> refs.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.RULE_CATEGORY.getType(), id)));
                if (config.getEtlTaskId() != null) {
                    refs.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.ETL_TASK.getType(), config.getEtlTaskId()));
                }
                if (config.getSubTaskId() != null) {
                    refs.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.SUB_TASK.getType(), config.getSubTaskId()));
                }
            }
        }
    }
}
