// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.f7): parameters of a dimension member F7 and its member filter.
package kd.epm.epbs.business.model.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.QFBuilder;

public class MemberF7Parameter implements Serializable {
    private static final long serialVersionUID = -2649462974484647767L;
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private Long bizModelId;
    private Long domainId;
    /** 0: no view chosen (the F7 lists and returns members of every view). */
    private Long viewId = 0L;
    private String viewNumber;
    private long version;
    private boolean multiSelect;
    private boolean enableView;
    private boolean onlySelLeaf;
    private boolean canSelectRoot = true;
    private boolean mustSelected = true;
    private boolean verifyPermission;
    private boolean showCustomProperty;
    private boolean showCustomPropertyColumn;
    private boolean showExclude;
    private boolean showTextAndTimeProp;
    private boolean showVar;
    private boolean lockRangeSelect;
    private boolean clearSelectWhenChangeView = true;
    private boolean clearSelectWhenChangeDimension = true;
    private boolean returnAllData;
    private boolean isFloat;
    private boolean floatAddNew;
    private Long floatParentId;
    private String orderBy;
    private String returnClassName;
    private String showType;
    private DataPermTypeEnum permType;
    private String customFilters;
    private String customCommFilters;
    private String dimensionQfilter;
    private final List<String> customCommFilterList = new ArrayList<>();
    private List<RangeEnum> custRangItems;
    private Long selectId;
    private Map<Long, Integer> selectIds = new LinkedHashMap<>();
    private Map<Long, Integer> selectRange;
    private Collection<Long> excludeMemberIds;
    private Collection<Long> viewFilterList;
    private final List<SelectedData> selectedMembers = new ArrayList<>();
    private Map<String, Object> customParams = new HashMap<>();
    private transient List<DynamicObject> data;

    public MemberF7Parameter() {
    }

    public MemberF7Parameter(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,number", new QFilter[]{new QFilter("id", "=", dimensionId)});
        this.dimensionNumber = dim == null ? null : dim.getString("number");
    }

    public MemberF7Parameter(Long modelId, String dimensionNumber) {
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimensionNumber)});
        this.dimensionId = dim == null ? 0L : dim.getLong("id");
    }

    /** The filter on the dimension's member rows that the F7 may list. */
    public QFBuilder listFilter() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (viewId != null && viewId != 0L) {
            builder.add("view", "=", viewId);
        }
        if (excludeMemberIds != null && !excludeMemberIds.isEmpty()) {
            builder.add("id", "not in", excludeMemberIds);
        }
        if (onlySelLeaf) {
            builder.add("isleaf", "=", true);
        }
        if (customFilters != null) {
            builder.and(QFilter.fromSerializedString(customFilters));
        }
        if (customCommFilters != null) {
            builder.and(QFilter.fromSerializedString(customCommFilters));
        }
        for (String filter : customCommFilterList) {
            builder.and(QFilter.fromSerializedString(filter));
        }
        return builder;
    }

    /** Entity holding the dimension's members (its dimension type's member tree model). */
    public String getMemberEntity() {
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,dtypeid.membertreemodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
        return dim == null ? "epbs_member" : dim.getString("dtypeid.membertreemodel");
    }

    /** Reads the members the filter lets through. */
    public void loadData() {
        data = new ArrayList<>(QueryServiceHelper.query(getMemberEntity(), "id,number,name,parent,longnumber",
                new QFilter[]{listFilter().toFilter()}, orderBy));
    }

    public List<DynamicObject> getData() {
        if (data == null) {
            loadData();
        }
        return data;
    }

    public void check() {
        if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L) {
            throw new KDBizException("MemberF7Parameter: model and dimension are required.");
        }
    }

    public boolean canShowCustomProperty() {
        return showCustomProperty && dimensionId != null && dimensionId != 0L;
    }

    public MemberTreeBuilder getTreeBuilder(MemberF7Parameter param) {
        return new MemberTreeBuilder(param, MemberTreeBuilder.Kind.MEMBER);
    }

    public MemberTreeBuilder getCustomPropertyTreeBuilder(MemberF7Parameter param) {
        return new MemberTreeBuilder(param, MemberTreeBuilder.Kind.PROPERTY);
    }

    public MemberTreeBuilder getVarTreeBuilder(MemberF7Parameter param) {
        return new MemberTreeBuilder(param, MemberTreeBuilder.Kind.VAR);
    }

    public void addCustomCommFilter(QFilter filter) {
        if (filter != null) {
            customCommFilterList.add(filter.toSerializedString());
        }
    }

    public void addCustomCommFilter(Collection<QFilter> filters) {
        filters.forEach(this::addCustomCommFilter);
    }

    public void addSelectedMember(SelectedData member) {
        selectedMembers.add(member);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public long getVersion() {
        return version;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isFloatAddNew() {
        return floatAddNew;
    }

    public Long getFloatParentId() {
        return floatParentId;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
        this.showCustomPropertyColumn = showCustomPropertyColumn;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    /** Whether the picker lets the user switch the dimension; kept for the picker page. */
    private boolean enableDimension = true;

    public void setEnableDimension(boolean enableDimension) {
        this.enableDimension = enableDimension;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public void setShowTextAndTimeProp(boolean showTextAndTimeProp) {
        this.showTextAndTimeProp = showTextAndTimeProp;
    }

    public void setShowVar(boolean showVar) {
        this.showVar = showVar;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public void setClearSelectWhenChangeView(boolean clearSelectWhenChangeView) {
        this.clearSelectWhenChangeView = clearSelectWhenChangeView;
    }

    public void setClearSelectWhenChangeDimension(boolean clearSelectWhenChangeDimension) {
        this.clearSelectWhenChangeDimension = clearSelectWhenChangeDimension;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setPermType(DataPermTypeEnum permType) {
        this.permType = permType;
    }

    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }

    public void setCustomCommFilters(String customCommFilters) {
        this.customCommFilters = customCommFilters;
    }

    public void setDimensionQfilter(String dimensionQfilter) {
        this.dimensionQfilter = dimensionQfilter;
    }

    public void setCustRangItems(List<RangeEnum> custRangItems) {
        this.custRangItems = custRangItems;
    }

    public Long getSelectId() {
        return selectId;
    }

    public void setSelectId(Long selectId) {
        this.selectId = selectId;
    }

    public Map<Long, Integer> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Collection<Long> ids) {
        selectIds = new LinkedHashMap<>();
        if (ids != null) {
            ids.forEach(id -> selectIds.put(id, RangeEnum.ONLY.getIndex()));
        }
    }

    public void setSelectIds(Map<Long, Integer> idsWithRange) {
        selectIds = idsWithRange == null ? new LinkedHashMap<>() : new LinkedHashMap<>(idsWithRange);
    }

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public List<SelectedData> getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(Collection<? extends SelectedData> members) {
        selectedMembers.clear();
        if (members != null) {
            selectedMembers.addAll(members);
        }
    }

    public void setExcludeMemberIds(Collection<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public void setViewFilterList(Collection<Long> viewFilterList) {
        this.viewFilterList = viewFilterList;
    }
}
