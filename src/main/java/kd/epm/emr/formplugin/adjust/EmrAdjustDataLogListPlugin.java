/*
 * Report form for adjustment data log entries. When an AdjustOperationContext is passed in, it
 * seeds the filter from it: model, business model, main entity, and a start date derived from
 * today. It hosts a dimension child form in dimsflexpanelap, and that child reports each
 * dimension's choice back through receiveMessage into the dimsvalue JSON field. Before each query
 * it serializes the filter and the ids into the query param's custom params for
 * EmrAdjustDataLogQueryPlugin. It also rejects a dimension pattern longer than LogORM's like limit
 * before the query runs.
 */
package kd.epm.emr.formplugin.adjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.epbs.business.bosscheme.BosSchemeHelper;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.common.reportform.AbstractModelReportFormPlugin;

/**
 * 调整数据日志表单
 */
public class EmrAdjustDataLogListPlugin extends AbstractModelReportFormPlugin implements IPluginProviderService,
        IConsumerService {

    public static final String MODEL = "model";
    public static final String BIZMODEL = "bizmodel";
    public static final String MAIN_ENTITY = "mainentity";
    private static final String KEY_OPERATIONCONTEXT = "key_operationcontext";
    /**
     * Form id of the dimension child page; it is also the page-cache key that holds the open
     * child's page id, so the child can be closed before it is reopened.
     */
    protected final static String CHILD_FORM_ID = "emr_dimcontrol_form";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(true, "toolbarap");
        initOpTypeCom();
        // Model and business model come from the passed context, so the user cannot edit them.
        getView().setEnable(false, MODEL, BIZMODEL);
    }

    /**
     * Clears the default flag on every saved filter scheme, so the list goes back with no scheme
     * marked default. When the context param is present, it then fills the filter fields from the
     * context.
     */
    protected void setDefaultValue() {
        BosSchemeHelper.initSchemeList((ReportFilter) this.getControl("reportfilterap"), (schemes) -> {
            schemes.forEach(scheme -> {
                if (scheme.isDefault()) {
                    scheme.setDefault(false);
                }
            });
            return schemes;
        });

        String ctxStr = (String) this.getView().getFormShowParameter().getCustomParam(KEY_OPERATIONCONTEXT);
        if (StringUtils.isNotEmpty(ctxStr)) {
            AdjustOperationContext ctx = (AdjustOperationContext) ObjectSerialUtil.deSerializedBytes(ctxStr);
            this.getModel().setValue(MODEL, ctx.getModelId());
            // The model id is cached as text; for example, id 123 is stored as "123".
            getPageCache().put("KEY_MODEL_ID", ctx.getModelId() + "");
            this.getModel().setValue(BIZMODEL, ctx.getBizModelId());
            this.getModel().setValue(MAIN_ENTITY, ctx.getEntityDimId());
            // The start date is computed by DateTimeUtils.getDayBefore from the current date; the
            // end date is left unset.
            this.getModel().setValue("startdatetime", DateTimeUtils.getDayBefore(new Date()));
            getPageCache().remove("isReset");
        }
    }

    /**
     * Deserializes the context on every call and prefers its model id. It falls back to the base
     * implementation when the param is missing or empty.
     */
    @Override
    public long getModelId() {
        String ctxStr = (String) this.getView().getFormShowParameter().getCustomParam(KEY_OPERATIONCONTEXT);
        if (StringUtils.isNotEmpty(ctxStr)) {
            AdjustOperationContext ctx = (AdjustOperationContext) ObjectSerialUtil.deSerializedBytes(ctxStr);
            return ctx.getModelId();
        }
        return super.getModelId();
    }

    /**
     * Limits the optype choices to the audit, back and delete types. Each item's value is the
     * string form of the enum's getValue, which beforeQuery compares against optype.
     */
    private void initOpTypeCom() {
        ComboEdit optype = (ComboEdit) this.getControl("optype");
        List<ComboItem> items = new ArrayList<>(10);
        Arrays.asList(AdjustOperationTypeEnum.AUDITOPERATION, AdjustOperationTypeEnum.BACKOPERATION,
                        AdjustOperationTypeEnum.DELETEOPERATION)
                .forEach(type -> {
                    items.add(new ComboItem(new LocaleString(type.getName()), type.getValue() + ""));
                });
        optype.setComboItems(items);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers for mainentity so that beforeF7Select can narrow its picker.
        this.addF7SelectListener(this, MAIN_ENTITY);
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        String dimsvalue = (String) this.getView().getModel().getValue("dimsvalue");
        // The op key carries the dimension number after the "queryDimValues_" prefix; for example,
        // "queryDimValues_Entity" updates key "Entity". Other op keys leave dimsvalue untouched,
        // yet still return an empty result.
        if (context.getOpKey().startsWith("queryDimValues_")) {
            Object dimdata = context.getData();
            JSONObject jsonObject = null;
            if (kd.bos.util.StringUtils.isNotEmpty(dimsvalue)) {
                jsonObject = JSON.parseObject(dimsvalue);
            } else {
                jsonObject = new JSONObject();
            }
            String dimnumber = context.getOpKey().replaceFirst("queryDimValues_", "");
            // Non-null data replaces that dimension's entry and null data removes it, so clearing
            // a dimension in the child drops it from the JSON.
            if (dimdata != null) {
                jsonObject.put(dimnumber, dimdata);
            } else {
                jsonObject.remove(dimnumber);
            }
            this.getView().getModel().setValue("dimsvalue", jsonObject.toJSONString());
        }
        return new EpbsOperationResult();
    }

    @Override
    protected boolean formatDimsFormPanel(String key, DynamicObject modelDy) {

        // Any earlier child is closed first, so each reopen starts from the current model,
        // business model and dimsvalue.
        if (super.formatDimsFormPanel(key, modelDy)) {
            InteractivePageUtil.closePage(this.getView(), this.getView().getPageCache().get(CHILD_FORM_ID), true);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(CHILD_FORM_ID);
            formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
            formShowParameter.getOpenStyle().setTargetKey("dimsflexpanelap");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            // The business model id is passed only when one is chosen; otherwise the child gets no
            // bizmodel param.
            if (this.getModel().getValue(BIZMODEL) != null) {
                formShowParameter.setCustomParam(BIZMODEL,
                        ((DynamicObject) this.getModel().getValue(BIZMODEL)).getLong("id"));
            }
            formShowParameter.setCustomParam("dimsvalue", this.getModel().getValue("dimsvalue"));
            formShowParameter.setPageId(
                    InteractivePageUtil.getPageIdAndCache(getPageCache(), formShowParameter.getFormId()));
            // Single selection in the child matches the query code, which reads only the first
            // member of each dimension's array.
            formShowParameter.setCustomParam("isMultiSelect", "false");

            // The new page id is stored under CHILD_FORM_ID so that the next call, or the close
            // branch below, can find this child.
            this.getPageCache().put(CHILD_FORM_ID, formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
            return true;
        }
        // 关闭子页面
        InteractivePageUtil.closePage(this.getView(), this.getPageCache().get(CHILD_FORM_ID), true);
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        if (Objects.equals(MAIN_ENTITY, name)) {
            // Without a business model there is no dimension set to restrict by, so the picker is
            // cancelled with an error.
            if (this.getModel().getValue(BIZMODEL) == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustListPlugin_2", "epm-emr-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                Map<Long, SubjectDimensionBean> subjectDimBeanMap = AdjustMainDimProvider.getBizModelBean(getModelId(),
                        LongUtil.toLong(this.getModel().getValue("bizmodel_id"))).getSubjectDimBeanMap();
                if (subjectDimBeanMap.isEmpty()) {
                    // An empty subject-dimension map yields the filter "1" = 0, which matches
                    // nothing, so the picker shows no rows instead of all of them.
                    e.addCustomQFilter(new QFilter("1", "=", 0));
                } else {
                    e.addCustomQFilter(new QFilter("id", "in", subjectDimBeanMap.keySet()));
                }
            }
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
        DynamicObject mainEntity = (DynamicObject) getModel().getValue(MAIN_ENTITY);
        // Model, business model, optype and main entity are always ANDed in. User name and trace
        // id are added only when they are non-null and not "". The end date is added only when it
        // is set.
        QFilter filter = new QFilter("model", "=", bizModelBean.getCube());
        filter.and("bizmodel", "=", bizModelBean.getNumber());
        filter.and("optype", "=", getModel().getValue("optype"));
        filter.and("mainentitydim", "=", mainEntity.getString("number"));

        if (getModel().getValue("opusername") != null && !Objects.equals(
                getModel().getValue("opusername"), "")) {
            filter.and("username", "=", getModel().getValue("opusername"));
        }
        filter.and("opdate", ">=", getModel().getValue("startdatetime"));
        if (getModel().getValue("enddatetime") != null) {
            filter.and("opdate", "<=", getModel().getValue("enddatetime"));
        }

        if (getModel().getValue("optraceid") != null && !Objects.equals(
                getModel().getValue("optraceid"), "")) {
            filter.and("traceid", "=", getModel().getValue("optraceid"));
        }
        Map<String, Object> customParam = queryParam.getCustomParam();
        // The filter travels as a serialized string under key_commfilter, and
        // EmrAdjustDataLogQueryPlugin rebuilds it from that key.
        customParam.put("key_commfilter", filter.toSerializedString());
        customParam.put("key_modelId", getModelId());
        customParam.put("key_bizModelId", getBizModelId());
        customParam.put("key_mainEntityId", LongUtil.toLong(getModel().getValue("mainentity_id")));
        // Must run after key_modelId and key_bizModelId are put, because it reads them back from
        // the same map.
        checkMaxLikeValueLength(queryParam);
    }

    /**
     * Builds the same pattern as EmrAdjustDataLogQueryPlugin.getQueryFilters and must stay in step
     * with it. The last non-empty dimsvalue filter item wins. Each dimension in the order map's
     * key order contributes its first member's number, or "%" when it is unchosen, joined by "|".
     * For example, with dimensions A, B and C and only B set to X, the pattern is "%|X|%".
     */
    private void checkMaxLikeValueLength(ReportQueryParam queryParam) {
        String dimsValueStr = null;
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo info : filterItems) {
            if (EmrAdjustDataLogQueryPlugin.DIMS_VALUE_KEY.equals(info.getPropName())
                    && info.getValue() != null) {
                String value = info.getValue().toString();
                if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                    dimsValueStr = value;
                }
            }
        }
        JSONObject jsonObject = null;
        if (dimsValueStr != null) {
            jsonObject = JSON.parseObject(dimsValueStr);
        }
        if (jsonObject == null) {
            return;
        }
        Long modelId = LongUtil.toLong(queryParam.getCustomParam().get("key_modelId"));
        Long bizModelId = LongUtil.toLong(queryParam.getCustomParam().get("key_bizModelId"));
        Map<String, Integer> dimMap = AdjustMainDimProvider.buildDimensionOrderMap(modelId, bizModelId);
        List<String> members = new ArrayList<>(16);
        for (String dim : dimMap.keySet()) {
            JSONArray jsonArray = jsonObject.getJSONArray(dim);
            if (jsonArray != null) {
                members.add(jsonArray.getJSONObject(0).getString("number"));
            } else {
                members.add("%");
            }
        }
        String value = String.join("|", members);

        // The check fails before any query is sent, and the message reports both the actual and
        // the maximum length.
        if (StringUtils.isNotEmpty(value) && value.length() > LogORMConfig.getMaxLikeValueLength()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "模糊查询参数过长，当前长度为%1$s，参数最大长度为%2$s，请联系管理员调整 MC 参数 logorm.max_like_value_length。", "EmrAdjustDataLogListPlugin_2", "epm-emr-formplugin",
                            new Object[0]), value.length(), LogORMConfig.getMaxLikeValueLength()));
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // The expansion below happens after each query, so the advanced filter area is shown open
        // again each time.
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        // 查询后展开高级筛选区
        reportFilter.setCollapse(false);
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Enables filtering on every column the base class supplies.
        for (SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
        }
    }
}
