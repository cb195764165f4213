/*
 * Wires a FilterGrid control to a model's relation fields and routes member selection for
 * dimension fields through the model's own member pickers. init loads the saved condition, builds
 * the grid columns from the business model's entity, trims columns and condition to the relation
 * fields, and pushes both to the client. beforeF7Select runs first: for a dimension-backed field
 * it caches a SelectCallBackInfo in the plugin's page cache under a fresh global id and opens an
 * F7 or F8 picker whose callback action id carries that id. closedCallBack must then be called
 * from the same plugin, so the same page cache holds the entry. It recovers the id, reads the
 * cached row and field, and sends the chosen member numbers or names to the grid's client-side
 * setF7Value method.
 */
package kd.epm.emr.formplugin.filterGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.filter.SelectCallBackInfo;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.relation.filters.FilterGridAreaHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 过滤网格相关操作
 */
public class FilterGridControlHelper {


    //过滤网格字段设置取值后，回调使用
    public static final String FILTERGRID_F7_SELECT_CALLBACK="FILTERGRID_F7_SELECT_CALLBACK_";
    //过滤控件 缓存值key
    private final static String FILTERGRID_F7_SELECT_CALLBACK_SECLECT_CACHE_KEY_PRE = "filtergrid_f7_select_callback_";

    /**
     * 存入缓存
     * @param plugin
     * @param id
     * @param selectCallBackInfo
     */
    public static void setSelectCallBack(AbstractFormPlugin plugin, Long id, SelectCallBackInfo selectCallBackInfo) {
        // An id that LongUtil.isvalidLong rejects leaves the page cache untouched, neither storing
        // nor removing anything.
        if(!LongUtil.isvalidLong(id)){
            return;
        }
        // getSelectCallBack builds the same key, so id 123 is stored and read under
        // "filtergrid_f7_select_callback_123".
        String key = FILTERGRID_F7_SELECT_CALLBACK_SECLECT_CACHE_KEY_PRE + id;
        // Passing null clears the entry for this id instead of storing anything.
        if (selectCallBackInfo == null) {
            plugin.getPageCache().remove(key);
        } else {
            // The page cache holds strings, so the object is stored in the serialized form that
            // getSelectCallBack turns back into an object.
            plugin.getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectCallBackInfo));
        }
    }

    /**
     * 从缓存中获取
     * @param plugin
     * @param id
     * @return
     */
    public static SelectCallBackInfo getSelectCallBack(AbstractFormPlugin plugin, Long id){
        if(!LongUtil.isvalidLong(id)){
            return null;
        }
        String controlKey = FILTERGRID_F7_SELECT_CALLBACK_SECLECT_CACHE_KEY_PRE + id;
        String data = plugin.getPageCache().get(controlKey);
        // An entry that is missing or empty gives null, as an invalid id does.
        if(StringUtils.isEmpty(data)){
            return null;
        }
        return data == null ? null : (SelectCallBackInfo)ObjectSerialUtil.deSerializedBytes(data);
    }

    /**
     * 初始化过滤网格控件内容
     * @param formView
     * @param control
     * @param conditionStr
     * @param modelId
     * @param bizModelId
     */
    public static void init(IFormView formView, FilterGrid control, String conditionStr, Long modelId,Long bizModelId,List<String> notContainNumbers,
                            List<Long> relationIds) {
        // The overload without a query-filter string passes null for qFilterStr.
        init(formView,  control,  conditionStr,  modelId,  bizModelId,  notContainNumbers,
                relationIds, null);
    }

    /**
     * 初始化过滤网格控件内容
     * @param formView
     * @param control
     * @param conditionStr
     * @param modelId
     * @param bizModelId
     */
    public static void init(IFormView formView, FilterGrid control, String conditionStr, Long modelId,Long bizModelId,List<String> notContainNumbers,
                            List<Long> relationIds, String qFilterStr) {
        //分析原条件
        FilterCondition fc = FilterGridHelper.convertToFilterCondition(conditionStr);
        // When there is no saved condition, or it cannot be converted, the grid starts from an
        // empty condition.
        if (fc == null) {
            fc = new FilterCondition();
        }

        //获取关联字段信息
        List<BizModelFieldBean> fieldBeans =  AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);
        // A null or empty relationIds list keeps every relation field of the model; otherwise only
        // the listed relations' fields remain.
        if(relationIds != null && relationIds.size() > 0){
            fieldBeans = AdanalyticsModelHelper.getRelationFileds(fieldBeans, relationIds);
        }

        //枚举后续在代码中处理，设置条件
        FilterGridAreaHelper.loadEnumFilterCondition(fc, modelId, bizModelId);

        String entityFormId = FilterGridHelper.getEntityFormId(modelId, bizModelId, true);

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityFormId);
        // Columns come from the metadata of the business model's entity, leaving out the numbers
        // in notContainNumbers.
        List<Map<String, Object>> newColumns = FilterGridHelper.getColumns(dataEntityType, notContainNumbers, fieldBeans);

        // With no relation fields, the columns and condition stay as built above, and qFilterStr
        // is not applied.
        if(fieldBeans.size() > 0) {
            //根据关联字段过滤
            newColumns = FilterGridHelper.filterByRelationNumber(newColumns, fieldBeans.stream().map(m -> m.getNumber()).collect(Collectors.toList()));

            //modify过滤条件
            fc = FilterGridHelper.filterFCByColumns(newColumns, fc);
            // The condition is first cut down to the remaining columns, then adjusted using the
            // relation fields and qFilterStr.
            fc = FilterGridHelper.filterFCByQFilter(fieldBeans, newColumns, fc, qFilterStr);
        }
        // The entity type, entity number and columns are set and the view is refreshed before the
        // condition is set, so the client has the new columns when the condition arrives; a second
        // refresh then sends the condition.
        control.setMainEntityType(dataEntityType);
        control.setEntityNumber(entityFormId);
        control.setFilterColumns(newColumns);
        formView.updateView(control.getKey());
        control.SetValue(fc);
        formView.updateView(control.getKey());
    }


    /**
     * f7 弹出 前
     * @param modelId
     * @param bizModelId
     * @param f7SelectEvent
     * @return 如果是维度成员选择或枚举，已处理，返回true
     */
    public static boolean beforeF7Select(AbstractFormPlugin plugin, Long modelId, Long bizModelId, BeforeFilterF7SelectEvent f7SelectEvent) {
        //查询修改字段信息
        BizModelFieldBean relationFieldBean = FilterGridHelper.findRelationField(modelId, bizModelId, f7SelectEvent.getFieldName());
        // A field that is not a relation field returns false, and the caller's default F7 handling
        // proceeds.
        if(relationFieldBean!=null){
            DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(modelId, relationFieldBean.getDimensionId());
            if (dimensionBean != null) {
                // The new id links this popup to its cached row and field: it is used both in the
                // cache key and in the callback action id.
                Long id = GlobalIdUtil.genGlobalLongId();
                setSelectCallBack(plugin, id, new SelectCallBackInfo(id, f7SelectEvent.getRowIndex(), f7SelectEvent.getFieldName()));
                if(f7SelectEvent.isMulti()){//多选情况
                    // The multi-select picker opens with no members preselected.
                    MemberF7Parameter f8Param = createMemberF8Parameter(modelId, bizModelId, dimensionBean, new ArrayList<>(1));
                    NewF7Utils.openF8(plugin.getView(), f8Param, new CloseCallBack(plugin, FILTERGRID_F7_SELECT_CALLBACK + id));
                }else{
                    // 0L is passed as the selected member id; createMemberF7Parameter sets a
                    // preselection only if LongUtil.isvalidLong accepts the id.
                    MemberF7Parameter f7Param = createMemberF7Parameter(modelId, bizModelId, dimensionBean,0L);
                    NewF7Utils.openF7(plugin.getView(), f7Param, new CloseCallBack(plugin, FILTERGRID_F7_SELECT_CALLBACK + id));
                }
                // The default F7 is cancelled because the member picker has already been opened in
                // its place.
                f7SelectEvent.setCancel(true);
                return  true;
            }else if(BizModelErDataTypeEnum.ENUMTP.equals(relationFieldBean.getDataType())){
                QFilter qFilter = new QFilter("enumitemid", "=", relationFieldBean.getEnumId())
                        .and("model", "=", modelId);
                f7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
                return true;
            }
        }

        return false;

    }
    /**
     * Builds a single-select picker ordered by long number, with permission checks, views enabled
     * and non-leaf members allowed.
     */
    private static MemberF7Parameter createMemberF7Parameter(Long modelId,Long bizModelId, DimensionBean dimensionBean,Long selectedMemnberId) {
        List<QFilter> qFilters = new ArrayList<>(5);
        // 过滤币种维度的公共维度 - DC(本位币)
        if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
            DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(modelId).getDimTypeEnumByDimNumber(dimensionBean.getNumber());
            if (DimTypeEnum.Currency == dimTypeEnum) {
                qFilters.add(new QFilter("number", "!=", "DC"));
            }
        }

        // View filters are applied only when the domain view lookup returns at least one id.
        List<Long> viewBeanIds = AdanalyticsModelHelper.getDomainViewCollectionByDim(modelId, bizModelId, dimensionBean.getId());
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId,dimensionBean.getId());
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        f7Param.setOnlySelLeaf(false);
        f7Param.setMultiSelect(false);
        if(LongUtil.isvalidLong(selectedMemnberId)){
            f7Param.setSelectId(selectedMemnberId);
        }
        if (qFilters.size() > 0) {
            f7Param.addCustomCommFilter(qFilters);
        }
        if (viewBeanIds.size() > 0) {
            f7Param.setViewFilterList(viewBeanIds);
        }
        return f7Param;
    }

    /**
     * Builds the multi-select counterpart with preselected members, the business model id and the
     * ONLY range option; unlike the single-select builder, it does not set the leaf-only flag.
     */
    private static MemberF7Parameter createMemberF8Parameter(Long modelId,Long bizModelId, DimensionBean dimensionBean, List<EmrDefaultDimMember> selectedMemberList) {
        List<QFilter> qFilters = new ArrayList<>(5);
        // 过滤币种维度的公共维度 - DC(本位币)
        if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
            DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(modelId).getDimTypeEnumByDimNumber(dimensionBean.getNumber());
            if (DimTypeEnum.Currency == dimTypeEnum) {
                qFilters.add(new QFilter("number", "!=", "DC"));
            }
        }

        // 记录已选的selectId, scope
        Map<Long, Integer> selectedMemberMap = new LinkedHashMap<>(selectedMemberList.size());
        for (EmrDefaultDimMember member : selectedMemberList) {
            selectedMemberMap.put(member.getId(), member.getScope());
        }

        List<Long> viewBeanIds = AdanalyticsModelHelper.getDomainViewCollectionByDim(modelId, bizModelId, dimensionBean.getId());
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId,dimensionBean.getId());
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setMultiSelect(true);
        f7Param.setSelectIds(selectedMemberMap);
        f7Param.setBizModelId(bizModelId);
        f7Param.setVerifyPermission(true);
        f7Param.setCustRangItems(Collections.singletonList(RangeEnum.ONLY));
        if (qFilters.size() > 0) {
            f7Param.addCustomCommFilter(qFilters);
        }
        if (viewBeanIds.size() > 0) {
            f7Param.setViewFilterList(viewBeanIds);
        }
        return f7Param;
    }


    /**
     * f7 选择后回调
     * @param evt
     * @param filterGridKey
     */
    public static void closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent evt, String filterGridKey) {
        String actionId = evt.getActionId();
        // Closing events without an action id are ignored.
        if(actionId == null){
            return;
        }

        if (actionId.startsWith(FILTERGRID_F7_SELECT_CALLBACK)) {
            // Removing the prefix recovers the id, so "FILTERGRID_F7_SELECT_CALLBACK_123" gives
            // 123L, which is then looked up in the page cache.
            Long id = TypeUtils.convertValueToLong(actionId.replace(FILTERGRID_F7_SELECT_CALLBACK, ""));
            SelectCallBackInfo selectCallBackInfo = getSelectCallBack(plugin, id);
            // Results only come through when cached info exists and the return data is a
            // MultiF7Result; this holds for both the single-select and multi-select pickers opened
            // above.
            if (selectCallBackInfo != null && evt.getReturnData() instanceof MultiF7Result) {
                MultiF7Result multiF7Result = (MultiF7Result)evt.getReturnData();
                // An empty or missing selection leaves the grid cell unchanged.
                if(multiF7Result.getSelectedMemberList()!=null && multiF7Result.getSelectedMemberList().size()>0) {
                    List<String> vals = new ArrayList<>(2);
                    for(EpbsSelectedMember selectedMember:multiF7Result.getSelectedMemberList()) {
                        String val = getVal(selectCallBackInfo, selectedMember);
                        // Members that yield a null or empty value are skipped, so the list sent
                        // to the client may be shorter than the selection.
                        if(!StringUtils.isEmpty(val)) {
                            vals.add(val);
                        }
                    }
                    Map<String, Object> clientMeta = new HashMap<>();
                    clientMeta.put("fieldName", selectCallBackInfo.getFcFieldName());
                    clientMeta.put("clientType", -1);//统一客户端解析
                    clientMeta.put("rowIndex", selectCallBackInfo.getRowIndex());
                    clientMeta.put("value", vals);

                    // The value is set through the grid's client-side setF7Value method, which
                    // fills the cached row and field with the collected values.
                    IClientViewProxy viewProxy = plugin.getView().getService(IClientViewProxy.class);
                    viewProxy.invokeControlMethod(filterGridKey, "setF7Value", new Object[]{clientMeta});
                }
            }
        }

    }

    private static String getVal(SelectCallBackInfo selectCallBackInfo, EpbsSelectedMember selectedMember) {
        // With no field name or no member there is nothing to map, so null is returned and the
        // caller skips it.
        if(selectCallBackInfo.getFcFieldName() == null || selectedMember == null){
            return null;
        }
        // A field name such as "dim.number" receives the member number; any other field name, such
        // as "dim.name", receives the member name.
        if(selectCallBackInfo.getFcFieldName().endsWith(".number")){
            return selectedMember.getNumber();
        }else{
            return selectedMember.getName();
        }
    }
}
