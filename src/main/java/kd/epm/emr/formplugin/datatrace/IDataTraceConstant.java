/*
 * Holds shared string keys for the data-trace forms: custom parameter names and the control and
 * field keys of the origin form, plus detail column indexes and expand/collapse prefixes.
 */
package kd.epm.emr.formplugin.datatrace;

public interface IDataTraceConstant {

    String MODEL = "model";
    String ENTITYNUM = "entityNum";
    String BIZMODEL = "bizmodel";
    String PARAMS = "params";
    String LINK_SOURCE = "linkSource";

    String TRACE = "trace";



    // 指标控件Id
    String IS_METRIC = "isMetric";
    // 是否小数非比例
    String IS_DECIMALNORATIO = "is_decimalnoratio";
    // 下钻明细字段索引
    int COL_METRICFIELD = 0;
    /**
     * Column indexes are consecutive, starting at zero.
     */
    int COL_ORIGIN = 1;
    int COL_ALGORITHM = 2;



    // 字段Key
    String ORIGIN_NUMBER = "origin_number";
    String ALGORITHM_NUMBER = "algorithm_number";
    // 展开折叠图标
    String EXPAND_PLUS = "+ ";
    String EXPAND_SUB = "- ";

    // 跟踪数据来源信息
    String ORIGIN_TYPE = "origintype";
    // 所有维度展示是否维度成员或者字段
    String SHOWMESSAGE = "showmessage";
    // 报表区域
    String REPORT_FLEX = "reportflex";
    // 报表方案
    String REPORTSCHEME_NUMBER = "reportschemenumber";
    String REPORTSCHEME_NAME = "reportschemename";
    // 报表
    String REPORT_NUMBER = "reportnumber";
    String REPORT_NAME = "reportname";

    // 公式区域
    String RULE_FLEX = "ruleflex";
    // 公式
    String RULE_NUMBER = "rulenumber";
    String RULE_NAME = "rulename";
    // 公式指令
    String RULE_COMMAND = "rulecommand";
    /**
     * The C1 case shows these two together with RULE_FLEX.
     */
    String RULE_CALCCOMMAND = "rulecalccommand";
    String RULE_COMMANDFLEX = "rulecommandflex";

    // 手工调整区域
    String ADJUST_FLEX = "adjustflex";
    // 调整方式
    String ADJUST_METHOD = "adjustmethod";

    // DI任务区域
    String DIINTEGRATE_FLEX = "diintegrateflex";
    // 执行编号
    String DINUMBER = "dinumber";
    // 任务名称
    String DINAME = "diname";

    //合并汇总区域
    String DEFAULT_FLEX = "defaultflex";
    //描述信息
    String DEFAULT_DESC = "defaultdesc";
    // 操作人
    String OPNAME = "opname";
    // 操作时间
    String OPDATE = "opdate";

    //调账发生单据区域
    String DATAADJUST_FLEX = "dataadjustflex";
    // 单据编号
    String ADJBILLNO = "adjbillno";
    // 单据名称
    String ADJBILLNAME = "adjbillname";

}
