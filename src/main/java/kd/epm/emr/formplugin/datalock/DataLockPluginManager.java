/*
 * Drives a data-lock form whose tree grid shows one row per entity and one checkbox column per
 * selected period. The model, business model and year come straight from the form's data model.
 * The entity and period selections are stored as JSON in the "dimsvalue" field, parsed once into
 * dimValJson, and written back only through setDimValues. buildTreeEntryEntity fills the grid from
 * permitted entities and current lock records. lockCell locks or unlocks one cell through
 * DataLockServiceHelper, and refreshRow then re-reads the locks to redraw the affected rows.
 * Changes made to "dimsvalue" outside setDimValues after the first read are not seen by an
 * instance.
 */
package kd.epm.emr.formplugin.datalock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.util.MemStringBuilder;

public class DataLockPluginManager{
    protected static final String PERIOD_CONTROL = "dim_period";
    protected static final String ENTITY_CONTROL = "dim_entity";
    protected static final String YEAR_CONTROL = "year";
    protected static final String ENTITY_COLUMN = "org";
    /**
     * Period columns are named p_0, p_1 and so on, and the index matches the position of the
     * period in the selected period list.
     */
    protected static final String PERIOD_COLUMN_PREFIX = "p_";
    private IDataModel dataModel;
    /**
     * Parsed selections keyed by control name. Each holds a dimId and a "values" array of {id,
     * scope} objects.
     */
    private JSONObject dimValJson;

    public DataLockPluginManager(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Returns the first dimension of the current business model whose type matches, and throws
     * KDBizException when there is none.
     */
    public DimensionBean getDim(DimTypeEnum dimType) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        BizModelDomainBean bizModelBean = epbsModelCache.getBizModelDomainById(getBizModelId());
        Optional<DimensionBean> first = bizModelBean.getDimensions().stream()
                .map(e -> (DimensionBean) epbsModelCache.getDimensionById(e))
                .filter(e -> e.getDimType().getDimTypeEnum() == dimType).findFirst();

        if (first.isPresent()) {
            return first.get();
        }
        throw new KDBizException(
                ResManager.loadKDString("获取维度失败。", "DataLockPluginManager_1", "epm-emr-formplugin", new Object[0]));
    }

    /**
     * Clears the grid, expands the entity selections, keeps only ids with read-write permission
     * and creates that many rows. It then walks the whole tree from the root of the view holding
     * the first permitted id, so rows are filled in tree order. Returns the created row indices,
     * or an empty array when no entity is permitted.
     */
    protected int[] buildTreeEntryEntity(IFormView view) {
        dataModel.deleteEntryData("treeentryentity");
        getYearId();
        DimensionBean dimEntity = getDimBean(ENTITY_CONTROL);
        Collection<Long> orgIds = DimPermFactory.getInstance().getMembIds(
                new EpbsPermContext(getModelId(), DataPermTypeEnum.READ_WRITE), dimEntity.getNumber(), getEntityMembIds(ENTITY_CONTROL));
        if (CollectionUtils.isNotEmpty(orgIds)) {
            List<Long> periodIds = getPeriodIds();
            Map<Long, Map<Long, Integer>> lockData = getLockData(dimEntity, orgIds);
            int[] ints = dataModel.batchCreateNewEntryRow("treeentryentity", orgIds.size());
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), dimEntity.getId());
            MemberBean rootMember = epbsMemberCache.getRootMember(epbsMemberCache.getMember(orgIds.stream().findFirst().get()).getViewId());

            // The row counter advances only for members in the permitted set, so rows fill in
            // visit order without gaps.
            AtomicInteger i = new AtomicInteger(0);
            RangeEnum.ALL.getIter().get(rootMember, e -> {
                if (orgIds.contains(e.getId())) {
                    int rowIndex = i.getAndIncrement() ;
                    DynamicObject sysRow = dataModel.getEntryRowEntity("treeentryentity", rowIndex);
                    sysRow.set("id", e.getId());
                    // The parent id is set only when the parent is also shown, so a row whose
                    // parent is filtered out becomes a top-level node.
                    if (orgIds.contains(e.getParentId())) {
                        sysRow.set("pid", e.getParentId());
                    }
                    sysRow.set(ENTITY_COLUMN, e.getNameString());
                    for (int j = 0; j < periodIds.size(); j++) {
                        int k;
                        // Odd lock types tick the cell. The cell is also disabled for any lock
                        // type above 1. For example, type 3 gives a ticked, read-only
                        // cell, while type 1 gives a ticked cell that stays editable.
                        if ((k = check(lockData, periodIds.get(j), e.getId())) > 0) {
                            sysRow.set(PERIOD_COLUMN_PREFIX + j, (k & 1) == 1);
                            if (k > 1) {
                                view.setEnable(false, rowIndex, PERIOD_COLUMN_PREFIX + j);
                            }
                        }
                    }
                }
            });
            return ints;
        }
        return new int[0];
    }

    /**
     * Gives the lock type for a period and entity pair, or 0 when either key has no entry.
     */
    public int check(Map<Long, Map<Long, Integer>> map, long periodId, long entityId) {
        Map<Long, Integer> t = map.get(periodId);
        if (t == null) {
            return 0;
        }
        return t.getOrDefault(entityId, 0);
    }

    /**
     * Queries lock records for the selected periods, the current year and the given entities, and
     * builds a map of period to entity to lock type. For each pair the highest type seen is kept:
     * records of 1, then 3, then 2 leave 3. When a higher type replaces the old one, it is copied
     * to every share member of the source entity.
     */
    public Map<Long, Map<Long, Integer>> getLockData(DimensionBean dimEntity, Collection<Long> orgIds) {
        List<Long> periodIds = getPeriodIds();
        DataLockDto dto = getDto(periodIds).addOrgIds(dimEntity.getId(), orgIds);
        DynamicObjectCollection dys = DataLockServiceHelper.getLockData(dto, "period,entity,locktype");
        // Sized from the period count, since the outer keys are period ids.
        Map<Long, Map<Long, Integer>> map = new HashMap<>(periodIds.size() + 1);
        for (DynamicObject dy : dys) {
            Map<Long, Integer> orgLockMap =  map.computeIfAbsent(dy.getLong("period"), p -> new HashMap<>(16));
            long orgId = dy.getLong("entity");
            Integer v = orgLockMap.getOrDefault(orgId, 0);
            Integer temp;
            if ((temp = dy.getInt("locktype")) > v) {
                orgLockMap.put(orgId, temp);
                for (MemberBean shareMember : dto.getSrcOrgMap().get(orgId).getShareMembers()) {
                    orgLockMap.put(shareMember.getId(), temp);
                }
            }
        }
        return map;
    }

    /**
     * Uses the dimId stored under the control key when one exists. Otherwise it falls back to the
     * model's first Entity dimension for the entity control, or the first Period dimension for any
     * other key.
     */
    protected DimensionBean getDimBean(String opKey) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        if (getDimValues().containsKey(opKey)) {
            return (DimensionBean) epbsModelCache.getDimensionById(getDimValues().getJSONObject(opKey).getLong("dimId"));
        }
        return getDim(opKey.equals(ENTITY_CONTROL) ? DimTypeEnum.Entity : DimTypeEnum.Period);
    }

    /**
     * Expands each stored {id, scope} selection through its RangeEnum iterator, adding every
     * visited member id. The set merges ids reached by overlapping selections.
     */
    protected Collection<Long> getEntityMembIds(String opkey) {
        Set<Long> memIds = new HashSet<>();
        DimensionBean dimBean = getDimBean(opkey);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), dimBean.getId());
        getDimValues(opkey, t -> RangeEnum.getRangeByVal(t.getInteger("scope").intValue()).getIter().get(epbsMemberCache.getMember(t.getLong("id")), a -> memIds.add(a.getId())));
        return memIds;
    }

    /**
     * Keeps the order of the stored values array, which ties index j to column p_j.
     */
    public List<Long> getPeriodIds() {
        List<Long> ids = new ArrayList<>(10);
        getDimValues(PERIOD_CONTROL, t -> ids.add(t.getLong("id")));
        return ids;
    }

    public long getYearId() {
        return IDUtils.toLong2(dataModel.getValue(YEAR_CONTROL));
    }

    private Long getModelId() {
        return IDUtils.toLong2(dataModel.getValue("model"));
    }

    private Long getBizModelId() {
        return IDUtils.toLong2(dataModel.getValue("domain"));
    }

    /**
     * The DTO covers only the current year and the given periods; callers add entities before
     * using it.
     */
    protected DataLockDto getDto(Collection<Long> periodIds) {
        DataLockDto dto = new DataLockDto(getModelId(), getBizModelId());
        dto.setFyIds(Collections.singletonList(getYearId()));
        dto.setPeriodIds(periodIds);
        return dto;
    }

    /**
     * Strips the prefix from the column name to find the period, so "p_2" selects the third
     * selected period, and takes the entity id from the row's id field. After the lock call, the
     * same DTO drives the refresh.
     */
    public void lockCell(int rowIndex, String periodName, Boolean lock, IFormView view) {
        Long periodId = getPeriodIds().get(Integer.parseInt(periodName.substring(PERIOD_COLUMN_PREFIX.length())));
        DataLockDto dto = getDto(Collections.singletonList(periodId));
        DynamicObject row = dataModel.getEntryRowEntity("treeentryentity", rowIndex);
        dto.addOrgIds(getDimBean(ENTITY_CONTROL).getId(), Collections.singletonList(row.getLong("id")));
        if (lock) {
            DataLockServiceHelper.lock(dto);
        } else {
            DataLockServiceHelper.unLock(dto);
        }
        refreshRow(dto, Collections.singletonList(new Pair(periodId, periodName)), view);
    }

    /**
     * Any key other than the entity control maps to Period.
     */
    public DimTypeEnum getDimType(String opKey) {
        if (opKey.equals(ENTITY_CONTROL)) {
            return DimTypeEnum.Entity;
        } else {
            return DimTypeEnum.Period;
        }
    }

    /**
     * Collects the entities in the DTO with their share members, reloads their locks, and rewrites
     * each matching grid row for the given period columns. Each cell takes k & 1 and stays
     * editable only for types 0 and 1. For example, type 2 gives an unticked, disabled cell and
     * type 3 a ticked, disabled one.
     */
    public void refreshRow(DataLockDto dto, List<Pair<Long, String>> periodId2Field, IFormView view) {
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), getDimBean(ENTITY_CONTROL).getId());
        Set<Long> list = new HashSet<>(16);
        for (MemberBean member : dto.getSrcOrgMap().values()) {
            if (member != null) {
                epbsMemberCache.getShareMembers(member.getId()).forEach(a -> list.add(a.getId()));
                list.add(member.getId());
            }
        }
        Map<Long, Map<Long, Integer>> lockData = getLockData(getDimBean(ENTITY_CONTROL), list);
        DynamicObjectCollection dys = dataModel.getEntryEntity("treeentryentity");
        for (int i = 0; i < dys.size(); i++) {
            if (list.contains(dys.get(i).getLong("id"))) {
                for (Pair<Long, String> pair : periodId2Field) {
                    int k = check(lockData, pair.p1, dys.get(i).getLong("id"));
                    dataModel.setValue(pair.p2, k & 1, i);
                    view.setEnable(k == 1 || k == 0, i, pair.p2);
                }
            }
        }
    }

    /**
     * Runs inside setDimValues, so any pruning of the selections is written back to "dimsvalue".
     * For each key it sets the control text to the names and scopes of the members still in the
     * cache. The text is empty when the key has no selection, and an error while reading a
     * selection removes that key entirely.
     */
    public void initControlValue(String... opKeys) {
        setDimValues(dimValues -> {
            if (!dimValues.isEmpty()) {
                for (String opKey : opKeys) {
                    JSONObject curJson = dimValues.getJSONObject(opKey);
                    MemStringBuilder sb = new MemStringBuilder();
                    if (curJson != null) {
                        try {
                            EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(getModelId(), curJson.getLong("dimId"));
                            JSONArray jsonArray = curJson.getJSONArray("values");
                            if (CollectionUtils.isNotEmpty(jsonArray)) {
                                List<Integer> posList = new ArrayList<>(10);
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject mem = jsonArray.getJSONObject(i);
                                    MemberBean memberBean = emrMemberCache.getMember(mem.getLong("id"));
                                    if (memberBean != null) {
                                        sb.append(memberBean.getNameString(), mem.getIntValue("scope"));
                                    } else {
                                        posList.add(i);
                                    }
                                }
                                // remove missing members by index, last first so earlier positions stay valid
                                for (int pos = posList.size() - 1; pos >= 0; pos--) {
                                    jsonArray.remove(posList.get(pos).intValue());
                                }
                            }
                        } catch (Exception e) {
                            dimValues.remove(opKey);
                            DataRoleUtils.LOG.info(e.getMessage());
                        }
                    }
                    dataModel.setValue(opKey, sb.toString());
                }
            }
        });
    }

    /**
     * Feeds each object in the key's values array to the consumer. It does nothing when the key or
     * its array is missing or empty.
     */
    protected void getDimValues(String opkey, Consumer<JSONObject> consumer) {
        JSONObject dimEntity = getDimValues().getJSONObject(opkey);
        if (dimEntity == null) {
            return;
        }
        JSONArray jsonArray = dimEntity.getJSONArray("values");
        if (jsonArray == null || jsonArray.size() == 0) {
            return;
        }
        for (Object o : jsonArray) {
            consumer.accept((JSONObject) o);
        }
    }

    /**
     * Parses the field on the first call only and caches the result. An empty field gives an empty
     * JSON object.
     */
    public JSONObject getDimValues() {
        if (dimValJson == null) {
            String dimValues = (String) dataModel.getValue("dimsvalue");
            dimValJson = StringUtils.isEmpty(dimValues) ? new JSONObject() : JSONObject.parseObject(dimValues);
        }
        return dimValJson;
    }

    /**
     * Maps each selected id to its scope; when an id repeats, the later entry wins.
     */
    public Map<Long, Integer> getDimSelectIds(String opKey) {
        HashMap<Long, Integer> map = new HashMap<>();
        getDimValues(opKey, val -> map.put(val.getLong("id"), val.getInteger("scope")));
        return map;
    }

    public void formatEntryEntityColumn(IFormView formView) {
        formatOrgColumn(formView);
        formatPeriodColumn(formView);
    }

    /**
     * The entity column header is renamed only when the model and business model ids are positive
     * and the entity selection names a dimension found in the cache.
     */
    protected void formatOrgColumn(IFormView formView) {
        if (getModelId() > 0 && getBizModelId() > 0) {
            JSONObject jsonObject = getDimValues().getJSONObject(ENTITY_CONTROL);
            if (jsonObject != null && jsonObject.size() > 0) {
                Long dimId = jsonObject.getLong("dimId");
                DimensionBean dimensionById = (DimensionBean) EpbsModelCacheHelper.get(getModelId()).getDimensionById(dimId);
                if (dimensionById != null) {
                    ((TreeEntryGrid) formView.getControl("treeentryentity")).setColumnProperty(ENTITY_COLUMN, "header", dimensionById.getName());
                }
            }
        }
    }

    /**
     * Gives each selected period found in the cache the next p_n column, where n counts only the
     * found periods, and uses the member name as the header. Columns from that count up to p_19
     * are hidden. For example, three found periods show p_0 to p_2 and hide p_3 to p_19.
     */
    protected void formatPeriodColumn(IFormView view) {
        AtomicInteger idex = new AtomicInteger(0);
        List<String> hiddenColumn = new ArrayList<>();
        Map<String, ILocaleString> showColumn = new HashMap<>(16);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), getDim(DimTypeEnum.Period).getId());
        getDimValues(PERIOD_CONTROL, t -> {
            MemberBean member = epbsMemberCache.getMember(t.getLong("id"));
            if (member != null) {
                String periodKey = PERIOD_COLUMN_PREFIX + idex.getAndIncrement();
                showColumn.put(periodKey, member.getName());
            }
        });
        IntStream.range(showColumn.size(), 20).forEach(e -> hiddenColumn.add(PERIOD_COLUMN_PREFIX + e));
        view.setVisible(false, hiddenColumn.toArray(new String[0]));
        if (!showColumn.isEmpty()) {
            view.setVisible(true, showColumn.keySet().toArray(new String[0]));
            showColumn.forEach((periodKey, name) -> {
                ((TreeEntryGrid) view.getControl("treeentryentity")).setColumnProperty(periodKey, "header", name);
            });
        }
    }

    /**
     * The consumer edits the cached object in place, and the whole object is then serialized back
     * into the "dimsvalue" field.
     */
    public void setDimValues(Consumer<JSONObject> consumer) {
        consumer.accept(getDimValues());
        dataModel.setValue("dimsvalue", getDimValues().toJSONString());
    }
}
