/*
 * Holds the store data the rule tests share. Each constant is a JSON body "entity":[rows] without
 * braces. ALL joins them with commas into one body, and run hands that body, a form id, params and
 * steps to BaseData.script and BaseData.run, so every test starts from the same records. text
 * turns the host's output lines into one string for contains checks. The ids here tie the records
 * together: rules point at categories, tasks at rules, logs at tasks, and the share rule at the
 * factor, the business model and its data. A change to one id must be matched wherever it is
 * referenced.
 */
package kd.epm.emr.formplugin.rules;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * Data of the rule tests, on top of the shared model M1 / domain D1 / business model BM1
 * (kd.epm.emr.formplugin.base.BaseData). Each constant is a JSON object body: "entity": [rows].
 */
public final class RulesData {

    /** rule categories: the preset roots (calc, PC-calc, share, derivation, config) and C70 "My rules" under calc */
    public static final String CATEGORIES = "\"emr_rule_category\":[{\"id\":1,\"number\":\"systemRoot\",\"name\":\"系统预置\",\"model\":0,\"domain\":0,\"parent\":0,\"longnumber\":\"systemCustomRule!systemRoot\",\"sequence\":1},{\"id\":11,\"number\":\"systemCalc\",\"name\":\"计算规则\",\"model\":0,\"domain\":0,\"parent\":1,\"longnumber\":\"systemCustomRule!systemRoot!systemCalc\",\"sequence\":2},{\"id\":12,\"number\":\"systemPcCalc\",\"name\":\"折算规则\",\"model\":0,\"domain\":0,\"parent\":1,\"longnumber\":\"systemCustomRule!systemRoot!systemPcCalc\",\"sequence\":3},{\"id\":22,\"number\":\"systemShare\",\"name\":\"分摊规则\",\"model\":0,\"domain\":0,\"parent\":1,\"longnumber\":\"systemCustomRule!systemRoot!systemShare\",\"sequence\":4},{\"id\":70,\"number\":\"C70\",\"name\":\"My rules\",\"model\":1,\"domain\":21,\"parent\":11,\"longnumber\":\"systemCustomRule!systemRoot!systemCalc!C70\",\"sequence\":5},{\"id\":13,\"number\":\"systemDerivation\",\"name\":\"派生规则\",\"model\":0,\"domain\":0,\"parent\":1,\"longnumber\":\"systemCustomRule!systemRoot!systemDerivation\",\"sequence\":7},{\"id\":23,\"number\":\"systemConfig\",\"name\":\"配置规则\",\"model\":0,\"domain\":0,\"parent\":1,\"longnumber\":\"systemCustomRule!systemRoot!systemConfig\",\"sequence\":6}]";

    /** script rules R01 (enabled) and R02 (disabled) in C70, share rule SR01 and PC-calc rule PC01, one logic each */
    public static final String RULES = "\"emr_rule_entity\":[{\"id\":3000000081,\"number\":\"R01\",\"name\":\"Rule 1\",\"model\":1,\"domain\":21,\"rulecategory\":70,\"ruletype\":\"6\",\"status\":\"1\",\"sourcetype\":\"1\",\"sequence\":1,\"entryentity\":[{\"id\":811,\"seq\":0,\"segment_number\":\"L1\",\"segment_name\":\"Logic 1\",\"segment_isenable\":true,\"segment_scope\":\"[]\",\"segment_expression\":\"scope([]);\",\"segment_jsexpr\":\"scope([]);\",\"segment_status\":\"1\"}]},{\"id\":3000000082,\"number\":\"R02\",\"name\":\"Rule 2\",\"model\":1,\"domain\":21,\"rulecategory\":70,\"ruletype\":\"6\",\"status\":\"0\",\"sourcetype\":\"1\",\"sequence\":2,\"entryentity\":[{\"id\":821,\"seq\":0,\"segment_number\":\"L1\",\"segment_name\":\"Logic 1\",\"segment_isenable\":true,\"segment_scope\":\"[]\",\"segment_expression\":\"scope([]);\",\"segment_jsexpr\":\"scope([]);\",\"segment_status\":\"1\"}]},{\"id\":3000000091,\"number\":\"SR01\",\"name\":\"Share rule 1\",\"model\":1,\"domain\":21,\"rulecategory\":{\"$ref\":\"emr_rule_category\",\"id\":22},\"ruletype\":\"2\",\"status\":\"1\",\"sourcetype\":\"1\",\"sequence\":3,\"entryentity\":[{\"id\":3000000911,\"seq\":0,\"segment_number\":\"L1\",\"segment_name\":\"Logic 1\",\"segment_isenable\":true,\"segment_expression\":\"{\\\"logicNumber\\\": \\\"L1\\\", \\\"logicName\\\": \\\"Logic 1\\\", \\\"shareRuleOriginPageVo\\\": {\\\"bizModelId\\\": 31, \\\"fieldIdList\\\": [53], \\\"field\\\": \\\"Amount\\\", \\\"shareRuleDataRangeVoList\\\": [], \\\"refConditionValue\\\": [], \\\"reverStorageValue\\\": []}, \\\"shareRuleFactorPageVO\\\": {\\\"factorShareType\\\": \\\"1\\\", \\\"shareFactorId\\\": 61, \\\"shareRuleFactorFieldPageVoList\\\": [{\\\"fieldId\\\": 51, \\\"originDimFieldId\\\": 51, \\\"groupAccord\\\": false}]}, \\\"shareRuleTargetPageVo\\\": {\\\"bizModelId\\\": 31, \\\"fieldIdList\\\": [53], \\\"keepNoHitSourceData\\\": \\\"0\\\", \\\"shareRuleStoragePageVoList\\\": [{\\\"fieldId\\\": 51, \\\"system\\\": false, \\\"memberValueValue\\\": {\\\"source\\\": \\\"3\\\", \\\"importSettingValue\\\": \\\"F1.entity\\\", \\\"importSettingId\\\": 51, \\\"importSettingBizModelId\\\": 31}}], \\\"noHitFactorStoragePageVoList\\\": []}, \\\"factorNegativeVal\\\": \\\"1\\\", \\\"factorAllZeroVal\\\": \\\"1\\\", \\\"resultPrecision\\\": 2, \\\"executeCondValue\\\": []}\",\"segment_status\":\"1\"}]},{\"id\":3000000095,\"number\":\"PC01\",\"name\":\"Translation 1\",\"model\":1,\"domain\":21,\"rulecategory\":{\"$ref\":\"emr_rule_category\",\"id\":12},\"ruletype\":\"3\",\"status\":\"1\",\"sourcetype\":\"1\",\"sequence\":4,\"entryentity\":[{\"id\":3000000951,\"seq\":0,\"segment_number\":\"PC01_L\",\"segment_name\":\"Translation\",\"segment_isenable\":true,\"segment_expression\":\"{\\\"pcEntityDimId\\\": 11, \\\"pcCalcModelId\\\": 31, \\\"defaultPrecision\\\": 2, \\\"pcConverFieldIds\\\": [52], \\\"executeCondValue\\\": [], \\\"logicEnties\\\": [{\\\"pcCalcFieldIds\\\": [53], \\\"pcCalcScopeValue\\\": [], \\\"rateSchemeId\\\": 75, \\\"pcRate\\\": \\\"avg\\\", \\\"pcMethod\\\": \\\"1\\\", \\\"precision\\\": 2, \\\"describe\\\": \\\"translate amount\\\"}], \\\"pcConvertPathVo\\\": {\\\"originCurrency\\\": {\\\"52\\\": 402}, \\\"targetCurrency\\\": {\\\"52\\\": \\\"403@false\\\"}}}\",\"segment_status\":\"1\"}]}]";

    /** two help entries of the script editor */
    public static final String HELP = "\"emr_rule_help\":[{\"id\":91,\"number\":\"SUM\",\"name\":\"Sum\",\"type\":\"1\"},{\"id\":92,\"number\":\"AVG\",\"name\":\"Average\",\"type\":\"1\"}]";

    /** share factor F1: E01 weighs 3, E02 weighs 1 */
    public static final String FACTORS = "\"emr_sharefactor_entity\":[{\"id\":61,\"number\":\"F1\",\"name\":\"Factor 1\",\"model\":1,\"bizmodel\":31,\"type\":\"1\",\"status\":\"1\",\"amortizeinputtype\":\"1\",\"factor\":\"[{\\\"value\\\":3,\\\"colDataList\\\":[{\\\"number\\\":\\\"entity\\\",\\\"val\\\":\\\"E01\\\"}]},{\\\"value\\\":1,\\\"colDataList\\\":[{\\\"number\\\":\\\"entity\\\",\\\"val\\\":\\\"E02\\\"}]}]\"}]";

    /** data of business model BM1: E01 100, E02 40 (CNY) */
    public static final String BM1DATA = "\"emr_bm1data\":[{\"id\":701,\"entity\":\"E01\",\"currency\":\"CNY\",\"amount\":100},{\"id\":702,\"entity\":\"E02\",\"currency\":\"CNY\",\"amount\":40}]";

    /** the rate scheme the PC-calc rule uses */
    public static final String RATESCHEMES = "\"emr_exchangerateplan\":[{\"id\":75,\"number\":\"RS1\",\"name\":\"Rate scheme 1\",\"model\":1}]";

    /** rule task T01 (runs R01) and the empty task T02 */
    public static final String TASKS = "\"emr_rule_task_entity\":[{\"id\":3000000101,\"number\":\"T01\",\"name\":\"Month end\",\"model\":1,\"domain\":21,\"status\":\"1\",\"sourcetype\":\"2\",\"mergetype\":\"\",\"ruleentry\":[{\"id\":3000001011,\"seq\":0,\"nodetype\":\"begin\",\"name\":\"开始\",\"number\":\"begin\"},{\"id\":3000001012,\"seq\":1,\"nodetype\":\"rule\",\"name\":\"Run R01\",\"number\":\"N1\",\"nodedetail\":[{\"id\":3000001015,\"nodedata\":3000001012,\"property\":\"{\\\"ruleIds\\\":[3000000081]}\"}]},{\"id\":3000001013,\"seq\":0,\"nodetype\":\"end\",\"name\":\"结束\",\"number\":\"end\"}],\"refentry\":[{\"id\":3000001014,\"reftype\":\"rule\",\"refid\":3000000081}]},{\"id\":3000000102,\"number\":\"T02\",\"name\":\"Quarter end\",\"model\":1,\"domain\":21,\"status\":\"1\",\"sourcetype\":\"2\",\"mergetype\":\"\",\"ruleentry\":[]}]";

    /** a running and a finished run of T02 */
    public static final String TASKLOGS = "\"emr_rule_task_log\":[{\"id\":3000000201,\"ruletask\":3000000102,\"model\":1,\"domain\":21,\"status\":\"1\",\"executor\":1},{\"id\":3000000202,\"ruletask\":3000000102,\"model\":1,\"domain\":21,\"status\":\"2\",\"executor\":1}]";










    /**
     * The join order is fixed; the rule log test appends its own entity after ALL in the same
     * comma form.
     */
    public static final String ALL = String.join(",", CATEGORIES, RULES, HELP, FACTORS, BM1DATA, RATESCHEMES, TASKS, TASKLOGS);

    /**
     * Only static members, so no instances.
     */
    private RulesData() {
    }

    /** Runs a script on a fresh store: all rule data, the form, its params and steps (JSON bodies). */
    public static Host run(String form, String params, String steps) {
        // Every call rebuilds the store from ALL, so changes saved by one test are never seen by
        // another test.
        return BaseData.run(BaseData.script(ALL, form, params, steps));
    }

    /**
     * The tests pass this text both as the haystack and as the assertion message, so a failure
     * prints the whole run.
     */
    public static String text(Host host) {
        return BaseData.text(host.getLines());
    }
}
