/*
 * Drives the row, column and page dimension fields of a multi-dimension analytics parameter form.
 * Each dimension is shown as a checkbox followed by an F7 member field. All state lives in the
 * plugin's page cache: the ordered row, column and page dimension ids, the selected members for
 * each dimension, the head area as JSON, and the batch-move map keyed by area sign. init builds
 * the areas and fills their values while a lock is held, so property-change handlers skip the
 * resulting programmatic changes. Clicks, F7 callbacks, edits and drag-and-drop drops then update
 * the cache, and setMemberList reports each change to the parent view. getData rebuilds a
 * MuiltModelParam from the cached dimension order and members.
 */
package kd.epm.emr.formplugin.adanalytics.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParamVo;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.business.adanalytics.dto.fields.AdanalyticsModelF7SelectedItem;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsDropResult;
import kd.epm.emr.business.analysis.f7.EMROpenF7Helper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.params.control.MultiModelSearchFieldHelper;
import kd.epm.emr.formplugin.adanalytics.params.control.MutilModelFieldElementHelper;
import kd.epm.emr.formplugin.adanalytics.params.control.RelationModelFieldElementHelper;
import kd.epm.emr.formplugin.adanalytics.query.LockHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.PageBasicInfo;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Stateless static helper called from EMRAdanalyticParamsPlugin event handlers; every value it
 * keeps is read from and written back to that plugin's page cache.
 */
public class MultiModeFieldlAreaHelper {


    /**
     * Used only in batchDrop, to log a failure while writing a moved field's value, so the
     * remaining fields are still processed.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, MultiModeFieldlAreaHelper.class);

    /**
     * Prefix of the F7 close-callback action id; openSelect appends the dimension id, for example
     * dimension 123 gives "mutil_f7_select_callback_123", and closedCallBack strips the prefix to
     * read 123 back.
     */
    public static final String F7_SELECT_CALLBACK = "mutil_f7_select_callback_";

    /**
     * Both transpose keys lead to the same transpose call in click.
     */
    protected static final String MUTILTRANSPOSE = "transpose";
    protected static final String TRANSPOSE1 = "transpose1";
    /**
     * The "1" keys expand the area and the "0" keys collapse it; initMoreHideBtnControl shows one
     * pair and hides the other.
     */
    protected static final String MULTIMORE1 = "more1";
    protected static final String MULTIMORET1 = "moret1";
    protected static final String MULTIMORE0 = "more0";
    protected static final String MULTIMORET0 = "moret0";


    /**
     * Hidden together with the collapse buttons, so the page field area is visible only while the
     * area is expanded.
     */
    protected static final String PAGEFIELDAREA = "pagefieldarea";

    protected static final String LEFTPANEL = "leftpanel";
    /**
     * Page cache key under which the head area is stored as JSON.
     */
    protected static final String HEADAREA = "headarea";
    /**
     * Page cache key of the batch-move map, which maps an area sign such as "rowpanel" to the
     * signs of its checked fields.
     */
    protected static final String BATCHMOVE = "batchmove";

    public static final String PANELELEMENTMAP = "panelelementmap";

    /**
     * Operation key of the context that sendMultiMessage posts to the parent view.
     */
    public static final String MULTI_F7PROPERTYCHANGED = "multi_f7propertychanged";


    /**
     * Column and row dimensions get click listeners on their multi-select F7 signs, and page
     * dimensions get before-F7 listeners on their single-select fields. If no parameter set is
     * cached yet, only the button listeners are added. Each page control must be a BasedataEdit,
     * or the cast fails.
     */
    public static void registerListener(EMRAdanalyticParamsPlugin plugin) {
        MuiltModelParamVo modelParamVo = getMuiltModelParamVo(plugin);

        if (modelParamVo != null) {
            // The size checks stop an empty array from being passed to addClickListeners.
            if (modelParamVo.getColIds().size() > 0) {
                plugin.addClickListeners(modelParamVo.getColIds().stream().map(m -> MutilModelFieldElementHelper.getF7Sign(m, false)).toArray(String[]::new));
            }
            if (modelParamVo.getRowIds().size() > 0) {
                plugin.addClickListeners(modelParamVo.getRowIds().stream().map(m -> MutilModelFieldElementHelper.getF7Sign(m, false)).toArray(String[]::new));
            }
            if (modelParamVo.getPageIds().size() > 0) {
                //add F7事件
                for (Long dimId : modelParamVo.getPageIds()) {
                    BasedataEdit dimDataEdit = (BasedataEdit) plugin.getControl(MutilModelFieldElementHelper.getF7Sign(dimId, true));
                    dimDataEdit.addBeforeF7SelectListener(plugin);
                }
            }
        }
        // The transpose and expand/collapse buttons are registered whether or not the dimension
        // ids are cached.
        plugin.addClickListeners(MUTILTRANSPOSE, TRANSPOSE1, MULTIMORE1, MULTIMORET1, MULTIMORE0, MULTIMORET0);
        //注册MultiModel相关查询字段事件监听
        MultiModelSearchFieldHelper.registerListener(plugin);
    }

    /**
     * Returns false only for an empty key; any other key returns true, even one that matches no
     * branch.
     */
    public static boolean click(EMRAdanalyticParamsPlugin plugin, String key) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        if (key.startsWith("mutil_f7_")) {
            // Every key with the F7 prefix is treated as a dimension field; the dimension id is
            // parsed from the key and the member picker opens for it.
            Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(key);
            openSelect(plugin, dimId);
        } else if (MUTILTRANSPOSE.equalsIgnoreCase(key) || TRANSPOSE1.equalsIgnoreCase(key)) {
            transpose(plugin);
        } else if (MULTIMORE1.equalsIgnoreCase(key) || MULTIMORET1.equalsIgnoreCase(key)) {
            //更多
            showHide(plugin, true);
        } else if (MULTIMORE0.equalsIgnoreCase(key) || MULTIMORET0.equalsIgnoreCase(key)) {
            showHide(plugin, false);
        }
        return true;
    }

    /**
     * 打开一个维度F7
     *
     * @param plugin
     * @param dimId
     * @return
     */
    protected static boolean openSelect(EMRAdanalyticParamsPlugin plugin, Long dimId) {
        HeadAreaDto headAreaDto = getHeadAreaDto(plugin);
        if (headAreaDto == null) {
            return false;
        }
        DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(), dimId);
        if (dimensionBean == null) {
            return false;
        }
        MuiltModelParamVo modelParamVo = getMuiltModelParamVo(plugin);
        if (modelParamVo == null) {
            return false;
        }
        //判断是否单选
        boolean isSingleF7 = true;
        // Membership in the cached row or column ids, not the field's sign, decides whether the
        // picker allows several members.
        if (modelParamVo.getRowIds().contains(dimensionBean.getId()) || modelParamVo.getColIds().contains(dimensionBean.getId())) {
            isSingleF7 = false;
        }

        List<EmrDefaultDimMember> selectedMemberList = getMemberList(plugin, dimensionBean.getId());
        EMROpenF7Helper.openDimension(headAreaDto.getModelId(), headAreaDto.getBizModelId(), dimensionBean,
                isSingleF7, EMROpenF7Helper.convertByEmrDefaultDimMember(selectedMemberList), plugin,
                F7_SELECT_CALLBACK + dimensionBean.getId());
        return true;
    }

    /**
     * getModelId is called first so that a missing model throws before anything changes. The
     * current row and column maps are swapped and the areas are rebuilt through init. init leaves
     * the batch-move map in place, so the row and column entries are swapped afterwards, and the
     * checked fields stay checked in their new panels.
     */
    protected static void transpose(EMRAdanalyticParamsPlugin plugin) {
        getModelId(plugin, true);
        MuiltModelParam param = getData(plugin, false);
        LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = param.getColMap();
        LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = param.getRowMap();
        param.setRowMap(colMap);
        param.setColMap(rowMap);
        RightAreaDto rightAreaDto = new RightAreaDto();
        rightAreaDto.setMuiltModelParam(param);
        rightAreaDto.setType("1");

        AdanalyticsSavaDto dto = new AdanalyticsSavaDto();
        dto.setHeadAreaDto(getHeadAreaDto(plugin));
        dto.setRightAreaDto(rightAreaDto);


        // Arguments: keep the area collapsed, keep the batch-move map, and send a change message
        // for every dimension.
        init(plugin, dto, false, false, true);
        //转换批量移动
        Map<String, List<String>> moveMap = MultiModeFieldlAreaHelper.getBatchMoveInfo(plugin);
        List<String> moveColList = moveMap.get("colpanel");
        List<String> moveRowList = moveMap.get("rowpanel");
        // If one panel had no entry, the other panel now maps to null, which updateCheckBoxVal
        // treats as nothing checked.
        moveMap.put("colpanel", moveRowList);
        moveMap.put("rowpanel", moveColList);
        MultiModeFieldlAreaHelper.setBatchMoveInfo(plugin, moveMap);
        // A null area list refreshes the checkboxes of all areas.
        updateCheckBoxVal(plugin, null);

    }

    /**
     * F7关闭回调，获取选中的成员
     *
     * @param plugin
     * @param evt
     */
    public static void closedCallBack(EMRAdanalyticParamsPlugin plugin, ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (actionId != null && actionId.startsWith(F7_SELECT_CALLBACK)) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            if (evt.getReturnData() instanceof MultiF7Result) {
                // Throws a KDBizException if no model has been chosen, before any member is
                // cached.
                long modelId = getModelId(plugin, true);
                MultiF7Result multiF7Result = (MultiF7Result) evt.getReturnData();
                // Dimension id from the action id, for example "mutil_f7_select_callback_123"
                // gives 123.
                Long dimId = TypeUtils.convertToLong(actionId.replace(F7_SELECT_CALLBACK, ""));
                List<SelectedMember> selectedMemberList = multiF7Result.getSelectedMemberList().stream().map(m -> m).collect(Collectors.toList());
                List<EmrDefaultDimMember> defaultDimMembers = AdanalyticsMemberHelper.convertToMembeList(modelId, dimId, selectedMemberList);
                setMemberList(plugin, dimId, defaultDimMembers, true);
                MuiltModelParamVo modelParamVo = getMuiltModelParamVo(plugin);
                if (modelParamVo == null) {
                    return;
                }
                //判断是否单选
                boolean isSingleF7 = true;
                if (modelParamVo.getRowIds().contains(dimId) || modelParamVo.getColIds().contains(dimId)) {
                    isSingleF7 = false;
                }
                if (isSingleF7) {
                    plugin.setValue(MutilModelFieldElementHelper.getF7Sign(dimId, isSingleF7), selectedMemberList.get(0).getId());
                } else {
                    //回填f7的值
                    plugin.setValue(MutilModelFieldElementHelper.getF7Sign(dimId, isSingleF7), AdanalyticsMemberHelper.getDefaultMembersString(defaultDimMembers));
                }
            }
        }
    }

    /**
     * 属性变化前事件
     *
     * @param plugin
     * @param e
     */
    public static void beforePropertyChanged(EMRAdanalyticParamsPlugin plugin, PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object val = e.getChangeSet()[0].getNewValue();
        if (MutilModelFieldElementHelper.isCheckBox(name) && val instanceof Boolean) {
            if (LockHelper.getLockInitMuiltModePropertyChanged(plugin)) {
                return;
            }
            Boolean isMove = (Boolean) val;
            String sign = MutilModelFieldElementHelper.removeCheckBoxSign(name);
            setMoveEle(plugin, sign, isMove);
        }
    }

    /**
     * 适配了move字段选中后
     *
     * @param plugin
     * @param sign
     * @param isMove
     */
    public static void setMoveEle(EMRAdanalyticParamsPlugin plugin, String sign, Boolean isMove) {
        Map<String, List<String>> moveMap = getBatchMoveInfo(plugin);
        String panelSign = MutilModelFieldElementHelper.getAreaSign(plugin, sign);
        List<String> eleSigns = moveMap.get(panelSign);
        if (isMove) {
            if (eleSigns == null) {
                eleSigns = new ArrayList<>(1);
            }
            eleSigns.add(sign);
        } else {
            if (eleSigns != null) {
                eleSigns.remove(sign);
            }
        }
        moveMap.put(panelSign, eleSigns);
        setBatchMoveInfo(plugin, moveMap);//保存
    }

    /**
     * 属性变化事件
     *
     * @param plugin
     * @param e
     */
    public static void propertyChanged(EMRAdanalyticParamsPlugin plugin, PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name != null && name.startsWith("mutil_f7_")) {
            if (LockHelper.getLockInitMuiltModePropertyChanged(plugin)) {
                return;
            }
            getModelId(plugin, true);
            Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(name);
            if (LongUtil.isvalidLong(dimId)) {
                // 以_mutillast结尾的字段被清空时清除成员
                if (name.endsWith("_mutillast")) {
                    Object val = plugin.getView().getModel().getValue(name);
                    if ("".equals(val)) {
                        setMemberList(plugin, dimId, new ArrayList<>(1), true);
                    }
                } else { //如果是单个F7
                    // Starts empty, so a value that is not a DynamicObject, for example a cleared
                    // field, stores no members and removes the cache entry.
                    List<EmrDefaultDimMember> memberList = new ArrayList<>(1);
                    Object val = plugin.getView().getModel().getValue(name);
                    if (val instanceof DynamicObject) {
                        // Re-reads the value through the single-select sign built from the
                        // dimension id, not through the changed property name.
                        DynamicObject singleF7Dy = (DynamicObject) plugin.getView().getModel().getValue(MutilModelFieldElementHelper.getF7Sign(dimId, true));
                        if (singleF7Dy != null) {
                            // The member is built from the basedata row's id, name, number, view
                            // and parent fields, with scope ONLY because a single-select field
                            // holds exactly one member.
                            EmrDefaultDimMember member = new EmrDefaultDimMember(Long.valueOf(singleF7Dy.getLong("id")), singleF7Dy.getString("name"), singleF7Dy.getString("number"), RangeEnum.ONLY.getIndex(), Long.valueOf(singleF7Dy.getLong("view.id")), singleF7Dy.getString("view.number"), singleF7Dy.getString("parent.number"));
                            memberList.add(member);
                        }
                    }
                    setMemberList(plugin, dimId, memberList, true);
                }
            }
        }

    }

    /**
     * 初始化
     *
     * @param plugin
     * @param dto
     */
    public static void init(EMRAdanalyticParamsPlugin plugin, AdanalyticsSavaDto dto, boolean isShowHide,
                            boolean isClearBatchMove, boolean isSendMessage) {
        if (dto == null || dto.getHeadAreaDto() == null || dto.getRightAreaDto() == null || dto.getRightAreaDto().getMuiltModelParam() == null) {
            return;
        }
        try {
            LockHelper.setLockInitMuiltModePropertyChanged(plugin, true);
            HeadAreaDto areaDto = dto.getHeadAreaDto();
            MuiltModelParam param = dto.getRightAreaDto().getMuiltModelParam();
            //序列化参数
            MuiltModelParamVo modelParamVo = new MuiltModelParamVo(TypeUtils.setToList(param.getRowMap().keySet()), TypeUtils.setToList(param.getColMap().keySet()), TypeUtils.setToList(param.getPageMap().keySet()));
            setMuiltModelParamVo(plugin, modelParamVo);

            //初始化批量移动数据
            if (isClearBatchMove) {
                // Removing the map makes getBatchMoveInfo return an empty map, so
                // updateCheckBoxVal in initValue leaves every checkbox untouched.
                setBatchMoveInfo(plugin, null);
            }

            setHeadAreaDto(plugin, areaDto);

            //展开收起
            showHide(plugin, isShowHide);

            //初始化F7
            initControl(plugin, areaDto, param);

            //赋值
            initValue(plugin, areaDto, param, isSendMessage);

            //隐藏关联查询
            plugin.getView().setVisible(false, "relationfilter", "relationfiltervt0", "relationfiltervt1");
            //刷新查询字段状态
            MultiModelSearchFieldHelper.refreshStatus(plugin, 0);
        } catch (Exception ex) {
            throw ex;
        } finally {
            LockHelper.setLockInitMuiltModePropertyChanged(plugin, false);
        }

    }


    /**
     * Builds the column, row and page areas from the model cache. Each dimension adds its checkbox
     * followed by its field, and a dimension for which createElement returns null is left out of
     * the area. Row and column dimensions get multi-select fields and page dimensions
     * single-select ones. The list passed to updatePage is ordered row, column, page.
     */
    private static void initControl(EMRAdanalyticParamsPlugin plugin, HeadAreaDto areaDto, MuiltModelParam param) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(areaDto.getModelId());
        //colpanel
        Area colArea = new Area("colpanel");
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : param.getColMap().entrySet()) {
            DimensionBean dimBean = epbsModelCache.getDimensionById(entry.getKey());
            Element element = MutilModelFieldElementHelper.createElement(plugin, dimBean, false);
            if (element != null) {
                CheckBox checkBox = MutilModelFieldElementHelper.createCheckBoxElement(element.getSign());
                colArea.addElement(checkBox);
                colArea.addElement(element);
            }
        }
        //rowpanel
        Area rowArea = new Area("rowpanel");
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : param.getRowMap().entrySet()) {
            DimensionBean dimBean = epbsModelCache.getDimensionById(entry.getKey());
            Element element = MutilModelFieldElementHelper.createElement(plugin, dimBean, false);
            if (element != null) {
                CheckBox checkBox = MutilModelFieldElementHelper.createCheckBoxElement(element.getSign());
                rowArea.addElement(checkBox);
                rowArea.addElement(element);
            }
        }
        //pagepanel
        Area pageArea = new Area("pagepanel");
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : param.getPageMap().entrySet()) {
            DimensionBean dimBean = epbsModelCache.getDimensionById(entry.getKey());
            Element element = MutilModelFieldElementHelper.createElement(plugin, dimBean, true);
            if (element != null) {
                CheckBox checkBox = MutilModelFieldElementHelper.createCheckBoxElement(element.getSign());
                pageArea.addElement(checkBox);
                pageArea.addElement(element);
            }
        }

        List<Area> areaList = new ArrayList<>(3);
        areaList.add(rowArea);
        areaList.add(colArea);
        areaList.add(pageArea);
        FormHelper.updatePage(plugin, plugin.getView(), areaList, true);

        MutilModelFieldElementHelper.setAllDragExceptCB(plugin.getView(), areaList);
    }


    /**
     * For each dimension, caches its members and writes the display value. Row and column fields
     * get the members' display string. A page field gets the first member's id, or null when the
     * list is empty. Checkbox states and the search fields are refreshed after all values are set.
     */
    private static void initValue(EMRAdanalyticParamsPlugin plugin, HeadAreaDto areaDto, MuiltModelParam param,
                                  boolean isSendMessage) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(areaDto.getModelId());
        //设置F7值
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : param.getRowMap().entrySet()) {
            Long dimId = entry.getKey();
            setMemberList(plugin, dimId, entry.getValue(), isSendMessage);
            plugin.setValue(MutilModelFieldElementHelper.getF7Sign(dimId, false), AdanalyticsMemberHelper.getDefaultMembersString(entry.getValue()));
        }
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : param.getColMap().entrySet()) {
            Long dimId = entry.getKey();
            setMemberList(plugin, dimId, entry.getValue(), isSendMessage);
            plugin.setValue(MutilModelFieldElementHelper.getF7Sign(dimId, false), AdanalyticsMemberHelper.getDefaultMembersString(entry.getValue()));
        }
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : param.getPageMap().entrySet()) {
            DimensionBean dimBean = epbsModelCache.getDimensionById(entry.getKey());
            // Page dimensions are looked up in the model cache, and the id of the returned bean,
            // not the map key, is used for the cache and the field.
            setMemberList(plugin, dimBean.getId(), entry.getValue(), isSendMessage);
            if (entry.getValue().size() > 0) {
                plugin.setValue(MutilModelFieldElementHelper.getF7Sign(dimBean.getId(), true), entry.getValue().get(0).getId());
            } else {
                plugin.setValue(MutilModelFieldElementHelper.getF7Sign(dimBean.getId(), true), null);
            }
        }
        //设置checkbox
        updateCheckBoxVal(plugin, null);

        MultiModelSearchFieldHelper.searchAll(plugin);
    }


    /**
     * Does nothing when the batch-move map is empty. Otherwise it sets each checkbox in the chosen
     * areas to true exactly when its field sign is listed for that area. For example, with
     * {"colpanel": ["x"]}, the checkbox of x in colpanel becomes true and every other checkbox in
     * colpanel becomes false. The lock stops these writes from reaching setMoveEle.
     */
    private static void updateCheckBoxVal(EMRAdanalyticParamsPlugin plugin, List<String> areaSigns) {
        Map<String, List<String>> moveMap = getBatchMoveInfo(plugin);
        if (MapUtils.isNotEmpty(moveMap)) {
            LockHelper.setLockInitMuiltModePropertyChanged(plugin, true);
            Page page = plugin.getPage(plugin.getView());
            for (Area area : page.getAreaList()) {
                // A null or empty area list means every area.
                if (area != null && (CollectionUtils.isEmpty(areaSigns) || areaSigns.contains(area.getSign()))) {
                    for (Element element : area.getElementListList()) {
                        // Only checkbox elements whose control exists on the form are updated;
                        // their views are refreshed one by one.
                        if (RelationModelFieldElementHelper.isCheckBox(element.getSign()) && plugin.getControl(element.getSign()) != null) {
                            if (CollectionUtils.isNotEmpty(moveMap.get(area.getSign())) && moveMap.get(area.getSign()).contains(RelationModelFieldElementHelper.removeCheckBoxSign(element.getSign()))) {
                                plugin.setValue(element.getSign(), true);
                            } else {
                                plugin.setValue(element.getSign(), false);
                            }
                            plugin.getView().updateView(element.getSign());
                        }
                    }
                }
            }
            LockHelper.setLockInitMuiltModePropertyChanged(plugin, false);
        }
    }


    /**
     * true expands the area: the expand buttons are hidden, the collapse buttons and page field
     * area are shown, and the parent's "showpage" value is set to true; false does the reverse.
     */
    private static void showHide(EMRAdanalyticParamsPlugin plugin, boolean isShowHide) {
        if (isShowHide) {
            initMoreHideBtnControl(plugin, false);
            openLeftPanelMore(plugin, true);
        } else {
            initMoreHideBtnControl(plugin, true);
            openLeftPanelMore(plugin, false);
        }
    }

    private static void initMoreHideBtnControl(EMRAdanalyticParamsPlugin plugin, boolean isShow) {
        plugin.getView().setVisible(isShow, MULTIMORE1, MULTIMORET1);
        plugin.getView().setVisible(!isShow, MULTIMORE0, MULTIMORET0, PAGEFIELDAREA);
    }

    /**
     * Writes the flag into the parent view's model and sends the parent's form action, so the
     * parent page picks up the change.
     */
    private static void openLeftPanelMore(EMRAdanalyticParamsPlugin plugin, boolean isOpenMore) {
        plugin.getView().getFormShowParameter().getParentPageId();
        IFormView view = plugin.getView().getParentView();
        view.getModel().setValue("showpage", isOpenMore);
        plugin.getView().sendFormAction(view);
    }

    /**
     * 单个F7触发前事件
     *
     * @param plugin
     * @param evt
     */
    public static void beforeF7Select(EMRAdanalyticParamsPlugin plugin, BeforeF7SelectEvent evt) {
        if (!(evt.getSource() instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bs = (BasedataEdit) evt.getSource();
        String key = bs.getKey();
        if (key != null && key.startsWith("mutil_f7_")) {
            Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(key);
            //如果是点击事件
            if ("click".equals(evt.getSourceMethod())) {
                evt.setCancel(true);
                openSelect(plugin, dimId);
            } else {
                HeadAreaDto headAreaDto = getHeadAreaDto(plugin);
                if (headAreaDto != null) {
                    DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(), dimId);
                    EMROpenF7Helper.beforeF7Select(bs, headAreaDto.getModelId(), headAreaDto.getBizModelId(), dimensionBean);
                }
            }
        }
    }


    /**
     * 自定义事件
     *
     * @param plugin
     * @param evt
     */
    public static void customEvent(EMRAdanalyticParamsPlugin plugin, CustomEventArgs evt) {
        if ("drop".equals(evt.getEventName())) {
            String[] msg = FormHelper.translateMessage(evt.getEventArgs());
            if (msg.length >= 2) {
                String targetAreaSign = msg[0];
                String sourceElementSign = msg[1];
                String targetElementSign = "";
                //检查是否允许移动
                Page page = plugin.getPage(plugin.getView());
                // No page model or an unknown target sign ends the drop without changes.
                if (page == null) {
                    return;
                }
                PageBasicInfo target = page.seaechSign(targetAreaSign);
                if (target == null) {
                    return;
                }
                if (target instanceof Area) {
                    targetAreaSign = target.getSign();
                    targetElementSign = "";
                } else {
                    Area targetArea = ((Element) target).getArea();
                    if (targetArea == null) {
                        return;
                    }
                    targetAreaSign = targetArea.getSign();
                    if (msg[0].startsWith("mutil_f7_")) {
                        targetElementSign = msg[0];
                    }
                }

                String sourceAreaSign = MutilModelFieldElementHelper.getAreaSign(plugin, sourceElementSign);
                boolean isSameArea = StringUtils.equals(targetAreaSign, sourceAreaSign);//同区域
                //判断是否批量移动
                List<String> batchMoveEleSigns = MutilModelFieldElementHelper.getSortedSelectedElements(plugin, sourceElementSign);
                // The dragged field must itself be checked; dragging an unchecked field moves only
                // that field, even when other fields are checked.
                if (CollectionUtils.isNotEmpty(batchMoveEleSigns) && batchMoveEleSigns.contains(sourceElementSign)) {
                    //如果是当前的可以移动的集合 则进行多个移动
                    batchDrop(plugin, targetAreaSign, targetElementSign, batchMoveEleSigns, isSameArea);
                    //判断是否跨区域移动，如果是跨区域移动，那么目标移走后，原来选中的交换区域的数据也全部失效 需要清除掉原来区域，再去计算新的区域
                    if (!isSameArea) {
                        Map<String, List<String>> batchMoveEleSignsMap = getBatchMoveInfo(plugin);
                        batchMoveEleSignsMap.put(sourceAreaSign, null);
                        setBatchMoveInfo(plugin, batchMoveEleSignsMap);
                        //清除原来区域的checkbox以及新区域的checkbox，定位点在新区域
                        updateCheckBoxVal(plugin, Arrays.asList(sourceAreaSign, targetAreaSign));
                    }
                } else {
                    batchDrop(plugin, targetAreaSign, targetElementSign, Collections.singletonList(sourceElementSign), isSameArea);
                    // A single cross-area move removes only that field's sign from the source
                    // list, and refreshes checkboxes in the target area only.
                    if (!isSameArea) {
                        Map<String, List<String>> batchMoveEleSignsMap = getBatchMoveInfo(plugin);
                        if (batchMoveEleSignsMap.get(sourceAreaSign) != null) {
                            batchMoveEleSignsMap.get(sourceAreaSign).remove(sourceElementSign);
                        }
                        setBatchMoveInfo(plugin, batchMoveEleSignsMap);
                        updateCheckBoxVal(plugin, Collections.singletonList(targetAreaSign));
                    }
                }
            }
        }
    }

    /**
     * 支持批量移动和 组内移动。如果只移动一个时刷新一个内容 如果是批量移动则刷新多个区域。
     * 只是触发了拖放事件，是否真的触发成功需要裁判下
     *
     * @param plugin
     * @param targetAreaSign
     * @param targetBeforeElementSign
     * @param sourceElementSigns
     * @return
     */
    protected static boolean batchDrop(EMRAdanalyticParamsPlugin plugin, String targetAreaSign,
                                       String targetBeforeElementSign, List<String> sourceElementSigns, boolean isSame) {
        getModelId(plugin, true);
        MuiltModelParamVo modelParamVo = getMuiltModelParamVo(plugin);
        if (modelParamVo == null) {
            return false;
        }
        if (CollectionUtils.isEmpty(sourceElementSigns)) {
            return false;
        }
        //原区域的F7批量移动到新的区域
        List<Long> dimIds = new ArrayList<>(sourceElementSigns.size());
        Map<String, List<EmrDefaultDimMember>> curMembersMap = new HashMap<>(dimIds.size());
        //判断符合要求
        for (String sourceElementSign : sourceElementSigns) {
            // Signs without a valid dimension id are skipped here but are still passed to the
            // field helper's drop.
            Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(sourceElementSign);
            if (LongUtil.isvalidLong(dimId)) {
                dimIds.add(dimId);
                curMembersMap.put(sourceElementSign, getMemberList(plugin, dimId));
            }
        }
        if (CollectionUtils.isEmpty(dimIds)) {
            return false;
        }
        //执行拖放
        Map<String, AdanalyticsDropResult> dropResults = MutilModelFieldElementHelper.batchDrop(plugin, targetAreaSign,
                targetBeforeElementSign, sourceElementSigns, isSame);

        //检查是否有成功的
        boolean isAllFail = true;
        // Stops at the first successful result; a null result counts as a failure.
        for (Map.Entry<String, AdanalyticsDropResult> entry : dropResults.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isSuccess()) {
                isAllFail = false;
            }
            if (!isAllFail) {
                break;
            }
        }
        if (isAllFail) {
            return false;
        }
        // The returned indexes count the target area without the moved fields, so all of them are
        // removed before any is inserted.
        for (String sourceElementSign : sourceElementSigns) {
            AdanalyticsDropResult dropResult = dropResults.get(sourceElementSign);
            if (dropResult != null && dropResult.isSuccess()) {
                Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(sourceElementSign);
                modelParamVo.getColIds().remove(dimId);
                modelParamVo.getRowIds().remove(dimId);
                modelParamVo.getPageIds().remove(dimId);
            }
        }
        for (String sourceElementSign : sourceElementSigns) {
            AdanalyticsDropResult dropResult = dropResults.get(sourceElementSign);
            List<EmrDefaultDimMember> curMemberList = curMembersMap.get(sourceElementSign);

            //执行成功
            if (dropResult != null && dropResult.isSuccess()) {
                boolean isTargetSingleF7 = dropResult.isTargetSingleF7();
                int index = dropResult.getAddIndex();
                String newSourceEleSign = dropResult.getNewSourceElement();
                //从原区域移除后加入目标区域
                Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(sourceElementSign);
                modelParamVo.getColIds().remove(dimId);
                modelParamVo.getRowIds().remove(dimId);
                modelParamVo.getPageIds().remove(dimId);
                // An index outside the list appends instead. For example, with column ids [A, B],
                // index 1 gives [A, X, B] and index 5 gives [A, B, X]. A target sign other than
                // the three panels leaves the id in no list.
                if ("colpanel".equalsIgnoreCase(targetAreaSign)) {
                    if (index >= 0 && index < modelParamVo.getColIds().size()) {
                        modelParamVo.getColIds().add(index, dimId);
                    } else {
                        modelParamVo.getColIds().add(dimId);
                    }
                }
                if ("rowpanel".equalsIgnoreCase(targetAreaSign)) {
                    if (index >= 0 && index < modelParamVo.getRowIds().size()) {
                        modelParamVo.getRowIds().add(index, dimId);
                    } else {
                        modelParamVo.getRowIds().add(dimId);
                    }
                }
                if ("pagepanel".equalsIgnoreCase(targetAreaSign)) {
                    if (index >= 0 && index < modelParamVo.getPageIds().size()) {
                        modelParamVo.getPageIds().add(index, dimId);
                    } else {
                        modelParamVo.getPageIds().add(dimId);
                    }
                }
                // Cached before setMemberList runs, because the message it sends carries the
                // current dimension layout.
                setMuiltModelParamVo(plugin, modelParamVo);
                //放完后，重新赋值 填充返回的最新位置的position
                try {
                    // A single-select target keeps only the first member and sets its scope to
                    // ONLY before caching; with no members, the field is cleared and the cache
                    // entry removed. A multi-select target gets the full list and its display
                    // string.
                    if (isTargetSingleF7) {
                        if (curMemberList.size() > 0) {
                            plugin.setValue(newSourceEleSign, curMemberList.get(0).getId());
                            curMemberList.get(0).setScope(RangeEnum.ONLY.getIndex());
                        } else {
                            plugin.setValue(newSourceEleSign, null);
                        }
                        setMemberList(plugin, dimId, curMemberList.size() > 0 ? Collections.singletonList(curMemberList.get(0)) : new ArrayList<>(1), true);
                    } else {
                        plugin.setValue(newSourceEleSign, AdanalyticsMemberHelper.getDefaultMembersString(curMemberList));
                        setMemberList(plugin, dimId, curMemberList, true);
                    }
                } catch (Exception ex) {
                    log.error("emr drop mutil setvalue fail", ex);
                }

            }
        }
        return true;
    }

    /**
     * Stored byte-serialized under "mutil_muiltModelParamVo"; null removes the entry.
     */
    protected static void setMuiltModelParamVo(EMRAdanalyticParamsPlugin plugin, MuiltModelParamVo param) {
        if (param == null) {
            plugin.getPageCache().remove("mutil_muiltModelParamVo");
        } else {
            plugin.getPageCache().put("mutil_muiltModelParamVo", plugin.toByteSerialized(param));
        }
    }

    /**
     * 获取缓存的多维参数
     *
     * @param plugin
     * @return
     */
    public static MuiltModelParamVo getMuiltModelParamVo(EMRAdanalyticParamsPlugin plugin) {
        String data = plugin.getPageCache().get("mutil_muiltModelParamVo");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (MuiltModelParamVo) plugin.deSerializedBytes(data);
    }

    /**
     * An invalid dimension id is ignored. A null or empty list removes the key, for example
     * "mutil_f7_SelectedMember_42" for dimension 42, so later reads return an empty list. When
     * asked, a message is sent even for an empty selection, together with the currently cached
     * dimension ids.
     */
    protected static void setMemberList(EMRAdanalyticParamsPlugin plugin, Long dimId, List<EmrDefaultDimMember> selectedMembers, boolean isSendMessage) {
        if (!LongUtil.isvalidLong(dimId)) {
            return;
        }
        String key = "mutil_f7_SelectedMember_" + dimId;
        if (selectedMembers == null || selectedMembers.size() == 0) {
            plugin.getPageCache().remove(key);
        } else {
            plugin.getPageCache().put(key, plugin.toByteSerialized(selectedMembers));
        }
        if (isSendMessage) {
            sendMultiMessage(plugin, new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(), dimId, selectedMembers, getMuiltModelParamVo(plugin)));
        }
    }

    /**
     * 发送数据变化消息
     *
     * @param plugin
     * @param item
     */
    public static void sendMultiMessage(EMRAdanalyticParamsPlugin plugin, AdanalyticsModelF7SelectedItem item) {
        IFormView parentView = FormHelper.getParentView(plugin);
        if (parentView != null && parentView.getEntityId() != null) {
            FormHelper.sendMessage(plugin, parentView.getEntityId(), new EpbsContext(MULTI_F7PROPERTYCHANGED, item));
        }
    }

    /**
     * Returns a new empty list for an invalid dimension id or a missing cache entry, so callers
     * never receive null.
     */
    public static List<EmrDefaultDimMember> getMemberList(EMRAdanalyticParamsPlugin plugin, Long dimId) {
        if (!LongUtil.isvalidLong(dimId)) {
            return new ArrayList<>(1);
        }
        String key = "mutil_f7_SelectedMember_" + dimId;
        String data = plugin.getPageCache().get(key);
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<>(1);
        }
        return (List<EmrDefaultDimMember>) plugin.deSerializedBytes(data);
    }

    /**
     * Stored as JSON, unlike the other entries, which are byte-serialized.
     */
    protected static void setHeadAreaDto(EMRAdanalyticParamsPlugin plugin, HeadAreaDto areaDto) {
        if (areaDto == null) {
            plugin.getPageCache().remove(HEADAREA);
        } else {
            plugin.getPageCache().put(HEADAREA, JSONUtils.toJson(areaDto));
        }
    }

    public static HeadAreaDto getHeadAreaDto(EMRAdanalyticParamsPlugin plugin) {
        String data = plugin.getPageCache().get(HEADAREA);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return JSONUtils.parse(data, HeadAreaDto.class);
    }

    protected static void setBatchMoveInfo(EMRAdanalyticParamsPlugin plugin, Map<String, List<String>> moveMap) {
        if (moveMap == null) {
            plugin.getPageCache().remove(BATCHMOVE);
        } else {
            plugin.getPageCache().put(BATCHMOVE, plugin.toByteSerialized(moveMap));
        }
    }

    /**
     * Returns a new empty map when nothing is cached; callers change the map and write it back
     * through setBatchMoveInfo.
     */
    public static Map<String, List<String>> getBatchMoveInfo(EMRAdanalyticParamsPlugin plugin) {
        String data = plugin.getPageCache().get(BATCHMOVE);
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(1);
        }
        return (Map<String, List<String>>) plugin.deSerializedBytes(data);
    }


    /**
     * 获取当前多维参数
     *
     * @param plugin
     * @return
     */
    public static MuiltModelParam getData(EMRAdanalyticParamsPlugin plugin, boolean isQurey) {
        MuiltModelParamVo modelParamVo = getMuiltModelParamVo(plugin);
        if (modelParamVo == null) {
            throw new KDBizException(ResManager.loadKDString("请选择当前维度成员。", "EmrAdanalyticsQueryPlugin_1", "epm-emr-formplugin", new Object[0]));
        }
        if (isQurey) {
            showHide(plugin, false);
        }
        MuiltModelParam muiltModelParam = new MuiltModelParam();
        LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = new LinkedHashMap<>(modelParamVo.getColIds().size());
        for (Long dimId : modelParamVo.getColIds()) {
            colMap.put(dimId, getMemberList(plugin, dimId));
        }
        muiltModelParam.setColMap(colMap);

        LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = new LinkedHashMap<>(modelParamVo.getRowIds().size());
        for (Long dimId : modelParamVo.getRowIds()) {
            rowMap.put(dimId, getMemberList(plugin, dimId));
        }
        muiltModelParam.setRowMap(rowMap);
        LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap = new LinkedHashMap<>(modelParamVo.getPageIds().size());
        for (Long dimId : modelParamVo.getPageIds()) {
            pageMap.put(dimId, getMemberList(plugin, dimId));
        }
        muiltModelParam.setPageMap(pageMap);

        return muiltModelParam;
    }

    /**
     * A "hidePage" operation, matched case-insensitively, collapses the area.
     */
    public static void receiveMessage(EMRAdanalyticParamsPlugin plugin, IContext context) {
        if ("hidePage".equalsIgnoreCase(context.getOpKey())) {
            showHide(plugin, false);
        }
    }

    /**
     * 获取体系ID 如果为null并且要抛出异常则提示
     *
     * @param plugin
     * @param showKDBizException
     * @return
     */
    public static long getModelId(EMRAdanalyticParamsPlugin plugin, boolean showKDBizException) {
        HeadAreaDto areaDto = getHeadAreaDto(plugin);
        if (showKDBizException && (areaDto == null || !LongUtil.isvalidLong(areaDto.getModelId()))) {
            throw new KDBizException(ResManager.loadKDString("请先选择“体系”。", "MultiModeFieldlAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }
        return areaDto == null ? 0 : areaDto.getModelId();
    }

}
