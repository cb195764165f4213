/*
 * Stores the user's picks for relation-model fields of the analytic params form in the plugin's
 * page cache, and opens and handles the pickers that edit those picks. registerListener wires each
 * field's control to the plugin. openSelect then opens one of three things, depending on the
 * field: a dimension member picker, an enum picker, or the filter dialog. Each picker's close
 * action id is F7_SELECT_CALLBACK plus the relation id, so openSelectCloseCallBack can recover the
 * field, cache the choice through setMemberList and write display text back to the control.
 * setMemberList and propertyChanged tell the parent view about changes through
 * sendRelationMessage. isSingleF7 decides single versus multiple selection throughout: only row
 * and column fields allow several values.
 */
package kd.epm.emr.formplugin.adanalytics.params.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.emr.business.adanalytics.dto.fields.AdanalyticsModelF7SelectedItem;
import kd.epm.emr.business.analysis.f7.EMROpenF7Helper;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.params.RelationModelFieldAreaHelper;
import kd.epm.emr.formplugin.adanalytics.query.LockHelper;
import kd.epm.emr.formplugin.adanalytics.relation.filters.FilterGridAreaHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class RelationModelFieldElementF7Helper {
    /**
     * Records exceptions caught while writing enum picks back to the form.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,RelationModelFieldElementF7Helper.class);
    /**
     * 关系模型f7触发
     */
    public static final String RELA_F7PROPERTYCHANGED = "rela_f7propertychanged";

    /**
     * Prefix of picker close action ids; the relation id is appended, so field 1001 uses
     * "relation_f7_select_callback_1001", and openSelectCloseCallBack strips the prefix again.
     */
    public static final String F7_SELECT_CALLBACK = "relation_f7_select_callback_";

    /**
     * 设置选中成员
     *
     * @param plugin
     * @param relationId 关系字段id
     * @param selectedMembers   成员列表
     * @param isSendMessage     是否通知改变
     */
    public static void setMemberList(EMRAdanalyticParamsPlugin plugin, Long relationId, RelationModelParam.SelectedItem selectedMembers, boolean isSendMessage) {

        // Ids rejected by LongUtil.isvalidLong change nothing and send no message.
        if (!LongUtil.isvalidLong(relationId)) {
            return;
        }
        // 存储选中的数据
        String key = "relation_f7_SelectedMember_" + relationId;
        // Null removes the cache entry, so getMemberList then returns a fresh empty SelectedItem;
        // a non-null empty item is cached as it is.
        if (selectedMembers == null) {
            // 清空
            plugin.getPageCache().remove(key);
        } else {
            // 去空格
            if (selectedMembers.getValText() != null) {
                // Trimming changes the caller's own object before it is serialized, so the caller
                // also sees the trimmed text.
                selectedMembers.setValText(selectedMembers.getValText().trim());
            }
            // 放入缓存中
            plugin.getPageCache().put(key, plugin.toByteSerialized(selectedMembers));
        }

        // The message carries the form entity id, the relation id, the selection (null when
        // cleared) and the current RelationModelParamVo read back from the plugin.
        if (isSendMessage) {
            sendRelationMessage(plugin, new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(), relationId, selectedMembers, RelationModelFieldAreaHelper.getRelationModelParamVo(plugin)));
        }

    }


    /**
     * 发送关系消息
     *
     * @param plugin
     * @param item
     */
    public static void sendRelationMessage(EMRAdanalyticParamsPlugin plugin, AdanalyticsModelF7SelectedItem item) {
        // With no parent view, or a parent without an entity id, the message is dropped without
        // error.
        IFormView parentView = FormHelper.getParentView(plugin);
        if (parentView != null && parentView.getEntityId() != null) {
            FormHelper.sendMessage(plugin, parentView.getEntityId(), new EpbsContext(RELA_F7PROPERTYCHANGED, item));
        }
    }

    /**
     * 获取成员列表
     *
     * @param plugin
     * @param relationId
     * @return
     */
    public static RelationModelParam.SelectedItem getMemberList(EMRAdanalyticParamsPlugin plugin, Long relationId) {

        // Returns an empty item rather than null, so callers such as openSelectByDimsion and
        // openSelectByEnum can read members or enum items directly.
        if (!LongUtil.isvalidLong(relationId)) {
            return new RelationModelParam.SelectedItem();
        }

        // 从缓存中获取选中成员
        String key = "relation_f7_SelectedMember_" + relationId;
        String data = plugin.getPageCache().get(key);
        // A field never selected, or one cleared with null, has no cached data and also yields an
        // empty item.
        if (StringUtils.isEmpty(data)) {
            return new RelationModelParam.SelectedItem();
        }
        // The cast relies on the cached string having been written by setMemberList under this
        // same key.
        return (RelationModelParam.SelectedItem) plugin.deSerializedBytes(data);
    }

    /**
     * 注册事件
     *
     * @param plugin
     * @param modelParamVo
     */
    public static void registerListener(EMRAdanalyticParamsPlugin plugin, RelationModelParamVo modelParamVo) {
        if (modelParamVo == null) {
            return;
        }

        // Column and row fields listen for clicks on their multi-select sign (getF7Sign with
        // false), which matches isSingleF7 returning false for them.
        if (modelParamVo.getColIds().size() > 0) {
            plugin.addClickListeners(modelParamVo.getColIds().stream().map(m -> RelationModelFieldElementHelper.getF7Sign(m, false)).toArray(String[]::new));
        }
        if (modelParamVo.getRowIds().size() > 0) {
            plugin.addClickListeners(modelParamVo.getRowIds().stream().map(m -> RelationModelFieldElementHelper.getF7Sign(m, false)).toArray(String[]::new));
        }
        // Page fields use the single-select sign: a BasedataEdit control gets a before-F7
        // listener, and any other control gets a click listener.
        if (modelParamVo.getPageIds().size() > 0) {
            for (Long relationId : modelParamVo.getPageIds()) {
                Control control = plugin.getControl(RelationModelFieldElementHelper.getF7Sign(relationId, true));
                if (control instanceof BasedataEdit) {
                    BasedataEdit dimDataEdit = (BasedataEdit) control;
                    if (dimDataEdit != null) {
                        dimDataEdit.addBeforeF7SelectListener(plugin);
                    }
                } else {
                    plugin.addClickListeners(RelationModelFieldElementHelper.getF7Sign(relationId, true));

                }
            }
        }

        // Hidden fields are wired the same way as page fields, using the single-select sign.
        if (modelParamVo.getHideIds().size() > 0) {
            for (Long relationId : modelParamVo.getHideIds()) {
                Control control = plugin.getControl(RelationModelFieldElementHelper.getF7Sign(relationId, true));
                if (control instanceof BasedataEdit) {
                    BasedataEdit dimDataEdit = (BasedataEdit) control;
                    if (dimDataEdit != null) {
                        dimDataEdit.addBeforeF7SelectListener(plugin);
                    }
                } else {
                    plugin.addClickListeners(RelationModelFieldElementHelper.getF7Sign(relationId, true));

                }
            }
        }
    }

    /**
     * 值发生变化，消息通知
     *
     * @param plugin
     * @param modelParamVo
     * @param propertyName
     */
    public static void propertyChanged(EMRAdanalyticParamsPlugin plugin, RelationModelParamVo modelParamVo, String propertyName) {
        // Called before the head area is read; its return value is not used here.
        RelationModelFieldAreaHelper.getModelId(plugin, true);
        // The changed property name is decoded back into a relation id; properties that yield no
        // valid id are ignored.
        Long relationId = RelationModelFieldElementHelper.getF7RelationIdBySign(propertyName);
        if (LongUtil.isvalidLong(relationId)) {

            HeadAreaDto headAreaDto = RelationModelFieldAreaHelper.getHeadAreaDto(plugin);
            BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
            if (relationFieldBean == null) {
                return;
            }
            // For a dimension-backed field, only clearing the control to "" changes the cache,
            // where an empty selection is stored and announced; other values leave it as it is,
            // since member picks are stored by openSelectByDimCloseCallBack.
            if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
                Object val = plugin.getView().getModel().getValue(propertyName);
                if ("".equals(val)) {

                    setMemberList(plugin, relationId, new RelationModelParam.SelectedItem(), true);

                }
            } else {

                // 选中普通字段
                Object val = plugin.getView().getModel().getValue(propertyName);
                // For a non-dimension field, the control's current text becomes the selection,
                // with null stored as "", and the change is announced.
                setMemberList(plugin, relationId, new RelationModelParam.SelectedItem(val == null ? "" : val.toString()), true);

                // For an enum field cleared to "", the text item just stored is replaced by an
                // empty item, which sends a second message.
                if (relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {

                    // 枚举
                    Object enumVal = plugin.getView().getModel().getValue(propertyName);
                    if ("".equals(enumVal)) {
                        setMemberList(plugin, relationId, new RelationModelParam.SelectedItem(), true);

                    }
                } else {
                    // 普通值
                    FiltersResult filtersResult = FilterGridAreaHelper.removeConditionByFieldId(modelParamVo.getFiltersResult(), headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationFieldBean.getId());
                    modelParamVo.setFiltersResult(filtersResult);
                    RelationModelFieldAreaHelper.setRelationModelParamVo(plugin, modelParamVo);
                    sendRelationMessage(plugin, new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(), 0L, null, modelParamVo));
                    RelationModelFieldAreaHelper.initFilterValue(plugin, filtersResult);
                }
            }
        }
    }


    /**
     * 是否为关系模型F7的关闭回调
     *
     * @param actionId
     * @return
     */
    public static boolean isF7ClosedCallBack(String actionId) {
        // Matches by prefix only; a null actionId throws a NullPointerException.
        boolean isOwnF7CallBack = false;
        if (actionId.startsWith(F7_SELECT_CALLBACK)) {
            isOwnF7CallBack = true;
        }
        return isOwnF7CallBack;
    }

    /**
     * 根据关系字段id判断是否为单选
     *
     * @param modelParamVo
     * @param relationId
     * @return true or false
     */
    public static boolean isSingleF7(RelationModelParamVo modelParamVo, Long relationId) {
        boolean isSingleF7 = true;
        // Only ids in the row or column lists allow several values; page ids, hidden ids and ids
        // in no list are single-select.
        if (modelParamVo.getRowIds().contains(relationId) || modelParamVo.getColIds().contains(relationId)) {
            // 行或列区域支持多选
            isSingleF7 = false;
        }
        return isSingleF7;
    }

    /**
     * 打开成员选择框
     *
     * @param plugin
     * @param modelParamVo
     * @param relationId
     */
    public static void openSelect(EMRAdanalyticParamsPlugin plugin, RelationModelParamVo modelParamVo, Long relationId) {
        // Without a head area, params or a matching relation field, no picker opens.
        HeadAreaDto headAreaDto = RelationModelFieldAreaHelper.getHeadAreaDto(plugin);
        if (headAreaDto == null) {
            return;
        }
        if (modelParamVo == null) {
            return;
        }
        BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
        if (relationFieldBean == null) {
            return;
        }

        // A valid dimension id takes priority over the enum data type. Fields with neither open
        // the filter dialog for just this one field.
        if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
            openSelectByDimsion(plugin, modelParamVo, relationFieldBean);
        } else if (relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            openSelectByEnum(plugin, headAreaDto, modelParamVo, relationFieldBean);
        } else {
            RelationModelFieldAreaHelper.openFilter(plugin, Collections.singletonList(relationId));
        }
    }

    /**
     * 成员选择框关闭回调
     *
     * @param plugin
     * @param modelParamVo
     * @param returnData
     * @param actionId
     */
    public static void openSelectCloseCallBack(EMRAdanalyticParamsPlugin plugin, RelationModelParamVo modelParamVo, Object returnData, String actionId) {
        // Strips every occurrence of the prefix, so "relation_f7_select_callback_1001" gives 1001.
        Long relationId = TypeUtils.convertToLong(actionId.replace(RelationModelFieldElementF7Helper.F7_SELECT_CALLBACK, ""));

        HeadAreaDto headAreaDto = RelationModelFieldAreaHelper.getHeadAreaDto(plugin);
        BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
        if (relationFieldBean == null) {
            return;
        }

        // A MultiF7Result comes from the dimension picker and a ListSelectedRowCollection from the
        // enum picker; any other return data, including null, is ignored.
        if (returnData instanceof MultiF7Result) {
            // 维度
            openSelectByDimCloseCallBack(plugin, headAreaDto, modelParamVo, relationFieldBean, (MultiF7Result) returnData);
        } else if (returnData instanceof ListSelectedRowCollection) {
            // Rows returned for a field that is not an enum are ignored.
            if (relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                // 枚举
                openSelectByEnumCloseCallBack(plugin, modelParamVo, relationFieldBean, (ListSelectedRowCollection) returnData);
            }
        }

    }

    /**
     * 枚举回填
     *
     * @param plugin
     * @param modelParamVo
     * @param relationFieldBean
     * @param rowList
     */
    private static void openSelectByEnumCloseCallBack(EMRAdanalyticParamsPlugin plugin, RelationModelParamVo modelParamVo, BizModelFieldBean relationFieldBean, ListSelectedRowCollection rowList) {
        // An empty or missing selection returns early, so the cached pick and the displayed text
        // stay as they were.
        if (rowList == null || rowList.size() == 0) {
            return;
        }
        if (modelParamVo == null) {
            return;
        }
        if (relationFieldBean == null) {
            return;
        }

        try {
            // The lock is raised before any update and released in the finally block, so it is
            // cleared even when a step below throws.
            LockHelper.setLockInitRelationModePropertyChanged(plugin, true); // 加锁

            RelationModelFieldAreaHelper.getModelId(plugin, true);

            Long relationId = relationFieldBean.getId();

            // 选中的枚举
            List<RelationModelParam.EnumItem> enumItemList = new ArrayList<>(rowList.size());
            // Each row becomes an EnumItem from its primary key converted to Long, its number and
            // its name.
            for (ListSelectedRow row : rowList) {
                enumItemList.add(new RelationModelParam.EnumItem(TypeUtils.convertValueToLong(row.getPrimaryKeyValue()), row.getNumber(), row.getName()));
            }
            RelationModelParam.SelectedItem selectedItem = new RelationModelParam.SelectedItem();
            selectedItem.setEnumItems(enumItemList);
            // Every selected row is cached and announced, even for a single-select field, where
            // only the displayed text is cut down.
            setMemberList(plugin, relationId, selectedItem, true);

            boolean isSingleF7 = RelationModelFieldElementF7Helper.isSingleF7(modelParamVo, relationId);
            // Single-select shows only the first item's name; multi-select joins all names, so
            // picks "A" and "B" show as "A,B".
            if (isSingleF7) {
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId, isSingleF7), getEmumName(Collections.singletonList(enumItemList.get(0))));

            } else {
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId, isSingleF7), getEmumName(enumItemList));
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the caller continues normally.
            log.error("emr openSelectByEnumCloseCallBack fail", ex);
        } finally {
            LockHelper.setLockInitRelationModePropertyChanged(plugin, false); // 解锁
        }
    }

    /**
     * 将枚举item转为枚举名称
     *
     * @param enumItemList
     * @return
     */
    public static String getEmumName(List<RelationModelParam.EnumItem> enumItemList) {
        // Null or empty input gives "", which leaves the control blank.
        if (enumItemList == null || enumItemList.size() == 0) {
            return "";
        }
        List<String> stringList = new ArrayList<>(enumItemList.size());
        for (RelationModelParam.EnumItem item : enumItemList) {
            stringList.add(item.getName());
        }
        return String.join(",", stringList);
    }

    /**
     * 维度成员回显
     *
     * @param plugin
     * @param headAreaDto
     * @param modelParamVo
     * @param relationFieldBean
     * @param multiF7Result
     */
    private static void openSelectByDimCloseCallBack(EMRAdanalyticParamsPlugin plugin, HeadAreaDto headAreaDto, RelationModelParamVo modelParamVo, BizModelFieldBean relationFieldBean, MultiF7Result multiF7Result) {
        if (multiF7Result == null) {

            return;
        }
        if (modelParamVo == null) {
            return;
        }
        if (relationFieldBean == null) {
            return;
        }

        RelationModelFieldAreaHelper.getModelId(plugin, true);

        Long relationId = relationFieldBean.getId();
        // 维度
        Long dimId = relationFieldBean.getDimensionId();
        // Fields without a valid dimension id ignore the result, and nothing is cached or
        // displayed.
        if (LongUtil.isvalidLong(dimId)) {


            // Each returned member is cast to SelectedMember, then converted to
            // EmrDefaultDimMember using the model id and dimension id.
            List<SelectedMember> selectedMemberList = multiF7Result.getSelectedMemberList().stream().map(m -> (SelectedMember) m).collect(Collectors.toList());
            List<EmrDefaultDimMember> defaultDimMembers = AdanalyticsMemberHelper.convertToMembeList(headAreaDto.getModelId(), dimId, selectedMemberList);

            // The converted members replace the cached selection and are announced to the parent
            // view.
            setMemberList(plugin, relationId, new RelationModelParam.SelectedItem(defaultDimMembers), true);

            boolean isSingleF7 = RelationModelFieldElementF7Helper.isSingleF7(modelParamVo, relationId);
            // The members' display string goes to the control whose sign matches the field's
            // selection mode.
            plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId, isSingleF7), AdanalyticsMemberHelper.getDefaultMembersString(defaultDimMembers));
        }
    }

    /**
     * 打开维度选框
     *
     * @param plugin
     * @param modelParamVo
     * @param relationFieldBean
     */
    private static void openSelectByDimsion(EMRAdanalyticParamsPlugin plugin, RelationModelParamVo modelParamVo, BizModelFieldBean relationFieldBean) {
        // A field with no dimension bean opens no picker.
        DimensionBean dimensionBean = relationFieldBean.getDimensionBean();
        if (dimensionBean == null) {
            return;
        }
        Long relationId = relationFieldBean.getId();
        // 是否单选
        boolean isOnly = RelationModelFieldElementF7Helper.isSingleF7(modelParamVo, relationId);
        // 获取选中成员
        List<EmrDefaultDimMember> selectedMemberList = RelationModelFieldElementF7Helper.getMemberList(plugin, relationId).getMembers();

        EMROpenF7Helper.openDimensionByField(
                relationFieldBean,
                false,
                EMROpenF7Helper.convertByEmrDefaultDimMember(selectedMemberList),
                plugin,
                RelationModelFieldElementF7Helper.F7_SELECT_CALLBACK + relationId,
                isOnly
        );
    }


    /**
     * 打开枚举选框
     *
     * @param plugin
     * @param headAreaDto
     * @param modelParamVo
     * @param relationFieldBean
     */
    protected static void openSelectByEnum(EMRAdanalyticParamsPlugin plugin, HeadAreaDto headAreaDto, RelationModelParamVo modelParamVo, BizModelFieldBean relationFieldBean) {
        Long relationId = relationFieldBean.getId();

        boolean isSingleF7 = RelationModelFieldElementF7Helper.isSingleF7(modelParamVo, relationId);
        RelationModelParam.SelectedItem selectedItem = RelationModelFieldElementF7Helper.getMemberList(plugin, relationId);
        TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(headAreaDto.getModelId(), relationFieldBean.getEnumId());
        // Multiple selection is allowed exactly when the field is not single-select.
        treeListF7Context.setMultiSelect(!isSingleF7);
        // Cached enum ids are preselected; a single-select field keeps only the first one.
        if (selectedItem.getEnumItems().size() > 0) {

            if (isSingleF7) {

                treeListF7Context.setSelectRecords(Collections.singleton(selectedItem.getEnumItems().get(0).getId()));
            } else {

                treeListF7Context.setSelectRecords(selectedItem.getEnumItems().stream().map(m -> m.getId()).collect(Collectors.toList()));
            }
        }

        // The CloseCallBack sends the picked rows back to the plugin under the prefixed action id.
        EnumValueF7Util.openF7(plugin.getView(), headAreaDto.getModelId(), treeListF7Context,
                new CloseCallBack(plugin, F7_SELECT_CALLBACK + relationId));

    }

    /**
     * 刷新过滤器结果值
     *
     * @param plugin
     * @param headAreaDto
     * @param modelParamVo
     * @param condition
     * @param relationIds
     */
    public static void refrehFilterResult(EMRAdanalyticParamsPlugin plugin, HeadAreaDto headAreaDto, RelationModelParamVo modelParamVo, String condition, List<Long> relationIds) {
        // When ids are given, each listed field gets its own display text for the condition.
        if (relationIds != null && relationIds.size() > 0) {
            // 单个更新
            for (Long relationId : relationIds) {
                String displayText = FilterGridHelper.getFilterConditionDisplayText(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId, condition);
                boolean isSingleF7 = RelationModelFieldElementF7Helper.isSingleF7(modelParamVo, relationId);
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId, isSingleF7), displayText);
            }
        } else {
            // 全部更新
            List<BizModelFieldBean> bizModelFieldBeans = AdanalyticsModelHelper.getRelationFileds(headAreaDto.getModelId(), headAreaDto.getBizModelId());
            // Otherwise every relation field of the model is reloaded. Dimension, metric and enum
            // fields are skipped, and the rest are resolved in one bulk lookup.
            List<BizModelFieldBean> otherBizModelFieldBeans = new ArrayList<>(bizModelFieldBeans.size());
            for (BizModelFieldBean relationFieldBean : bizModelFieldBeans) {
                if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())
                        || relationFieldBean.isMetric()
                        || relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    continue;
                }
                otherBizModelFieldBeans.add(relationFieldBean);
            }
            // 非维度和指标和枚举
            Map<Long, String> fieldConditionMap = FilterGridHelper.getFilterConditionDisplayText(otherBizModelFieldBeans, condition);
            for (BizModelFieldBean relationFieldBean : otherBizModelFieldBeans) {
                String displayText = fieldConditionMap.get(relationFieldBean.getId());
                // A field with no text in the lookup gets a single space rather than an empty
                // string.
                if (displayText == null) {
                    displayText = " ";
                }

                // The text goes to the sign that matches each field's selection mode, the same
                // choice used when the picks were written.
                boolean isSingleF7 = RelationModelFieldElementF7Helper.isSingleF7(modelParamVo, relationFieldBean.getId());
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationFieldBean.getId(), isSingleF7), displayText);
            }
        }
    }
}
