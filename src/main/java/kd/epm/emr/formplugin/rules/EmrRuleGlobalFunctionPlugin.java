/*
 * Edits the global function script for one model and domain pair, which are given as the custom
 * parameters "model" and "domain". When data is bound, it reads the newest segment expression of
 * the matching global function rule and puts it in the code editor. Clicking "btn_save" first
 * checks the editor text with BizRuleScriptAnalyzer. Depending on the form status, it then creates
 * a new rule record with one segment, or loads the stored record and overwrites its newest
 * segment. After saving it sets the status to EDIT and writes an operation log entry.
 */
package kd.epm.emr.formplugin.rules;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.rules.base.BizRuleScriptAnalyzer;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class EmrRuleGlobalFunctionPlugin extends AbstractEmrBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the click listener is what routes "btn_save" clicks to click.
        this.addClickListeners("btn_save");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // These unboxing casts need the parameters to be Long objects, whereas the click handler
        // converts them with LongUtil.toLong.
        long modelId = (long) this.getFormCustomParam("model");
        long domainId = (long) this.getFormCustomParam("domain");

        QFilter filter = new QFilter("model", "=", modelId)
                .and("domain", "=", domainId)
                .and("ruletype", "=", RuleTypeEnum.GLOBAL_FUNCTION.getValue());

        // The query sorts the entries by segment_modifytime descending with a limit of 1, so only
        // the most recently modified expression is read. It reads from the "epbs_rule_entity"
        // metadata of the cached model, while saving writes "emr_rule_entity".
        DynamicObjectCollection rule = QueryServiceHelper.query(EpbsModelCacheHelper
                .get(modelId)
                .getMetaDataEntity("epbs_rule_entity"), "entryentity.segment_expression",
                filter.toArray(),
                "entryentity.segment_modifytime desc", 1);

        // When no rule matches, the editor keeps whatever text it already had.
        if (CollectionUtils.isNotEmpty(rule)) {
            String globalFunction = rule.get(0).getString("entryentity.segment_expression");
            CodeEdit emrRuleGlobalFunction = (CodeEdit) this.getControl("codeeditap");
            emrRuleGlobalFunction.setText(globalFunction);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            String id = control.getKey();
            if ("btn_save".equals(id)) {
                // 获取当前页面状态
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // 校验表达式内容
                if (this.checkRuleContent()) {
                    // This point is reached only after validation passes; on failure,
                    // checkRuleContent has already shown the analyzer's message.
                    long modelId = LongUtil.toLong(this.getFormCustomParam("model"));
                    long domainId = LongUtil.toLong(this.getFormCustomParam("domain"));
                    CodeEdit emrRuleGlobalFunction = (CodeEdit) this.getControl("codeeditap");
                    String globalFunction = emrRuleGlobalFunction.getText();
                    DynamicObject globalFunctionRule = null;
                    // ADDNEW builds a fresh record holding one segment, and EDIT loads the record
                    // matching model, domain and rule type. Any other status leaves
                    // globalFunctionRule null, so nothing is saved.
                    if (status == OperationStatus.ADDNEW) {
                        // 新增
                        globalFunctionRule = BusinessDataServiceHelper.newDynamicObject("emr_rule_entity");
                        globalFunctionRule.set("model", modelId);
                        globalFunctionRule.set("domain", domainId);
                        globalFunctionRule.set("ruletype", RuleTypeEnum.GLOBAL_FUNCTION.getValue());
                        DynamicObjectCollection segments = globalFunctionRule.getDynamicObjectCollection("entryentity");
                        DynamicObject segment = segments.addNew();
                        segment.set("segment_expression", globalFunction);
                    } else if (status == OperationStatus.EDIT) {
                        // 编辑
                        QFilter filter = new QFilter("model", "=", modelId)
                                .and("domain", "=", domainId)
                                .and("ruletype", "=", RuleTypeEnum.GLOBAL_FUNCTION.getValue());
                        globalFunctionRule = BusinessDataServiceHelper.loadSingle("emr_rule_entity", filter.toArray());
                        DynamicObjectCollection segments = globalFunctionRule.getDynamicObjectCollection("entryentity");
                        if (CollectionUtils.isNotEmpty(segments)) {
                            // Sorting by each entry's "modifytime" with the operands reversed puts
                            // the newest entry first. For example, with one entry modified earlier
                            // and one later, the later one is overwritten.
                            segments.sort(((o1, o2) -> o2.getDate("modifytime").compareTo(o1.getDate("modifytime"))));
                            DynamicObject segment = segments.get(0);
                            segment.set("segment_expression", globalFunction);
                        } else {
                            // A stored record without entries gets its first segment here instead.
                            DynamicObject dynamicObject = segments.addNew();
                            dynamicObject.set("segment_expression", globalFunction);
                        }
                    }
                    if (Objects.nonNull(globalFunctionRule)) {
                        SaveServiceHelper.save(new DynamicObject[]{globalFunctionRule});
                        // Switching to EDIT makes the next save load and update this record
                        // instead of creating another one.
                        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                                "EmrRuleGlobalFunctionPlugin_1", "epm-emr-formplugin", new Object[0]));

                        // The log entry is written only after the save call and the success
                        // notification.
                        writeLog((IOperationTypeInfo) OperationTypeEnum.SAVE, new MultiLangEnumBridge(
                                "全局函数保存成功", "EmrRuleGlobalFunctionPlugin_2", "epm-emr-formplugin"
                        ));
                    }
                }

            }
        }

    }

    /**
     * 校验文本
     */
    private boolean checkRuleContent() {
        CodeEdit emrRuleGlobalFunction = (CodeEdit) this.getControl("codeeditap");
        String script = emrRuleGlobalFunction.getText();
        // An empty script skips analysis and counts as valid, so an empty global function can be
        // saved.
        if (StringUtils.isNotEmpty(script)) {
            BizRuleScriptAnalyzer analyzer = new BizRuleScriptAnalyzer(script);
            String errorMsg = analyzer.checkValidate();
            // Any non-blank message from checkValidate blocks the save. The message appears as the
            // detail under a fixed title, and false stops the click handler.
            if (StringUtils.isNotBlank(errorMsg)) {
                this.getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息。", "ScriptRulePlugin_22",
                        "epm-emr-formplugin", new Object[0]), errorMsg, MessageTypes.Default);
                return false;
            }
        }
        return true;
    }

}
