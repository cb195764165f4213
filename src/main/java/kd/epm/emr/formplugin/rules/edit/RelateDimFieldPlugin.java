/*
 * Runs a dialog that pairs fields or dimensions of a source business model with those of a related
 * model, and gives each row either a member of the related dimension or a fixed text value. The
 * opener passes model ids and existing rows as custom parameters; afterCreateNewData and
 * loadEntryEntity fill the entry grid from them. Cell clicks open a field selector or a member F7,
 * and closedCallBack writes the picked values into the selected grid row, chosen by the callback's
 * action id. propertyChanged clears dependent columns, lockOrUnLockEntity switches each row
 * between member and fixed-text input, and the OK button validates every row and returns the grid
 * to the parent.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Most handlers act on the grid's first selected row, so a row must be selected before a click or
 * callback is handled; otherwise getSelectRowIndex throws.
 */
public class RelateDimFieldPlugin extends AbstractEmrBaseListPlugin {

    private static final String BIZ_MODEL = "bizmodel";
    private static final String REF_BIZ_MODEL = "refbizmodel";
    private static final String BEANID = "beanid";
    private static final String DIMFIELD = "dimfield";
    private static final String REF_DIMFIELD = "refdimfield";
    private static final String REF_BEANID = "refbeanid";
    private static final String ENTRYENTITY = "entryentity";

    private static final String BTN_OK = "btnok";

    /**
     * Non-null on a row only when its related field is a dimension; that decides whether the row
     * takes a member or a fixed text.
     */
    private static final String REF_DIMENSIONID = "refdimensionid";
    /**
     * Shows the member text, while the matching hidden column named by getHiddenControlKey holds
     * its JSON value.
     */
    private static final String REFMEMBER = "refmember";
    private static final String REFFIELDTEXT = "reffieldtext";
    /**
     * Action id for the member F7; it does not contain "dimfield", so closedCallBack never
     * mistakes it for a field-selector callback.
     */
    private static final String CALLBACK_MEMBER_SELECT = "callback_member_select";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads the opener's parameters in a fixed order and stops at the first missing
        // business-model id, before any header value or row is written.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("modelid");
        this.getModel().setValue("model", modelId);

        Long bizModelId = (Long) formShowParameter.getCustomParam(BIZ_MODEL);
        if (IDUtils.isNull(bizModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据模型不能为空。", "RelateDimFieldPlugin_1", "epm-emr-formplugin"));
            return;
        }

        Long refBizModelId = (Long) formShowParameter.getCustomParam(REF_BIZ_MODEL);
        if (IDUtils.isNull(refBizModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("关联数据模型不能为空。", "RelateDimFieldPlugin_2", "epm-emr-formplugin"));
            return;
        }

        this.getModel().setValue(BIZ_MODEL, bizModelId);
        this.getModel().setValue(REF_BIZ_MODEL, refBizModelId);

        // "datas" is a JSON array of ShareRefDimFieldVO; when it is absent or empty the grid stays
        // empty.
        String datas = (String) formShowParameter.getCustomParam("datas");
        if (StringUtils.isNotEmpty(datas)) {
            List<ShareRefDimFieldVO> refDimFieldVOList = JSONUtils.parseArray(datas, ShareRefDimFieldVO.class);
            if (CollectionUtils.isNotEmpty(refDimFieldVOList)) {
                loadEntryEntity(modelId, bizModelId, refBizModelId, refDimFieldVOList);
            }
        }
    }

    /**
     * Rebuilds the grid from scratch, one row per VO, in list order.
     */
    private void loadEntryEntity(Long modelId, Long bizModelId, Long refBizModelId, List<ShareRefDimFieldVO> refDimFieldVOList) {
        // Clears old rows first so a reload never appends to earlier data.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (CollectionUtils.isEmpty(refDimFieldVOList)) {
            return;
        }
        // Distinct ids, so each model's field metadata is fetched with one helper call instead of
        // one per row.
        Set<Long> beanIds = refDimFieldVOList.stream().map(ShareRefDimFieldVO::getBeanId).collect(Collectors.toSet());
        Set<Long> refBeanIds = refDimFieldVOList.stream().map(ShareRefDimFieldVO::getRefBeanId).collect(Collectors.toSet());

        Map<Long, FieldInfo> fieldInfoMap = buildFieldInfoMap(modelId, bizModelId, beanIds);
        Map<Long, FieldInfo> refFieldInfoMap = buildFieldInfoMap(modelId, refBizModelId, refBeanIds);

        // Creates all rows up front so that rowIndex i below always addresses the row for VO i.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, refDimFieldVOList.size());

        for (int rowIndex = 0; rowIndex < refDimFieldVOList.size(); rowIndex++) {
            ShareRefDimFieldVO refDimFieldVO = refDimFieldVOList.get(rowIndex);

            // If a field id is not found in the map, setFieldValues skips it and the row's id and
            // name columns stay empty.
            setFieldValues(refFieldInfoMap.get(refDimFieldVO.getRefBeanId()), REF_BEANID, REF_DIMFIELD, rowIndex);

            setFieldValues(fieldInfoMap.get(refDimFieldVO.getBeanId()), BEANID, DIMFIELD, rowIndex);

            this.getModel().setValue(REF_DIMENSIONID, refDimFieldVO.getRefDimensionId(), rowIndex);
            this.getModel().setValue(REFMEMBER, refDimFieldVO.getRefMember(), rowIndex);

            // Stores the member value as JSON in the hidden column; openF7 later parses that same
            // column back into a RuleScopeDim.
            this.getModel().setValue(getHiddenControlKey(REFMEMBER), JSONUtils.toString(refDimFieldVO.getRefMemberValue()), rowIndex);
            this.getModel().setValue(REFFIELDTEXT, refDimFieldVO.getRefFieldText(), rowIndex);
        }

        // Rows just created start with default enable states, so they are switched by their loaded
        // dimension id.
        lockOrUnLockEntity();
    }

    /**
     * For example "refmember" becomes "refmember_value".
     */
    private static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Bound data arrives without per-row enable states, so they are set again here.
        lockOrUnLockEntity();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // The outer switch picks out the four entry columns and the inner switch handles each one.
        // The row to update is the changed row taken from the change set.
        switch (name) {
            case DIMFIELD:
                // 模型维度/字段
            case REF_DIMFIELD:
                // 关联模型维度/字段
            case REF_DIMENSIONID:
                // 关联模型维度
            case REFMEMBER:
                // 关联模型成员
                Integer selectRowIndex = changeSet.length > 0 ? changeSet[0].getRowIndex() : getSelectRowIndex(ENTRYENTITY);
                switch (name) {
                    case DIMFIELD:
                    case REF_DIMFIELD:
                        if (changeSet.length > 0) {
                            Object newValue = changeSet[0].getNewValue();
                            // A cleared name (null or empty) also clears the id behind it, so the
                            // id column never outlives its visible name.
                            if (newValue == null || (newValue instanceof String && StringUtils.isEmpty((String) newValue))) {
                                if (DIMFIELD.equals(name)) {
                                    this.getModel().setValue(BEANID, null, selectRowIndex);
                                } else if (REF_DIMFIELD.equals(name)) {
                                    // Clearing the related field also drops its dimension id,
                                    // since the dimension came with that field.
                                    this.getModel().setValue(REF_BEANID, null, selectRowIndex);
                                    this.getModel().setValue(REF_DIMENSIONID, null, selectRowIndex);
                                }
                            }
                        }
                        break;
                    case REF_DIMENSIONID:
                        // 关联模型维度
                        this.getModel().setValue(REFMEMBER, null, selectRowIndex);
                        this.getModel().setValue(getHiddenControlKey(REFMEMBER), null, selectRowIndex);
                        this.getModel().setValue(REFFIELDTEXT, null, selectRowIndex);
                        break;
                    case REFMEMBER:
                        // 关联模型成员
                        if (changeSet.length > 0) {
                            Object newValue = changeSet[0].getNewValue();
                            // An empty member text leaves no member, so the hidden JSON value is
                            // cleared with it.
                            if (newValue == null || (newValue instanceof String && StringUtils.isEmpty((String) newValue))) {
                                this.getModel().setValue(getHiddenControlKey(REFMEMBER), null, selectRowIndex);
                            }
                        }
                        break;
                }
                break;
        }

    }

    /**
     * For each row, a row with a related dimension id enables the member cell and disables the
     * fixed text; a row without one does the opposite.
     */
    private void lockOrUnLockEntity() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        // Counted alongside the iteration because the view calls need the row position.
        int rowIndex = 0;
        for (DynamicObject dynamicObject : entryEntity) {

            // 关联维度时可选成员，否则可填固定值
            boolean isDim = IDUtils.isNotNull(dynamicObject.getLong(REF_DIMENSIONID));
            getView().setEnable(isDim, rowIndex, REFMEMBER);
            getView().setEnable(!isDim, rowIndex, REFFIELDTEXT);

            // Refreshes both cells so the new enable state is shown at once.
            getView().updateView(REFMEMBER, rowIndex);
            getView().updateView(REFFIELDTEXT, rowIndex);

            rowIndex++;
        }
    }

    /**
     * 构造字段信息对象
     *
     * @param bizModelId 业务模型ID
     * @param ids        字段ID集合
     * @return Map<Long, FieldInfo> 字段信息对象集合
     */
    private Map<Long, FieldInfo> buildFieldInfoMap(Long modelId, Long bizModelId, Set<Long> ids) {
        // Keys FieldInfo by id; if the helper returned two entries with the same id,
        // Collectors.toMap would throw IllegalStateException.
        return ShareFactorHelper.buildFields(modelId, bizModelId, ids).stream().collect(Collectors.toMap(FieldInfo::getId, Function.identity()));
    }

    /**
     * Writes a field's id and name into the given columns of one row, and does nothing when
     * fieldInfo is null.
     */
    private void setFieldValues(FieldInfo fieldInfo, String keyId, String keyName, int rowIndex) {
        if (fieldInfo != null) {
            this.getModel().setValue(keyId, fieldInfo.getId(), rowIndex);
            this.getModel().setValue(keyName, fieldInfo.getName(), rowIndex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Makes the OK button and the three entry cells send click events to click.
        this.addClickListeners(new String[]{BTN_OK, DIMFIELD, REF_DIMFIELD, REFMEMBER});
    }

    @Override
    public void click(EventObject evt) {
        String contorlKey = ((Control) evt.getSource()).getKey();
        // Both "dimfield" and "refdimfield" contain "dimfield"; any other key containing it falls
        // into the else branch below and returns.
        if (contorlKey.contains(DIMFIELD)) {
            Integer selectRowIndex = getSelectRowIndex(ENTRYENTITY);
            Long bizModelId;
            Long beanId;
            Set<Long> expressIds;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (DIMFIELD.equals(contorlKey)) {
                bizModelId = LongUtil.toLong(this.getModel().getValue(BIZ_MODEL + "_id"));
                beanId = LongUtil.toLong(this.getModel().getValue(BEANID, selectRowIndex));
                // Collects the bean ids of every row whose id differs from the current row's, and
                // passes them to the selector as expressIds.
                expressIds = entryEntity.stream().filter(d -> d.getLong(BEANID) != beanId).map(d -> d.getLong(BEANID)).collect(Collectors.toSet());
            } else if (REF_DIMFIELD.equals(contorlKey)) {
                bizModelId = LongUtil.toLong(this.getModel().getValue(REF_BIZ_MODEL + "_id"));
                beanId = LongUtil.toLong(this.getModel().getValue(REF_BEANID, selectRowIndex));
                expressIds = entryEntity.stream().filter(d -> d.getLong(REF_BEANID) != beanId).map(d -> d.getLong(REF_BEANID)).collect(Collectors.toSet());
            } else {
                return;
            }

            // Preselects the row's current field in the selector when it has one.
            List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList() : Collections.singletonList(beanId);

            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            fsp.setCustomParam("modelid", this.getModelId());
            fsp.setFormId("emr_sharedimfield_select");
            fsp.setCustomParam("bizmodelid", bizModelId);
            fsp.setCustomParam("dimfield_selectids", JSONUtils.toString(selectId));
            fsp.setCustomParam("ismul", "false"); //单选

            fsp.setCustomParam("expressIds", expressIds);

            // Uses the clicked control key as the action id, so closedCallBack knows which column
            // the chosen field belongs to.
            fsp.setCloseCallBack(new CloseCallBack(this, contorlKey));
            fsp.setCaption(ResManager.loadKDString("分摊因子关联维度/字段设置", "RelateDimFieldPlugin_3", "epm-emr-formplugin"));
            this.getView().showForm(fsp);
        } else {
            switch (contorlKey) {
                case BTN_OK:
                    exitAndReturn();
                    break;
                case REFMEMBER:
                    Integer selectRowIndex = getSelectRowIndex(ENTRYENTITY);
                    String refDimension = (String) this.getModel().getValue(REF_DIMFIELD);
                    // A member can be picked only after the related field is set, because the F7
                    // is built from that field.
                    if (StringUtils.isEmpty(refDimension)) {
                        // The grid index is zero-based, so one is added for the row number shown
                        // to the user.
                        this.getView().showTipNotification(ResManager.loadKDString("请选择第%s行的关联模型维度/字段", "RelateDimFieldPlugin_4", "epm-emr-formplugin", (selectRowIndex + 1)));
                        return;
                    }
                    openF7(getF7ControlId(REF_BIZ_MODEL), ENTRYENTITY, selectRowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the member F7 for the row's related field, preselecting the members held in the hidden
     * JSON column when that column is not blank.
     */
    private void openF7(Long bizModelId, String entityName, Integer selectRowIndex) {
        DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, selectRowIndex);
        String dimFieldIdKey = REF_BEANID;
        String memberKey = REFMEMBER;
        String callBackKey = CALLBACK_MEMBER_SELECT;
        Long fieldId = rowObj.getLong(dimFieldIdKey);
        CloseCallBack callBack = new CloseCallBack(this, callBackKey);
        String memStr = rowObj.getString(getHiddenControlKey(memberKey));
        RuleScopeDim scopeDim = null;
        if (StringUtils.isNotBlank(memStr)) {
            scopeDim =  JSONUtils.parse(memStr, RuleScopeDim.class);
        }
        ShareRuleHelper.openF7(this.getView(), this.getModelId(), bizModelId, fieldId, scopeDim, callBack,true);
    }

    /**
     * Checks the rows in order and stops at the first bad value, naming its one-based row; the
     * grid is returned and the dialog closed only when every row passes.
     */
    private void exitAndReturn() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择数据。", "RelateDimFieldPlugin_10", "epm-emr-formplugin")));
            return;
        }

        // Starts at 1 because the number appears in user messages.
        int rowIndex = 1;
        for (DynamicObject dynamicObject : entryEntity) {
            String refDimField = (String) dynamicObject.get(REF_DIMFIELD);
            if (StringUtils.isBlank(refDimField)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的关联模型维度/字段不能为空。", "RelateDimFieldPlugin_5", "epm-emr-formplugin"), rowIndex));
                return;
            }

            String dimField = (String) dynamicObject.get(DIMFIELD);
            if (StringUtils.isBlank(dimField)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的源模型维度/字段不能为空。", "RelateDimFieldPlugin_6", "epm-emr-formplugin"), rowIndex));
                return;
            }

            boolean isDim = IDUtils.isNotNull(dynamicObject.getLong(REF_DIMENSIONID));
            // Dimension rows need a member and other rows need a fixed text, the same split that
            // lockOrUnLockEntity applies to the cells.
            if (isDim) {

                if (StringUtils.isBlank(dynamicObject.getString(REFMEMBER))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的固定维度成员不能为空。", "RelateDimFieldPlugin_7", "epm-emr-formplugin"), rowIndex));
                    return;
                }
            } else {
                if (StringUtils.isBlank(dynamicObject.getString(REFFIELDTEXT))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的固定值不能为空。", "RelateDimFieldPlugin_8", "epm-emr-formplugin"), rowIndex));
                    return;
                }
            }
            rowIndex++;
        }

        // Hands the whole entry collection to the caller, then closes the dialog.
        this.getView().setReturnData(entryEntity);
        this.getView().returnDataToParent(entryEntity);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Field-selector callbacks carry the clicked column key as their action id; the key is
        // mapped to its id column here.
        if (actionKey.contains(DIMFIELD)) {
            String beanIdKey;
            if (DIMFIELD.equals(actionKey))
                beanIdKey = BEANID;
            else if (REF_DIMFIELD.equals(actionKey))
                beanIdKey = REF_BEANID;
            else
                return;

            if (returnData instanceof List) {
                List<FieldInfo> fieldInfos = (List<FieldInfo>) returnData;
                if (CollectionUtils.isNotEmpty(fieldInfos)) {
                    //单选
                    FieldInfo fieldInfo = fieldInfos.get(0);
                    this.getModel().setValue(beanIdKey, fieldInfo.getId(), getSelectRowIndex(ENTRYENTITY));
                    this.getModel().setValue(actionKey, fieldInfo.getName(), getSelectRowIndex(ENTRYENTITY));
                    if (REF_DIMFIELD.equals(actionKey)) {
                        // Setting a related field also sets its dimension id, which can change
                        // whether the row takes a member or a fixed text, so the enable states are
                        // recomputed.
                        this.getModel().setValue(REF_DIMENSIONID, fieldInfo.getDimId());
                        lockOrUnLockEntity();
                    }
                }
            }
        } else if (CALLBACK_MEMBER_SELECT.equals(actionKey)) {
            // Member F7 results are written into the selected row.
            setMembers(returnData);
        }
    }

    private Integer getSelectRowIndex(String entryKey) {
        EntryGrid paramGrid = getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        // Having no selected row is an error that stops the calling handler.
        if (selectRows == null || selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请选择需要操作的数据行。", "RelateDimFieldPlugin_9", "epm-emr-formplugin"));
        }
        return selectRows[0];
    }

    private Long getF7ControlId(String controlKey) {
        // Reads the id behind a base-data field, for example "refbizmodel_id".
        return LongUtil.toLong(this.getModel().getValue(controlKey + "_id"));
    }

    private void setMembers(Object returnData) {
        Long bizModelId = getF7ControlId(REF_BIZ_MODEL);
        Integer selectRowIndex = getSelectRowIndex(ENTRYENTITY);

        Long fieldId = LongUtil.toLong(this.getModel().getValue(REF_BEANID, selectRowIndex));
        bizModelId = getF7ControlId(REF_BIZ_MODEL);
        // A null return leaves the current member unchanged.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof MultiF7Result) {
            // The helper returns the display text as p1 and the stored value as p2; a null pair
            // clears both columns.
            Pair<String, String> memberPair = ShareRuleHelper.getMemberPair(this.getModelId(), bizModelId, fieldId, (MultiF7Result) returnData, true);
            String member = null;
            String memberValue = null;
            if (memberPair != null) {
                member = memberPair.p1;
                memberValue = memberPair.p2;
            }
            this.getModel().setValue(REFMEMBER, member);
            this.getModel().setValue(getHiddenControlKey(REFMEMBER), memberValue);
        }
    }
}
