/*
 * Looks up dimensions, members, property values, views and business models of one model, held as
 * the model id passed to the superclass, from cached model data, and configures and reads back the
 * member F7 selector. getModelCache, getMemberCache and getPropCache create their cache handles
 * lazily and keep them in instance fields, so the member and property caches stay bound to
 * whichever dimension first created them for this instance. getMemberPropValues fills those fields
 * before reading custom property values, then adds system properties per member. For the selector,
 * openSingleF7 forces single-select options before opening it, and f7ClosedCallBack turns the
 * selector's result into per-member maps plus a comma-joined display string.
 */
package kd.epm.emr.formplugin.template.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.service.impl.TemplateMemberServiceImpl;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropValueBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class EmrTemplateMemberService extends TemplateMemberServiceImpl {

    /**
     * No model id is passed to the superclass here, unlike the other constructor.
     */
    public EmrTemplateMemberService() {
    }

    /**
     * 获取服务实例
     */
    public static EmrTemplateMemberService getInstance(Long modelId) {
        // Each call builds a new instance, so lazily created caches are never shared between
        // callers.
        return new EmrTemplateMemberService(modelId);
    }

    /**
     * 构造器
     */
    public EmrTemplateMemberService(Long modelId) {
        super(modelId);
    }

    @Override
    public List<IDimension> getAllDims(Long bizModelId) {
        List<IDimension> result = new LinkedList<>();
        // A null id per IDUtils leaves dimIds null, which means every dimension of the model is
        // returned; otherwise only the business model's own dimensions are kept.
        final Set<Long> dimIds = IDUtils.isNull(bizModelId) ? null : getModelCache().getBizModelById(bizModelId.longValue()).getDimensions();
        // Result order follows the iteration order of the cached dimension map.
        getModelCache().getDimensionMap().forEach((dimId, dimensionBean) -> {
            if (dimIds == null || dimIds.contains(dimId))
                result.add(buildDimension(dimensionBean));
        });
        return result;
    }

    /**
     * Copies id, name, number, sequence, short number and the dimension type's member tree model
     * into a DefaultDimension; a null bean yields null.
     */
    protected IDimension buildDimension(DimensionBean dimensionBean) {
        if (null != dimensionBean) {
            DefaultDimension dimension = new DefaultDimension(dimensionBean.getId(), dimensionBean.getNameString(),
                    dimensionBean.getNumber(), dimensionBean.getDseq());
            dimension.setShortNumber(dimensionBean.getShortNumber());
            dimension.setMemberModel(dimensionBean.getDimType().getMemberTreemodel());
            return dimension;
        }
        return null;
    }

    @Override
    public IDimension getDimension(String dimNumber) {
        DimensionBean dimensionBean;
        try {
            dimensionBean = getModelCache().getDimension(dimNumber);
            return buildDimension(dimensionBean);
        } catch (KDBizException ex) {
            return null;
        }
    }

    @Override
    public IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId) {
        // The member number is dropped, so this overload always looks up by id and never by view.
        return getDimMember(dimNumber, null, dimMemberId, null);
    }

    /**
     * Builds a member descriptor that is never null; its id, number and name stay null when no
     * member is found, while the view fields are still filled from viewId.
     */
    public IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId, Long viewId) {
        EmrMemberCache memberCache = EmrMemberCacheHelper.get(getModelId().longValue(), dimNumber);
        MemberBean member = null;
        // A number is used only together with a view id; e.g. number "A" with a null viewId and id
        // 5 falls through to the id lookup.
        if (StringUtils.isNotEmpty(dimMemberNumber) && IDUtils.isNotNull(viewId)) {
            member = memberCache.getMember(viewId, dimMemberNumber);
        } else if ((null != dimMemberId) && (null != (member = memberCache.getMember(dimMemberId)))) {
            // On an id lookup the member's own view overrides any viewId the caller passed.
            viewId = member.getViewId();
        }
        Long id = null == member ? null : member.getId();
        String number = null == member ? null : member.getNumber();
        String name = null == member ? null : member.getNameString();
        IDimensionMember dimensionMember = new EmrDefaultDimMember();
        dimensionMember.setId(id);
        dimensionMember.setNumber(number);
        dimensionMember.setName(name);
        if (IDUtils.isNotNull(viewId)) {
            dimensionMember.setViewId(viewId);
            ViewBean view = getView(viewId);
            dimensionMember.setViewNumber(null != view ? view.getNumber() : null);
        }
        if (null != member) {
            if (IDUtils.isNotNull(member.getParentId()))
                dimensionMember.setParentNum(memberCache.getMember(member.getParentId()).getNumber());
        }
        return dimensionMember;
    }

    @Override
    public String getPropertyEntity() {
        // Entity queried by getAllPropertys for property definitions.
        return "emr_propertydefined";
    }

    @Override
    public List<PropertyEntry> getAllPropertys(List<String> dimNumbers) {
        List<PropertyEntry> propertys = Lists.newArrayList();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        // A null or empty list adds no dimension condition, so properties of all dimensions of the
        // model are returned.
        if (CollectionUtils.isNotEmpty(dimNumbers)) {
            // 查询指定维度
            builder.add("dimension.number", "in", dimNumbers);
        }

        DynamicObjectCollection propertyList = QueryServiceHelper.query(getPropertyEntity(), "id,name,number,dimension.number,dseq", builder.toArrays());
        // An empty or null query result yields an empty list rather than null.
        if (propertyList != null && !propertyList.isEmpty()) {
            propertyList.forEach(propertyRow -> {
                PropertyEntry propertyEntry = new PropertyEntry(propertyRow.getLong("id"), propertyRow.getString("name"), propertyRow.getString("number"), propertyRow.getString("dimension.number"));
                propertyEntry.setDseq(propertyRow.getInt("dseq"));
                propertys.add(propertyEntry);
            });
        }
        return propertys;
    }

    /**
     * Only the id is used; propValNumber is ignored, and the range is fixed at ONLY. Because
     * getPropCache reuses an existing cache, dimNumber only matters when no property cache exists
     * yet.
     */
    public PropertyValueEntry getPropertyValue(String dimNumber, String propValNumber, Long propValueId) {
        PropValueBean bean = null;
        if (null != propValueId) {
            bean = getPropCache(null, dimNumber).getPropValue(propValueId);
        }
        Long id = null != bean ? bean.getId() : null;
        String number = null != bean ? bean.getNumber() : null;
        String name = null != bean ? bean.getNameString() : null;
        return new PropertyValueEntry(id, name, number, RangeEnum.ONLY.getIndex());
    }

    public Map<String, Map<String, String>> getMemberPropValues(String dimNumber, Set<Pair<String, String>> viewMemNumbers) {
        // A null sysProps set is expanded to every system property by putSysPropValues.
        return getMemberPropValues(dimNumber, viewMemNumbers, null);
    }

    /**
     * @param dimNumber      维度编码
     * @param viewMemNumbers- 成员列表，键为视图编码，值为成员编码
     * @param sysProps- 系统属性列表
     */
    @Override
    public Map<String, Map<String, String>> getMemberPropValues(String dimNumber, Set<Pair<String, String>> viewMemNumbers, Set<SysPropEnum> sysProps) {
        // Result maps member number to a map of property number to displayed value; empty or null
        // input returns it empty without touching any cache.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(viewMemNumbers)) {
            // These calls also assign the instance cache fields, so the first dimension handled
            // here fixes the caches for later calls.
            memberCache = getMemberCache(null, dimNumber);
            propCache = getPropCache(null, dimNumber);
            // 成员切换视图，返回的是基础成员ID对应的成员编码
            Map<Long, String> memId2Number = new HashMap<>(16);
            // Memoizes property numbers so each property id is read from the cache only once.
            Map<Long, String> propId2Number = new HashMap<>(16);
            List<MemberPropBean> memberPropBeans = new LinkedList<>();
            Set<MemberBean> memberBeans = new HashSet<>(16);
            // p1 is the view number and p2 the member number; pairs that resolve to no member are
            // skipped.
            viewMemNumbers.forEach(viewMemNumber -> {
                MemberBean mb = memberCache.getMember(viewMemNumber.p1, viewMemNumber.p2);
                if (mb != null) {
                    memberBeans.add(mb);
                    // If two view members share a base member, the number of the one processed
                    // later wins.
                    memId2Number.put(mb.getBaseMemberBean().getId(), mb.getNumber());
                    Map<String, MemberPropBean> memberPropMap = propCache.getMemberPropMap(mb.getId());
                    if (memberPropMap != null && !memberPropMap.isEmpty()) {
                        memberPropBeans.addAll(memberPropMap.values());
                    }
                }
            });
            for (MemberPropBean e : memberPropBeans) {
                String memNumber = memId2Number.get(e.getMemberId());
                Map<String, String> propAndValue = result.get(memNumber);
                if (propAndValue == null) {
                    propAndValue = new HashMap<>(16);
                    result.put(memNumber, propAndValue);
                }
                Long propId = e.getPropBean().getId();
                // The property number is fetched from the cache on first sight of an id and then
                // reused.
                String propNumber = propId2Number.get(e.getPropBean().getId());
                if (propNumber == null) {
                    propNumber = propCache.getProp(propId.longValue()).getNumber();
                    propId2Number.put(propId, propNumber);
                }
                // Later entries with the same property number overwrite earlier ones for that
                // member.
                propAndValue.put(propNumber, e.getShowPropValueName());
            }
            // System properties are written after custom ones, so a custom entry under the same
            // key is replaced.
            putSysPropValues(sysProps, memberBeans, result);
        }
        return result;
    }

    /**
     * An empty, non-null sysProps adds no values but still creates an empty map for each member;
     * null expands to all enum values.
     */
    private void putSysPropValues(Set<SysPropEnum> sysProps, Set<MemberBean> memberBeans, Map<String, Map<String, String>> result) {
        if (CollectionUtils.isNotEmpty(memberBeans) && result != null) {
            if (sysProps == null)
                sysProps = Arrays.stream(SysPropEnum.values()).collect(Collectors.toSet());
            for (MemberBean mb : memberBeans) {
                Map<String, String> propAndValue = result.computeIfAbsent(mb.getNumber(), k -> new HashMap<>(16));
                for (SysPropEnum sysPropEnum : sysProps) {
                    propAndValue.put(sysPropEnum.getValue(), getSysPropValue(sysPropEnum, mb));
                }
            }
        }
    }

    /**
     * Cases not handled, and members without a base member or default currency, keep the
     * empty-string default.
     */
    private String getSysPropValue(SysPropEnum sysPropEnum, MemberBean mb) {
        String val = "";
        switch (sysPropEnum) {
            case NUMBER:
                val = mb.getNumber();
                break;
            case NAME:
                val = mb.getNameString();
                break;
            case SHORTNAME:
                if (mb.getBaseMemberBean() != null)
                    val = mb.getBaseMemberBean().getShortName();
                break;
            case DEFCURRENCY:
                MemberBean dcBean;
                if ((dcBean = mb.getDefCurrencyBean()) != null)
                    val = dcBean.getNameString();
                break;
            default:
                break;
        }
        return val;
    }

    @Override
    public Long getViewId(String dimNumber, String viewNumber) {
        // A blank dimension or view number returns null without reading the cache.
        if (!StringUtils.isEmpty(dimNumber) && !StringUtils.isEmpty(viewNumber)) {
            ViewBean viewBean = getModelCache().getView(dimNumber, viewNumber);
            return null != viewBean ? viewBean.getId() : null;
        }
        return null;
    }

    @Override
    public ViewBean getView(Long viewId) {
        return getModelCache().getViewById(viewId);
    }

    public Map<Long, BizModelBean> getBizModelMap() {
        return getModelCache().getBizModelMap();
    }

    @Override
    public Long getBizModelId(String bizModelNumber) {
        // Linear scan of the business model map returning the first key whose number equals the
        // argument, or null when none matches.
        Map.Entry<Long, BizModelBean> entry = getBizModelMap().entrySet().stream().filter(
                e
                        -> Objects.equals(e.getValue().getNumber(), bizModelNumber)
        ).findFirst().orElseGet(() -> null);
        return null != entry ? entry.getKey() : null;
    }

    @Override
    public BizModelBean getBizModel(Long bizModelId) {
        return getModelCache().getBizModelById(bizModelId);
    }

    public BizModelBean getRelationModel(Long bizModelId) {
        // Relation models come from the provider keyed by this model id, not from the model cache.
        return RelationModelBeanProvider.getRelationModelBeanById(getModelId(), bizModelId);
    }

    @Override
    public BizModelBean getRelationModel(String bizNum) {
        return RelationModelBeanProvider.getRelationModelBeanByNum(getModelId(), bizNum);
    }

    /**
     * Loaded on first use by getModelCache and reused for the instance's lifetime.
     */
    private EpbsModelCache modelCache = null;

    /**
     * 获取模型缓存
     *
     * @return 模型缓存信息
     */
    public EpbsModelCache getModelCache() {
        if (modelCache == null) {
            modelCache = EmrModelCacheHelper.get(getModelId());
        }
        return modelCache;
    }

    /**
     * Bound to the first dimension requested; later calls with a different dimension still return
     * this cache.
     */
    private EpbsMemberCache memberCache = null;

    /**
     * 获取成员缓存
     *
     * @param dimId     维度ID
     * @param dimNumber 维度编码
     * @return 维度成员及多视图相关缓存信息
     */
    public EpbsMemberCache getMemberCache(Long dimId, String dimNumber) {
        if (memberCache == null) {
            // A non-null dimension id takes precedence over the dimension number.
            if (IDUtils.isNotNull(dimId)) {
                memberCache = EmrMemberCacheHelper.get(getModelId().longValue(), dimId.longValue());
            } else {
                memberCache = EmrMemberCacheHelper.get(getModelId().longValue(), dimNumber);
            }
        }
        return memberCache;
    }

    private EpbsPropCache propCache = null;

    /**
     * 获取维度属性缓存
     *
     * @param dimId     维度ID
     * @param dimNumber 维度编码
     * @return 维度属性相关缓存信息
     */
    public EpbsPropCache getPropCache(Long dimId, String dimNumber) {
        // Same lazy, first-dimension-wins rule as the member cache.
        if (propCache == null) {
            if (IDUtils.isNotNull(dimId)) {
                propCache = EpbsPropCacheHelper.get(getModelId().longValue(), dimId.longValue());
            } else {
                propCache = EpbsPropCacheHelper.get(getModelId().longValue(), dimNumber);
            }
        }
        return propCache;
    }

    @Override
    public void openSingleF7(IDimension dimension,
                             MemberF7Parameter f7params,
                             CloseCallBack closeCallBack,
                             IFormView formView) {
        // Any missing required input makes this a silent no-op; formView is not checked.
        if (dimension == null || getModelId() == null || closeCallBack == null || f7params == null)
            return;
        // These settings override whatever the caller put in f7params: single selection, view
        // switching, full return data and permission checks.
        f7params.setMultiSelect(false);
        f7params.setEnableView(true);
        f7params.setReturnAllData(true);
        f7params.setVerifyPermission(true);
        NewF7Utils.openF7(formView, f7params, closeCallBack);
    }

    @Override
    public Pair<String, List<Map<String, String>>> f7ClosedCallBack(String actionId, Object returnData) {
        // A null result gives null, while a result of another type gives an empty list whose
        // display value is a single space.
        if (null == returnData)
            return null;
        List<Map<String, String>> list = Lists.newArrayList();
        if (returnData instanceof MultiF7Result) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            List<EpbsSelectedMember> selectedMembers = multiF7Result.getSelectedMemberList();
            for (EpbsSelectedMember m : selectedMembers) {
                // Each selected member becomes a map through the inherited getDimMemberMessageMap;
                // getMultiF7Results later reads its "name" and "scope" entries.
                list.add(getDimMemberMessageMap(m.getId(), m.getNumber(), m.getName(), m.getScope(), m.getType(), Long.valueOf(m.getViewId()), m.getParentNumber()));
            }
        }
        String value = getMultiF7Results(list);
        return Pair.onePair(value, list);
    }

    /**
     * 获取多选维表成员单据卡片模式内容
     *
     * @param members 成员选中信息
     * @return 多选维表成员单据卡片模式内容
     */
    public String getMultiF7Results(List<Map<String, String>> members) {
        // Entries without a name are skipped; the scope entry must parse as an int or
        // Integer.parseInt throws.
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> e : members) {
            if (StringUtils.isNotEmpty(e.get("name"))) {
                buildMultiSelectF7ReturnValue(sb, e.get("name"), Integer.parseInt(e.get("scope")));
            }
        }
        return getMultiSelectF7ReturnValue(sb);
    }

    /**
     * @param sb- StringBuilder
     * @return String
     */
    private String getMultiSelectF7ReturnValue(StringBuilder sb) {
        // No appended names gives a single space; otherwise the trailing comma is removed, e.g.
        // "A,B," becomes "A,B".
        if (sb == null || sb.length() == 0) {
            return " ";
        } else {
            // Each appended name ends with a comma, so a builder holding a non-empty name has its
            // first comma after index 0 and takes the stripping branch.
            return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
        }

    }

    /**
     * @param sb- StringBuilder
     * @param name-   String
     * @param val-    范围 RangeEnum
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        // Scope 0 or ONLY appends just the name; any other range appends the name, a localized
        // joining word and the range's name, each followed by a comma.
        if (val == 0 || RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "EmrTemplateMemberService_0", "epm-emr-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }


    public MemberF7Parameter getMemberF7Parameter(long dimensionId) {
        // Builds the parameter from the dimension id instead of its number.
        return new EmrMemberF7Parameter(getModelId(), Long.valueOf(dimensionId));
    }

    @Override
    public MemberF7Parameter getMemberF7Parameter(String dimensionNumber) {
        return new EmrMemberF7Parameter(getModelId(), dimensionNumber);
    }

    @Override
    public MemberF7Parameter getMemberF7Parameter(String dimNum, String fieldNum, long dimBizModelId) {
        EmrMemberF7Parameter parameter = new EmrMemberF7Parameter(getModelId(), dimNum);
        // A business model id of 0 means no view restriction is applied to the selector.
        if (dimBizModelId != 0) {
            // The field number, when present, is used to find the business model dimension;
            // otherwise the dimension number is used.
            String dimOrFieldNum = StringUtils.isNotEmpty(fieldNum) ? fieldNum : dimNum;
            IBizModelDim bizModelDim = getModelCache().getBizModelById(dimBizModelId).getBizModelDim(dimOrFieldNum);
            if (bizModelDim != null) {
                // The business model dimension's view ids limit both the views offered and the
                // member query filter; without a match the parameter stays unrestricted.
                parameter.setViewFilterList(bizModelDim.getViewIds());
                parameter.addCustomCommFilter(SpreadMemberHelper.getViewQFilter(bizModelDim.getViewIds()));
            }
        }
        return parameter;
    }
}
