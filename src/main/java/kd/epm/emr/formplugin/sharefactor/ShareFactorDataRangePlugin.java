/*
 * Lets the user choose members for each dimension of a business model and hands the choice back to
 * the parent as ShareFactorDataRangeVO JSON. Startup stores any incoming JSON in the page cache,
 * builds one entry row per dimension, and seeds a page-cache key "dim_members_" plus the dimension
 * number with that dimension's members. The F7 callback id carries the dimension number and row
 * index, and closedCallBack replaces that cached list and the row text. On OK,
 * buildScopeDimsFromEntry reads those keys row by row, so the page cache is the sole store of
 * selected members.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorDataRangeVO;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 数据适用范围搭建表单插件。
 * - 接收 datarangejson 已有数据，回显到维度分录
 * - 每行展示字段：维度编码、维度名称、成员
 * - 确定按钮：将完整数据返回父页面并关闭
 * - 取消按钮：关闭页面
 * - 成员编辑：打开成员 F7（多选模式）
 */
public class ShareFactorDataRangePlugin extends AbstractEmrBaseListPlugin {

    private static final String ENTRY_ENTITY = "datarangeentity";
    private static final String DIM_ID = "dimid";
    private static final String DIM_NUMBER = "dimnumber";
    private static final String DIM_NAME = "dimname";
    private static final String MEMBER_DISPLAY = "memberdisplay";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Page-cache key that holds the incoming data range JSON until buildDimensionEntries reads it,
     * and holds the outgoing JSON after OK.
     */
    private static final String CACHE_DATARANGE_DATA = "cache_datarange_data";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取自定义参数
        Long modelId = (Long) this.getFormCustomParam("modelid");
        Long bizModelId = (Long) this.getFormCustomParam("bizmodelid");
        // 填充模型和业务模型（只读）
        getModel().setValue("modelid", modelId);
        getModel().setValue("bizmodel", bizModelId);
        getView().setEnable(false, new String[]{"modelid", "bizmodel"});
        // 初始化维度分录
        String existDataRangeJson = (String) getView().getFormShowParameter().getCustomParam("datarangejson");
        if (StringUtils.isNotBlank(existDataRangeJson)) {
            // Stored before buildDimensionEntries because that method reads the existing JSON from
            // the page cache, not from a parameter.
            getPageCache().put(CACHE_DATARANGE_DATA, existDataRangeJson); // 缓存已有数据范围
        }
        buildDimensionEntries(modelId, bizModelId);
    }

    /**
     * 根据业务模型的维度列表构建分录行
     * 并回填已有数据的成员显示
     */
    private void buildDimensionEntries(Long modelId, Long bizModelId) {
        // A missing business model id, model cache or business model leaves the entry empty and
        // skips the view refresh.
        if (IDUtils.isNull(bizModelId)) {
            return;
        }
        // 获取业务模型信息
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        if (emrModelCache == null) {
            return;
        }
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        if (bizModel == null) {
            return;
        }
        // 获取已有数据（解析已有的数据范围 JSON，按维度编码建索引）
        Map<String, RuleScopeDim> existDataMap = new HashMap<>(16);
        String existJson = getPageCache().get(CACHE_DATARANGE_DATA);
        if (StringUtils.isNotBlank(existJson)) {
            List<RuleScopeDim> existDims = parseScopeDims(existJson);
            if (CollectionUtils.isNotEmpty(existDims)) {
                existDims.forEach(scopeDim ->
                        existDataMap.put(scopeDim.getNumber(), scopeDim));
            }
        }
        // 获取业务模型包含的维度ID列表
        Set<Long> dimIds = bizModel.getDimensions();
        // 遍历维度列表，构建每一行并填充数据
        if (CollectionUtils.isEmpty(dimIds)) {
            return;
        }
        // seq advances only when a row is created, so dimensions missing from the cache leave no
        // gaps in the sequence.
        int seq = 0;
        for (Long dimId : dimIds) {
            DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
            if (dim == null) {
                continue;
            }
            int rowIndex = getModel().createNewEntryRow(ENTRY_ENTITY);
            DynamicObject row = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);

            // The id is stored as text and read back with getString in openMemberF7 and
            // buildScopeDimsFromEntry.
            row.set(DIM_ID, String.valueOf(dim.getId()));
            row.set(DIM_NUMBER, dim.getNumber());
            row.set(DIM_NAME, dim.getNameString());
            row.set("seq", seq++);
            // 根据已有数据范围设置成员显示
            RuleScopeDim existDim = existDataMap.get(dim.getNumber());
            if (existDim != null && CollectionUtils.isNotEmpty(existDim.getMembers())) {
                // For one member named "A" and another with an empty name and number "B01", the
                // text is "A; B01".
                String memberText = existDim.getMembers().stream()
                        .map(m -> StringUtils.isNotBlank(m.getName()) ? m.getName() : m.getNumber())
                        .collect(Collectors.joining("; "));
                row.set(MEMBER_DISPLAY, memberText); // 优先显示名称，无名称时显示编码
                // Seeding the cache lets dimensions the user never edits survive into the OK
                // result and be preselected in the F7.
                getPageCache().put("dim_members_" + dim.getNumber(), JSONUtils.toString(existDim.getMembers()));
            }
        }
        getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        // The member column is registered for clicks so that selecting it reaches click and opens
        // the F7.
        this.addClickListeners(BTN_OK, BTN_CANCEL, MEMBER_DISPLAY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case BTN_OK:
                doReturnData();
                break;
            case BTN_CANCEL:
                this.getView().close();
                break;
            case MEMBER_DISPLAY:
                openMemberF7();
                break;
            default:
                break;
        }
    }

    /** 确定：构建结果 JSON，返回父页面并关闭 */
    private void doReturnData() {
        List<RuleScopeDim> scopeDims = buildScopeDimsFromEntry();
        ShareFactorDataRangeVO vo = new ShareFactorDataRangeVO();
        vo.setDims(scopeDims);
        String json = JSONUtils.toString(vo);
        // 回写页面缓存
        this.getPageCache().put(CACHE_DATARANGE_DATA, json);
        this.getView().setReturnData(json);
        this.getView().returnDataToParent(json);
        this.getView().close();
    }

    /**
     * 从分录扫描构建 RuleScopeDim 列表
     */
    private List<RuleScopeDim> buildScopeDimsFromEntry() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // With no rows, the returned VO carries an empty dims list.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        List<RuleScopeDim> scopeDims = new ArrayList<>();
        for (DynamicObject row : entryEntity) {
            // Only rows whose dimension has a selection stored in the page cache are included; the
            // dimension number also serves as the field number.
            String memberJson = getPageCache().get("dim_members_" + row.getString(DIM_NUMBER));
            if (StringUtils.isBlank(memberJson)) {
                continue; // 没有选择成员的维度，直接跳过
            }
            // Output order follows row order. A cached array that parses to nothing is treated as
            // no selection.
            List<RuleMember> members = JSONUtils.parseArray(memberJson, RuleMember.class);
            if (CollectionUtils.isEmpty(members)) {
                continue; // 没有选择成员的维度，直接跳过
            }
            RuleScopeDim scopeDim = new RuleScopeDim();
            scopeDim.setId(row.getString(DIM_ID));
            scopeDim.setNumber(row.getString(DIM_NUMBER));
            scopeDim.setName(row.getString(DIM_NAME));
            scopeDim.setFieldNumber(row.getString(DIM_NUMBER));
            scopeDim.setMembers(members);
            scopeDims.add(scopeDim);
        }
        return scopeDims;
    }

    /**
     * 打开成员 F7 弹窗（多选模式）
     * 回显已有成员
     */
    private void openMemberF7() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        if (entryGrid == null) {
            return;
        }
        // If several rows are selected, only the first is used; with none, a tip is shown instead.
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个维度行。", "ShareFactorDataRangePlugin_0", "epm-emr-formplugin",
                            new Object[0]));
            return;
        }
        int rowIndex = selectedRows[0];
        DynamicObject row = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        long dimId = LongUtil.toLong(row.getString(DIM_ID));
        String dimNumber = row.getString(DIM_NUMBER);
        // A row whose stored id IDUtils treats as null opens nothing.
        if (IDUtils.isNull(dimId)) {
            return;
        }
        // 构建参数
        Long modelId = (Long) getFormCustomParam("modelid");
        EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimId);
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setCanSelectRoot(true);
        f7Param.setMultiSelect(true);
        f7Param.setOnlySelLeaf(true);

        // 回显已有成员
        Set<Long> selectedIds = new LinkedHashSet<>();
        String existMemberJson = getPageCache().get("dim_members_" + dimNumber);
        if (StringUtils.isNotBlank(existMemberJson)) {
            List<RuleMember> existMembers = JSONUtils.parseArray(existMemberJson, RuleMember.class);
            if (CollectionUtils.isNotEmpty(existMembers)) {
                existMembers.forEach(m -> {
                    long memberId = LongUtil.toLong(m.getId());
                    if (IDUtils.isNotNull(memberId)) {
                        selectedIds.add(memberId);
                    }
                });
            }
        }
        // Preselection is set only when there is at least one valid id.
        if (!selectedIds.isEmpty()) {
            f7Param.setSelectIds(selectedIds);
        }
        // 记录当前编辑的行索引，回写时需要
        String callbackId = "f7_member_" + dimNumber + "_" + rowIndex;
        MemberF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, callbackId));
    }

    /**
     * F7 弹窗关闭回调：缓存选中成员，并在当前行显示成员名称
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Callbacks from other dialogs, a null action id, or a result that is not a MultiF7Result
        // are ignored.
        if (actionId == null || !actionId.startsWith("f7_member_") || !(returnData instanceof MultiF7Result)) {
            return;
        }
        MultiF7Result f7Result = (MultiF7Result) returnData;
        List<EpbsSelectedMember> selectedMemberList = f7Result.getSelectedMemberList();
        // An empty selection returns here, so the row keeps its previously cached members and
        // display text.
        if (CollectionUtils.isEmpty(selectedMemberList)) {
            return;
        }
        // 解析 callbackId: f7_member_{dimNumber}_{rowIndex}，维度编码中可能含有下划线
        String suffix = actionId.substring("f7_member_".length());
        // Splitting at the last underscore keeps underscores inside the dimension number:
        // "ENT_A_2" gives "ENT_A" and row 2.
        int splitIndex = suffix.lastIndexOf('_');
        if (splitIndex < 0) {
            return;
        }
        String dimNumber = suffix.substring(0, splitIndex);
        int rowIndex = Integer.parseInt(suffix.substring(splitIndex + 1));
        List<RuleMember> members = new ArrayList<>(selectedMemberList.size());
        List<String> displayNames = new ArrayList<>(selectedMemberList.size());
        for (EpbsSelectedMember selectedMember : selectedMemberList) {
            RuleMember ruleMember = new RuleMember();
            // The selected id is stored as a string, matching the cached JSON that openMemberF7
            // converts back with LongUtil.
            ruleMember.setId(String.valueOf(selectedMember.getId()));
            ruleMember.setName(selectedMember.getName());
            ruleMember.setNumber(selectedMember.getNumber());
            members.add(ruleMember);
            displayNames.add(selectedMember.getName()); // 显示名称
        }
        // 暂存到页面缓存，供确定时构建结果及再次打开 F7 回显使用
        getPageCache().put("dim_members_" + dimNumber, JSONUtils.toString(members));
        // 更新成员显示列
        DynamicObject row = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        row.set(MEMBER_DISPLAY, String.join("; ", displayNames)); // 只显示名称
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Returns the VO's dims or an empty list, never null, so callers can test emptiness directly.
     */
    private List<RuleScopeDim> parseScopeDims(String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.emptyList();
        }
        ShareFactorDataRangeVO vo = JSONUtils.parse(json, ShareFactorDataRangeVO.class);
        if (vo != null && vo.getDims() != null) {
            return vo.getDims();
        }
        return Collections.emptyList();
    }

}
