/*
 * Fills the node type selection page with one row per type a container may hold: default number,
 * caption and type code. Column ids 1 to 3 from getFileds are matched by the cell ids in getData.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomColData;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/** The node types a container of a rule task flow can hold, for the node type selection page. */
public class RuleTaskNodeCustomBuilder extends AbstractRuleTaskCustomBuilder {
    /**
     * The order sets the row order. CONTAINER, BEGIN and END are left out, so none of them can be
     * picked into a container.
     */
    private static final List<RuleTaskNodeTypeEnum> TYPES = Arrays.asList(RuleTaskNodeTypeEnum.RULE, RuleTaskNodeTypeEnum.RULE_CATEGORY,
            RuleTaskNodeTypeEnum.ETL_TASK, RuleTaskNodeTypeEnum.SUB_TASK);

    @Override
    public List<FieldInfo> getFileds() {
        List<FieldInfo> fields = new ArrayList<>();
        fields.add(new FieldInfo(1L, 0L, "number", ResManager.loadKDString("编码", "RuleTaskNodeCustomBuilder_0", "epm-emr-business"), BizModelErDataTypeEnum.STRING, false, false));
        fields.add(new FieldInfo(2L, 0L, "name", ResManager.loadKDString("名称", "RuleTaskNodeCustomBuilder_1", "epm-emr-business"), BizModelErDataTypeEnum.STRING, false, false));
        // This column's number is "type_hidden", so its control key is "col_type_hidden".
        fields.add(new FieldInfo(3L, 0L, getHiddenValue("type"), ResManager.loadKDString("类型", "RuleTaskNodeCustomBuilder_2", "epm-emr-business"), BizModelErDataTypeEnum.STRING, false, false));
        return fields;
    }

    @Override
    public List<List<RuleTaskCustomColData>> getData() {
        List<List<RuleTaskCustomColData>> rows = new ArrayList<>();
        for (RuleTaskNodeTypeEnum type : TYPES) {
            rows.add(Arrays.asList(new RuleTaskCustomColData(1L, type.getDefNumber()), new RuleTaskCustomColData(2L, type.getDesc()),
                    new RuleTaskCustomColData(3L, type.getType())));
        }
        return rows;
    }
}
