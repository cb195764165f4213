/*
 * Fills a read-only form that explains where one traced data value came from, using only
 * parameters passed in by the caller. When new data is created, it stores the model id and shows
 * the traced member text. It then turns the "fieldMap" parameter, which maps dimension or field
 * numbers to values, into text lines for the "showmessage" editor, with dimension members first
 * and field values after them. Next it parses the "traceInfo" JSON and hides every source panel.
 * It shows only the panel for the event type, fills its labels from single-row queries, and adds
 * the operator and time. The origin panels are filled only when fieldMap is not empty.
 */
package kd.epm.emr.formplugin.datatrace;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.datatrace.model.DataAdjustTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class DataTraceOriginInfoPlugin extends AbstractEmrBaseFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // LongUtil converts the raw custom parameter to a Long before it is written into the form
        // model's MODEL field.
        Long modelId = LongUtil.toLong(this.getFormCustomParam(IDataTraceConstant.MODEL));
        this.getModel().setValue(IDataTraceConstant.MODEL, modelId);

        Long bizModelId = LongUtil.toLong(this.getFormCustomParam(IDataTraceConstant.BIZMODEL));

        // 当前出条溯源的是哪个维度成员
        Object dimfieldValue = this.getFormCustomParam("dimfieldValue");
        Label unitDataLabel = this.getControl("unitdata");
        // String.valueOf turns a missing "dimfieldValue" parameter into the text "null" instead of
        // failing.
        unitDataLabel.setText(String.valueOf(dimfieldValue));

        // 模型信息
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);

        // 维度&字段
        Map<String, Object> fieldMap = JSONUtils.parse(
                (String)this.getFormCustomParam("fieldMap"), Map.class);

        // 维度&字段明细信息
        Map<String, Map<String, String>> allDimFieldMap = DataTraceFormPluginHelper.getAllDimFieldMap(getModelId(), bizModelId);

        StringBuilder dimSb = new StringBuilder();
        StringBuilder fieldSb = new StringBuilder();
        // A missing or empty fieldMap skips everything below, including the origin panels and the
        // view refresh.
        if (fieldMap != null && !fieldMap.isEmpty()) {
            fieldMap.forEach((dimfieldNum, value) -> {
                // Keys that have no detail entry in allDimFieldMap are skipped without any output.
                Map<String, String> dimFieldMap = allDimFieldMap.get(dimfieldNum);

                if (dimFieldMap != null) {
                    Long dimId = LongUtil.toLong(dimFieldMap.get("dimId"));   // 取模型维度id
                    IBizModelDim bizModelDim = bizModel.getBizModelDim(dimfieldNum);

                    // An entry without a "dimId" is shown as a plain field value; an entry with
                    // one is treated as a dimension member and resolved by member number.
                    if (IDUtils.isNull(dimId)) {    // 取字段
                        if (value instanceof BigDecimal) {
                            // Trailing zeros are removed and scientific notation is avoided. For
                            // example, 12.500 becomes "12.5", and 100.00 becomes 1E+2 and then
                            // "100".
                            value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
                        } else if (value == null) {
                            // A null field value is replaced by the default for its "datatype", so
                            // the line never shows "null" for a known type.
                            value = getDefaultValue(dimFieldMap.get("datatype"));
                        }

                        // Each line reads "NUMBER|Name: value". If the lookup by number finds no
                        // model dimension, only " value" is written.
                        fieldSb.append((bizModelDim == null ? "" : bizModelDim.getNumber() + "|" + bizModelDim.getNameString() + ":"));
                        fieldSb.append(" ").append(value).append("\n");
                    } else {    // 取出维成员信息
                        // The lambda needs an effectively final copy because value may be
                        // reassigned above.
                        Object finalValue = value;
                        // The model dimension is found by the numeric "id" from the detail map,
                        // and the member by the value's string. If either lookup misses,
                        // memberBean is null and the entry produces no line.
                        MemberBean memberBean = Optional.ofNullable(bizModel.getBizModelDim(LongUtil.toLong(dimFieldMap.get("id")).longValue())).map((modeldim -> {
                                    return modeldim.getMember(finalValue.toString());
                                })).orElse(null);

                        if (memberBean != null) {
                            dimSb.append((bizModelDim == null ? "" : bizModelDim.getNumber() + "|" + bizModelDim.getNameString() + ":"));
                            dimSb.append(" ").append(memberBean.getNumber()).append("|").append(memberBean.getName()).append("\n");
                        }
                    }
                }
            });

            // Field lines are always appended after all dimension lines, whatever the order of the
            // map.
            dimSb.append(fieldSb);
            CodeEdit edit = this.getControl("showmessage");
            if (edit != null) {
                edit.setText(dimSb.toString());
            }

            // The origin panels are filled before a single full view refresh, so every label set
            // inside is pushed together.
            initDataOriginData();
            this.getView().updateView();
        }
    }

    /**
     * 初始数据来源数据
     */
    private void initDataOriginData() {
        // The description label is reset to its default caption; the S6 case below changes it
        // again.
        Label descLabel = this.getControl("labelap321");
        if (descLabel != null) {
            descLabel.setText(ResManager.loadKDString("描述：","DataTraceOriginInfoPlugin_2", "epm-emr-formplugin"));
            this.getView().updateView("labelap321");
        }

        // 隐藏所有区域
        this.getView().setVisible(false, IDataTraceConstant.REPORT_FLEX,
                IDataTraceConstant.RULE_FLEX,
                IDataTraceConstant.RULE_CALCCOMMAND,
                IDataTraceConstant.RULE_COMMANDFLEX,
                IDataTraceConstant.ADJUST_FLEX,
                IDataTraceConstant.DEFAULT_FLEX,
                IDataTraceConstant.DIINTEGRATE_FLEX,
                IDataTraceConstant.DATAADJUST_FLEX);
        // If "traceInfo" is absent or empty, all panels stay hidden and no operator or date is
        // shown.
        String traceInfoStr = (String) this.getFormCustomParam("traceInfo");

        if (StringUtils.isNotEmpty(traceInfoStr)) {
            TraceInfo traceInfo = JSONUtils.parse(traceInfoStr, TraceInfo.class);

            // A trace with no event type is ignored in the same way.
            if (traceInfo != null && traceInfo.getEventType() != null) {
                this.setLabelText(IDataTraceConstant.ORIGIN_TYPE, traceInfo.getEventType().getEventName());
                String traceDesc = traceInfo.getTraceDesc();
                EventTypeEnum eventType = traceInfo.getEventType();
                long objectId = traceInfo.getObjectId();

                switch (eventType) {
                    case R4:
                        this.getView().setVisible(true, IDataTraceConstant.REPORT_FLEX);
                        //查询报表
                        DynamicObject template = queryReportTemplate(objectId);
                        if (template != null) {
                            String templateNumber = template.getString("number");
                            String templateName = template.getString("name");
                            this.setLabelText(IDataTraceConstant.REPORT_NUMBER, templateNumber);
                            this.setLabelText(IDataTraceConstant.REPORT_NAME, templateName);
                        }
                        // For R4, traceDesc is a JSON object; only its optional "schemeId" is
                        // read, and a null id skips the scheme query.
                        Map<String, Object> reportTraceDesc = JSONUtils.parse(traceDesc,Map.class);
                        if(reportTraceDesc != null){
                            Long schemeId = LongUtil.toLong(reportTraceDesc.get("schemeId"));
                            if(IDUtils.isNotNull(schemeId)){
                                //查询方案
                                DynamicObject reportScheme = queryReportScheme(schemeId);
                                if (reportScheme != null) {
                                    this.setLabelText(IDataTraceConstant.REPORTSCHEME_NUMBER, reportScheme.getString("number"));
                                    this.setLabelText(IDataTraceConstant.REPORTSCHEME_NAME, reportScheme.getString("name"));
                                }
                            }

                        }

                        break;

                    case C1:
                        this.getView().setVisible(true, IDataTraceConstant.RULE_FLEX,
                                IDataTraceConstant.RULE_CALCCOMMAND,
                                IDataTraceConstant.RULE_COMMANDFLEX);
                        // 查询规则
                        DynamicObject rule = queryRule(objectId);
                        if (rule != null) {
                            this.setLabelText(IDataTraceConstant.RULE_NUMBER, rule.getString("number"));
                            this.setLabelText(IDataTraceConstant.RULE_NAME, rule.getString("name"));
                        }

                        // For C1, the raw traceDesc is put into the rule command field unchanged.
                        this.getModel().setValue(IDataTraceConstant.RULE_COMMAND, traceDesc);
                        break;

                    case M3:
                        // M3 shows only the adjustment panel, using the operation name from the
                        // trace as the method.
                        this.getView().setVisible(true, IDataTraceConstant.ADJUST_FLEX);

                        // 填充调整方式
                        this.setLabelText(IDataTraceConstant.ADJUST_METHOD, traceInfo.getOpName());
                        break;
                    case I2:
                        this.getView().setVisible(true, IDataTraceConstant.DIINTEGRATE_FLEX);
                        // For I2, traceDesc holds a JSON-encoded string. Decoding it gives the DI
                        // task number, which is shown and then used to look up the task by number.
                        traceDesc = JSONUtils.parse(traceDesc,String.class);
                        this.setLabelText(IDataTraceConstant.DINUMBER, traceDesc);
                        if (traceDesc != null) {
                            // 查询DI任务信息
                            DynamicObject diTask = queryDiTask(traceDesc);

                            if (diTask != null) {
                                this.setLabelText(IDataTraceConstant.DINAME, diTask.getString("name"));
                            }
                        }
                        break;

                    case S6:
                        this.getView().setVisible(true, IDataTraceConstant.DEFAULT_FLEX);
                        descLabel = this.getControl("labelap321");
                        if (descLabel != null) {
                            descLabel.setText(ResManager.loadKDString("合并汇总","DataTraceOriginInfoPlugin_1", "epm-emr-formplugin"));
                            this.getView().updateView("labelap321");
                        }
                        // S6 reuses the default panel but hides its description field; the label
                        // caption carries the meaning instead.
                        this.getView().setVisible(false,IDataTraceConstant.DEFAULT_DESC);
                        break;
                    case T8:
                        this.getView().setVisible(true, IDataTraceConstant.DATAADJUST_FLEX);
                        // For T8, traceDesc is parsed into a DataAdjustTraceDesc that supplies the
                        // bill number and bill name.
                        DataAdjustTraceDesc dataAdjustTraceDesc = JSONUtils.parse(traceDesc,DataAdjustTraceDesc.class);
                        if(dataAdjustTraceDesc != null){
                            this.setLabelText(IDataTraceConstant.ADJBILLNO, dataAdjustTraceDesc.getBillNo());
                            this.setLabelText(IDataTraceConstant.ADJBILLNAME, dataAdjustTraceDesc.getBillName());
                        }
                        break;
                    // Any other event type shows the default panel with the raw traceDesc as its
                    // description.
                    default:
                        this.getView().setVisible(true, IDataTraceConstant.DEFAULT_FLEX);
                        this.getView().setVisible(true, IDataTraceConstant.DEFAULT_DESC);
                        this.getModel().setValue(IDataTraceConstant.DEFAULT_DESC, traceDesc);
                }

                this.setLabelText(IDataTraceConstant.OPNAME, traceInfo.getOpUser());
                // If the date cannot be formatted, the error is logged and only the date label
                // stays empty; the operator name is already set.
                try {
                    this.setLabelText(IDataTraceConstant.OPDATE, DateTimeUtils.format(traceInfo.getOpDate()));
                } catch (Exception e) {
                    log.error("date format error,date:"+traceInfo.getOpDate());
                }
            }
        }
    }

    /**
     * 设置Label文本
     */
    private void setLabelText(String labelName, String lebaleText) {
        // Unlike the description label above, this control is not null-checked, so every key
        // passed in must exist on the form.
        Label label = this.getControl(labelName);
        label.setText(lebaleText);
    }

    /**
     * 获取默认值
     */
    private Object getDefaultValue(String dataTypeCode) {
        // INTEGER uses its enum default, LONG uses 0L, and NUMBER, CURRENCY and RATIO all share
        // the NUMBER default. Every other type shows an empty string.
        BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataTypeCode);
        switch (typeEnum) {
            case INTEGER:
                return BizModelErDataTypeEnum.INTEGER.getDefValue();

            case LONG:
                return 0L;

            case NUMBER:
            case CURRENCY:
            case RATIO:
                return BizModelErDataTypeEnum.NUMBER.getDefValue();

            default:
                return "";
        }

    }

    /**
     * 根据模板id查询模板对象
     */
    private DynamicObject queryReportTemplate(Long templateId) {
        QFilter qFilter = new QFilter("id", "=", templateId);
        // Each query helper returns one row with id, number and name, and the callers null-check
        // the result before reading it.
        return QueryServiceHelper.queryOne("emr_templateentity", "id,number,name", qFilter.toArray());
    }

    /**
     * 根据报表方案id查询方案对象
     */
    private DynamicObject queryReportScheme(Long reportSchemeId) {
        QFilter qFilter = new QFilter("id", "=", reportSchemeId);
        return QueryServiceHelper.queryOne("emr_rptscheme", "id,number,name", qFilter.toArray());
    }

    /**
     * 根据id查询公式规则对象
     */
    private DynamicObject queryRule(Long ruleId) {
        QFilter qFilter = new QFilter("id", "=", ruleId);
        return QueryServiceHelper.queryOne("emr_rule_entity", "id,number,name", qFilter.toArray());
    }


    /**
     * 根据编码查询DI任务
     */
    private DynamicObject queryDiTask(String diNumber) {
        // The DI task is matched by its number, not its id, because the trace carries only the
        // number.
        QFilter qFilter = new QFilter("number", "=", diNumber);
        return QueryServiceHelper.queryOne("epdm_etl_task", "id,number,name", qFilter.toArray());
    }
}
