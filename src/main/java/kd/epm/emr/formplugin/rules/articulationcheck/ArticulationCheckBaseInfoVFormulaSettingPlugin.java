/*
 * Backs a dialog for writing a cell articulation-check formula: the user picks a data model, an
 * optional metric field and a value for each remaining field, and confirm returns the built
 * formula text to the parent form. An existing formula passed in the "formula" parameter is parsed
 * twice: preOpenForm turns its model number into an id parameter, and afterCreateNewData fills the
 * fields from it. The page cache under METRIC holds the chosen metric field's number, while the
 * METRIC model field holds only its display name. updateMetricValue must run before
 * buildEntryEntity, because the rebuild reads that cached number to leave the metric field out of
 * the rows.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.rules.helper.VFormulaBuilder;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 设置单元格勾稽公式
 */
public class ArticulationCheckBaseInfoVFormulaSettingPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage, BeforeF7SelectListener {

    /**
     * Field key of the data model selector; the same string names the custom parameter that
     * carries its initial id.
     */
    private static final String DATAMODEL = "datamodel";
    /**
     * Key used both as the metric text field and as the page cache slot for the metric number.
     */
    private static final String METRIC = "metrictext";
    private static final String MEMBER_COL = "memtext";
    private static final String FIELDTEXT_COL = "fieldtext";
    private static final String FIELDVALUE_COL = "fieldvalue";
    /**
     * Entry column holding the field or dimension number that each row stands for; rows are
     * matched by it when values are carried over.
     */
    private static final String FIELDNUM_COL = "fieldnum";

    /**
     * Hooks the data model F7 filter and the click handlers. The entry columns are listed here so
     * that clicks on them open selectors rather than plain editing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, DATAMODEL);
        this.addClickListeners("confirm", "cancel", METRIC, MEMBER_COL, FIELDTEXT_COL);
    }

    /**
     * Runs after the model exists, so initData can write field values that preOpenForm could only
     * set as parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    /**
     * Returns null when no formula text was passed, which callers take to mean a new formula with
     * nothing to pre-fill.
     */
    private ChkFormulaServiceHelper.Formula getVFormulaResult(FormShowParameter formShowParameter) {

        String vformula = (String) formShowParameter.getCustomParam("formula");
        if (StringUtils.isEmpty(vformula)) {
            return null;
        }
        // VFormula解析
        ChkFormulaServiceHelper.VFormulaParser parser = new ChkFormulaServiceHelper.VFormulaParser();
        ChkFormulaServiceHelper.Formula formula = ChkFormulaServiceHelper.VFormulaParser.parseVFormula(vformula);
        return formula;
    }

    /**
     * The parsed formula names its data model by number, but the selector needs an id. The id is
     * written into the DATAMODEL custom parameter here, and initData copies it into the field. An
     * unknown number leaves the parameter unset.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ChkFormulaServiceHelper.Formula vFormulaResult = getVFormulaResult(e.getFormShowParameter());
        if (vFormulaResult != null) {
            Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(vFormulaResult.getBizModel());
            if (bizModelBean != null) {
                e.getFormShowParameter().setCustomParam(DATAMODEL, bizModelBean.getId());
            }
        }

    }

    /**
     * buildEntryEntity treats a result of 0 as "no data model chosen" and then leaves the entry
     * empty.
     */
    protected long getBizModelId() {

        return IDUtils.toLong2(this.getModel().getValue(DATAMODEL));
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        long bizModelId = getBizModelId();
        // Metric selection lists the relation-model entity rows of the chosen data model, so a
        // data model has to exist first.
        if (METRIC.equals(key)) {
            if (IDUtils.isNull(bizModelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据模型。",
                        "ArticulationCheckBaseInfoVFormulaSettingPlugin_4",
                        "epm-emr-formplugin", new Object[0]));
                return;
            }
            ListShowParameter param = BosListF7Utils.createListShowParameter("emr_relationmodelentity", new CloseCallBack(this, METRIC));
            QFilter qFilter = new QFilter("bizmodel", "=", bizModelId);
            // 过滤掉文本型
            qFilter.and("datatye", "in", Arrays.stream(BizModelErDataTypeEnum.values()).filter(e -> e.isDecimal()).map(e -> e.getCode()).collect(Collectors.toList()));
            param.getListFilterParameter().setFilter(qFilter);
            param.setCaption(ResManager.loadKDString("度量字段选择",
                    "ArticulationCheckBaseInfoVFormulaSettingPlugin_5",
                    "epm-emr-formplugin", new Object[0]));
            this.getView().showForm(param);

        } else if (MEMBER_COL.equals(key)) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(bizModelId);
            // 当前行的维度选择
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            String dimNumber = null;
            // 当前所选维度
            IBizModelDim dimnfieldBean = bizModelBean.getBizModelDim(rowEntity.getString(FIELDNUM_COL));
            Long dimensionId = dimnfieldBean.getDimensionId();
            // For relation or extended multi models, a row with dimension id 0 is a plain field
            // with no members, so dimNumber stays null and no picker opens. Other models use the
            // field's own number as the dimension number.
            if (bizModelBean.isRelationModelOrExtMultiModel()) {
                if (dimensionId != 0) {
                    dimNumber = dimnfieldBean.getDimensionBean().getNumber();
                }
            } else {
                dimNumber = dimnfieldBean.getNumber();
            }
            if (dimNumber != null) {
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimNumber);
                if (IDUtils.isNotNull(dimensionId)) {
                    f7Param.setViewFilterList((List) EmrModelCacheHelper.get(getModelId()).getBizModelDomainById(LongUtil.toLong(getFormCustomParam("businessmodel_id"))).getDimViewMap().get(dimensionId));
                }
                // Currency rows exclude the member numbered "DC" from the list.
                if (dimnfieldBean.getDimType() == DimTypeEnum.Currency) {
                    // 非动态币种
                    f7Param.setCustomFilters(new QFilter("number", "!=", "DC").toSerializedString());
                }
                f7Param.setMultiSelect(false);
                f7Param.setOrderBy("longnumber");
                f7Param.setShowCustomProperty(false);
                f7Param.setEnableView(true);
                f7Param.setBizModelId(bizModelId);
                f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
                f7Param.setViewFilterList(dimnfieldBean.getViewIds());
                // Preselects the member that matches the row's stored value, so reopening the
                // picker shows the current choice.
                String value = (String) this.getModel().getValue(FIELDVALUE_COL, rowIndex);
                MemberBean member = dimnfieldBean.getMember(value);
                if (member != null) {
                    f7Param.setSelectIds(Collections.singleton(member.getId()));
                }
                NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, key));
            }

        } else if (FIELDTEXT_COL.equals(key)) {
            // 维度字段
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            // 当前所选维度
            BizModelFieldBean bean = (BizModelFieldBean) EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(bizModelId).getBizModelDim(rowEntity.getString(FIELDNUM_COL));
            FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(this.getView(),
                    "emr_formula_fieldset", ShowType.Modal, "", new CloseCallBack(this, key), "", null);
            formShowParameter.setCustomParam("datamodel", bizModelId);
            formShowParameter.setCustomParam("dimfield", bean.getId());
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            formShowParameter.setCustomParam("compareValue", rowEntity.getString(FIELDVALUE_COL));
            this.getView().showForm(formShowParameter);
        } else if ("confirm".equals(key)) {
            if (ControlValIfNullUtil.validateFail2ShowTips(this.getView())) {
                return;
            }
            String formula = mockFormula();
            this.getView().returnDataToParent(formula);
            this.getView().close();
        }
    }

    /**
     * Limits the data model F7 to data models of the current model and, when a business model id
     * was passed, to that business domain.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
        String key = control.getKey();

        // 数据模型
        if (DATAMODEL.equals(key)) {
            // 指定模型
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            // 指定业务模型
            if (this.getFormCustomParam("businessmodel_id") != null) {
                qFilter.and("businessdomainid", "=", LongUtil.toLong(this.getFormCustomParam("businessmodel_id")));
            }
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    /**
     * Clears the cached metric first, so an empty or unknown metricNum leaves no stale number. For
     * multi (non-extended) models, FMONEY is only shown as text and no number is cached;
     * mockFormula skips the metric for them.
     */
    private void updateMetricValue(String metricNum) {

        this.getPageCache().remove(METRIC);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId());
        if (!bizModelBean.isMultiAndNotExtModel()) {
            if (StringUtils.isNotEmpty(metricNum)) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(metricNum);
                if (bizModelDim != null) {
                    this.getModel().setValue(METRIC, bizModelDim.getNameString());
                    this.getPageCache().put(METRIC, bizModelDim.getNumber());
                }
            } else {
                this.getModel().setValue(METRIC, null);
            }
            // Enabled here, but buildEntryEntity sets the final enable state from the model type.
            this.getView().setEnable(true, METRIC);
        } else {
            // 多维模型，金额必须是输入框
            this.getModel().setValue(METRIC, "FMONEY");
        }
    }

    /**
     * Fill order matters: the data model value first, then the metric, then the entry rows that
     * depend on both.
     */
    private void initData() {
        this.getModel().setValue(DATAMODEL, getFormCustomParam(DATAMODEL));
        // 解析公式并填充实体
        ChkFormulaServiceHelper.Formula vFormulaResult = getVFormulaResult(this.getView().getFormShowParameter());
        if (vFormulaResult != null) {
            updateMetricValue(vFormulaResult.getMetric());
            buildEntryEntity(vFormulaResult.getFormulas());
            // A formula that carries a template keeps its data model locked.
            if (StringUtils.isNotEmpty(vFormulaResult.getTemplate())) {
                getView().setEnable(false, DATAMODEL);
            }
        }
        Object cellRowParam = this.getFormCustomParam("cellrow");
        Object cellColParam = this.getFormCustomParam("cellcol");
        // Translates the zero-based cell coordinates passed by the caller into a position label.
        // The column part comes from ExcelUtils.int2pos and the row part is one-based, so cellrow
        // 4 gives a row suffix of 5.
        if (cellRowParam!=null && cellColParam!=null) {
            int rowIndex = Integer.parseInt(cellRowParam.toString());
            int colIndex = Integer.parseInt(cellColParam.toString());
            String cellPosition = ExcelUtils.int2pos(colIndex) + (rowIndex+1);
            this.getModel().setValue("cellposition", cellPosition);
        }
    }

    /**
     * Used on first load and after a data model change: no earlier row values are kept.
     */
    private void buildEntryEntity(Map<String, String> field2valueMap) {

        buildEntryEntity(field2valueMap, true);
    }

    /**
     * Rebuilds one row per field of the data model. With isDataModelChanged false, values typed in
     * the old rows are read first, keyed by field number. They then win over field2valueMap, so a
     * metric change keeps values the user already entered.
     */
    private void buildEntryEntity(Map<String, String> field2valueMap, boolean isDataModelChanged) {

        // 重排行项目
        Map<String, String> oldField2ValueMap = new HashMap<>();
        if (!isDataModelChanged) {
            this.getModel().getEntryEntity("entryentity").forEach(dy -> {
                String s = oldField2ValueMap.put(dy.getString(FIELDNUM_COL), dy.getString(FIELDVALUE_COL));
            });
        }
        this.getModel().deleteEntryData("entryentity");
        // The cached metric number has to be current here, since it decides which field is left
        // out of the rows.
        if (getBizModelId() != 0) {
            String metric = this.getPageCache().get(METRIC);
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(getBizModelId());
            this.getView().setEnable(bizModelBean.isRelationModelOrExtMultiModel(), "metrictext"); // 关联模型和多维模型可以编辑，其他为金额，Money
            if (CollectionUtils.isNotEmpty(bizModelBean.getBizModelDimCollection())) {
                for (IBizModelDim e : bizModelBean.getBizModelDimCollection()) {
                    // 过滤度量字段、报表路径和From类型维度
                    if (e.getDimensionId() == 0 && e.getNumber().equals(metric) || e.getDimType() == DimTypeEnum.Route || e.getDimType() == DimTypeEnum.From) {
                        continue;
                    }
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue(FIELDNUM_COL, e.getNumber(), newEntryRow);
                    this.getModel().setValue("fieldname", e.getNameString(), newEntryRow);
                    //回显值：关系模型编辑重排；关系模型关闭后重开以及单多维模型无论关闭多少次重开都显示之前输入值
                    String st = oldField2ValueMap.get(e.getNumber()) == null ? field2valueMap.get(e.getNumber()) : oldField2ValueMap.get(e.getNumber());
                    // 非维度字段：填充比较表达式
                    if (e.getDimensionId() == 0) {
                        this.getView().setEnable(false, newEntryRow, MEMBER_COL);
                        this.getModel().setValue(FIELDVALUE_COL, st, newEntryRow);
                        this.getModel().setValue(FIELDTEXT_COL, CHKConditionTypeEnum.getCodeByExpression(st), newEntryRow);
                    } else {
                        // 维度字段
                        if (StringUtils.isNotEmpty(st)) {
                            MemberBean member = e.getMember(st);
                            if (member != null) {
                                this.getModel().setValue("memtext", member.getNameString(), newEntryRow);
                                this.getModel().setValue(FIELDVALUE_COL, member.getNumber(), newEntryRow);
                            }
                        }
                        this.getView().setEnable(false, newEntryRow, FIELDTEXT_COL);
                    }
                }
            }
        }
    }

    /**
     * 值发生变化处理
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        // Clearing the data model is undone. The old value is put back between beginInit and
        // endInit so that this write does not re-enter propertyChanged and wipe the rows.
        if (DATAMODEL.equals(property.getName())) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null && e.getChangeSet()[0].getOldValue() != null) {
                this.getModel().beginInit();
                this.getModel().setValue(DATAMODEL, e.getChangeSet()[0].getOldValue());
                this.getModel().endInit();
            } else {
                // A real data model change resets the metric before the rebuild, so the new rows
                // leave out no stale metric field.
                updateMetricValue(null);
                buildEntryEntity(Collections.emptyMap());
            }
        } else if (METRIC.equals(property.getName())) {
            // Clearing the metric brings its field back as an ordinary row. The rebuild keeps the
            // values already typed in the other rows.
            if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
                this.getPageCache().remove(METRIC);
                buildEntryEntity(Collections.emptyMap(), false);
            }
        } else if (MEMBER_COL.equals(property.getName()) || FIELDTEXT_COL.equals(property.getName())) {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            // 值为空则清空对应值
            if (ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())){
                this.getModel().setValue(FIELDVALUE_COL, null, row);
            }
        }
    }

    /**
     * Builds the formula text in a fixed order: optional template, data model number, metric
     * number (only when not a multi model), field and value pairs, then the cell position. Rows
     * without a value are skipped, except that in a multi model a row outside the common
     * dimensions must have a value.
     */
    private String mockFormula() {

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId());
        VFormulaBuilder builder = new VFormulaBuilder();
        if (this.getFormCustomParam("tempNum") != null) {
            builder.addTemplate(this.getFormCustomParam("tempNum").toString());
        }
        builder.add(bizModelBean.getNumber());
        boolean isMulti = bizModelBean.isMultiAndNotExtModel();
        if (!isMulti) {
            builder.add(this.getPageCache().get(METRIC));
        }

        // 获取公共维度
        Set<String> dims = ChkFormulaServiceHelper.getCommonDimNums(this.getModelId(), (Long) this.getFormCustomParam("businessmodel_id"), (Long) this.getFormCustomParam("rptscheme_id"), this.getBizModelId());

        DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
        boolean isAllNull = true;
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject dy = dys.get(i);
            String number = dy.getString(FIELDNUM_COL);
            String value = dy.getString(FIELDVALUE_COL);
            if (StringUtils.isNotEmpty(value)) {
                builder.add(number, value);
                isAllNull = false;
            } else if (isMulti && !dims.contains(number)){
                // 多维模型中公共维度以外的维度不可为空.
                throw new KDBizException(ResManager.loadKDString("多维模型下统管维度和报表方案记录维度外的维度不能为空。",
                    "ArticulationCheckBaseInfoVFormulaSettingPlugin_3",
                    "epm-emr-formplugin", new Object[0]));
            }
        }
        // A multi model also needs at least one row with a value.
        if (bizModelBean.isMultiAndNotExtModel() && isAllNull) {
            throw new KDBizException(ResManager.loadKDString("多维模型不能全部为空。",
                    "ArticulationCheckBaseInfoVFormulaSettingPlugin_2",
                    "epm-emr-formplugin", new Object[0]));
        }
        // 获取cellposition
        String cellposition = this.getModel().getValue("cellposition")==null ? null : (String) this.getModel().getValue("cellposition");
        if (cellposition!=null && !cellposition.isEmpty()){
            // The typed position must be upper-case column letters followed by digits. "B12"
            // passes, while "b12" or "12B" are rejected. It is converted back to row and column
            // indexes through ExcelUtils.
            if(!cellposition.matches("[A-Z]+\\d+")) {
                throw new KDBizException(ResManager.loadKDString("单元格坐标“%s”格式不正确。",
                        "ArticulationCheckBaseInfoVFormulaSettingPlugin_6",
                        "epm-emr-formplugin", cellposition));
            }
            int rowIndex = ExcelUtils.pos2Y(cellposition);
            int colIndex = ExcelUtils.pos2X(cellposition);
            builder.add("$CELLPOSITION." + rowIndex + "." + colIndex);
        } else{
            // With no typed position, the raw cellrow and cellcol parameters are used unchanged,
            // keeping the caller's indexes.
            Object cellRowParam = this.getFormCustomParam("cellrow");
            Object cellColParam = this.getFormCustomParam("cellcol");
            if (cellRowParam!=null && cellColParam!=null) {
                builder.add("$CELLPOSITION." + cellRowParam + "." + cellColParam);
            }
        }

        return builder.build();
    }

    /**
     * Dispatches each selector result by the action id given to its CloseCallBack. Closing a
     * selector without a result changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        Object returnData = cb.getReturnData();
        if (MEMBER_COL.equals(key)) {
            if (returnData instanceof MultiF7Result) {
                MultiF7Result result = (MultiF7Result) returnData;
                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The picker is single-select, so this loop sets the value once. If several
                // members came back, the last one would win.
                for (EpbsSelectedMember obj : result.getSelectedMemberList()){
                    this.getModel().setValue(FIELDVALUE_COL, obj.getNumber(), row);
                }

                // The display column gets the result's text form, while the value column keeps the
                // member number.
                this.getModel().setValue(key, result.toString(), row);
            }
        } else if (FIELDTEXT_COL.equals(key)) {
            if (returnData!=null){
                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue(FIELDVALUE_COL, returnData, row);
                // Stores the expression as the value and shows the matching condition code.
                this.getModel().setValue(key, CHKConditionTypeEnum.getCodeByExpression((String) returnData), row);
            }
        } else if (METRIC.equals(key)) {
            if (returnData!=null) {
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                // Only a different metric triggers the update and rebuild. The rebuild keeps the
                // other rows' values, and the newly chosen field drops out of the rows.
                if (!list.get(0).getNumber().equals(this.getPageCache().get(METRIC))) {
                    updateMetricValue(list.get(0).getNumber());
                    buildEntryEntity(Collections.emptyMap(), false);
                }
            }
        }
    }

    /**
     * Holder for a data model number, a metric and a map from dimension to member, set once
     * through the constructor.
     */
    static class ParsedResult{
        public String dataModelNum;
        public String metric;
        public Map<String, String> dim2memMap;

        public ParsedResult(String dataModelNum, String metric, Map<String, String> dim2memMap) {

            this.dataModelNum = dataModelNum;
            this.metric = metric;
            this.dim2memMap = dim2memMap;
        }
    }


}
