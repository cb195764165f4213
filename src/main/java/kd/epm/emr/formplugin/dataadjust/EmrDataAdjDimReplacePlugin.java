/*
 * Lets the user pick replacement members for dimension fields of one business model and returns
 * the choice to the opening form. Each entry row holds a field (fieldid, dimname) and comma-joined
 * member ids and names (memberid, membername), which are written together. Rows come from the
 * optional "dimReplaceMap" parameter at creation, or from a field list opened by the "addrow"
 * item. Clicking a row's member name opens a multi-select member F7. btnok checks that every row
 * has members, then returns an ordered map from (field id, field name) to a list of (member id,
 * member name) pairs and closes the form.
 */
package kd.epm.emr.formplugin.dataadjust;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 维度替换界面插件
 */
public class EmrDataAdjDimReplacePlugin extends AbstractBaseListPlugin implements IEntryDataOperator {

    /**
     * MEMBER_NAME is both an entry field and a clickable control key. DIMSELECT and MEMBER_SELECT
     * are the action ids that closedCallBack switches on.
     */
    public static final String MEMBER_NAME = "membername";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String DIMSELECT = "dimselect";
    public static final String MEMBER_SELECT = "selectMember";

    /**
     * Without these registrations, click would not get the member-name and OK events, and
     * itemClick would not get the entry toolbar events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(MEMBER_NAME, "btnok");
        addItemClickListeners("entrytoolbar");
    }


    /**
     * "dimReplaceMap" is JSON mapping a field id string to member ids, and one entry row is
     * created per map entry. Member ids missing from the member cache are dropped, so ids and
     * names stay aligned. Example: {"101":[5,6]} with member 6 unknown yields one row for field
     * 101 with memberid "5" and that member's name.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object dimReplaceObj = getFormCustomParam("dimReplaceMap");
        if (dimReplaceObj != null) {
            Map<String, List<Long>> replaceDimMap = (Map<String, List<Long>>) JSONUtils.parse(dimReplaceObj.toString(), Map.class);
            BizModelBean bizModelCache = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
            IDataModel model = getView().getModel();
            model.getDataEntity(true);
            model.beginInit();
            // The returned row indexes are walked by i in the same order as the map iteration, one
            // row per entry.
            int[] index = model.batchCreateNewEntryRow(ENTRY_ENTITY, replaceDimMap.size());
            int i = 0;
            for (Map.Entry<String, List<Long>> kv : replaceDimMap.entrySet()) {
                DynamicObject rowEntity = model.getEntryRowEntity(ENTRY_ENTITY, index[i]);
                IBizModelDim field = bizModelCache.getBizModelDim(LongUtil.toLong(kv.getKey()));
                List<MemberBean> memberBeanList = kv.getValue().stream().map(k -> EmrMemberCacheHelper.get(getModelId(), field.getDimensionId()).getMember(k)).filter(Objects::nonNull).collect(Collectors.toList());
                rowEntity.set("fieldid", field.getId()); // 字段ID
                rowEntity.set("dimname", field.getNameString()); // 字段名称
                rowEntity.set("memberid", memberBeanList.stream().map(k -> k.getId().toString()).collect(Collectors.joining(","))); // 成员ID
                rowEntity.set(MEMBER_NAME, memberBeanList.stream().map(IBean::getNameString).collect(Collectors.joining(","))); // 成员
                i++;
            }
            // Rows are filled between beginInit and endInit, and updateView then pushes the filled
            // entry to the client.
            model.endInit();
            getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        switch (property) {
            case MEMBER_NAME:
                // Clearing the member name also clears memberid, so returnData then reports the
                // row as missing members.
                if (StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
                    setValue("memberid", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case MEMBER_NAME:
                memberSelect();
                break;
            case "btnok":
                returnData();
                break;
            default:
                break;
        }
    }

    /**
     * Fails with a tip on an empty entry, or on the first row (1-based number) with blank
     * memberid. Otherwise each row becomes key Pair(fieldid, dimname), and its memberid is split
     * on commas into members resolved from the cache. Unknown ids are skipped. Duplicate keys keep
     * the later row, and LinkedHashMap keeps row order. Example: row (101, name) with memberid
     * "5,6" gives {(101, name) → [(5, name5), (6, name6)]}.
     */
    private void returnData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            getView().showTipNotification(ResManager
                    .loadKDString("至少填写一个维度条件。", "EmrDataAdjDimReplacePlugin_1", "epm-emr-formplugin"));
            return;
        }
        int i = 1;
        for (DynamicObject dyn : entryEntity) {
            if (StringUtils.isBlank(dyn.getString("memberid"))) {
                getView().showTipNotification(ResManager
                        .loadKDString("请填写第%s行的成员信息。",
                                "EmrDataAdjDimReplacePlugin_2", "epm-emr-formplugin", i));
                return;
            }
            i++;
        }
        long modelId = getModelId();
        Long bizModelId = getBizModelId();
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        Map<Pair<Long, String>, List<Pair<Long, String>>> fieldValueMap =
                (Map<Pair<Long, String>, List<Pair<Long, String>>>)
                        entryEntity.stream().collect(Collectors.toMap(k -> Pair.onePair(k.getLong("fieldid"), k.getString("dimname")), v -> {
                                    EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, bizModelBean.getBizModelDim(v.getLong("fieldid")).getDimensionId());
                                    return Arrays.stream(v.getString("memberid").split(",")).map(e -> emrMemberCache.getMember(LongUtil.toLong(e)))
                                            .filter(Objects::nonNull)
                                            .map(e -> Pair.onePair(e.getId(), e.getNameString()))
                                            .collect(Collectors.toList());
                                }
                                , (e1, e2) -> e2, LinkedHashMap::new));
        // The map is handed to the parent before the form closes.
        getView().returnDataToParent(fieldValueMap);
        getView().close();
    }

    /**
     * Opens a multi-select member F7 for the current row's dimension, preselecting the ids already
     * in memberid; a null or blank value preselects nothing. It allows root selection, uses write
     * permission and the field's view filters, and offers only stored members.
     */
    private void memberSelect() {
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Long fieldId = LongUtil.toLong(getModel().getValue("fieldid", rowIndex));
        IBizModelDim field = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId()).getBizModelDim(fieldId);
        Object memberIdValue = getModel().getValue("memberid", rowIndex);
        List<Long> memberIds = memberIdValue == null || StringUtils.isBlank(memberIdValue.toString())
                ? Lists.newArrayList()
                : Arrays.stream(memberIdValue.toString().split(","))
                .map(LongUtil::toLong)
                .collect(Collectors.toList());

        EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), field.getDimensionId());
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setCanSelectRoot(true);
        f7Param.setMultiSelect(true);
        QFilter qFilter = new QFilter("storagetype", "=", MemberStorageTypeEnum.STORED.getValue());
        DimensionBean dimension = (DimensionBean) EmrModelCacheHelper.get(getModelId()).getDimensionById(field.getDimensionId());
        // For a currency dimension, the members numbered "DC" and "EC" are also excluded from the
        // F7.
        if (dimension != null && DimTypeEnum.Currency == dimension.getDimType().getDimTypeEnum()) {
            qFilter.and(new QFilter("number", "not in", Lists.newArrayList("DC", "EC")));
        }
        f7Param.setPermType(DataPermTypeEnum.WRITE);
        f7Param.setCustomCommFilters(qFilter.toSerializedString());
        f7Param.setSelectIds(memberIds);
        f7Param.setEnableDimension(false);
        f7Param.setViewFilterList(field.getViewIds());
        MemberF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, MEMBER_SELECT));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("addrow".equals(evt.getItemKey())) {
            showFieldSelect();
        }
    }

    /**
     * Offers only fields of this model and business model that come from a domain and are not
     * already used by an entry row, ordered by seq; the choice returns under DIMSELECT.
     */
    private void showFieldSelect() {
        ListShowParameter listShowParameter = BosListF7Utils
                .createListShowParameter("emr_relationmodelentity", true,
                        new CloseCallBack(this, DIMSELECT));
        long modelId = getModelId();
        Long bizModelId = getBizModelId();
        BizModelBean bizModelCache = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        Set<Long> selectFieldIds = getModel().getEntryEntity(ENTRY_ENTITY).stream().map(e -> e.getLong("fieldid")).collect(Collectors.toSet());
        Set<Long> fieldIds = bizModelCache.getBizModelDimCollection(true).stream()
                .filter(IBizModelDim::isFromDomain)
                .map(IBaseBizModelDim::getId)
                .filter(e -> !selectFieldIds.contains(e))
                .collect(Collectors.toSet());
        listShowParameter.getListFilterParameter().setFilter(new QFilter("model", "=", modelId)
                .and("bizmodel", "=", bizModelId)
                .and("id", "in", fieldIds));
        listShowParameter.getListFilterParameter().setOrderBy("seq asc");
        this.getView().showForm(listShowParameter);
    }

    /**
     * A DIMSELECT return is handled only when it is a ListSelectedRowCollection; any other return
     * value is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        switch (event.getActionId()) {
            case DIMSELECT:
                if (returnData instanceof ListSelectedRowCollection) {
                    dimSelectCallBack((ListSelectedRowCollection) returnData);
                }
                break;
            case MEMBER_SELECT:
                memberSelectCallBack(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Writes into the entry's current row, so that row must still be the one whose member name was
     * clicked. An empty selection clears both names and ids, and any return that is not a
     * MultiF7Result leaves the row unchanged.
     */
    private void memberSelectCallBack(Object returnData) {
        if (!(returnData instanceof MultiF7Result)) {
            return;
        }
        MultiF7Result member = (MultiF7Result) returnData;
        List<EpbsSelectedMember> memberList = member.getSelectedMemberList();
        int selectId = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(memberList)) {
            getModel().setValue(MEMBER_NAME, memberList.stream().map(SelectedMember::getName).collect(Collectors.joining(",")), selectId);
            getModel().setValue("memberid", memberList.stream().map(e -> e.getId().toString()).collect(Collectors.joining(",")), selectId);
        } else {
            getModel().setValue(MEMBER_NAME, null, selectId);
            getModel().setValue("memberid", null, selectId);
        }

    }

    /**
     * Adds one row per selected list row, whose primary key is taken as the field id; a key the
     * business model does not know leaves that row's fieldid and dimname unset.
     */
    private void dimSelectCallBack(ListSelectedRowCollection list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        BizModelBean bizModelCache = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
        batchCreateEntryData(ENTRY_ENTITY, list.size(), data -> {
            ForObject forObject = (ForObject) data;
            IBizModelDim field = bizModelCache.getBizModelDim(LongUtil.toLong(list.get(forObject.getForIndex()).getPrimaryKeyValue()));
            if (field != null) {
                forObject.getForRowObjet().set("fieldid", field.getId());
                forObject.getForRowObjet().set("dimname", field.getNameString());
            }
        });
    }


    /**
     * Read from the form's custom parameters and cast straight to Long.
     */
    private Long getBizModelId() {
        return (Long) getFormCustomParam("bizModelId");
    }
}
