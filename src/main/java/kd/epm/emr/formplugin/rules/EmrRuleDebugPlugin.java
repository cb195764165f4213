/*
 * Shows one rule logic segment, passed in as JSON in the custom parameter "rulelogic", as script
 * text in a code editor, and on OK runs the edited script by itself. The rule set it runs in is
 * built from the "modelId" and "ruleId" parameters. getContent fills the editor when data is
 * bound. clickBtnOk parses the same JSON again for the segment's name, owner and sequence, and it
 * reports success only when the execution result map is empty.
 */
package kd.epm.emr.formplugin.rules;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.formplugin.AbstractStandardPopWindowPlugin;

public class EmrRuleDebugPlugin extends AbstractStandardPopWindowPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterCreateNewData(e);
        CodeEdit codeEdit = (CodeEdit) getControl("codeeditap");
        codeEdit.setText(getContent());
    }

    /**
     * Builds the editor text from three parts in order: the scope converted to script, the
     * platform line separator, then the expressions converted to script.
     */
    protected String getContent() {
        String json = (String) getView().getFormShowParameter().getCustomParam("rulelogic");
        RuleLogic ruleLogic = getRuleLogic(json);
        return RuleUtil.convertScope2Js(ruleLogic.getScope()) + System.lineSeparator()
                + RuleUtil.convertExpression2Js(ruleLogic.getExpressions());
    }

    @Override
    protected void clickBtnOk() {
        CodeEdit codeEdit = (CodeEdit) getControl("codeeditap");
        String script = codeEdit.getText();
        String ruleId = (String) getView().getFormShowParameter().getCustomParam("ruleId");
        String modelId = (String) getView().getFormShowParameter().getCustomParam("modelId");

        String json = (String) getView().getFormShowParameter().getCustomParam("rulelogic");
        RuleLogic ruleLogic = getRuleLogic(json);

        //构造RuleSegment对象
        Rules rule = RuleHelper.createRules(LongUtil.toLong(modelId), LongUtil.toLong(ruleId), true);
        rule.clear(); //只调试当前片段
        // The segment takes the editor text rather than the stored expressions. Integer.parseInt
        // needs a decimal sequence: "3" works, but an empty string throws NumberFormatException.
        rule.register(new RuleSegment(ruleLogic.getLogicName(), script,
                LongUtil.toLong(ruleLogic.getLogicBelong().getValue()),
                Integer.parseInt(ruleLogic.getSequence())));

        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(rule);
        // Any entry in the returned map counts as a failure, and all its values are shown together
        // in list form, e.g. "[error a, error b]".
        if (MapUtils.isEmpty(result)) {
            getView().showSuccessNotification(ResManager.loadKDString("调试成功。", "EmrRuleDebugPlugin_0",
                    "epm-emr-formplugin", new Object[0]));
        } else {
            getView().showErrorNotification(result.values().toString());
        }

    }


    private RuleLogic getRuleLogic(String json) {
        return JSONUtils.parse(json, RuleLogic.class);
    }

}
