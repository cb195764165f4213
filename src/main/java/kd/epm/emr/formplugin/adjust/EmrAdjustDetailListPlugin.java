/*
 * Shows adjustment records in detail form: each adjustment row on a list page is replaced by one
 * row per detail entry loaded from the detail entity. The column and entity configuration
 * (AdjustCreateColumnParam) is built lazily from the model and business model, and the page cache
 * holds a Base64 copy of it. That copy is dropped when either model changes or refresh is clicked.
 * During a list load, the custom data provider gives detail fields their own properties,
 * beforeCreateListColumns adds the generated columns, and setFilter keeps detail conditions out of
 * the header query. beforePackageData then loads detail rows using the grid's column filters and
 * expands the page, and packageData formats amount cells using the detail data-permission set. The
 * page-cache value "data_handle" decides whether linked entries (islink) are excluded from the
 * detail query.
 */
package kd.epm.emr.formplugin.adjust;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumnConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adjust.helper.AdjustCreateColumnHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustPermServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.model.colmun.AdjustColumn;
import kd.epm.emr.business.adjust.model.colmun.AdjustCreateColumnParam;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.emr.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EmrAdjustDetailListPlugin extends EmrAdjustListPlugin {
    /**
     * Log entries are written under EmrAdjustListPlugin's logger name.
     */
    private static final Log log = LogFactory.getLog(EmrAdjustListPlugin.class);

    /**
     * Detail list fields whose properties were rebuilt by the data provider; beforePackageData
     * adds their properties to the page entity type.
     */
    protected List<ListField> newListFields = new ArrayList<>(10);

    /**
     * In-memory column configuration; null means not built yet or invalidated, in which case the
     * getter first tries the page-cache copy.
     */
    private AdjustCreateColumnParam adjustCreateColumnParam;

    private static final String CACHE_ADJUST_CREATE_COLUMN_PARAM = "cacheAdjustCreateColumnParam";

    /**
     * Detail rows loaded for the current page; reset at the start of each beforePackageData and
     * read by the permission lookup.
     */
    private List<IDynamicRow> detailModelObjects;

    /**
     * Detail ids without data permission, computed at most once per page package and reset with
     * detailModelObjects.
     */
    private Set<Long> adjustNoDataPermDetailIds;

    @Override
    public void initialize() {
        super.initialize();
        // The bill list is pointed at the head entity of the column configuration so it queries
        // that entity.
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.setBillFormId(getBillFormId());
    }

    private String getBillFormId() {
        String billFormId;
        try {
            // Any exception while building or restoring the configuration falls back to
            // "emr_rptadjust", so the list always gets a form id.
            billFormId = getAdjustCreateColumnParam().getHeadEntityName();
        } catch (Exception e) {
            billFormId = "emr_rptadjust";
        }
        return billFormId;
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        ModelF7ParamContext paramContext = (ModelF7ParamContext) super.getModelF7Param();
        // The model F7 picker of this list uses the "emr_adjust_list" entity number.
        paramContext.setEntityNumber("emr_adjust_list");
        return paramContext;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom param "btn_detailed" selects the plain detailed label; any other value,
        // including null, selects the label with linkage.
        setDataHandleName("btn_detailed".equals(getFormCustomParam("data_handle"))
                ? ResManager.loadKDString("明细式", "EmrAdjustDetailListPlugin_1", "epm-emr-formplugin", new Object[0])
                : ResManager.loadKDString("明细式（含联动）", "EmrAdjustDetailListPlugin_2", "epm-emr-formplugin",
                        new Object[0]));
        // Stored before the parent runs so any detail query built during creation already sees the
        // chosen mode.
        getPageCache().put("data_handle", (String) getFormCustomParam("data_handle"));
        super.afterCreateNewData(e);
        // Set only after the parent's creation logic, so a configuration built during creation
        // takes model ids from form custom params, and later builds take them from the model
        // fields.
        getPageCache().put("isInit", "1");
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        // The model id and bizmodel link value come from form custom params and are saved and
        // cached before the parent's context map is replaced.
        userMemoryBean.setModelId((Long) getFormCustomParam("model"));
        userMemoryBean.putLinkValue("bizmodel", getFormCustomParam("bizmodel"));
        UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());

        // Context values passed in by the caller become this list's user memory.
        Map<String, Object> userMemory = new HashMap<>();
        userMemory.put("bizmodel", getFormCustomParam("bizmodel"));
        userMemory.put("mainentity", getFormCustomParam("mainentity"));
        userMemory.put("mainentityview", getFormCustomParam("mainentityview"));
        userMemory.put("scenario", getFormCustomParam("scenario"));
        userMemory.put("year", getFormCustomParam("year"));
        userMemory.put("period", getFormCustomParam("period"));
        userMemory.put("catalogActiveId", getFormCustomParam("catalogActiveId"));
        userMemory.put("entityActiveId", getFormCustomParam("entityActiveId"));
        setUserMemory(userMemory);
        return userMemoryBean;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_detailed":
            case "btn_detail_link":
                // The mode is written to the page cache before the refresh, so the reload's detail
                // query applies or drops the islink filter.
                getPageCache().put("data_handle", itemKey);
                refreshBillList();
                setDataHandleName("btn_detailed".equals(itemKey)
                        ? ResManager.loadKDString("明细式", "EmrAdjustDetailListPlugin_1", "epm-emr-formplugin",
                                new Object[0])
                        : ResManager.loadKDString("明细式（含联动）", "EmrAdjustDetailListPlugin_2", "epm-emr-formplugin",
                                new Object[0]));
                break;
            default:
                if ("btn_refresh".equals(itemKey)) {
                    // Drops the configuration so the parent's refresh rebuilds it from the current
                    // model selection.
                    reloadAdjustCreateColumnParam();
                }
                super.itemClick(evt);
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            // Only a real change to bizmodel or model resets the configuration and retargets the
            // view to the head entity of the new configuration.
            if ("bizmodel".equals(name) || "model".equals(name)) {
                reloadAdjustCreateColumnParam();
                ListView listView = (ListView) getView();
                listView.setBillFormId(getBillFormId());
            }
        }
        super.propertyChanged(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A custom provider gives every "detail." list field a property of its own before the
        // standard setup.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                // Cleared so fields from an earlier call do not pile up.
                newListFields.clear();
                // Caches one no-arg constructor lookup per property class within this call.
                Map<Class<?>, Constructor<?>> constructorCache = new HashMap<>();
                // give each "detail." field its own property instance named after the list field
                for (ListField listField : listFields) {
                    if (listField.getFieldName() == null || !listField.getFieldName().startsWith("detail.")) {
                        continue;
                    }
                    try {
                        // A fresh instance of the source property's class is named with the full
                        // list field name, e.g. "detail.<key>", so page rows can hold a value
                        // under that key.
                        Class<?> clazz = listField.getSrcFieldProp().getClass();
                        Constructor<?> constructor = constructorCache.computeIfAbsent(clazz, c -> {
                            try {
                                return c.getConstructor();
                            } catch (NoSuchMethodException e) {
                                // A class without a public no-arg constructor ends up in the catch
                                // below; that field is logged and left out of newListFields but
                                // still passed to the parent.
                                throw new IllegalStateException(e);
                            }
                        });
                        DynamicProperty dp = (DynamicProperty) constructor.newInstance();
                        dp.setName(listField.getFieldName());
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
                super.setListFields(listFields);
            }
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // No columns are generated when IDUtils.isNull reports either the model or the business
        // model id.
        if (IDUtils.isNull(getModelId()) || IDUtils.isNull(getBizModelId())) {
            return;
        }
        // Set.add returns false for a key already present, so generated columns that duplicate an
        // existing or earlier generated key are skipped.
        Set<String> existFiledSet = args.getListColumns().stream().map(IListColumnConfig::getListFieldKey)
                .collect(Collectors.toSet());
        List<AbstractListColumn> columns = AdjustCreateColumnHelper.createColumns(getAdjustCreateColumnParam());
        columns.forEach(column -> {
            if (existFiledSet.add(column.getListFieldKey())) {
                args.addListColumn(column);
            }
        });
    }

    private AdjustCreateColumnParam getAdjustCreateColumnParam() {
        // Lookup order: field, then page-cache copy, then a fresh build that is also written to
        // the cache.
        if (adjustCreateColumnParam == null) {
            String cacheAdjustCreateColumnParam = getPageCache().get(CACHE_ADJUST_CREATE_COLUMN_PARAM);
            if (cacheAdjustCreateColumnParam != null) {
                adjustCreateColumnParam = (AdjustCreateColumnParam) SerializationUtils
                        .deSerializeFromBase64(cacheAdjustCreateColumnParam);
            } else {
                long modelId, bizModelId;
                if (getPageCache().get("isInit") == null) {
                    modelId = IDUtils.toLong(getFormCustomParam("model"));
                    bizModelId = IDUtils.toLong(getFormCustomParam("bizmodel"));
                } else {
                    modelId = getModelId();
                    bizModelId = getBizModelId();
                }
                adjustCreateColumnParam = new AdjustCreateColumnParam(modelId, bizModelId);
                getPageCache().put(CACHE_ADJUST_CREATE_COLUMN_PARAM,
                        SerializationUtils.serializeToBase64(adjustCreateColumnParam));
            }
        }
        return adjustCreateColumnParam;
    }

    private void reloadAdjustCreateColumnParam() {
        // Both copies must go; otherwise the getter would restore the stale cached configuration.
        adjustCreateColumnParam = null;
        getPageCache().remove(CACHE_ADJUST_CREATE_COLUMN_PARAM);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Reset so the permission set and detail rows always belong to the page now being
        // packaged.
        adjustNoDataPermDetailIds = null;
        detailModelObjects = null;
        DynamicObjectType entityType = e.getPageData().getDynamicObjectType();
        // Properties are added before the early return, so the "detail.id" check sees them and
        // cloned rows can set them.
        newListFields.forEach(listField -> entityType.addProperty((DynamicProperty) listField.getFieldProp()));
        // An empty page, or one without a "detail.id" property, is left unchanged.
        if (CollectionUtils.isEmpty(e.getPageData()) || !entityType.getProperties().containsKey("detail.id")) {
            log.info("e.getPageData() is empty or entityType not containsKey detail.id.");
            return;
        }
        DynamicObjectCollection pageDataClone = getNewPageData(e, entityType);
        log.info("pageData:" + pageDataClone.size());
        // Contents are replaced in place because the event keeps its own collection reference.
        e.getPageData().clear();
        e.getPageData().addAll(pageDataClone);
    }

    private DynamicObjectCollection getNewPageData(BeforePackageDataEvent e, DynamicObjectType entityType) {
        // The model id is read from the model_id field of the data model, not from getModelId().
        long modelId = IDUtils.toLong(getModel().getValue("model_id"));
        // Ids of the adjustment rows on the page, used to load their details in one query.
        Set<Long> pkSet = e.getPageData().stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        // The detail rows are loaded for the adjust ids of the current page on every call.
        detailModelObjects = getAdjustDetailDataMap(modelId, pkSet);
        // LinkedHashMap keeps adjustments in the query's showseq, groupnum, dseq order, and each
        // list keeps its entries in that order.
        Map<Long, List<IDynamicRow>> adjustDetailDataMap = detailModelObjects.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("adjust"), LinkedHashMap::new, Collectors.toList()));
        log.info("adjustDetailDataMap:" + adjustDetailDataMap.size());
        List<AdjustColumn> detailColumnList = getAdjustCreateColumnParam().getDetailColumnList();

        // expand each adjust row into one row per detail entry
        DynamicObjectCollection pageDataClone = new DynamicObjectCollection();
        for (DynamicObject rowData : e.getPageData()) {
            Long id = rowData.getLong("id");
            List<IDynamicRow> entries = adjustDetailDataMap.get(id);
            if (entries != null && !entries.isEmpty()) {
                // An adjustment with no matching entries drops off the page; one with three
                // entries becomes three rows.
                AdjustModelBuildServiceHelper.iteratorAdjustEntries(entries, (row, entryRow) -> {
                    // Each entry gets its own copy of the header row, so header values repeat on
                    // every detail row.
                    DynamicObject entryClone = (DynamicObject) OrmUtils.clone(rowData, false, false);
                    entryClone.set("detail.id", entryRow.getLong("id"));
                    for (AdjustColumn column : detailColumnList) {
                        String propertyKey = "detail."
                                + AdjustDDLServiceHelper.convertEntryFormName(column.getFieldKey());
                        // Columns without a matching page property are skipped.
                        if (!entityType.getProperties().containsKey(propertyKey)) {
                            continue;
                        }
                        // Dimensions show as "number|name", e.g. number 1001 and name Cash give
                        // "1001|Cash"; base data shows only the name; other columns show the raw
                        // value.
                        if (column.isDim()) {
                            entryClone.set(propertyKey,
                                    String.format("%s|%s", entryRow.get(column.getFieldKey() + ".number"),
                                            entryRow.get(column.getFieldKey() + ".name")));
                        } else if (column.isBaseData()) {
                            entryClone.set(propertyKey, entryRow.get(column.getFieldKey() + ".name"));
                        } else {
                            entryClone.set(propertyKey, entryRow.get(column.getFieldKey()));
                        }
                    }
                    pageDataClone.add(entryClone);
                });
            }
        }
        return pageDataClone;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only column-description sources are inspected; the three amount columns are formatted by
        // DynUtils.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "d_debit":
                case "d_credit":
                case "d_summoney":
                    DynUtils.formatNumber(e,
                            getAdjustNoDataPermDetailIds().contains(e.getRowData().getLong("detail.id")));
                    break;
                default:
                    break;
            }
        }
        super.packageData(e);
    }

    private Set<Long> getAdjustNoDataPermDetailIds() {
        if (adjustNoDataPermDetailIds == null) {
            // Computed from the detail rows loaded in getNewPageData for the same page.
            adjustNoDataPermDetailIds = AdjustPermServiceHelper.getNoPermDetailIds(getModelId(), getBizModelId(),
                    detailModelObjects);
        }
        return adjustNoDataPermDetailIds;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // filters on detail fields are applied to the detail query instead of the list query
        List<QFilter> qfList = new ArrayList<>(e.getQFilters().size());
        e.getQFilters().forEach(p -> {
            QFilter[] qfs = p.recombine();
            for (QFilter qf : qfs) {
                if (!qf.getProperty().contains("detail.")
                        && qf.getNests(true).stream().noneMatch(q -> q.getFilter().getProperty().contains("detail."))) {
                    qfList.add(qf);
                }
            }
        });
        // Replaced in place because the event owns the filter list.
        e.getQFilters().clear();
        e.getQFilters().addAll(qfList);
    }

    private List<IDynamicRow> getAdjustDetailDataMap(long modelId, Collection<Long> adjustIds) {
        String entityName = getAdjustCreateColumnParam().getDetailEntityName();
        Set<String> properties = getAdjustCreateColumnParam().getDetailSelectProperties();
        QFilter[] filters = this.getQueryDetailQFilter(modelId, adjustIds).toArray(new QFilter[0]);
        // Detail rows are read with the DataSetRow strategy, limited to the configured select
        // properties and sorted by showseq, groupnum, dseq.
        return AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow, entityName, properties, filters,
                "showseq,groupnum,dseq");
    }

    private List<QFilter> getQueryDetailQFilter(long modelId, Collection<Long> adjustIds) {
        List<QFilter> entryColumnQFilterList = new ArrayList<>();
        // The base conditions are the model and the page's adjustments; "btn_detailed" mode also
        // excludes linked entries.
        entryColumnQFilterList.add(new QFilter("model", "=", modelId));
        entryColumnQFilterList.add(new QFilter("adjust", "in", adjustIds));
        if ("btn_detailed".equals(getPageCache().get("data_handle"))) {
            entryColumnQFilterList.add(new QFilter("islink", "=", false));
        }

        // Column configs keyed by field key; a duplicate key keeps the first config.
        Map<String, AdjustColumn> groupAdjustColumnMap = getAdjustCreateColumnParam().getColumnList().stream()
                .collect(Collectors.toMap(AdjustColumn::getFieldKey, p -> p, (v1, v2) -> v1, HashMap::new));

        BillList billList = (BillList) getView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        // Grid column filters are stored Base64-serialized; only parts whose property starts with
        // "detail.d_" are mapped to detail-entity fields.
        if (state.getColumnQFilter() != null) {
            MainEntityType entityType = EntityMetadataCache
                    .getDataEntityType(getAdjustCreateColumnParam().getDetailEntityName());
            for (final QFilter childQf : (List<QFilter>) SerializationUtils
                    .deSerializeFromBase64(state.getColumnQFilter())) {
                for (QFilter qf : childQf.recombine()) {
                    String property = qf.getProperty();
                    String pre = "detail." + "d_";
                    if (StringUtils.isEmpty(property) || !property.startsWith(pre)) {
                        continue;
                    }
                    // For example "detail.d_remark" becomes "remark", which is kept only if the
                    // detail entity has that property.
                    String fieldKey = property.replaceAll(pre, "");
                    if (StringUtils.isEmpty(fieldKey) || !entityType.getProperties().containsKey(fieldKey)) {
                        continue;
                    }
                    AdjustColumn adjustColumn = groupAdjustColumnMap.get(fieldKey);
                    // A base-data filter is checked against both number and name. Negative
                    // operators (not like, !=, <>) are joined with AND so that neither may match;
                    // the others are joined with OR so that either may match.
                    if (adjustColumn != null && adjustColumn.isBaseData()) {
                        QFilter numberFilter = qf.copy();
                        QFilter nameFilter = qf.copy();
                        numberFilter.__setProperty(fieldKey + ".number");
                        nameFilter.__setProperty(fieldKey + ".name");
                        if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP())
                                || "<>".equalsIgnoreCase(qf.getCP())) {
                            qf = numberFilter.and(nameFilter);
                        } else {
                            qf = numberFilter.or(nameFilter);
                        }
                    } else {
                        // Other columns are queried directly by the bare field key.
                        qf.__setProperty(fieldKey);
                    }
                    // neutralize nested conditions that still refer to list detail fields
                    qf.getNests(true).forEach(cq -> {
                        QFilter qFilter = cq.getFilter();
                        if (qFilter.getProperty().contains("detail.")) {
                            qFilter.__setProperty("1");
                            qFilter.__setCP(cq.isAnd() ? "=" : "!=");
                            qFilter.__setValue(1);
                        }
                    });
                    entryColumnQFilterList.add(qf);
                }
            }
        }
        return entryColumnQFilterList;
    }

    private void setDataHandleName(String name) {
        Map<String, Object> language = new HashMap<>(16);
        Map<String, Object> param = new HashMap<>(16);
        // The label is keyed by the current language tag with "-" replaced by "_", e.g. "zh-CN"
        // becomes "zh_CN", and is written as the data_handle control's text.
        language.put(Lang.get().getLangTag().replace("-", "_"), name);
        param.put("text", language);
        getView().updateControlMetadata("data_handle", param);
    }

    private Long getBizModelId() {
        Object value = this.getModel().getValue("bizmodel");
        // Returns the selected business model's id, or 0 when the field holds no DynamicObject.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return 0L;
    }
}
