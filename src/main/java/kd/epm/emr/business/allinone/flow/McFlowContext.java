/*
 * Carries the merge control selection between calls; McFlowServiceHelper reads its ids to filter
 * status rows and build flow trees. Model and domain are fixed at construction, and everything
 * else is set afterwards. Selections are id and label pairs, and the code shown reads only the id
 * (p1). The dimension and member lookups go through the model and member caches on every call, and
 * nothing from them is stored here.
 */
package kd.epm.emr.business.allinone.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/** The merge control page's selection: model, domain, business models, scenario, year, period, currency and the merge entity. */
public class McFlowContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long domainId;
    private Long bizModelId;
    /**
     * One business model detail is built per entry; when the list is left empty, trees carry only
     * the domain detail.
     */
    private List<Pair<Long, String>> bizModelList = new ArrayList<>();
    /**
     * Holds the roots for queryMergeFlowData. The setter stores the given set itself, so later
     * changes to that set show up here.
     */
    private Set<Long> entityIds = new HashSet<>();
    /**
     * May stay null; the helper then filters on scenario 0.
     */
    private Pair<Long, String> scene;
    private Pair<Long, String> pcCurrency;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    /**
     * p1 is the entity dimension id used to look up organisation members.
     */
    private Pair<Long, String> entityDim;
    /**
     * p1 is the root member of queryMergeFlowTree.
     */
    private Pair<Long, String> entityMember;

    public McFlowContext(Long modelId, Long domainId) {
        this.modelId = modelId;
        this.domainId = domainId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<Pair<Long, String>> getBizModelList() {
        return bizModelList;
    }

    public void setBizModelList(List<Pair<Long, String>> bizModelList) {
        this.bizModelList = bizModelList;
    }

    public Set<Long> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(Set<Long> entityIds) {
        this.entityIds = entityIds;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public Pair<Long, String> getPcCurrency() {
        return pcCurrency;
    }

    public void setPcCurrency(Pair<Long, String> pcCurrency) {
        this.pcCurrency = pcCurrency;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getEntityDim() {
        return entityDim;
    }

    public void setEntityDim(Pair<Long, String> entityDim) {
        this.entityDim = entityDim;
    }

    public Pair<Long, String> getEntityMember() {
        return entityMember;
    }

    public void setEntityMember(Pair<Long, String> entityMember) {
        this.entityMember = entityMember;
    }

    public boolean isExistScenario() {
        return dim(DimTypeEnum.Scenario) != null;
    }

    public boolean isExistCurrency() {
        return dim(DimTypeEnum.Currency) != null;
    }

    public MemberBean getSceneMemberBean() {
        return member(DimTypeEnum.Scenario, scene);
    }

    public MemberBean getFyMemberBean() {
        return member(DimTypeEnum.Year, year);
    }

    public MemberBean getPeriodMemberBean() {
        return member(DimTypeEnum.Period, period);
    }

    private DimensionBean dim(DimTypeEnum type) {
        // Takes the first dimension of the type, or null when the model has none; the isExist
        // checks rely on that null.
        List<DimensionBean> dims = EmrModelCacheHelper.get(modelId).getDimensionsByDimType(type);
        return dims.isEmpty() ? null : dims.get(0);
    }

    private MemberBean member(DimTypeEnum type, Pair<Long, String> value) {
        DimensionBean dim = dim(type);
        // Returns null when the dimension is missing or nothing is selected; otherwise returns the
        // member whose id is the selection's p1.
        return dim == null || value == null ? null : EmrMemberCacheHelper.get(modelId, dim.getId()).getMember(value.p1);
    }
}
