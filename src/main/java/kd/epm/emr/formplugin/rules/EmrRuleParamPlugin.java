/*
 * Lets a user choose member values for each dimension parameter of a rule run, then hands them
 * back to the parent form. afterCreateNewData builds one entry row per usable dimension from the
 * "paramList" custom parameter and fills each row from the user's saved choices or from the passed
 * default. Clicking "param" opens the member F7, and closedCallBack writes the chosen members into
 * the row and saves them to user memory. Clicking "btnok" runs returnParams, which checks required
 * rows, expands each member by its scope, keeps only members the user may write, and returns them.
 * The "mid" field holds a JSON map of member id to scope code, and the page-cache flag set in
 * updateUserMemoryBean blocks "btnok".
 */
package kd.epm.emr.formplugin.rules;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.utils.RuleFormUtils;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.helper.RuleCheckHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.user.UserMemoryService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 规则任务参数设置。
 */
public class EmrRuleParamPlugin extends AbstractEmrBaseListPlugin {
    /**
     * Used only to warn about expanded members that were dropped because the user lacks write
     * permission.
     */
    private static final Log LOG = LogFactory.getLog(EmrRuleParamPlugin.class);
    /**
     * Key of the entry grid that holds one parameter row per dimension; it is used both as a
     * control key and as an entry-entity key.
     */
    public static final String PARAMENTRY = "paramentry";


    // 计算任务目前支持多选的成员维度为公司、年、期间
    public static final Set<DimTypeEnum> MULTI_PARAM_DIMS = Sets.newHashSet(DimTypeEnum.Entity, DimTypeEnum.Year, DimTypeEnum.Period);


    /**
     * Tree key and JSON section of the user memory, where selections are stored as a map from the
     * dimension id as a string to that row's "mid" JSON.
     */
    private static final String RULE = "rule";

    /**
     * Page-cache key that holds "true" after a memory update went over MAX_LENGTH; "btnok" refuses
     * to return while it is set, and the next save under the limit removes it.
     */
    private static final String CACHE_IS_PARAMOVERLENGTH = "cache_is_paramoverlength";

    /**
     * Upper bound on the serialized memory JSON. The check is ">=", so a 2000-character result is
     * already rejected.
     */
    private static final int MAX_LENGTH = 2000;


    /**
     * Builds the memory bean for form "emr_rule_task_param" under the RULE tree and queries it
     * with the "id" custom parameter; when the query reports false, that id is set as the bean's
     * model id.
     */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryProp userMemoryProp = new UserMemoryProp("emr_rule_task_param", AppTypeEnum.EMR.getAppNum(), new UserMemoryProp.Tree(RULE,RULE));
        UserMemoryBean userMemoryBean = new UserMemoryBean(userMemoryProp);

        if (!UserMemoryService.create().query(userMemoryBean, Collections.singleton(LongUtil.toLong(getFormCustomParam("id"))))){
            userMemoryBean.setModelId(LongUtil.toLong(getFormCustomParam("id")));
        }
        return userMemoryBean;
    }
    /**
     * Routes clicks on the confirm button and on the parameter field to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","param"});
    }



    /**
     * Fills the form from custom parameters "model", "domain", "paramList" and "isShowRequest".
     * Each paramList entry is read for the keys "dimension", "request" and "mid".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //所属模型
        Long modelId = (Long) this.getFormCustomParam("model");
        this.getModel().setValue("model",modelId);
        //所属业务域
        Long domainId = (Long) this.getFormCustomParam("domain");
        this.getModel().setValue("domain",domainId);
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(this.getFormCustomParam("paramList"), List.class);
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);

        // domainBean is dereferenced inside the row loop, so the "domain" parameter must resolve
        // to a domain of the model.
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);

        // 过滤掉不存在或需忽略的维度
        List<Map<String, Object>> mapList = paramList
                .stream()
                .filter(item -> {
                    // Drops dimensions that are missing from the model cache or whose type is in
                    // DIM_TYPE_IGNORES, so row i below matches mapList, not paramList.
                    DimensionBean dimension = emrModelCache.getDimensionById(LongUtil.toLong(item.get("dimension")));
                    return dimension != null && !EmrRuleConstant.DIM_TYPE_IGNORES.contains(dimension.getDimType().getDimTypeEnum());
                })
                .collect(Collectors.toList());

        // All rows are created up front so that setValue can address them by index i.
        getModel().batchCreateNewEntryRow(PARAMENTRY, mapList.size());
        // The request column shows only when "isShowRequest" is exactly Boolean.TRUE; a missing
        // value hides it.
        this.getView().setVisible(Boolean.TRUE.equals(this.getFormCustomParam("isShowRequest")),"request");

        JSONObject dimvalues = null;
        // Saved choices from earlier runs, keyed by the dimension id as a string.
        UserMemoryBean userMemoryBean = getUserMemoryBean();
        if (userMemoryBean != null) {
            dimvalues = userMemoryBean.getSrcJson(RULE);
        }

        for (int i = 0; i < mapList.size(); i++) {
            Map<String, Object> item = mapList.get(i);
            long dimensionId = LongUtil.toLong(item.get("dimension"));
            DimensionBean dimension = emrModelCache.getDimensionById(dimensionId);
            getModel().setValue("dimension", dimensionId, i);

            // Only a Boolean.TRUE value marks the row required; a missing value or any other value
            // leaves it optional.
            boolean isRequest = Boolean.TRUE.equals(item.get("request"));
            // 合并业务域，流程维度必须必填
            if (domainBean.isConsolidation()) {
                if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Process) {
                    isRequest = true;
                }
            }
            // Stored as "1" or "0", which returnParams compares against "1".
            getModel().setValue("request", isRequest ? "1":"0", i);

            Map<Long, Integer> midMap = null;
            // Remembered members take precedence over the default "mid" from paramList; a blank
            // remembered value falls back to the default.
            if (dimvalues != null && dimvalues.get(dimensionId + "") != null) {
                String stored = dimvalues.get(dimensionId + "").toString();
                if (StringUtils.isNotBlank(stored)) {
                    midMap = parseMidToMap(stored);
                }
            }

            if (midMap == null && item.get("mid") != null) {
                midMap = parseMidToMap(IDUtils.toString(item.get("mid")));
            }

            // An empty or missing map leaves mid, mnum and param unset, so the row starts blank.
            if (midMap != null && !midMap.isEmpty()) {
                getModel().setValue("mid", JSONUtils.toString(midMap), i);

                // Names and numbers are joined with commas for display, so members named A and B
                // show as "A,B".
                RuleFormUtils.MemberInfo info = RuleFormUtils.expandMemberInfo(midMap, getModelId(), dimensionId);
                getModel().setValue("mnum", CollectionUtils.isNotEmpty(info.getNumbers()) ? String.join(",", info.getNumbers()) : "", i);
                getModel().setValue("param", CollectionUtils.isNotEmpty(info.getNames()) ? String.join(",", info.getNames()) : "", i);

            }
        }
    }

    /**
     * Only the first change in the set is examined. When the param text becomes null or empty, the
     * selected row's mid and mnum are cleared and its memory entry is set to null. Nothing happens
     * if no row is selected.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String  name = e.getProperty().getName();
        if ("param".equals(name)) {
            // 参数值被清空时，同步清空成员及记忆
            if (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue())){
                Integer rowIndex = getSelectRowIndex();
                if (rowIndex!= null ) {
                    getModel().setValue("mid", null ,rowIndex);
                    getModel().setValue("mnum", null ,rowIndex);
                    // The memory key is the decimal string of the dimension id, which matches the
                    // dimensionId + "" lookup in afterCreateNewData.
                    String dimensionId = String.valueOf(LongUtil.toLong(getModel().getValue("dimension_id", rowIndex)));
                    updateUserMemoryBean(dimensionId, null);
                }
            }
        }
    }

    /**
     * Returns the first selected row of the parameter grid, or null when nothing is selected.
     */
    private Integer getSelectRowIndex() {
        EntryGrid paramGrid = this.getControl(PARAMENTRY);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            return selectRows[0];
        }
        return null;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String contorlKey = ((Control) evt.getSource()).getKey();
        switch (contorlKey) {
            case "btnok":
                // The flag is kept as a string, and Boolean.parseBoolean yields false for a
                // missing entry, so confirming is blocked only after an oversized memory update.
                if (Boolean.parseBoolean((String) getPageCache().get(CACHE_IS_PARAMOVERLENGTH))) {
                    getView().showErrorNotification(ResManager.loadKDString("参数选择过多，请减少选择的参数。", "EmrRuleParamPlugin_1", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                returnParams();
                break;
            case "param":
                openDimF7();
                break;
            default:
                break;
        }
    }

    /**
     * Collects a map from dimension number to (member id, member number) pairs. It stops at the
     * first required row with no members and reports that row 1-based, so index 0 is shown as row
     * 1.
     */
    private void returnParams() {
        DynamicObjectCollection params = getModel().getEntryEntity(PARAMENTRY);
        Map<String, List<Pair<Long, String>>> result = new HashMap<>(16);
        for (int i = 0; i < params.size(); i++) {
            DynamicObject dyn = params.get(i);
            if ("1".equals(dyn.getString("request")) && StringUtils.isBlank(dyn.getString("mid"))) {
                //必填的情况下没填不允许保存
                this.getView().showTipNotification(ResManager.loadKDString("第%s行的参数值是必需的，请填写。", "EmrRuleTaskParamPlugin_1", "epm-emr-formplugin", i + 1));
                return;
            }
            if (StringUtils.isNotBlank(dyn.getString("mid"))) {
                Map<Long, Integer> midMap = this.parseMidToMap(dyn.getString("mid"));
                // Only non-empty maps are expanded; a "mid" that parses to an empty map adds
                // nothing.
                if (!midMap.isEmpty()) {
                    Long dimId = LongUtil.toLong(dyn.getDynamicObject("dimension").get("id"));
                    List<Pair<Long, String>> pairs = getExpandedMemberPairs(midMap, dimId);
                    // Rows that share a dimension number merge into one list.
                    result.computeIfAbsent(dyn.getString("dimension.number"), k -> new ArrayList<>(16)).addAll(pairs);
                }
            }
        }

        // In single mode each dimension keeps only its first pair, so [(10,"A"),(11,"B")] becomes
        // (10,"A"). A dimension whose list is empty, for example because permission removed every
        // member, is dropped.
        if (!isMultiParam()) {
            Map<String, Pair<Long, String>> commonParamMap = result.entrySet()
                    .stream()
                    .filter(entry -> CollectionUtils.isNotEmpty(entry.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().get(0), (e1,e2)-> e2));

            // 校验规则执行参数
            BizRuleExecParam.BizRuleExecCommonParam commonParam = new BizRuleExecParam.BizRuleExecCommonParam();
            // The kept pairs are loaded into a common-parameter object so the rule's execution
            // parameters can be checked against the model and domain before returning.
            commonParamMap.forEach((dimNum, memberPair) -> commonParam.addCommonParamPair(dimNum, memberPair.p1, memberPair.p2));
            RuleCheckHelper.checkRuleExecuteParam(LongUtil.toLong(getModel().getValue("model_id")), LongUtil.toLong(getModel().getValue("domain_id")), commonParam);
            // The parent receives Map<String, Pair> in single mode and Map<String, List<Pair>> in
            // multi mode.
            getView().returnDataToParent(commonParamMap);
        } else {
            getView().returnDataToParent(result);
        }

        this.getView().close();
    }


    /**
     * Opens the member F7 for the first selected row and needs that row's dimension to be set.
     */
    protected void openDimF7() {
        EntryGrid paramGrid = this.getControl(PARAMENTRY);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            DynamicObject row = this.getModel().getEntryRowEntity(PARAMENTRY, selectRows[0]);
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择第%s行的维度。", "RuleTaskPlugin_11", "epm-emr-formplugin", selectRows[0] + 1));
                return;
            }
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());

            // The F7 limits choices to members the user may write, preselects the row's current
            // members, and keeps the dimension fixed.
            EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(LongUtil.toLong(this.getModel().getValue("model_id")), dimension.getLong("id"));
            f7Param.setPermType(DataPermTypeEnum.WRITE);
            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);

            f7Param.setCanSelectRoot(true);
            DimTypeEnum dimTypeEnum = emrModelCache.getDimensionById(dimension.getLong("id")).getDimType().getDimTypeEnum();
            // 目前公司维度,年维度,期间维度支持多选
            f7Param.setMultiSelect(MULTI_PARAM_DIMS.contains(dimTypeEnum) && isMultiParam());
            f7Param.setSelectIds(getSelectIds(row));

            f7Param.setEnableDimension(false);
            f7Param.setDomainId(LongUtil.toLong(this.getModel().getValue("domain_id")));
            // With single select, the range choice is locked.
            f7Param.setLockRangeSelect(!f7Param.isMultiSelect());
            f7Param.setShowExclude(false);
            // 过滤动态成员
            Long domainId = (Long) this.getFormCustomParam("domain");
            BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
            // Dynamic-calc members are excluded only in single-select mode, and only when
            // RuleHelper requires it for this domain and dimension type.
            if (!f7Param.isMultiSelect() && RuleHelper.isParamNeedFilterDyn(domainBean, dimTypeEnum)) {
                QFilter qFilter = new QFilter("storagetype", "!=", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
                f7Param.addCustomCommFilter(qFilter);
            }
            // 参数f7可选的成员范围
            f7Param.setCustRangItems(Lists.newArrayList(RangeEnum.ONLY, RangeEnum.DIRECTSUB_EXCLUDE,RangeEnum.ALL_EXCLUDE,RangeEnum.ALL, RangeEnum.ALL_DETAIL));
            // The action id "param_default_select" is what closedCallBack matches.
            MemberF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, "param_default_select"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据行。", "EmrRuleTaskParamPlugin_2", "epm-emr-formplugin"));
        }
    }

    /**
     * Parses the row's "mid" JSON into the id-to-scope map the F7 uses to preselect members.
     */
    private Map<Long, Integer> getSelectIds(DynamicObject row) {
        String mid = row.getString("mid");
        return parseMidToMap(mid);
    }

    /**
     * An empty or null F7 result changes nothing, so cancelling keeps the row's previous value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if("param_default_select".equals(evt.getActionId())){
            MultiF7Result member = (MultiF7Result) returnData;
            if(member != null && CollectionUtils.isNotEmpty(member.getSelectedMemberList())){
                // LinkedHashMap keeps the F7's order; if an id appears twice, its later scope
                // wins.
                Map<Long, Integer> mid = member.getSelectedMemberList().stream()
                        .collect(Collectors.toMap(SelectedMember::getId, SelectedMember::getScope, (e1,e2)->e2, LinkedHashMap::new));
                String midValue = JSONUtils.toString(mid);
                // These setValue calls carry no row index and so write to the entry's current row.
                this.getModel().setValue("mid", midValue);
                Long dimensionId = LongUtil.toLong(this.getModel().getValue("dimension_id"));
                RuleFormUtils.MemberInfo memberInfo = RuleFormUtils.expandMemberInfo(mid, getModelId(), dimensionId);
                this.getModel().setValue("param", String.join(",", memberInfo.getNames()));
                this.getModel().setValue("mnum", String.join(",", memberInfo.getNumbers()));
                // Saving to memory may set the overlength flag that blocks confirming.
                updateUserMemoryBean(String.valueOf(dimensionId), midValue);
            }

        }

    }


    /**
     * A missing "isMultiParam" parameter means single mode.
     */
    private boolean isMultiParam() {
        return (Boolean) Optional.ofNullable(this.getFormCustomParam("isMultiParam")).orElse(false);
    }

    /**
     * Writes one dimension's "mid" into the RULE JSON. When the bean or that section is null,
     * nothing is stored and the flag is left as it was. If the JSON string reaches MAX_LENGTH, an
     * error is shown and the flag is set instead of saving; otherwise the bean is saved and cached
     * and the flag is removed.
     */
    private void updateUserMemoryBean(String dimensionId, String mid) {
        UserMemoryBean userMemoryBean = getUserMemoryBean();
        if (userMemoryBean != null && userMemoryBean.getSrcJson(RULE) != null) {
            JSONObject res =  userMemoryBean.getSrcJson(RULE);
            res.put(dimensionId, mid);
            if (res.toString().length() >= MAX_LENGTH) {
                getView().showErrorNotification( ResManager.loadKDString("参数选择过多，请减少选择的参数。", "EmrRuleParamPlugin_1", "epm-emr-formplugin", new Object[0]));
                getPageCache().put(CACHE_IS_PARAMOVERLENGTH, "true");
            } else {
                userMemoryBean.replaceJson(RULE,res);
                UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());
                getPageCache().remove(CACHE_IS_PARAMOVERLENGTH);
            }
        }
    }


    /**
     * The single parser for the "mid" format used by form fields, memory and paramList defaults.
     */
    private Map<Long, Integer> parseMidToMap(String mid) {
        return RuleFormUtils.parseMemberToMap(mid);
    }

    /**
     * Looks the member up in the member cache for this model and dimension; the caller skips a
     * null result.
     */
    private MemberBean getMemberById(Long mid, Long dimensionId) {
        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(this.getModelId(), dimensionId);
        return emrMemberCache.getMember(mid);
    }


    /**
     * Expands each selected member by its scope code through RangeEnum, removes duplicates by id
     * in a LinkedHashMap, then keeps only the ids the permission service returns for write access.
     * A member reached through two overlapping scopes appears once, at its first position.
     */
    private List<Pair<Long, String>> getExpandedMemberPairs(Map<Long, Integer> midMap, Long dimensionId) {
        List<Pair<Long, String>> pairs = new ArrayList<>(16);
        if (midMap != null && !midMap.isEmpty()) {
            Map<Long, Pair<Long, String>> map = new LinkedHashMap<>();
            midMap.forEach((mid, scope) -> {
                MemberBean member = getMemberById(mid, dimensionId);
                if (member != null) {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
                    List<MemberBean> expandedMembers = member.getMembers(rangeEnum);
                    for (MemberBean m : expandedMembers) {
                        map.put(m.getId(), Pair.onePair(m.getId(), m.getNumber()));
                    }
                }
            });


            // 检测权限
            PermContext<EpbsPermContext> ctx = new EpbsPermContext(getModelId(), DataPermTypeEnum.WRITE);
            // Permission lookups are keyed by dimension number, so the id is resolved through the
            // model cache.
            String dimNum = EpbsModelCacheHelper.get(getModelId()).getDimensionById(dimensionId).getNumber();
            Collection<Long> hasPermMemberIds = DimPermFactory.getInstance().getMembIds(ctx, dimNum, map.keySet());
            List<Long> noPermMemberIds = new ArrayList<>();
            map.forEach((mid, pair) -> {
                if (hasPermMemberIds.contains(mid)) {
                    pairs.add(pair);
                } else {
                    noPermMemberIds.add(mid);
                }
            });
            // Members without permission are left out of the result silently, apart from this log
            // line.
            if (CollectionUtils.isNotEmpty(noPermMemberIds)) {
                LOG.warn("No permission member ids: {}", noPermMemberIds);
            }
            // Pairs keep the expansion order; an empty input map yields an empty list.
            return pairs;
        }
        return pairs;

    }

}
