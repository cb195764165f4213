/*
 * Drives the share factor edit form, covering its static, dynamic and amortize factor types.
 * dealInit loads a saved factor, copies its values into the data model, and then either fills the
 * amortize section or opens an embedded tab listing the chosen dimension fields. State that
 * outlives a single call sits in the page cache: "factor_id", "dimfield_selectids" (a JSON list of
 * selected field ids), "dataenrey_json", "datarange", "cache_period_dimension" and the tab page
 * id. Type changes, amortize period count changes and selector results are routed back through
 * dealFactorTypeChange, dealAmortizeNumChange and dealPeriodF7Select, each of which reapplies
 * control visibility. checkBeforeSave gates saving, and pop-ups report back to the owning plugin
 * through the close callbacks "callback_dimfield_edit", "callback_dimfield_select" and
 * "callback_period_select".
 */
package kd.epm.emr.formplugin.sharefactor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorAmortizeMethodEnum;
import kd.epm.emr.business.enums.ShareFactorAmortizeSpecMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 功能描述：分摊因子编辑插件
 */
public class ShareFactorEditPluginManager {

    /**
     * Only openPeriodF7 writes to this logger, when the model has no period dimension.
     */
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(ShareFactorEditPluginManager.class);

    /**
     * All three collaborators are assigned only in the constructor, and every method reads or
     * writes form state through them.
     */
    private IFormView view;

    private IDataModel dataModel;

    private IPageCache pageCache;

    public ShareFactorEditPluginManager(IFormView view, IDataModel dataModel, IPageCache pageCache) {
        this.view = view;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    /**
     * Loads the factor with this id and fills the form from it. When isCopy is true, the content
     * is kept but "factor_id" is dropped and number and name are left blank, so the save check
     * treats the form as a new record.
     */
    public void dealInit(AbstractEmrBaseListPlugin plugin, Long factorId,boolean isCopy) {
        // Cached first because showEditPage forwards "factor_id" to the embedded page, and
        // checkBeforeSave uses its presence to choose between the new-record and edit checks.
        pageCache.put("factor_id", String.valueOf(factorId));
        QFilter qFilter = new QFilter("id", "=", factorId);

        // Loads only the listed properties. "factor" carries the entry JSON handed to the embedded
        // list, and "datarange" carries a JSON array of RuleScopeDim.
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity",
                "id,number,name,bizmodel.id,status,type,factor,field,maxcount,emr_sharefactor_dimfield.id,modifier.id,modifytime,valuetype,amortizemethod,isspecstart,periodmemberid,amortizenum,perioddimid,amortizeratioentity.ratio,specmethod,amortizeinputtype,amortizemetricnumber,datarange",
                qFilter.toArray());
        String dataEntryJson = shareFactor.getString("factor");
        long bizModelId = shareFactor.getLong("bizmodel.id");

        // Without a business model nothing else is filled in. Visibility is still applied using
        // whatever type the model currently holds, and then the error is shown.
        if (IDUtils.isNull(bizModelId)) {
            showCorrectContent();
            view.showErrorNotification(ResManager.loadKDString("数据模型不存在或已被删除，请重新设置有效内容。", "ShareFactorEditPluginManager_1", "epm-emr-formplugin"));
            return;
        }

        // Set before the type-dependent steps, because showEditPage and the metric filters read it
        // back through getCtrlId("bizmodel").
        dataModel.setValue("bizmodel", bizModelId);

        dataModel.setValue("type", shareFactor.getString("type"));
        dataModel.setValue("maxcount", shareFactor.getLong("maxcount"));

        String valueType = shareFactor.getString("valuetype");
        // A blank stored value type falls back to the number code.
        dataModel.setValue("valuetype", StringUtils.isEmpty(valueType) ? ShareFactorValueTypeEnum.NUMBER.getCode() : valueType);

        String type = (String) dataModel.getValue("type");
        // Dynamic factors restore their source field and data range. The raw range JSON is cached
        // for the embedded report (sent as "datarangejson"), while the field gets the readable
        // text built from the parsed scopes.
        if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(type)) {
            setDynFactorField(shareFactor, bizModelId);

            String dataRangeJson = shareFactor.getString("datarange");
            if (StringUtils.isNotBlank(dataRangeJson)) {
                List<RuleScopeDim> scopes = JSONUtils.parseArray(dataRangeJson, RuleScopeDim.class);
                if (CollectionUtils.isNotEmpty(scopes)) {
                    pageCache.put("datarange", dataRangeJson);

                    String showName = EmrRuleHelper.convertRuleScopeDimToShowValue(scopes);
                    dataModel.setValue("datarange", showName);
                }
            }
        }

        // In copy mode "factor_id" is removed before showStaticDynContent runs, so the embedded
        // page receives a null factor id even though the field list was still read using the
        // original id.
        if (isCopy) {
            pageCache.remove("factor_id");
        } else {
            dataModel.setValue("number", shareFactor.getString("number"));
            dataModel.setValue("name", shareFactor.get("name"));
        }

        boolean isAmortize = ShareFactorTypeEnum.AMORTIZE.getCode().equals(type);
        if (isAmortize) {
            showAmortizeContent(shareFactor);
        } else {
            // Static and dynamic types both go through the embedded tab, and amortize uses the
            // in-form section instead.
            showStaticDynContent(plugin, factorId, dataEntryJson);
        }
        // Runs after every value is set, because visibility depends on type, isspecstart,
        // specmethod and amortizemethod.
        showCorrectContent();

        // By this point showStaticDynContent has refreshed "dimfield_selectids" (after metric
        // filtering), so the stored copy reflects the selection as loaded. For the amortize type
        // this method does not write that key.
        if (!isCopy) {
            // 非复制时记录原始的维度字段id
            String selectIdsStr = pageCache.get("dimfield_selectids");
            if (StringUtils.isNotBlank(selectIdsStr)) {
                pageCache.put("cache_original_dimfield_ids", selectIdsStr);
            }

        }

    }

    /**
     * 动态因子的来源设置
     */
    private void setDynFactorField(DynamicObject shareFactor, long bizModelId) {
        // A saved source field supplies the display name and, as a string, the hidden id. Without
        // one, setModelField may fix the field to the money column for multi-metric models.
        DynamicObject fieldDyn = (DynamicObject) shareFactor.get("field");
        if (fieldDyn != null) {
            setControlValue("factorfield", fieldDyn.getString("name"), fieldDyn.getLong("id") + "", null);
        } else {
            setModelField(bizModelId, "factorfield", null);
        }
    }

    private void showStaticDynContent(AbstractEmrBaseListPlugin plugin, Long factorId, String dataEntryJson) {
        //根据交互式分摊因子ID获取选定的字段信息
        List<FieldInfo> fieldInfoList = ShareFactorHelper.getFieldsByFactorId(factorId);
        // The cached JSON is consumed once: showEditPage forwards it and then removes it, unless
        // it returns early first.
        pageCache.put("dataenrey_json", dataEntryJson);
        openDynamicList(plugin, fieldInfoList);
    }

    /**
     * 区别展示不同的类型内容
     */
    public void showCorrectContent() {
        // Only the dynamic type shows the source field, only the static type shows the value type,
        // and the amortize type swaps the tab container and dimension field for the amortize
        // panel.
        String type = (String) dataModel.getValue("type");
        boolean isDyn = ShareFactorTypeEnum.DYNAMIC.getCode().equals(type);
        boolean isAmortize = ShareFactorTypeEnum.AMORTIZE.getCode().equals(type);
        boolean isStatic = ShareFactorTypeEnum.STATIC.getCode().equals(type);
        view.setVisible(isDyn, "factorfield");
        view.setVisible(isStatic, "valuetype");
        view.setVisible(isAmortize, "amortizecontent");
        view.setVisible(!isAmortize,"staticdyncontent");

        if (isAmortize) {
            // Spec method and start period appear only when a start is specified, and the start
            // period additionally requires the SPEC method.
            Boolean isSpecStart = (Boolean) dataModel.getValue("isspecstart");
            view.setVisible(isSpecStart, "specmethod","startperiod");
            if (isSpecStart){
                String specMethod = (String) dataModel.getValue("specmethod");
                view.setVisible(ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(specMethod),"startperiod");
            }else {
                //不指定开始期间的时候清空开始期间,并设置指定方式为指定期间
                dataModel.setValue("startperiod", null);
                dataModel.setValue("specmethod",ShareFactorAmortizeSpecMethodEnum.SPEC.getCode());
            }

            String amortizeMethod = (String) dataModel.getValue("amortizemethod");
            // The per-period ratio grid is relevant only to the CUSTOM amortize method.
            view.setVisible(ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(amortizeMethod), "amortizeratioentity");
        }
        view.setVisible(!isAmortize,"dimfield");
    }

    /**
     * 展示交互式列表页面
     */
    public void openDynamicList(AbstractEmrBaseListPlugin plugin, List<FieldInfo> fieldInfos) {
        // The fields are cached and shown before the tab opens; showEditPage later filters out
        // metric fields and caches them again.
        setAndCacheDimField(fieldInfos);
        showEditPage(plugin, fieldInfos);
    }

    private void setAndCacheDimField(List<FieldInfo> fieldInfos) {
        // An empty or null list caches "[]" and clears the display field. For example, fields A
        // (id 11) and B (id 12) produce the display "A;B;" and the cache "[11,12]", with a
        // trailing separator.
        if (CollectionUtils.isEmpty(fieldInfos)) {
            pageCache.put("dimfield_selectids", JSONUtils.toString(new ArrayList(16)));
            dataModel.setValue("dimfield", null);
            return;
        }
        StringBuilder dimFieldNames = new StringBuilder();
        List<Long> selectIds = new ArrayList(fieldInfos.size());
        fieldInfos.forEach(f -> {
            dimFieldNames.append(f.getName()).append(";");
            selectIds.add(f.getId());
        });
        //字段id缓存pageCache
        pageCache.put("dimfield_selectids", JSONUtils.toString(selectIds));
        dataModel.setValue("dimfield", dimFieldNames.toString());
    }

    /**
     * 展示列表页面
     */
    private void showEditPage(AbstractEmrBaseListPlugin plugin, List<FieldInfo> fieldInfos) {
        // Opens the embedded tab only when all of these hold: fields remain after metric removal,
        // model and business model ids are present, and, for the dynamic type, a source field is
        // chosen. Otherwise it returns without opening anything.
        long modelId = getModelId();

        // 移除度量字段
        removeFieldInfoInMetric(fieldInfos);
        if (CollectionUtils.isEmpty(fieldInfos)) {
            return;
        }

        Map<String, Object> paramValues = new HashMap<>(16);
        if (IDUtils.isNull(modelId)) {
            return;
        }

        Long bizmodelId = getCtrlId("bizmodel");
        if (IDUtils.isNull(bizmodelId)) {
            return;
        }
        paramValues.put("model", modelId);
        paramValues.put("domain", getDomainId());

        paramValues.put("bizmodel", bizmodelId);
        paramValues.put("type",dataModel.getValue("type"));
        paramValues.put("datas", JSONUtils.toJson(fieldInfos));
        paramValues.put("dataenrey_json", pageCache.get("dataenrey_json"));
        paramValues.put("factor_id", pageCache.get("factor_id"));
        paramValues.put("valuetype",dataModel.getValue("valuetype"));
        // Sends the hidden source field id as text, taken from the "_value" companion control.
        paramValues.put("fieldId", LongUtil.toLong(this.dataModel.getValue(getHiddenControlKey("factorfield"))) + "");

        paramValues.put("datarangejson", pageCache.get("datarange"));

        // Cleared only after being copied into the parameters, so later openings within the same
        // session do not resend these entries.
        pageCache.remove("dataenrey_json");

        // The dynamic type opens the report form with a ReportShowParameter, and every other type
        // opens "emr_sharefactor_show".
        final boolean isDyn = isDyn();
        String formId;
        if (isDyn) {
            Object factorField = dataModel.getValue("factorfield");
            if (factorField == null || (factorField instanceof String && StringUtils.isEmpty((String) factorField))) {
                return;
            } else {
                formId = "emr_sharefactor_dynreport";
            }
        } else {
            formId = "emr_sharefactor_show";
        }
        // The tab is placed inside the "staticdyncontent" container that showCorrectContent
        // toggles.
        showTabView(plugin, this.view, getTabPageId(formId),
                "staticdyncontent",
                ResManager.loadKDString("分摊因子动态列表", "ShareFactorEditPluginManager_2", "epm-emr-formplugin"),
                formId, paramValues,isDyn);
    }

    private String getTabPageId(String formId) {
        // The page id for this form comes from InteractivePageUtil and is stored both in the page
        // cache and in ThreadCache under "tab_paege_id".
        String tabPaegeId = InteractivePageUtil.getPageIdAndCache(pageCache, formId);
        pageCache.put("tab_paege_id", tabPaegeId);
        ThreadCache.put("tab_paege_id", tabPaegeId);
        return tabPaegeId;
    }

    /**
     * 多张tab form页面展示
     */
    public void showTabView(AbstractEmrBaseListPlugin plugin, IFormView iFormView, String pageId, String targetKey,
                            String tabName, String formId, Map<String, Object> paramValues, boolean isDyn) {
        // Report forms need a ReportShowParameter, and this is chosen by the isDyn flag, not by
        // formId.
        FormShowParameter fsp;
        if (isDyn) {
            fsp = new ReportShowParameter();
        } else {
            fsp = new FormShowParameter();
        }
        fsp.setFormId(formId);
        fsp.setCustomParams(paramValues);
        fsp.getOpenStyle().setTargetKey(targetKey);
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setCaption(tabName);
        fsp.setPageId(pageId);
        // Linking to the current page id makes the tab a child of this view. The close callback
        // then reaches the plugin as "callback_dimfield_edit".
        fsp.setParentFormId(iFormView.getFormShowParameter().getPageId());
        fsp.setCloseCallBack(new CloseCallBack(plugin, "callback_dimfield_edit"));
        iFormView.showForm(fsp);
    }

    /**
     * Applies only a MultiF7Result with at least one member, taking the first one. openPeriodF7
     * opens the selector in single-select mode, so there is at most one.
     */
    public void dealPeriodF7Select(Object returnData) {
        if (returnData instanceof MultiF7Result) {
            List<EpbsSelectedMember> selectedMemberList = ((MultiF7Result) returnData).getSelectedMemberList();
            if (CollectionUtils.isNotEmpty(selectedMemberList)) {
                EpbsSelectedMember selectedMember = selectedMemberList.get(0);
                Long id = selectedMember.getId();
                dataModel.setValue("startperiod", id);
            }
        }
    }

    /**
     * 摊销期间数变动时，重新生成对应的分录数据
     */
    public void dealAmortizeNumChange() {
        // Resizes the ratio grid to match the period count. With 5 rows and a count of 3, rows 3
        // and 4 are deleted. With 2 rows and a count of 4, two rows are added and labelled as
        // periods 3 and 4. Existing rows keep their labels and ratios, and a null count changes no
        // rows.
        DynamicObjectCollection amortizeEntity = dataModel.getEntryEntity("amortizeratioentity");
        Integer amortizeNum = (Integer) dataModel.getValue("amortizenum");
        if (amortizeNum != null) {
            int originSize = amortizeEntity.size();
            // An equal count gives an empty delete array.
            if (amortizeNum <= originSize){
                int[] deleteRows = new int[originSize - amortizeNum];
                int index = 0;
                for (int i = amortizeNum; i <= originSize - 1; i++) {
                    deleteRows[index++] = i;
                }
                dataModel.deleteEntryRows("amortizeratioentity",deleteRows);
            }else {
                dataModel.batchCreateNewEntryRow("amortizeratioentity", amortizeNum - originSize);
                for (int rowNum = originSize; rowNum < amortizeNum; rowNum++){
                    // Labels are 1-based, so row index rowNum is named period rowNum + 1.
                    dataModel.setValue("amortizeperiod", String.format(ResManager.loadKDString("第%d期", "ShareFactorEditPluginManager_3", "epm-emr-formplugin"), (rowNum + 1)), rowNum);
                }
            }
        }
        showCorrectContent();
    }

    /**
     * 是否是动态因子
     */
    public boolean isDyn() {
        String type = (String) dataModel.getValue("type");
        return ShareFactorTypeEnum.DYNAMIC.getCode().equals(type);
    }

    public boolean isAmortize() {
        String type = (String) dataModel.getValue("type");
        return ShareFactorTypeEnum.AMORTIZE.getCode().equals(type);
    }

    /**
     * 获取控件对应的数据对象
     */
    public DynamicObject getCtrl(String ctl) {
        // The control value must be a DynamicObject reference or null, otherwise the cast fails.
        return (DynamicObject) dataModel.getValue(ctl);
    }

    /**
     * 获取控件id
     */
    public Long getCtrlId(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        // An empty reference yields 0, which is why callers test bizModelId != 0 rather than null.
        return obj != null ? obj.getLong("id") : 0L;
    }

    /**
     * 分摊因子类型变更处理
     */
    public void dealFactorTypeChange(AbstractEmrBaseListPlugin plugin, boolean isRemoveJson) {
        // Metric fields are stripped from the cached selection before type-specific resets, so the
        // tab reopened below never lists them.
        removeDimFieldInMetric();
        ShareFactorTypeEnum shareTypeEnum = ShareFactorTypeEnum.getEnumFromCode((String) dataModel.getValue("type"));
        // Dynamic resets the source field through setModelField, which may fix it to money, and
        // closes the static tab. Static clears the source field and closes the dynamic report.
        if (ShareFactorTypeEnum.DYNAMIC == shareTypeEnum) {
            setModelField(LongUtil.toLong(dataModel.getValue("bizmodel_id")),"factorfield",null);
            InteractivePageUtil.closePage(view, "emr_sharefactor_show");
        } else if (ShareFactorTypeEnum.STATIC == shareTypeEnum) {
            // 静态值，不需要选择来源字段
            setControlValue("factorfield", null, null, null);
            InteractivePageUtil.closePage(view, "emr_sharefactor_dynreport");
        } else if (ShareFactorTypeEnum.AMORTIZE == shareTypeEnum) {
            // Amortize clears the cached selection, so actionShowEditPage builds an empty list and
            // opens no tab.
            pageCache.remove("dimfield_selectids");
            dataModel.setValue("dimfield", null);

            // 清空来源字段，并将数值类型恢复为默认值
            dataModel.setValue("factorfield", null);
            dataModel.setValue(getHiddenControlKey("factorfield"), null);
            dataModel.setValue("valuetype", ShareFactorValueTypeEnum.NUMBER.getCode());
        }
        // Dropping the cached entry JSON makes the reopened tab start without the previous
        // entries.
        if (isRemoveJson) {
            pageCache.remove("dataenrey_json");
        }
        // Rebuilds the tab from the cached ids under the new type, then refreshes visibility.
        actionShowEditPage(plugin);
        showCorrectContent();
    }

    /**
     * 移除编辑界面度量相关信息
     */
    public void removeDimFieldInMetric() {
        // Does nothing when there is no cached selection or no business model. An empty id list
        // also leaves the cache untouched.
        Long modelId = getModelId();
        String selectIdsStr = pageCache.get("dimfield_selectids");

        Long bizModelId = getCtrlId("bizmodel");
        if (StringUtils.isNotBlank(selectIdsStr) && bizModelId != 0) {
            List<Long> selectIds = JSONUtils.parseArray(selectIdsStr, Long.class);
            if (CollectionUtils.isNotEmpty(selectIds)) {
                Set<Long> metricFieldIds = getMetricFieldIds(modelId, bizModelId);
                // For example, cached [11,12,13] with metric ids {12} leaves [11,13], which are
                // rebuilt into FieldInfo objects and recached.
                selectIds.removeIf(metricFieldIds::contains);

                List<FieldInfo> fieldInfoList = ShareFactorHelper.buildFields(modelId, bizModelId, selectIds);
                setAndCacheDimField(fieldInfoList);
            }
        }

    }

    /**
     * 移除对应度量字段，并重新设置可选缓存数据
     */
    public void removeFieldInfoInMetric(List<FieldInfo> fieldInfoList) {
        Long bizModelId = getCtrlId("bizmodel");
        // Once the business model and list are present, the cache and display are rewritten even
        // when no field was removed.
        if (bizModelId != 0 && CollectionUtils.isNotEmpty(fieldInfoList)) {
            Set<Long> metricFieldIds = getMetricFieldIds(getModelId(), bizModelId);
            fieldInfoList.removeIf(f -> metricFieldIds.contains(f.getId()));

            setAndCacheDimField(fieldInfoList);

        }
    }

    /**
     * 多度量且非扩展模型时，来源字段固定为金额且不可编辑
     */
    public void setModelField(Long modelId,String field,Integer rowIndex) {
        // The first argument is looked up as a business model within the model from getModelId().
        // In a multi-metric, non-extended model the field is fixed to the money column with hidden
        // id "0" and locked. Otherwise it is cleared and enabled. A non-null rowIndex targets that
        // entry row instead of the header field.
        if (IDUtils.isNotNull(modelId)) {
            boolean isMultl = EmrModelCacheHelper.get(getModelId()).getBizModelById(modelId).isMultiAndNotExtModel();
            if (isMultl) {
                setControlValue(field, FacTabFieldDefEnum.FIELD_MONEY.getField(), "0", rowIndex);
            } else {
                setControlValue(field, null, null,rowIndex);
            }

            if (rowIndex != null) {
                view.setEnable(!isMultl, rowIndex, field);
            } else {
                view.setEnable(!isMultl, field);
            }

        }
    }

    /**
     * 获取当前的数据模型度量列对应的字段id
     */
    public Set<Long> getMetricFieldIds(Long modelId, Long bizModelId) {
        // Computed once per key through ThreadCache, so repeated calls with the same ids reuse the
        // set. A missing id or a model without dimensions yields an empty set.
        return (Set<Long>) ThreadCache.get("getMetricFieldIds" + modelId + bizModelId, () -> {

            if (IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId)) {
                return new HashSet<>(16);
            }
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

            Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
            if (CollectionUtils.isEmpty(bizModelDimCollection)) {
                return new HashSet<>(16);
            }
            // Every metric dimension is cast to BizModelFieldBean, so metric entries must be field
            // beans.
            return bizModelDimCollection.stream()
                    .filter(IBaseBizModelDim::isMetric)
                    .map(bizModelDim -> {
                        BizModelFieldBean fieldBean = (BizModelFieldBean) bizModelDim;
                        return fieldBean.getId();
                    }).collect(Collectors.toSet());
        });
    }

    /**
     * 展示编辑页面的流程
     */
    public void actionShowEditPage(AbstractEmrBaseListPlugin plugin) {
        // With a blank cache or no business model, an empty list is passed on, and showEditPage
        // then opens nothing.
        String selectIdsStr = pageCache.get("dimfield_selectids");


        Long bizModelId = getCtrlId("bizmodel");
        List<FieldInfo> fieldInfoList = new ArrayList<>();
        if (StringUtils.isNotBlank(selectIdsStr) && bizModelId != 0) {
            List<Long> selectIds = JSONUtils.parseArray(selectIdsStr, Long.class);
            fieldInfoList = ShareFactorHelper.buildFields(getModelId(), bizModelId, selectIds);
        }
        showEditPage(plugin, fieldInfoList);

    }

    /**
     * 目前 以下控件需要设置隐藏id的值
     * 1.factorfield
     */
    public void setControlValue(String controlKey, String value, Object hiddenValue, Integer rowIndex) {
        // Each listed control has a hidden "_value" partner holding the id, and both are written
        // together so display and id stay in step.
        if (rowIndex != null) {
            dataModel.setValue(controlKey, value, rowIndex);
            dataModel.setValue(getHiddenControlKey(controlKey), hiddenValue, rowIndex);
        } else {
            dataModel.setValue(controlKey, value);
            dataModel.setValue(getHiddenControlKey(controlKey), hiddenValue);
        }

    }

    /**
     * 获取隐藏控件
     */
    public static String getHiddenControlKey(String controlKey) {
        // For example, "factorfield" maps to "factorfield_value".
        return controlKey + "_value";
    }

    /**
     * 获取组织架构id
     */
    public Long getDomainId() {
        // Read straight from the hidden "domain_id" field. showEditPage and checkBeforeSave also
        // use getCtrlId("domain").
        return (Long) dataModel.getValue("domain_id");
    }

    /**
     * 获取模型id
     */
    public Long getModelId() {
        return getCtrlId("model");
    }

    /**
     * Copies the amortize settings from the stored record. Ratio rows are written by index from 0,
     * so the grid is expected to be empty when this runs.
     */
    public void showAmortizeContent(DynamicObject shareFactor) {
        dataModel.setValue("amortizemethod", shareFactor.getString("amortizemethod"));
        dataModel.setValue("isspecstart", shareFactor.getBoolean("isspecstart"));
        dataModel.setValue("startperiod", shareFactor.getLong("periodmemberid"));
        dataModel.setValue("amortizenum", shareFactor.getInt("amortizenum"));
        dataModel.setValue("specmethod", shareFactor.getString("specmethod"));

        final Long perioddimid = shareFactor.getLong("perioddimid");
        if (IDUtils.isNotNull(perioddimid)) {
            // Cached so openPeriodF7 can skip its lookup in the model cache.
            pageCache.put("cache_period_dimension", perioddimid + "");
        }

        DynamicObjectCollection amortizeEntity = shareFactor.getDynamicObjectCollection("amortizeratioentity");
        if (CollectionUtils.isNotEmpty(amortizeEntity)) {
            dataModel.batchCreateNewEntryRow("amortizeratioentity", amortizeEntity.size());
            int rowNum = 0;
            for (DynamicObject dynamicObject : amortizeEntity) {
                dataModel.setValue("amortizeperiod", String.format(ResManager.loadKDString("第%d期", "ShareFactorEditPluginManager_3", "epm-emr-formplugin"), (rowNum + 1)), rowNum);
                dataModel.setValue("amortizeratio", dynamicObject.getBigDecimal("ratio"), rowNum);
                rowNum++;
            }
        }

        String inputType = shareFactor.getString("amortizeinputtype");
        dataModel.setValue("amortizeinputtype", inputType);
        // The combo items are filled before the value is set, so the stored metric number matches
        // an available option.
        if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(inputType)){
            // 设置关联度量的下拉选项
            setAmortizeMetricField(shareFactor.getLong("bizmodel.id"));

            String metricNumber = shareFactor.getString("amortizemetricnumber");
            if (StringUtils.isNotEmpty(metricNumber)){
                dataModel.setValue("amortizemetricnumber",metricNumber);
            }
        }
    }


    /**
     * 打开分摊因子维度字段选择界面
     */
    public void showDimFields(AbstractEmrBaseListPlugin plugin, Long modelId, Long bizModelId) {
        // 获取度量，用来排除选择维度和字段的时候度量的选项
        List<Long> expressIds = new ArrayList<>(16);

        // For relation or extended multi models, metric ids are excluded from the selector. The
        // current source field id is excluded too, so it cannot also be chosen as a dimension
        // field.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        if (bizModelBean.isRelationModelOrExtMultiModel()) {
            List<Long> metricIds = EmrRuleHelper.getBizModelMetricIds(modelId, bizModelId);
            if (CollectionUtils.isNotEmpty(metricIds)) {
                expressIds.addAll(metricIds);
            }

        }
        final FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("modelid", modelId);
        fsp.setFormId("emr_sharedimfield_select");
        fsp.setCustomParam("bizmodelid", bizModelId);
        fsp.setCustomParam("ismul", "true");
        // The current selection is passed so the modal can preselect it, and the result returns
        // through "callback_dimfield_select".
        fsp.setCustomParam("dimfield_selectids", pageCache.get("dimfield_selectids"));

        Long factorFieldId = LongUtil.toLong(this.dataModel.getValue(getHiddenControlKey("factorfield")));
        if (IDUtils.isNotNull(factorFieldId)) {
            expressIds.add(factorFieldId);
        }

        if (CollectionUtils.isNotEmpty(expressIds)) {
            fsp.setCustomParam("expressIds", expressIds);
        }

        fsp.setCloseCallBack(new CloseCallBack(plugin, "callback_dimfield_select"));

        fsp.setCaption(ResManager.loadKDString("分摊因子维度/字段选择", "ShareFactorEditPluginManager_4", "epm-emr-formplugin"));
        view.showForm(fsp);
    }

    /**
     * 打开开始期间
     */
    @SuppressWarnings("all")
    public void openPeriodF7(AbstractEmrBaseListPlugin plugin, BeforeF7SelectEvent evt) {
        Long modelId = getModelId();
        // Uses the cached period dimension first. Otherwise it takes the first Period-type
        // dimension of the model and caches its id.
        Long periodDimensionId = LongUtil.toLong(pageCache.get("cache_period_dimension"));
        // 缓存中没有期间维度时，从模型缓存中查找
        if (IDUtils.isNull(periodDimensionId)) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            DimensionBean periodDimensionBean = (DimensionBean) emrModelCache.getDimensionCollection().stream().filter(d -> d.getDimType().getDimTypeEnum() == DimTypeEnum.Period).findFirst().orElse(null);

            // Without a period dimension the selection is cancelled and only a warning is logged.
            if (periodDimensionBean == null) {
                log.warn("dimension not found,modelId = " + modelId + ",dimensionId = " + periodDimensionId);
                evt.setCancel(true);
                return;
            }
            periodDimensionId = periodDimensionBean.getId();
            pageCache.put("cache_period_dimension", periodDimensionId + "");
        }

        // The selector is restricted to leaf members, ordered by longnumber, single-select and
        // permission-checked, with the current start period preselected.
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, periodDimensionId);
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        f7Param.setOnlySelLeaf(true);
        f7Param.setMultiSelect(false);
        f7Param.setSelectId(LongUtil.toLong(dataModel.getValue("startperiod_id")));
        // A click cancels the default lookup and opens the member selector, which answers via
        // "callback_period_select". A lookup list instead receives the same member filter.
        if ("click".equals(evt.getSourceMethod())) {
            evt.setCancel(true);
            NewF7Utils.openF7(this.view, f7Param, new CloseCallBack(plugin, "callback_period_select"));
        } else if ("getLookUpList".equals(evt.getSourceMethod())) {
            QFBuilder qfBuilder = f7Param.listFilter();
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(qfBuilder.toFilter());
        }
    }

    /**
     * 保存之前做数据校验
     */
    public boolean checkBeforeSave() {
        //1.编码
        //1.1 填写检查
        Object number = dataModel.getValue("number");
        // The checks run in order, and the first failure shows its message and returns false, so
        // later checks assume the earlier ones passed.
        if (number == null || StringUtils.isBlank(number.toString())) {
            view.showErrorNotification(ResManager.loadKDString("编码不能为空。", "ShareFactorEditPluginManager_5", "epm-emr-formplugin"));
            return false;
        }

        //1.2 仅输入数字、字母、减号和下划线
        if (!Pattern.matches("[0-9a-zA-Z_-]+", number.toString())) {
            view.showErrorNotification(ResManager.loadKDString("编码只能输入数字、字母、减号和下划线。", "ShareFactorEditPluginManager_6", "epm-emr-formplugin"));
            return false;
        }

        //2.名称
        Object name = dataModel.getValue("name");
        // The name is an OrmLocaleValue, and it fails when it is empty or blank in the current
        // locale.
        if (name == null || ((OrmLocaleValue) name).isEmpty() || StringUtils.isBlank(((OrmLocaleValue) name).getLocaleValue())) {
            view.showErrorNotification(ResManager.loadKDString("名称不能为空。", "ShareFactorEditPluginManager_7", "epm-emr-formplugin"));
            return false;
        }

        //3.数据模型非空检查
        Long bizModelId = LongUtil.toLong(dataModel.getValue("bizmodel_id"));
        // This check reads the hidden "bizmodel_id" field, not the bizmodel reference.
        if (IDUtils.isNull(bizModelId)) {
            view.showErrorNotification(ResManager.loadKDString("数据模型不能为空。", "ShareFactorEditPluginManager_8", "epm-emr-formplugin"));
            return false;
        }

        //3.1 检查类型
        Object type = dataModel.getValue("type");
        if (type == null || StringUtils.isBlank(type.toString())) {
            view.showErrorNotification(ResManager.loadKDString("类型不能为空。", "ShareFactorEditPluginManager_9", "epm-emr-formplugin"));
            return false;
        }

        final ShareFactorTypeEnum typeEnum = ShareFactorTypeEnum.getEnumFromCode((String) type);

        //4. 维度及字段检查
        Object dimfield = dataModel.getValue("dimfield");
        // Every type except amortize needs at least one dimension field.
        if (ShareFactorTypeEnum.AMORTIZE != typeEnum && (dimfield == null || StringUtils.isBlank(dimfield.toString()))) {
            view.showErrorNotification(ResManager.loadKDString("维度及字段不能为空。", "ShareFactorEditPluginManager_10", "epm-emr-formplugin"));
            return false;
        }
        //5 动态检查
        if (ShareFactorTypeEnum.DYNAMIC == typeEnum) {
            Object factorfield = dataModel.getValue("factorfield");
            if (factorfield == null || StringUtils.isBlank(factorfield.toString())) {
                view.showErrorNotification(ResManager.loadKDString("因子来源度量/字段不能为空。", "ShareFactorEditPluginManager_11", "epm-emr-formplugin"));
                return false;
            }
        } else if (ShareFactorTypeEnum.AMORTIZE == typeEnum) {
            //摊销校验
            final String amortizeMethod = (String) dataModel.getValue("amortizemethod");
            if (StringUtils.isEmpty(amortizeMethod)) {
                view.showErrorNotification(ResManager.loadKDString("摊销方式不能为空。", "ShareFactorEditPluginManager_17", "epm-emr-formplugin"));
                return false;
            }
            final Boolean isspecstart = (Boolean) dataModel.getValue("isspecstart");

            // The spec method, start period and period count are required only when a start is
            // specified, and the start period only for the SPEC method.
            if (isspecstart){
                final String specMethod = (String) dataModel.getValue("specmethod");
                if (StringUtils.isEmpty(specMethod)) {
                    view.showErrorNotification(ResManager.loadKDString("指定方式不能为空。", "ShareFactorEditPluginManager_22", "epm-emr-formplugin"));
                    return false;
                }

                if (ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(specMethod)){
                    Object startPeriod = dataModel.getValue("startperiod");
                    if (startPeriod == null) {
                        view.showErrorNotification(ResManager.loadKDString("开始期间不能为空。", "ShareFactorEditPluginManager_18", "epm-emr-formplugin"));
                        return false;
                    }
                }

                Integer AmortizeNum = (Integer)dataModel.getValue("amortizenum");
                if (AmortizeNum == null) {
                    view.showErrorNotification(ResManager.loadKDString("摊销期间数不能为空。", "ShareFactorEditPluginManager_19", "epm-emr-formplugin"));
                    return false;
                }
            }

            // CUSTOM ratios must total exactly 100 by compareTo, so 30 + 30 + 40 passes and so
            // does 100.00. Three rows of 33.33 give 99.99 and fail.
            if (ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(amortizeMethod)) {
                DynamicObjectCollection amortizeEntity = dataModel.getEntryEntity("amortizeratioentity");
                if (CollectionUtils.isEmpty(amortizeEntity)) {
                    view.showErrorNotification(ResManager.loadKDString("摊销期间分录不能为空。", "ShareFactorEditPluginManager_20", "epm-emr-formplugin"));
                    return false;
                }

                BigDecimal amortizeRatioSum = BigDecimal.ZERO;
                for (DynamicObject dynamicObject : amortizeEntity) {
                    amortizeRatioSum = amortizeRatioSum.add(dynamicObject.getBigDecimal("amortizeratio"));
                }
                if (amortizeRatioSum.compareTo(new BigDecimal(100)) != 0) {
                    view.showErrorNotification(ResManager.loadKDString("摊销比例合计不等于100%，请重新录入。", "ShareFactorEditPluginManager_21", "epm-emr-formplugin"));
                    return false;
                }

            }
            String amortizeInputType = (String) dataModel.getValue("amortizeinputtype");
            // An associated-metric input needs a chosen metric, and a manual input needs a
            // positive period count.
            if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(amortizeInputType)){
                String associateMetric = (String) dataModel.getValue("amortizemetricnumber");
                if (associateMetric == null || StringUtils.isBlank(associateMetric)) {
                    view.showErrorNotification(ResManager.loadKDString("关联度量不能为空。", "ShareFactorEditPluginManager_23", "epm-emr-formplugin"));
                    return false;
                }
            }

            if (ShareFactorAmortizeInputTypeEnum.MANUAL.getCode().equals(amortizeInputType)){
                Integer manualValue = (Integer) dataModel.getValue("amortizenum");
                if (manualValue == null || manualValue <=0) {
                    view.showErrorNotification(ResManager.loadKDString("摊销期间数不能为空。", "ShareFactorEditPluginManager_19", "epm-emr-formplugin"));
                    return false;
                }
            }

        } else {
            // Static and dynamic types both need a value type.
            String valueType = (String) dataModel.getValue("valuetype");
            if (StringUtils.isEmpty(valueType)) {
                view.showErrorNotification(ResManager.loadKDString("因子数值类型不能为空。", "ShareFactorEditPluginManager_12", "epm-emr-formplugin"));
                return false;
            }
        }

        final long modelId = getModelId();
        final Long domainId = getCtrlId("domain");
        final Long factorId = LongUtil.toLong(pageCache.get("factor_id"));
        pageCache.get("dimfield_selectids");

        // A new record, including a copy, must have a number that is unique within its model and
        // domain.
        if (IDUtils.isNull(factorId)) {
            //6 编码唯一性检查----新增时检查
            QFilter existFilter = new QFilter("model", "=", modelId);
            existFilter.and("domain", "=", domainId);
            existFilter.and("number", "=", number.toString());
            boolean exists = QueryServiceHelper.exists("emr_sharefactor_entity", existFilter.toArray());
            if (exists) {
                view.showErrorNotification(ResManager.loadKDString("编码不能重复。", "ShareFactorEditPluginManager_13", "epm-emr-formplugin"));
                return false;
            }
        } else {
            //7.修改时检查
            List<DynamicObject> referencedRules = ShareFactorHelper.getReferencedRules(Collections.singletonList(factorId));

            if (CollectionUtils.isNotEmpty(referencedRules)) {
                QFilter idFilter = new QFilter("id", "=", factorId);
                DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity",
                        "type,model.id,bizmodel.id", new QFilter[]{idFilter});
                if (shareFactor != null) {

                    String referenceRulesName = ShareFactorHelper.getReferenceRulesName(referencedRules);

                    String dbType = shareFactor.getString("type");

                    // The form's type value is compared with the stored type string. The
                    // referencing rule names fill the message.
                    if (!type.equals(dbType)) {
                        view.showErrorNotification(ResManager.loadKDString("当前分摊因子被分摊规则【%s】引用，不可以修改类型。", "ShareFactorEditPluginManager_14", "epm-emr-formplugin", referenceRulesName));
                        return false;
                    }

                    Long dbBizModelId = shareFactor.getLong("bizmodel.id");

                    if (!bizModelId.equals(dbBizModelId)) {
                        view.showErrorNotification(ResManager.loadKDString("当前分摊因子被数据模型【%s】引用，不可以修改数据模型。", "ShareFactorEditPluginManager_15", "epm-emr-formplugin", referenceRulesName));
                        return false;
                    }
                }
            }

        }
        return true;
    }

    /**
     * 设置关联度量的下拉选项
     */
    public void setAmortizeMetricField(Long bizModelId){
        // A missing business model leaves the combo empty. Otherwise items come from the model's
        // metric fields, sorted by dseq with null treated as 0, labelled by name and valued by
        // number.
        final ComboEdit comboEdit = (ComboEdit) view.getControl("amortizemetricnumber");
        if (IDUtils.isNull(bizModelId)){
            comboEdit.setComboItems(new ArrayList<>());
            return;
        }
        final BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        final  List<ComboItem> comboItems = bizModelBean.getMetricFields()
                .stream().sorted(Comparator.comparingInt(f -> f.getDseq() != null ? f.getDseq() : 0))
                .map(f -> new ComboItem(new LocaleString(f.getNameString()), f.getNumber()))
                .collect(Collectors.toList());
        comboEdit.setComboItems(comboItems);
        // A multi-metric, non-extended model with no metric fields gets a single fallback item
        // whose value is DimConstant.MEASURE_KEY.
        if (bizModelBean.isMultiAndNotExtModel() && CollectionUtils.isEmpty(comboItems)){
            comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(ResManager.loadKDString("度量", "ShareFactorEditPluginManager_24", "epm-emr-formplugin")), DimConstant.MEASURE_KEY)));
        }

        // Refreshes the control so the replaced items appear on the client.
        view.updateView("amortizemetricnumber");
    }
}
